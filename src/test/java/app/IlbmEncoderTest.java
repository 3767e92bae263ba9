/*
 * Checks IlbmEncoder on small hand-made inputs: chunk framing, the bit order and row padding of
 * bitplanes, and ByteRun1 packing. unpack is also used by AmigaModesTest to read packed BODY
 * chunks, so it must follow the IFF rule exactly.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IlbmEncoderTest {

	private final IlbmEncoder encoder = new IlbmEncoder();

	@Test
	void chunkHasIdBigEndianSizeDataAndPadByte() throws Exception {
		byte[] c = encoder.buildChunk("CMAP", 300L, new Byte[] {1, 2, 3});
		// Size 300 is written big-endian as 0, 0, 1, 44 (256 + 44); three data bytes are odd, so
		// one pad 0 makes 12 bytes.
		assertArrayEquals(new byte[] {'C', 'M', 'A', 'P', 0, 0, 1, 44, 1, 2, 3, 0}, c);
		// An even size takes no pad: 8 header bytes plus 2 data.
		assertEquals(10, encoder.buildChunk("BODY", 2L, new Byte[] {5, 6}).length);
	}

	@Test
	void bitplanesPutTheFirstPixelInTheTopBitAndPadRowsToEvenBytes() {
		// 24 pixels wide (x is the first index), 1 row, 2 planes
		int[][] data = new int[24][1];
		data[0][0] = 1;
		data[1][0] = 2;
		data[23][0] = 3;
		Byte[] body = encoder.encodeBitplanes(data, 2, false);
		// 24 pixels round up to two 16-bit words, 4 bytes per plane row. Plane 0 holds bit 0:
		// pixel 0 (value 1) sets 0x80 of byte 0 and pixel 23 (value 3) sets 0x01 of byte 2. Plane
		// 1 holds bit 1: pixel 1 (value 2) sets 0x40 and pixel 23 sets 0x01 again. Byte 3 of each
		// row is padding.
		assertArrayEquals(new Byte[] {(byte) 0x80, 0, 1, 0, 0x40, 0, 1, 0}, body);
	}

	@Test
	void rlePackingUnpacksToTheSameRowsAndPacksRepeats() {
		int[][] data = new int[256][2];
		// Row 0 starts with 200 equal pixels, a long run to pack; row 1 varies, so literals are
		// needed too.
		for (int x = 0; x < 256; x++) {
			data[x][0] = x < 200 ? 255 : x;
			data[x][1] = x * 7 % 256;
		}
		Byte[] plain = encoder.encodeBitplanes(data, 8, false);
		Byte[] packed = encoder.encodeBitplanes(data, 8, true);
		// The packed BODY must still have an even length.
		assertEquals(0, packed.length % 2);
		byte[] p = new byte[packed.length];
		for (int i = 0; i < p.length; i++) p[i] = packed[i];
		byte[] out = new byte[plain.length];
		unpack(p, out);
		for (int i = 0; i < out.length; i++) assertEquals((byte) plain[i], out[i], "byte " + i);
		assertTrue(packed.length < plain.length);
	}

	/** ByteRun1 unpacking, as an IFF reader does it, until out is full. */
	static void unpack(byte[] in, byte[] out) {
		// A control byte n from 0 to 127 copies the next n + 1 bytes; from -1 to -127 it repeats
		// the next byte 1 - n times, e.g. -3 gives 4 copies; -128 does nothing. Reading stops once
		// out is full, so a trailing pad byte is left unread.
		int i = 0, o = 0;
		while (o < out.length) {
			int n = in[i++];
			if (n >= 0) {
				System.arraycopy(in, i, out, o, n + 1);
				i += n + 1;
				o += n + 1;
			} else if (n != -128) {
				for (int k = 0; k < 1 - n; k++) out[o++] = in[i];
				i++;
			}
		}
	}
}
