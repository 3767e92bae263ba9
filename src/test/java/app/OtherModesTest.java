/*
 * Converts the gradient picture in the remaining modes and checks what each promises: one colour
 * channel per pixel in a diagonal pattern, few colours at low bit depth or a set limit, at most
 * sixteen colours per line, and the two interlace fields. choose starts a fresh window and picks a
 * mode by list index; f and pic then hold that window and picture for the rest of the test.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OtherModesTest {

	@TempDir
	File dir;

	private JFrame f;

	private File pic;

	private void choose(int entry) throws Exception {
		f = Ui.start();
		pic = Ui.picture(dir, "m" + entry + ".png", 64, 48);
		Ui.select(Ui.combo(f, "Amiga OCS HAM6"), entry);
	}

	@Test
	void vgaFakemodeGivesEachLineOneChannelInBothVariants() throws Exception {
		choose(20);
		// Variant 1 runs first, then 0, each against the same picture.
		for (int variant = 1; variant >= 0; variant--) {
			Ui.select(Ui.combo(f, "1x3 (normal)"), variant);
			Ui.convert(f, pic);
			BufferedImage out = Ui.output(pic, "_output.png");
			for (int y = 0; y < 48; y++)
				for (int x = 0; x < 64; x++) {
					// The kept channel turns with the diagonal: (y - x) mod 3 of 0 keeps red
					// (shift 16), 1 green (8), 2 blue (0). At x = 1, y = 0 floorMod gives 2, so
					// only blue may be set.
					int keep = 16 - 8 * Math.floorMod(y - x, 3);
					// Every bit outside that channel's byte must be zero.
					assertEquals(0, out.getRGB(x, y) & 0xffffff & ~(255 << keep), "pixel " + x + "," + y);
				}
			Ui.convertToBlockedOutput(f, pic, "_output.png");
		}
		assertTrue(Ui.log(f).contains("1x3 variant") && Ui.log(f).contains("1x1 variant"));
	}

	@Test
	void bitDepthReducerWithOneBitPerChannelGivesAtMostEightColours() throws Exception {
		choose(21);
		// Every visible spinner still at 4 is set to 1; one bit for each of three channels allows
		// at most 2 x 2 x 2 = 8 colours.
		for (JSpinner s : Ui.all(f, JSpinner.class, s -> s.isVisible() && Integer.valueOf(4).equals(s.getValue())))
			Ui.onEdt(() -> s.setValue(1));
		assertConvertsToAFewColoursUpTo8();
		Ui.convertToBlockedOutput(f, pic, "_output.png");
	}

	@Test
	void dynamicHiResUsesAtMostSixteenColoursALine() throws Exception {
		choose(22);
		Ui.convert(f, pic);
		BufferedImage out = Ui.output(pic, "_output.png");
		for (int y = 0; y < out.getHeight(); y++)
			assertTrue(Ui.colours(out, 0, y, out.getWidth(), 1).size() <= 16, "line " + y);
		// More than 16 in all shows that each line gets its own set.
		assertTrue(Ui.colours(out).size() > 16, "colours change from line to line");
		Ui.convertToBlockedOutput(f, pic, "_output.png");
	}

	@Test
	void customModeKeepsToTheColourLimit() throws Exception {
		choose(23);
		// The first spinner holding 16 is taken as the colour limit and lowered to 8.
		JSpinner limit = Ui.find(f, JSpinner.class, s -> Integer.valueOf(16).equals(s.getValue()));
		Ui.onEdt(() -> limit.setValue(8));
		assertConvertsToAFewColoursUpTo8();
	}

	private void assertConvertsToAFewColoursUpTo8() throws Exception {
		Ui.convert(f, pic);
		int n = Ui.colours(Ui.output(pic, "_output.png")).size();
		// More than two colours rules out a collapsed result.
		assertTrue(n > 2 && n <= 8, n + " colours");
	}

	@Test
	void interlaceSplitWritesEvenAndOddLines() throws Exception {
		choose(29);
		Ui.convert(f, pic);
		BufferedImage src = ImageIO.read(pic);
		for (int field = 0; field < 2; field++) {
			BufferedImage out = Ui.output(pic, "_output" + (field + 1) + ".png");
			// Each field holds every other line, so 48 rows give 24.
			assertEquals(24, out.getHeight());
			// Row y of field f is source row 2y + f, e.g. row 3 of the second field is source row
			// 7; pixels must match exactly.
			for (int y = 0; y < 24; y++)
				for (int x = 0; x < 64; x++)
					assertEquals(src.getRGB(x, 2 * y + field), out.getRGB(x, y));
		}
	}
}
