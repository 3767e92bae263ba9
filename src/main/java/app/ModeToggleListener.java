package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Action listener for dither toggle
 */
final class ModeToggleListener extends MouseAdapter {


	private HAM_convert converter;

	ModeToggleListener(HAM_convert converter) {

		this.converter = converter;

	}

	@Override
	public final void mouseReleased(final MouseEvent e) {
		
		// Keyboard toggling fires no mouseReleased, so the flag follows mouse clicks only.
		HAM_convert.ditherChecked = converter.ditherCheck.isSelected();
		// select mode 1 if dither enabled
		if (HAM_convert.ditherChecked) {
			// Changing the selection fires the combo box's action listeners.
			converter.modeCombo.setSelectedIndex(1);

		}
		
	}
	
}
