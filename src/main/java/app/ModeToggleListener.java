/*
 * Mirrors the sliced check box into the static slicedPalette flag on mouse release and, while the
 * flag is set, switches the palette combo to its second entry.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Action listener for the Sliced toggle
 */
final class ModeToggleListener extends MouseAdapter {


	private HAM_convert converter;

	ModeToggleListener(HAM_convert converter) {

		this.converter = converter;

	}

	@Override
	public final void mouseReleased(final MouseEvent e) {
		
		HAM_convert.slicedPalette = converter.slicedCheckBox.isSelected();
		// select palette 1 if sliced
		if (HAM_convert.slicedPalette) {
			converter.paletteCombo.setSelectedIndex(1);

		}
		
	}
	
}
