/*
 * Drives the real main window through whole conversions and checks the files written: the source
 * chooser's content check, HAM6 and extra-half-brite IFF output, an indexed mode's colour limit
 * and the effect of dithering. The IFF helpers parse the FORM into its chunks, unpack the
 * interleaved bitplanes of the BODY and rebuild each pixel's colour from CMAP, so the PNG and the
 * IFF of one conversion must show identical pixels. Modes are chosen by list index, so reordering
 * the mode list breaks these tests.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import javax.swing.JFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmigaModesTest {

	@TempDir
	File dir;

	@Test
	void sourceChooserRejectsANonPictureAndTakesAPicture() throws Exception {
		JFrame f = Ui.start();
		File good = Ui.picture(dir, "good.png", 32, 16);
		Ui.choose(Ui.sourceButton(f), good);
		assertEquals(good.getPath(), Ui.sourcePath(f).getText());

		// The name passes the chooser's filter, so only the program's own reading of the content
		// can reject it; the rejection must also clear the path shown.
		File bad = new File(dir, "notes.png");
		Files.writeString(bad.toPath(), "not a picture");
		Ui.choose(Ui.sourceButton(f), bad);
		assertTrue(Ui.log(f).contains("Unsupported or corrupted file."));
		assertEquals("", Ui.sourcePath(f).getText());
	}

	@Test
	void ham6WritesPngIffAndMapsWithAndWithoutRle() throws Exception {
		JFrame f = Ui.start();
		File pic = Ui.picture(dir, "ham.png", 64, 48);
		Ui.tab(f, "Options");
		Ui.click(Ui.button(f, "Write IFF"));
		Ui.click(Ui.button(f, "Write ham map"));
		Ui.convert(f, pic);
		// The two map boxes just ticked add these files beside the source, named after it.
		assertTrue(new File(dir, "ham_hammap.png").isFile());
		assertTrue(new File(dir, "ham_errormap.png").isFile());
		// With the options as they start, the IFF must be ByteRun1-packed (compression 1).
		assertIffShowsThePng(pic, 1);

		// The RLE box starts ticked, as the first check proves; this click clears it, so the
		// second IFF must be stored raw (compression 0).
		Ui.tab(f, "Extra options");
		Ui.click(Ui.button(f, "IFF RLE compression"));
		Ui.convert(f, pic);
		assertIffShowsThePng(pic, 0);
	}

	@Test
	void indexedModeKeepsToSixteenColours() throws Exception {
		JFrame f = Ui.start();
		File pic = Ui.picture(dir, "idx.png", 64, 48);
		Ui.select(Ui.combo(f, "Amiga OCS HAM6"), 5);
		Ui.convert(f, pic);
		Set<Integer> used = Ui.colours(Ui.output(pic, "_output.png"));
		// More than four colours rules out a nearly flat result; sixteen is the limit the mode
		// must keep.
		assertTrue(used.size() > 4 && used.size() <= 16, used.size() + " colours");
	}

	@Test
	void ehbHalvesTheFirst32ColoursForTheOther32() throws Exception {
		JFrame f = Ui.start();
		File pic = Ui.picture(dir, "ehb.png", 64, 48);
		Ui.select(Ui.combo(f, "Amiga OCS HAM6"), 7);
		Ui.tab(f, "Options");
		Ui.click(Ui.button(f, "Write IFF"));
		Ui.convert(f, pic);
		Map<String, byte[]> iff = chunks(pic);
		// CAMG must hold exactly 0x80 and CMAP 96 bytes, that is 32 RGB triples; values 32 to 63
		// have no CMAP entry of their own.
		assertEquals(0x80, ByteBuffer.wrap(iff.get("CAMG")).getInt());
		byte[] cmap = iff.get("CMAP");
		assertEquals(96, cmap.length);
		int[] shown = decode(iff, 64, 48);
		BufferedImage png = Ui.output(pic, "_output.png");
		for (int i = 0; i < shown.length; i++) {
			// The low five bits pick the CMAP entry; bit 5 asks for its half-bright copy.
			int v = shown[i], c = 3 * (v & 31);
			int rgb = (cmap[c] & 255) << 16 | (cmap[c + 1] & 255) << 8 | (cmap[c + 2] & 255);
			// Halves each channel on the 4-bit scale, taking CMAP levels as multiples of 17: 0xEE
			// (level 14) >> 5 gives 7, times 17 gives 119 (level 7). The mask keeps three bits per
			// channel, at most 7, and 7 * 17 = 119 fits a byte, so multiplying the packed value by
			// 17 never carries between channels.
			if (v >= 32) rgb = (rgb >> 5 & 0x070707) * 17;
			// Pixel i lies at column i % 64 and row i / 64.
			assertEquals(png.getRGB(i % 64, i / 64) & 0xffffff, rgb, "pixel " + i);
		}
	}

	@Test
	void ditheringChangesTheResult() throws Exception {
		JFrame f = Ui.start();
		File pic = Ui.picture(dir, "dith.png", 64, 48);
		// the fixed grayscale palette, so that only the dithering tells the two results apart
		Ui.select(Ui.combo(f, "Palette editor"), 0);
		Ui.convert(f, pic);
		BufferedImage plain = Ui.output(pic, "_output.png");
		// A second plain run must give the same pixels, so the difference after dithering cannot
		// come from the conversion varying by itself.
		Ui.convert(f, pic);
		assertArrayEquals(Ui.pixels(plain), Ui.pixels(Ui.output(pic, "_output.png")));
		Ui.tab(f, "Options");
		Ui.click(Ui.button(f, "Dithering"));
		// Ticking Dithering enables the list of dithering methods.
		assertTrue(Ui.combo(f, "Floyd–Steinberg").isEnabled());
		Ui.convert(f, pic);
		assertFalse(Arrays.equals(Ui.pixels(plain), Ui.pixels(Ui.output(pic, "_output.png"))));
	}

	/** Reads the FORM ILBM beside the picture: its chunks in file order. */
	static Map<String, byte[]> chunks(File pic) throws Exception {
		// The IFF is the source's path with ".png" turned into "_output.iff".
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(pic.getPath().replace(".png", "_output.iff")).toPath()));
		assertEquals("FORM", tag(b));
		// The FORM size counts everything after its own 8-byte header, so extra or missing bytes
		// anywhere fail here.
		assertEquals(b.capacity() - 8, b.getInt());
		assertEquals("ILBM", tag(b));
		Map<String, byte[]> out = new LinkedHashMap<>();
		while (b.hasRemaining()) {
			String id = tag(b);
			// Chunk sizes are big-endian, ByteBuffer's default order, and exclude the pad byte.
			byte[] data = new byte[b.getInt()];
			b.get(data);
			// An odd-sized chunk is followed by one pad byte so the next chunk starts on an even
			// offset; 3 data bytes take 4.
			if ((data.length & 1) == 1) b.get();
			out.put(id, data);
		}
		// The chunks must be exactly these four in this order; LinkedHashMap keeps the order they
		// were read in.
		assertArrayEquals(new Object[] {"BMHD", "CAMG", "CMAP", "BODY"}, out.keySet().toArray());
		return out;
	}

	private static String tag(ByteBuffer b) {
		byte[] t = new byte[4];
		b.get(t);
		// The four bytes are read as text in the platform charset, enough for ASCII ids.
		return new String(t);
	}

	/** The pixel values of the BODY, row by row, unpacked where BMHD says so. */
	static int[] decode(Map<String, byte[]> iff, int w, int h) {
		ByteBuffer bmhd = ByteBuffer.wrap(iff.get("BMHD"));
		// BMHD begins with width and height as big-endian 16-bit values.
		assertEquals(w, bmhd.getShort(0));
		assertEquals(h, bmhd.getShort(2));
		// Byte 8 of BMHD is the plane count; each plane row is padded to whole 16-pixel words,
		// e.g. 64 pixels take 8 bytes and 24 take 4.
		int planes = bmhd.get(8), rowBytes = (w + 15) / 16 * 2;
		byte[] body = iff.get("BODY");
		byte[] raw = new byte[rowBytes * planes * h];
		// Byte 10 is the compression: 0 copies the BODY as is, anything else is unpacked as
		// ByteRun1.
		if (bmhd.get(10) == 0) System.arraycopy(body, 0, raw, 0, raw.length);
		else IlbmEncoderTest.unpack(body, raw);
		int[] px = new int[w * h];
		// Rows are interleaved: each image row holds its plane rows one after another, and plane p
		// gives bit p of the value. Within a byte the leftmost pixel is bit 7, so x = 10 reads
		// byte 1 with shift 5.
		for (int y = 0; y < h; y++)
			for (int p = 0; p < planes; p++)
				for (int x = 0; x < w; x++)
					px[y * w + x] |= (raw[(y * planes + p) * rowBytes + x / 8] >> (7 - x % 8) & 1) << p;
		return px;
	}

	/** Decodes a HAM6 IFF and checks every pixel against the PNG of the same conversion. */
	private static void assertIffShowsThePng(File pic, int compression) throws Exception {
		Map<String, byte[]> iff = chunks(pic);
		assertEquals(compression, iff.get("BMHD")[10]);
		// CAMG must be exactly 0x800, the HAM flag, with no other bits set.
		assertEquals(0x800, ByteBuffer.wrap(iff.get("CAMG")).getInt());
		byte[] cmap = iff.get("CMAP");
		int[] px = decode(iff, 64, 48);
		BufferedImage png = Ui.output(pic, "_output.png");
		for (int y = 0; y < 48; y++) {
			// The held colour starts black at each row, as HAM does at the left edge.
			int[] rgb = new int[3];
			for (int x = 0; x < 64; x++) {
				// A 4-bit level is spread to 8 bits by times 17: 15 gives 255, 8 gives 136.
				int v = px[y * 64 + x], level = (v & 15) * 17;
				// Top bits 00 load a whole CMAP colour from the low four bits; otherwise one
				// channel of the held colour changes: 01 sets blue, 10 red, 11 green, and slot 0
				// of the table is never read.
				if (v >> 4 == 0) for (int c = 0; c < 3; c++) rgb[c] = cmap[3 * (v & 15) + c] & 255;
				else rgb[new int[] {0, 2, 0, 1}[v >> 4]] = level;
				assertEquals(png.getRGB(x, y) & 0xffffff, rgb[0] << 16 | rgb[1] << 8 | rgb[2], "pixel " + x + "," + y);
			}
		}
	}
}
