/*
 * Starts the program as main does and checks that the mode list, found as the combo box with 30
 * entries, starts on Amiga OCS HAM6 and that Convert is on screen.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void mainWindowShowsModeListAndConvertButton() throws Exception {
		JFrame frame = Ui.start();
		JComboBox<?> modes = Ui.find(frame, JComboBox.class, c -> c.getItemCount() == 30);
		assertEquals("Amiga OCS HAM6", modes.getSelectedItem());
		assertTrue(Ui.button(frame, "Convert").isShowing());
	}
}
