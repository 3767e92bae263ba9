package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Action listener for remove button
 */
final class RemoveFileListener extends MouseAdapter {

	private HAM_convert converter;

	RemoveFileListener(HAM_convert converter) {

		this.converter = converter;

	}
	
	@Override
	public final void mouseReleased(final MouseEvent e) {
		
		// Acts only while the remove button is enabled. An index of -1 means no row is
		// selected.
		if ((converter.removeFileButton.isEnabled()) && (converter.batchList.getSelectedIndex() != -1))
		{
			HAM_convert.fileListModel.removeElementAt(converter.batchList.getSelectedIndex());
						
		}
		
	}

}
