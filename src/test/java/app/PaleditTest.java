/*
 * Starts the palette editor through its own main, finds its dialog by the Update button, sets the
 * first spinner to 34 and checks that palette entry 0 becomes (34, 0, 0). Uncaught exceptions on
 * any thread, the event thread included, are collected, and the test fails unless none was thrown.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import org.junit.jupiter.api.Test;

/** The palette editor started on its own, with no main window in this JVM. */
class PaleditTest {

	@Test
	void editorAloneOpensAndUpdatesTheEntry() throws Exception {
		List<Throwable> thrown = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		// Ui.start is not used here, so the robot that Ui.click needs is made directly.
		Ui.robot = new java.awt.Robot();
		Paledit.main(new String[0]);
		JDialog editor = Ui.dialog(c -> c instanceof JButton && "Update".equals(((JButton) c).getText()), 5000);
		assertEquals("Palette editor", editor.getTitle());
		JSpinner red = Ui.find(editor, JSpinner.class, s -> true);
		Ui.onEdt(() -> red.setValue(34));
		Ui.click(Ui.button(editor, "Update"));
		assertEquals(new Color(34, 0, 0), HAM_convert.paletteColor(0));
		assertEquals(List.of(), thrown);
	}
}
