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
	private final int depth;

	PaletteSelectListener(HAM_convert converter, int n) {

		this.converter = converter;
		this.depth = n;

	}
	
	@Override	
	public final void mouseReleased(final MouseEvent arg0) {

		// only if the index lies within the palette size allowed by the current mode
		if (!( ( (HAM_convert.is4ColorMode()) && (depth >= 4) ) || ( (HAM_convert.is8ColorMode()) && (depth >= 8) ) || 
				( (HAM_convert.is16ColorMode()) && (depth >= 16) ) || ( (HAM_convert.isFivePlaneMode()) && (depth >= 32) ) || 
				( (HAM_convert.is64ColorMode()) && (depth >= 64) ) || ( (HAM_convert.is128ColorMode()) && (depth >= 128) ) )) {
			// show the editor dialog
			converter.paletteEditor.setVisible(true);
			// prepare the editor dialog
			converter.paletteEditor.selectedIndex = depth;		

			Color palColor;
			palColor = HAM_convert.paletteColor(converter.paletteEditor.selectedIndex);

			int r = palColor.getRed();
			int g = palColor.getGreen();
			int b = palColor.getBlue();
			
			// if any option set
			if (HAM_convert.isOcsMode()) {
				// snap color levels to nearest usable level
				r = Paledit.snapToLevel(r);
				g = Paledit.snapToLevel(g);
				b = Paledit.snapToLevel(b);				

			}

			Boolean any = HAM_convert.isOcsMode();
			int r2 = r;
			int g2 = g;
			int b2 = b;
			Paledit edit = converter.paletteEditor;

			// extract RGB channel values and update the editor fields
			converter.paletteEditor.redSpinner.setValue(r2);
			converter.paletteEditor.greenSpinner.setValue(g2);
			converter.paletteEditor.blueSpinner.setValue(b2);	

			// if any option set
			if (any) {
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
			System.out.println(depth);
			System.out.println("boom");

		}
		
	}
	
}
