/*
 * Opens the palette file chooser on mouse release, but only while the converter's browse button is
 * enabled; otherwise the release is ignored.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ButtonClickListener extends MouseAdapter {
  private HAM_convert converter;

  ButtonClickListener(HAM_convert converter) {
    this.converter = converter;
  }

  @Override
  public final void mouseReleased(MouseEvent e) {
    if (converter.browseButton.isEnabled()) {
      HAM_convert.choosePaletteFile(converter);
    }
  }
}
