package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Action listener for clear button
 */
final class ClearFilesListener extends MouseAdapter {

	private HAM_convert converter;

	ClearFilesListener(HAM_convert converter) {

		this.converter = converter;

	}
	
	@Override
	public final void mouseReleased(final MouseEvent e) {
				
		if(converter.clearListButton.isEnabled()){
			
			// Acts only while the clear button is enabled, using it as the gate for editing the
			// list.
			HAM_convert.fileListModel.clear();
			
		}
		
	}
	
}
