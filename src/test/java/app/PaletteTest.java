/*
 * Checks both ways of setting the palette through the real window: a JASC file is accepted only
 * with its header and then supplies every output colour, and a colour set in the editor shows on
 * its swatch, on its half-bright swatch and in the converted picture.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaletteTest {

	@TempDir
	File dir;

	@Test
	void jascPaletteIsLoadedOnlyWithItsHeaderAndUsedByTheConversion() throws Exception {
		JFrame f = Ui.start();
		Ui.select(Ui.combo(f, "Amiga OCS HAM6"), 5);
		Ui.tab(f, "Options");
		// Entry 2 of this list asks for a palette file and brings up its own path field and ...
		// button.
		Ui.select(Ui.combo(f, "Custom from JASC pal file"), 2);
		// The source ... button sits directly on the content pane, so the palette one is any
		// other.
		JButton browse = Ui.find(f, JButton.class, b -> "...".equals(b.getText()) && b.getParent() != f.getContentPane());
		JTextField path = Ui.find(f, JTextField.class, t -> t.getParent() == browse.getParent());

		// Header, version line and count, then one "r g b" line per colour.
		StringBuilder pal = new StringBuilder("JASC-PAL\n0100\n16\n");
		Set<Integer> colours = new HashSet<>();
		for (int i = 0; i < 16; i++) {
			// All levels are multiples of 17; i = 3 gives 51, 85 (since 21 % 16 = 5) and 204.
			int r = 17 * i, g = 17 * ((i * 7) % 16), b = 17 * (15 - i);
			pal.append(r).append(' ').append(g).append(' ').append(b).append('\n');
			colours.add(r << 16 | g << 8 | b);
		}
		File bad = new File(dir, "bad.pal");
		// Only the header differs, so this rejection shows the header is checked; the path field
		// must stay empty.
		Files.writeString(bad.toPath(), pal.toString().replace("JASC-PAL", "RIFF-PAL"));
		Ui.choose(browse, bad);
		assertEquals("", path.getText());

		File good = new File(dir, "good.pal");
		Files.writeString(good.toPath(), pal.toString());
		Ui.choose(browse, good);
		assertEquals(good.getPath(), path.getText());

		File pic = Ui.picture(dir, "p.png", 64, 48);
		Ui.convert(f, pic);
		Set<Integer> used = Ui.colours(Ui.output(pic, "_output.png"));
		// Every output colour must be one of the sixteen from the file.
		assertTrue(used.size() > 4 && colours.containsAll(used), used + " not from the file");
	}

	@Test
	void editedColourShowsOnItsSwatchAndInTheConversion() throws Exception {
		JFrame f = Ui.start();
		Ui.select(Ui.combo(f, "Amiga OCS HAM6"), 7);
		Ui.tab(f, "Options");
		Ui.select(Ui.combo(f, "Palette editor"), 3);
		JButton swatch3 = swatch(f, 3);
		Ui.click(swatch3);
		JDialog editor = Ui.dialog(c -> c instanceof JButton && "Update".equals(((JButton) c).getText()), 5000);
		// The spinners are taken as red, green and blue in the order they are found.
		JSpinner[] rgb = Ui.all(editor, JSpinner.class, s -> true).toArray(new JSpinner[0]);
		int[] colour = {221, 34, 153};
		for (int i = 0; i < 3; i++) {
			JSpinner s = rgb[i];
			int v = colour[i];
			Ui.onEdt(() -> s.setValue(v));
		}
		Ui.click(Ui.button(editor, "Update"));
		assertEquals(new Color(221, 34, 153), swatch3.getBackground());
		// Entry 35 is the half-bright copy of entry 3: each channel is cut to its top three bits
		// and spread by 17, so 221 gives 6 x 17 = 102, 34 gives 17 and 153 gives 4 x 17 = 68.
		assertEquals(new Color(102, 17, 68), swatch(f, 35).getBackground());
		Ui.onEdt(editor::dispose);

		File pic = Ui.picture(dir, "e.png", 64, 48);
		Ui.convert(f, pic);
		// The edited colour must appear unchanged in the output.
		assertTrue(Ui.colours(Ui.output(pic, "_output.png")).contains(221 << 16 | 34 << 8 | 153));
	}

	/** The colour swatch of palette entry i, 32 to a row. */
	private static JButton swatch(JFrame f, int i) {
		// Swatches are found by position: i = 35 lies at x = 10 + 11 x 3 = 43, y = 199 + 15 = 214;
		// moving the swatch grid breaks this lookup.
		return Ui.find(f, JButton.class, b -> b.getText().isEmpty() && b.getX() == 10 + 11 * (i % 32) && b.getY() == 199 + 15 * (i / 32));
	}
}
