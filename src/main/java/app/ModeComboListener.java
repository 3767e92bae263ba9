package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Action listener for mode combo box
 */
final class ModeComboListener implements ActionListener {

	private HAM_convert converter;

	ModeComboListener(HAM_convert converter) {

		this.converter = converter;

	}
	
	@Override
	public final void actionPerformed(final ActionEvent e) {

		{

			JComboBox cb = (JComboBox) e.getSource();

			// Indices other than 0, 1 and 2 leave both flags unchanged.
			if (cb.getSelectedIndex() == 0) {
				HAM_convert.dimPalette = true;
				HAM_convert.alternatePalette = true;
			}

			if (cb.getSelectedIndex() == 1) {
				HAM_convert.dimPalette = true;
				HAM_convert.alternatePalette = false;
			}

			if (cb.getSelectedIndex() == 2) {
				HAM_convert.dimPalette = false;
				HAM_convert.alternatePalette = true;
			}

			
			// The combo index is copied to paletteOptionIndex only while one of these modes is active.
			if ((HAM_convert.mode0Selected) || (HAM_convert.mode3Selected) || (HAM_convert.mode4Selected) || (HAM_convert.mode5Selected) || 
					(HAM_convert.fivePlanes)) {
				converter.paletteOptionIndex = (short) cb.getSelectedIndex();

			}
		}

	}
	
}
