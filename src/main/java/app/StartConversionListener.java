package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// startet den worker, wenn der button aktiv ist
final class StartConversionListener extends MouseAdapter {
  private HAM_convert converter;

  StartConversionListener(HAM_convert converter) {
    this.converter = converter;
  }

  @Override
  public final void mouseReleased(MouseEvent e) {
    // Gated on the Convert button; silent is cleared before the worker is built and started.
    if (converter.convertButton.isEnabled()) {
      HAM_convert.silent = false;
      converter.createWorker();
      converter.worker.start();
    }
  }
}
