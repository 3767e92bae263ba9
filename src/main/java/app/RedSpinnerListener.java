/*
 * Refreshes the palette editor's color preview on every change of the red spinner by calling
 * updatePreview on the given editor.
 */
package app;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Red spinner listener for palette editor
 */
final class RedSpinnerListener implements ChangeListener {

	private Paledit editor;

	RedSpinnerListener(Paledit editor) {

		this.editor = editor;

	}
	
	@Override
	public final void stateChanged(final ChangeEvent e) {

		editor.updatePreview();

	}
	
}
