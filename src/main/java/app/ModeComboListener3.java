/*
 * Turns the mode combo box index into three static palette flags on HAM_convert, switches the
 * palette file controls through the converter, and then prints the index.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

// setzt die palettenflags je nach gewaehltem modus
final class ModeComboListener3 implements ActionListener {
  private HAM_convert converter;

  ModeComboListener3(HAM_convert converter) {
    this.converter = converter;
  }

  @Override
  public final void actionPerformed(ActionEvent ae) {
    JComboBox comboBox = (JComboBox) ae.getSource();

    // Index 0 clears all three flags and disables the file controls.
    if (comboBox.getSelectedIndex() == 0) {
      HAM_convert.customPalette = false;  // use custom palette?
      HAM_convert.calculatePalette = false;  // calculate new palette?
      HAM_convert.paletteEditorMode = false;
      HAM_convert.setPaletteFileControlsEnabled(converter, false);
    }

    // Index 1 sets customPalette and calculatePalette but leaves the editor mode off.
    if (comboBox.getSelectedIndex() == 1) {
      HAM_convert.customPalette = true;
      HAM_convert.calculatePalette = true;
      HAM_convert.paletteEditorMode = false;
      HAM_convert.setPaletteFileControlsEnabled(converter, false);
    }

    // Index 2 uses a custom palette without calculating one, and it is the only index that enables
    // the palette file controls.
    if (comboBox.getSelectedIndex() == 2) {
      HAM_convert.customPalette = true;
      HAM_convert.calculatePalette = false;
      HAM_convert.paletteEditorMode = false;
      HAM_convert.setPaletteFileControlsEnabled(converter, true);
    }

    // Index 3 sets all three flags; any other index changes nothing, but the index is still
    // printed.
    if (comboBox.getSelectedIndex() == 3) {
      HAM_convert.customPalette = true;
      HAM_convert.calculatePalette = true;
      HAM_convert.paletteEditorMode = true;
      HAM_convert.setPaletteFileControlsEnabled(converter, false);
    }

    System.out.println(comboBox.getSelectedIndex());
  }
}
