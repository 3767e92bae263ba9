package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Action listener for extra option toggle
 */
final class ExtraOptionListener extends MouseAdapter {

	private HAM_convert converter;

	ExtraOptionListener(HAM_convert converter) {

		this.converter = converter;

	}

	@Override
	public final void mouseReleased(final MouseEvent e) {
		
		System.out.println(".");

		// if box enabled
		if (converter.iffCheckBox.isEnabled()){			

			// Sliced is allowed only with IFF off and a palette of 64 entries or fewer.
			// Otherwise it is cleared in both the check box and the flag.
			HAM_convert.iffSelected = converter.iffCheckBox.isSelected();
			// set sliced box
			converter.slicedCheckBox.setEnabled(!converter.iffCheckBox.isSelected() & HAM_convert.paletteSize <= 64);
			// if iff selected or the palette is larger than 64
			if (HAM_convert.iffSelected | HAM_convert.paletteSize > 64) {
				// un-slice
				converter.slicedCheckBox.setSelected(false);
				HAM_convert.slicedPalette = false;

			}

		}

	}
	
}
