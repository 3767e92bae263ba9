/*
 * Reads the selection from the converter's ciedeCheckBox rather than from the event source, so the
 * flag follows that checkbox whichever component fired, and prints the new value.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// uebernimmt den zustand der checkbox in das statische flag
final class ToggleFlagListener implements ActionListener {
  private HAM_convert converter;

  ToggleFlagListener(HAM_convert converter) {
    this.converter = converter;
  }

  @Override
  public final void actionPerformed(ActionEvent event) {
    HAM_convert.ciedeEnabled = converter.ciedeCheckBox.isSelected();
    System.out.println(HAM_convert.ciedeEnabled);
  }
}
