/*
 * On mouse release, stores the RLE check box's selection in the static rleCompression field of
 * HAM_convert, which holds that flag.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Action listener for loop toggle
 */
final class LoopListener extends MouseAdapter {

	private HAM_convert converter;

	LoopListener(HAM_convert converter) {

		this.converter = converter;

	}

	@Override
	public final void mouseReleased(final MouseEvent e) {
		
		HAM_convert.rleCompression = converter.rleCheckBox.isSelected();		
		
	}

}
