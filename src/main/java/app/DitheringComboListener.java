/*
 * Maps the dithering combo box index onto the two static dithering flags on HAM_convert and logs
 * both flags after every selection.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

// Auswahl des dithering-algorithmus
final class DitheringComboListener implements ActionListener {
  DitheringComboListener(HAM_convert converter) {
  }

  @Override
  public final void actionPerformed(ActionEvent e) {
    JComboBox comboBox = (JComboBox) e.getSource();

    // While mode20Selected is set, the selection is ignored and both flags keep their values.
    if (!HAM_convert.mode20Selected) {
      // Index 0 selects ordered dithering, index 1 clears both flags and index 2 selects jajuni
      // dithering; any other index leaves the flags unchanged.
      if (comboBox.getSelectedIndex() == 0) {
        HAM_convert.orderedDither = true;
        HAM_convert.jajuniDither = false;
      }
      if (comboBox.getSelectedIndex() == 1) {
        HAM_convert.orderedDither = false;
        HAM_convert.jajuniDither = false;
      }
      if (comboBox.getSelectedIndex() == 2) {
        HAM_convert.orderedDither = false;
        HAM_convert.jajuniDither = true;
      }
    }
    // This line runs even when the selection was ignored, so the log shows the flags actually in
    // effect.
    System.out.println("use_ordered_dithering: " + HAM_convert.orderedDither + "\tuse_jajuni_dithering: " + HAM_convert.jajuniDither);
  }
}
