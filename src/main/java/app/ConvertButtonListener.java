package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Action listener for convert button
 */
final class ConvertButtonListener extends MouseAdapter {

	private HAM_convert converter;

	ConvertButtonListener(HAM_convert converter) {

		this.converter = converter;

	}
	
	@Override
	public final void mouseReleased(final MouseEvent e) {
								
		if((converter.batchButton.isEnabled()) && !(HAM_convert.fileListModel.isEmpty())){
			
			System.out.println("List size: " + HAM_convert.fileListModel.getSize());
			// silent must be set before the worker starts, and createWorker must run before
			// worker.start.
			HAM_convert.silent = true;
			converter.createWorker();
			converter.worker.start();
			
		} 
		
		// Exclusive with the branch above: an empty list only logs a message.
		if((converter.batchButton.isEnabled()) && (HAM_convert.fileListModel.isEmpty())) {
			
			converter.logMessage("No input files selected.");
			
		}
		
	}
	
}
