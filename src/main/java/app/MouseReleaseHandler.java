/*
 * Starts choosing a source image on each mouse release, with no check on whether any control is
 * enabled.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseReleaseHandler extends MouseAdapter {
  private HAM_convert converter;

  MouseReleaseHandler(HAM_convert converter) {
    this.converter = converter;
  }

  @Override
  public final void mouseReleased(MouseEvent e) {
    HAM_convert.chooseSourceImage(converter);
  }
}
