package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Action listener for palette editor update button
 */
final class PaleditUpdateListener extends MouseAdapter {

	private Paledit editor;

	PaleditUpdateListener(Paledit editor) {

		this.editor = editor;

	}
	
	@Override
	public final void mouseReleased(final MouseEvent e) {

		// update a color in the color buffer, obtain values from spinners
		int r = Integer.parseInt(editor.redSpinner.getValue().toString());
		// The value's text is parsed, so the model must hold whole numbers.
		int g = Integer.parseInt(editor.greenSpinner.getValue().toString());
		int b = Integer.parseInt(editor.blueSpinner.getValue().toString());
		HAM_convert.setPaletteColor(r, g, b, editor.selectedIndex);

		// Only the low nibble of each channel is used. 238 (0xEE) gives 14 >> 1 = 7, stored in
		// both nibbles as 0x77 = 119.
		if (HAM_convert.isEhbMode()) {
			// also update the entry 32 slots above with halved channel levels
			HAM_convert.setPaletteColor(((r & 0x0f) >> 1) | (((r & 0x0f) >> 1) << 4), ((g & 0x0f) >> 1) | (((g & 0x0f) >> 1) << 4),
					((b & 0x0f) >> 1) | (((b & 0x0f) >> 1) << 4), editor.selectedIndex+32);

		}

	}
	
}
