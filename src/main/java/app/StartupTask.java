/*
 * Builds the main window and makes it visible; any exception from that is printed and not passed
 * on to the event thread.
 */
package app;

/**
 * Passed to EventQueue.invokeLater by HAM_convert.main, so the main window is built on the event
 * thread.
 */
final class StartupTask implements Runnable {

	@Override
	public final void run() {
		try {
			HAM_convert window = new HAM_convert();
			window.frame.setVisible(true);

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

}
