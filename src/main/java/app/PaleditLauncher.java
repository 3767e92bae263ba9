package app;

/**
 * Passed to EventQueue.invokeLater by Paledit.main, so the dialog is built on the event thread.
 */
final class PaleditLauncher implements Runnable {

	@Override
	public final void run() {
		try {
			Paledit dialog = new Paledit();
			dialog.setVisible(true);

		} catch (Exception e) {
			// ignored: the dialog is simply not shown

		}
		
	}

}
