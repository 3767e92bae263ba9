/*
 * Ends the whole JVM with exit status 0 when the mouse is released over the exit control.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Action listener for exit button
 */
final class ExitListener extends MouseAdapter {

	ExitListener(HAM_convert converter) {
	}

	@Override
	public final void mouseReleased(final MouseEvent e) {

		System.exit(0);

	}
	
}
