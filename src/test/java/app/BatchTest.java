/*
 * Works the batch tab end to end: three pictures are added through the chooser, one is removed,
 * the rest are converted by the worker, and the cleared list must refuse to start.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import javax.swing.JFrame;
import javax.swing.JList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchTest {

	@TempDir
	File dir;

	@Test
	void addRemoveStartAndClear() throws Exception {
		JFrame f = Ui.start();
		Ui.tab(f, "Batch conversion");
		File a = Ui.picture(dir, "a.png", 32, 24), b = Ui.picture(dir, "b.png", 32, 24), c = Ui.picture(dir, "c.png", 32, 24);
		// The + chooser allows many files, so all three are selected in one approval.
		Ui.choose(Ui.button(f, "+"), a, b, c);
		JList<?> list = Ui.find(f, JList.class, l -> true);
		assertEquals(3, list.getModel().getSize());
		Ui.onEdt(() -> list.setSelectedValue(b.getPath(), true));
		// The remove button's label is an en dash, not a hyphen.
		Ui.click(Ui.button(f, "–"));
		assertEquals(2, list.getModel().getSize());

		javax.swing.AbstractButton start = Ui.button(f, "Start Batch");
		Ui.click(start);
		// The text must match the program's dialog exactly, letter for letter.
		Ui.dismiss("Bath conversion completed", 120000);
		// The button is back enabled with its first label only once the worker has finished.
		Ui.waitUntil(() -> start.isEnabled() && "Start Batch".equals(start.getText()));
		assertTrue(new File(dir, "a_output.png").isFile());
		assertTrue(new File(dir, "c_output.png").isFile());
		assertFalse(new File(dir, "b_output.png").exists());
		String log = Ui.log(f);
		assertTrue(log.contains("Image path: " + a.getPath()) && log.contains("Image path: " + c.getPath()));

		Ui.click(Ui.button(f, "X"));
		assertEquals(0, list.getModel().getSize());
		Ui.click(start);
		// With the list empty, the last log text must be this message.
		assertTrue(Ui.log(f).endsWith("No input files selected."));
	}
}
