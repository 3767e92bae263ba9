/*
 * Refreshes the palette editor's color preview on every change of the green spinner by calling
 * updatePreview on the given editor.
 */
package app;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Green spinner listener for palette editor
 */
final class GreenSpinnerListener implements ChangeListener {

	private Paledit editor;

	GreenSpinnerListener(Paledit editor) {

		this.editor = editor;

	}
	
	@Override
	public final void stateChanged(final ChangeEvent e) {

		editor.updatePreview();

	}
	
}
