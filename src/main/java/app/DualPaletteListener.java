/*
 * On mouse release, copies the turbo check box's selection into the static turboMode field of
 * HAM_convert, so that flag follows the box.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Action listener for dual palette optimization toggle
 */
final class DualPaletteListener extends MouseAdapter {

	private HAM_convert converter;

	DualPaletteListener(HAM_convert converter) {

		this.converter = converter;

	}

	@Override
	public final void mouseReleased(final MouseEvent e) {

		HAM_convert.turboMode = converter.turboCheckBox.isSelected();
		
	}

}
