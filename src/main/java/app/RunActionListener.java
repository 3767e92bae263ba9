package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Action listener for run button
 */
final class RunActionListener extends MouseAdapter {

	private HAM_convert converter;

	RunActionListener(HAM_convert converter) {

		this.converter = converter;

	}

	@Override
	public final void mouseReleased(final MouseEvent e) {
		
		// The add-file button's enabled state decides whether files may be added.
		if (converter.addFileButton.isEnabled()){
			
			HAM_convert.addFilesToBatch(converter);
			
		}		
		
	}

}
