/*
 * Converts the gradient picture in the block-based modes and checks the colour limits per block:
 * two colours per 8x8 or 8x1 block, at most four per 8x8 block with pairs of equal pixels in entry
 * 17, and the brightness choice of the ZX modes. Each convert call starts a new window, so the
 * field f refers to the latest one; two tests also check that an unwritable output is reported and
 * not completed.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Set;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockModesTest {

	@TempDir
	File dir;

	private JFrame f;

	/** Converts a fresh picture in mode list entry, with the Dithering box as asked. */
	private BufferedImage convert(int entry, boolean dithering) throws Exception {
		f = Ui.start();
		// The file is named by entry, so each conversion writes its own output.
		File pic = Ui.picture(dir, "m" + entry + ".png", 64, 48);
		Ui.select(Ui.combo(f, "Amiga OCS HAM6"), entry);
		if (dithering) {
			Ui.tab(f, "Options");
			Ui.click(Ui.button(f, "Dithering"));
		}
		Ui.convert(f, pic);
		return Ui.output(pic, "_output.png");
	}

	@Test
	void zxSpectrumKeepsTwoColoursPerBlockAndUsesTheChosenBrightness() throws Exception {
		BufferedImage out = convert(11, false);
		assertEquals(2, Ui.maxPerBlock(out, 8, 8));
		// Level 255 can come only from the bright colours, since the other set stays at 0 and 192
		// below.
		assertTrue(levels(Ui.colours(out)).contains(255), "bright1 colours are used");

		JComboBox<?> zx = Ui.combo(f, "bright0 only");
		assertEquals("bright0+bright1", zx.getSelectedItem());
		Ui.select(zx, 1);
		File pic = new File(dir, "m11.png");
		Ui.convert(f, pic);
		// With entry 1 picked, every channel level must be 0 or 192.
		assertEquals(Set.of(0, 192), levels(Ui.colours(Ui.output(pic, "_output.png"))));
		Ui.convertToBlockedOutput(f, pic, "_output.png");
	}

	@Test
	void zxPaletteListStillRulesAfterAnAmigaMode() throws Exception {
		f = Ui.start();
		File pic = Ui.picture(dir, "zx.png", 64, 48);
		JComboBox<?> modes = Ui.combo(f, "Amiga OCS HAM6");
		Ui.select(modes, 11);
		Ui.select(Ui.combo(f, "bright0 only"), 1);
		// Passing through entry 0 and on to 12 must reset the brightness list to its first item,
		// even though 1 was picked for entry 11.
		Ui.select(modes, 0);
		Ui.select(modes, 12);
		assertEquals("bright0+bright1", Ui.combo(f, "bright0 only").getSelectedItem());
		Ui.convert(f, pic);
		BufferedImage out = Ui.output(pic, "_output.png");
		// Entry 12 is checked per 8x1 block, so each line of 8 pixels may hold only two colours.
		assertEquals(2, Ui.maxPerBlock(out, 8, 1));
		assertTrue(levels(Ui.colours(out)).contains(255), "bright1 colours are used");
	}

	@Test
	void c64KeepsItsColoursPerBlock() throws Exception {
		assertEquals(2, Ui.maxPerBlock(convert(15, false), 8, 1));
		BufferedImage wide = convert(17, true);
		// Up to four colours per 8x8 block, and every pixel must equal its right-hand neighbour,
		// pairing columns 0-1, 2-3 and so on across the even width of 64.
		assertTrue(Ui.maxPerBlock(wide, 8, 8) <= 4);
		for (int y = 0; y < wide.getHeight(); y++)
			for (int x = 0; x < wide.getWidth(); x += 2)
				assertEquals(wide.getRGB(x, y), wide.getRGB(x + 1, y), "double-wide pixel at " + x + "," + y);
		Ui.convertToBlockedOutput(f, new File(dir, "m17.png"), "_output.png");
	}

	@Test
	void plus4KeepsTwoColoursPerBlock() throws Exception {
		BufferedImage out = convert(24, true);
		assertEquals(2, Ui.maxPerBlock(out, 8, 8));
		// More than 16 colours in all is still allowed when each block keeps two.
		assertTrue(Ui.colours(out).size() > 16, "colours come from the 121-colour palette");
	}

	@Test
	void msxKeepsTwoColoursPerLineBlock() throws Exception {
		assertEquals(2, Ui.maxPerBlock(convert(28, false), 8, 1));
	}

	/** Every channel level the colours use. */
	private static Set<Integer> levels(Set<Integer> colours) {
		// Collects the red, green and blue levels of every colour into one sorted set, e.g.
		// 0xC00000 adds 192 and 0.
		Set<Integer> s = new java.util.TreeSet<>();
		for (int c : colours) {
			s.add(c >> 16 & 255);
			s.add(c >> 8 & 255);
			s.add(c & 255);
		}
		return s;
	}
}
