package app;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SpinnerNumberModel;

/**
 * HAM / Dither palette editor launcher action listener class
 */
final class PaletteSelectListener extends MouseAdapter {

	private HAM_convert converter;
	/**
	 * The palette index this button opens in the editor.
	 */
	private final int paletteIndex;

	PaletteSelectListener(HAM_convert converter, int paletteIndex) {

		this.converter = converter;
		this.paletteIndex = paletteIndex;

	}
	
	@Override	
	public final void mouseReleased(final MouseEvent e) {

		// only if the index lies within the palette size allowed by the current mode
		if (!( ( (HAM_convert.is4ColorMode()) && (paletteIndex >= 4) ) || ( (HAM_convert.is8ColorMode()) && (paletteIndex >= 8) ) || 
				( (HAM_convert.is16ColorMode()) && (paletteIndex >= 16) ) || ( (HAM_convert.isFivePlaneMode()) && (paletteIndex >= 32) ) || 
				( (HAM_convert.is64ColorMode()) && (paletteIndex >= 64) ) || ( (HAM_convert.is128ColorMode()) && (paletteIndex >= 128) ) )) {
			// show the editor dialog
			converter.paletteEditor.setVisible(true);
			// prepare the editor dialog
			converter.paletteEditor.selectedIndex = paletteIndex;		

			Color palColor;
			palColor = HAM_convert.paletteColor(converter.paletteEditor.selectedIndex);

			int r = palColor.getRed();
			int g = palColor.getGreen();
			int b = palColor.getBlue();
			
			// in an OCS mode
			if (HAM_convert.isOcsMode()) {
				// snap color levels to nearest usable level
				r = Paledit.snapToLevel(r);
				g = Paledit.snapToLevel(g);
				b = Paledit.snapToLevel(b);				

			}

			Boolean ocsMode = HAM_convert.isOcsMode();
			Paledit edit = converter.paletteEditor;

			// extract RGB channel values and update the editor fields
			converter.paletteEditor.redSpinner.setValue(r);
			converter.paletteEditor.greenSpinner.setValue(g);
			converter.paletteEditor.blueSpinner.setValue(b);	

			// in an OCS mode
			if (ocsMode) {
				// set the spinners to 17 step
				edit.redSpinner.setModel(new SpinnerNumberModel(r, 0, 255, 17));				
				edit.greenSpinner.setModel(new SpinnerNumberModel(g, 0, 255, 17));
				edit.blueSpinner.setModel(new SpinnerNumberModel(b, 0, 255, 17));

			} else {
				// else set the spinners to 1 step
				edit.redSpinner.setModel(new SpinnerNumberModel(r, 0, 255, 1));
				edit.greenSpinner.setModel(new SpinnerNumberModel(g, 0, 255, 1));
				edit.blueSpinner.setModel(new SpinnerNumberModel(b, 0, 255, 1));

			}
			
			// update the preview
			edit.updatePreview();
			System.out.println(paletteIndex);
			System.out.println("boom");

		}
		
	}
	
}
