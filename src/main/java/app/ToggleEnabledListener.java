/*
 * Each action flips the static errorDiffusion flag and enables the dithering combo box only while
 * error diffusion is on.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleEnabledListener implements ActionListener {
  private HAM_convert converter;

  ToggleEnabledListener(HAM_convert converter) {
    this.converter = converter;
  }

  @Override
  public final void actionPerformed(ActionEvent actionEvent) {
    HAM_convert.errorDiffusion = !HAM_convert.errorDiffusion;
    converter.ditherCombo.setEnabled(HAM_convert.errorDiffusion);
  }
}
