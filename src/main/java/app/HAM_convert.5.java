package app;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Converts sourceImage to a block-limited palette image: each block 8 pixels wide uses one pair of
 * colors, or one triple plus a shared background color (entry 7). The result is written as a PNG
 * next to filePath.
 */
public class HAM_convert implements Runnable {

	JFrame frame;
	JTextField pathField2;

	static String filePath;
	boolean imageLoaded;

	static boolean customPalette = false;
	static boolean errorDiffusion = false; // enables dithering
	static boolean singleLineBlocks = false; // blocks are 8x1 pixels

	static boolean doubleLineBlocks = false; // blocks are 8x2 pixels
	static boolean orderedDither = false; // ordered instead of Floyd-Steinberg dithering
	static boolean dimPalette = false; // 16 colors at level 192
	static boolean alternatePalette = false; // 16 colors at level 255
	static boolean sixteenColorPairs = false; // any pair of the 16 colors per block

	static boolean threeColorBlocks = false; // three colors plus background per block
	static boolean largePalettePairs = false; // pairs of the 121 color palette
	static boolean largePaletteTriples = false; // triples of the 121 color palette

	static boolean altStep = false; // blocks are 8x2 pixels
	static boolean altDither = false; // use paletteC with sixteenColorPairs
	/**
	 * 14520 ints hold every pair i<j of 121 colors: 7260 pairs times 2 entries.
	 */
	private int[] pixelBuffer = new int[14520];
	/**
	 * 842520 ints hold every triple i<j<k of colors 1 to 120: 280840 triples times 3 entries.
	 */
	private int[] frameBuffer = new int[842520];
	/**
	 * Read as 455 triples (1365 / 3) when threeColorBlocks is set.
	 */
	private int[] combinationTable = new int[1365];

	static Image sourceImage;
	static boolean silent = false;

	private int[] paletteRed = new int[256];
	private int[] paletteGreen = new int[256];
	private int[] paletteBlue = new int[256];
	/**
	 * Reassigned several times in convert. It is 16 or 121 while full-palette values are loaded
	 * and matched, then 2 or 4 while each block is drawn.
	 */
	static int paletteSize;

	private JLabel progressLabel;
	private int[][] ditherMatrix;

	private void convert() {

		// Both sides are cut down to a multiple of 8, e.g. 645x483 becomes 640x480. drawImage at
		// 0,0 crops the right and bottom edges rather than scaling. Because the height is a
		// multiple of 8, a block height of 1, 2 or 8 always divides it, so every x + j and y + i
		// read below stays in range.
		BufferedImage newBufferedImage = new BufferedImage(sourceImage.getWidth(null) - sourceImage.getWidth(null) % 8,
				sourceImage.getHeight(null) - sourceImage.getHeight(null) % 8, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = newBufferedImage.createGraphics();
		BufferedImage bufferedImageTarget = new BufferedImage(newBufferedImage.getWidth(null),
				newBufferedImage.getHeight(null), BufferedImage.TYPE_INT_RGB);
		g2d.drawImage(sourceImage, 0, 0, null);

		// Palettes

		int[] paletteBright = { 0, 0, 0, 0, 0, 255, 255, 0, 0, 255, 0, 255, 0, 255, 0, 0, 255, 255, 255, 255, 0,
				255, 255, 255, 0, 0, 0, 0, 0, 255, 255, 0, 0, 255, 0, 255, 0, 255, 0, 0, 255, 255, 255, 255, 0, 255,
				255, 255, };

		int[] paletteDim = { 0, 0, 0, 0, 0, 192, 192, 0, 0, 192, 0, 192, 0, 192, 0, 0, 192, 192, 192, 192, 0, 192,
				192, 192, 0, 0, 0, 0, 0, 192, 192, 0, 0, 192, 0, 192, 0, 192, 0, 0, 192, 192, 192, 192, 0, 192, 192,
				192, };

		// first 8 colors at level 255, last 8 at level 192
		int[] palette = { 0, 0, 0, 0, 0, 255, 255, 0, 0, 255, 0, 255, 0, 255, 0, 0, 255, 255, 255, 255, 0, 255,
				255, 255, 0, 0, 0, 0, 0, 192, 192, 0, 0, 192, 0, 192, 0, 192, 0, 0, 192, 192, 192, 192, 0, 192, 192,
				192, };

		// Pairs within colors 0-7 and within colors 8-15
		int[] pairsA = new int[112];
		pairsA[1] = 1;
		pairsA[3] = 2;
		pairsA[5] = 3;
		pairsA[7] = 4;
		pairsA[9] = 5;
		pairsA[11] = 6;
		pairsA[13] = 7;

		pairsA[14] = 1;
		pairsA[15] = 2;
		pairsA[16] = 1;
		pairsA[17] = 3;
		pairsA[18] = 1;
		pairsA[19] = 4;
		pairsA[20] = 1;
		pairsA[21] = 5;
		pairsA[22] = 1;
		pairsA[23] = 6;
		pairsA[24] = 1;
		pairsA[25] = 7;

		pairsA[26] = 2;
		pairsA[27] = 3;
		pairsA[28] = 2;
		pairsA[29] = 4;
		pairsA[30] = 2;
		pairsA[31] = 5;
		pairsA[32] = 2;
		pairsA[33] = 6;
		pairsA[34] = 2;
		pairsA[35] = 7;

		pairsA[36] = 3;
		pairsA[37] = 4;
		pairsA[38] = 3;
		pairsA[39] = 5;
		pairsA[40] = 3;
		pairsA[41] = 6;
		pairsA[42] = 3;
		pairsA[43] = 7;

		pairsA[44] = 4;
		pairsA[45] = 5;
		pairsA[46] = 4;
		pairsA[47] = 6;
		pairsA[48] = 4;
		pairsA[49] = 7;

		pairsA[50] = 5;
		pairsA[51] = 6;
		pairsA[52] = 5;
		pairsA[53] = 7;

		pairsA[54] = 6;
		pairsA[55] = 7;

		pairsA[56] = 8;
		pairsA[57] = 9;
		pairsA[58] = 8;
		pairsA[59] = 10;
		pairsA[60] = 8;
		pairsA[61] = 11;
		pairsA[62] = 8;
		pairsA[63] = 12;
		pairsA[64] = 8;
		pairsA[65] = 13;
		pairsA[66] = 8;
		pairsA[67] = 14;
		pairsA[68] = 8;
		pairsA[69] = 15;

		pairsA[70] = 9;
		pairsA[71] = 10;
		pairsA[72] = 9;
		pairsA[73] = 11;
		pairsA[74] = 9;
		pairsA[75] = 12;
		pairsA[76] = 9;
		pairsA[77] = 13;
		pairsA[78] = 9;
		pairsA[79] = 14;
		pairsA[80] = 9;
		pairsA[81] = 15;

		pairsA[82] = 10;
		pairsA[83] = 11;
		pairsA[84] = 10;
		pairsA[85] = 12;
		pairsA[86] = 10;
		pairsA[87] = 13;
		pairsA[88] = 10;
		pairsA[89] = 14;
		pairsA[90] = 10;
		pairsA[91] = 15;

		pairsA[92] = 11;
		pairsA[93] = 12;
		pairsA[94] = 11;
		pairsA[95] = 13;
		pairsA[96] = 11;
		pairsA[97] = 14;
		pairsA[98] = 11;
		pairsA[99] = 15;

		pairsA[100] = 12;
		pairsA[101] = 13;
		pairsA[102] = 12;
		pairsA[103] = 14;
		pairsA[104] = 12;
		pairsA[105] = 15;

		pairsA[106] = 13;
		pairsA[107] = 14;
		pairsA[108] = 13;
		pairsA[109] = 15;

		pairsA[110] = 14;
		pairsA[111] = 15;

		int[] pairs = pairsA;

		// All pairs of the 16 colors
		int[] pairsB = new int[240];

		pairsB[1] = 1;
		pairsB[3] = 2;
		pairsB[5] = 3;
		pairsB[7] = 4;
		pairsB[9] = 5;
		pairsB[11] = 6;
		pairsB[13] = 7;
		pairsB[15] = 8;
		pairsB[17] = 9;
		pairsB[19] = 10;
		pairsB[21] = 11;
		pairsB[23] = 12;
		pairsB[25] = 13;
		pairsB[27] = 14;
		pairsB[29] = 15;

		pairsB[30] = 1;
		pairsB[31] = 2;
		pairsB[32] = 1;
		pairsB[33] = 3;
		pairsB[34] = 1;
		pairsB[35] = 4;
		pairsB[36] = 1;
		pairsB[37] = 5;
		pairsB[38] = 1;
		pairsB[39] = 6;
		pairsB[40] = 1;
		pairsB[41] = 7;
		pairsB[42] = 1;
		pairsB[43] = 8;
		pairsB[44] = 1;
		pairsB[45] = 9;
		pairsB[46] = 1;
		pairsB[47] = 10;
		pairsB[48] = 1;
		pairsB[49] = 11;
		pairsB[50] = 1;
		pairsB[51] = 12;
		pairsB[52] = 1;
		pairsB[53] = 13;
		pairsB[54] = 1;
		pairsB[55] = 14;
		pairsB[56] = 1;
		pairsB[57] = 15;

		pairsB[58] = 2;
		pairsB[59] = 3;
		pairsB[60] = 2;
		pairsB[61] = 4;
		pairsB[62] = 2;
		pairsB[63] = 5;
		pairsB[64] = 2;
		pairsB[65] = 6;
		pairsB[66] = 2;
		pairsB[67] = 7;
		pairsB[68] = 2;
		pairsB[69] = 8;
		pairsB[70] = 2;
		pairsB[71] = 9;
		pairsB[72] = 2;
		pairsB[73] = 10;
		pairsB[74] = 2;
		pairsB[75] = 11;
		pairsB[76] = 2;
		pairsB[77] = 12;
		pairsB[78] = 2;
		pairsB[79] = 13;
		pairsB[80] = 2;
		pairsB[81] = 14;
		pairsB[82] = 2;
		pairsB[83] = 15;

		pairsB[84] = 3;
		pairsB[85] = 4;
		pairsB[86] = 3;
		pairsB[87] = 5;
		pairsB[88] = 3;
		pairsB[89] = 6;
		pairsB[90] = 3;
		pairsB[91] = 7;
		pairsB[92] = 3;
		pairsB[93] = 8;
		pairsB[94] = 3;
		pairsB[95] = 9;
		pairsB[96] = 3;
		pairsB[97] = 10;
		pairsB[98] = 3;
		pairsB[99] = 11;
		pairsB[100] = 3;
		pairsB[101] = 12;
		pairsB[102] = 3;
		pairsB[103] = 13;
		pairsB[104] = 3;
		pairsB[105] = 14;
		pairsB[106] = 3;
		pairsB[107] = 15;

		pairsB[108] = 4;
		pairsB[109] = 5;
		pairsB[110] = 4;
		pairsB[111] = 6;
		pairsB[112] = 4;
		pairsB[113] = 7;
		pairsB[114] = 4;
		pairsB[115] = 8;
		pairsB[116] = 4;
		pairsB[117] = 9;
		pairsB[118] = 4;
		pairsB[119] = 10;
		pairsB[120] = 4;
		pairsB[121] = 11;
		pairsB[122] = 4;
		pairsB[123] = 12;
		pairsB[124] = 4;
		pairsB[125] = 13;
		pairsB[126] = 4;
		pairsB[127] = 14;
		pairsB[128] = 4;
		pairsB[129] = 15;

		pairsB[130] = 5;
		pairsB[131] = 6;
		pairsB[132] = 5;
		pairsB[133] = 7;
		pairsB[134] = 5;
		pairsB[135] = 8;
		pairsB[136] = 5;
		pairsB[137] = 9;
		pairsB[138] = 5;
		pairsB[139] = 10;
		pairsB[140] = 5;
		pairsB[141] = 11;
		pairsB[142] = 5;
		pairsB[143] = 12;
		pairsB[144] = 5;
		pairsB[145] = 13;
		pairsB[146] = 5;
		pairsB[147] = 14;
		pairsB[148] = 5;
		pairsB[149] = 15;

		pairsB[150] = 6;
		pairsB[151] = 7;
		pairsB[152] = 6;
		pairsB[153] = 8;
		pairsB[154] = 6;
		pairsB[155] = 9;
		pairsB[156] = 6;
		pairsB[157] = 10;
		pairsB[158] = 6;
		pairsB[159] = 11;
		pairsB[160] = 6;
		pairsB[161] = 12;
		pairsB[162] = 6;
		pairsB[163] = 13;
		pairsB[164] = 6;
		pairsB[165] = 14;
		pairsB[166] = 6;
		pairsB[167] = 15;

		pairsB[168] = 7;
		pairsB[169] = 8;
		pairsB[170] = 7;
		pairsB[171] = 9;
		pairsB[172] = 7;
		pairsB[173] = 10;
		pairsB[174] = 7;
		pairsB[175] = 11;
		pairsB[176] = 7;
		pairsB[177] = 12;
		pairsB[178] = 7;
		pairsB[179] = 13;
		pairsB[180] = 7;
		pairsB[181] = 14;
		pairsB[182] = 7;
		pairsB[183] = 15;

		pairsB[184] = 8;
		pairsB[185] = 9;
		pairsB[186] = 8;
		pairsB[187] = 10;
		pairsB[188] = 8;
		pairsB[189] = 11;
		pairsB[190] = 8;
		pairsB[191] = 12;
		pairsB[192] = 8;
		pairsB[193] = 13;
		pairsB[194] = 8;
		pairsB[195] = 14;
		pairsB[196] = 8;
		pairsB[197] = 15;

		pairsB[198] = 9;
		pairsB[199] = 10;
		pairsB[200] = 9;
		pairsB[201] = 11;
		pairsB[202] = 9;
		pairsB[203] = 12;
		pairsB[204] = 9;
		pairsB[205] = 13;
		pairsB[206] = 9;
		pairsB[207] = 14;
		pairsB[208] = 9;
		pairsB[209] = 15;

		pairsB[210] = 10;
		pairsB[211] = 11;
		pairsB[212] = 10;
		pairsB[213] = 12;
		pairsB[214] = 10;
		pairsB[215] = 13;
		pairsB[216] = 10;
		pairsB[217] = 14;
		pairsB[218] = 10;
		pairsB[219] = 15;

		pairsB[220] = 11;
		pairsB[221] = 12;
		pairsB[222] = 11;
		pairsB[223] = 13;
		pairsB[224] = 11;
		pairsB[225] = 14;
		pairsB[226] = 11;
		pairsB[227] = 15;

		pairsB[228] = 12;
		pairsB[229] = 13;
		pairsB[230] = 12;
		pairsB[231] = 14;
		pairsB[232] = 12;
		pairsB[233] = 15;

		pairsB[234] = 13;
		pairsB[235] = 14;
		pairsB[236] = 13;
		pairsB[237] = 15;

		pairsB[238] = 14;
		pairsB[239] = 15;

		int[] paletteA = { 144, 95, 37, 172, 234, 136, 187, 119, 109, 122, 191, 199, 140, 62, 52, 62, 49, 162, 124,
				112, 218, 128, 128, 128, 141, 71, 179, 104, 169, 65, 171, 171, 171, 87, 66, 0, 84, 84, 84, 208, 220,
				113, 255, 255, 255, 0, 0, 0, };

		// 121 color palette
		int[] paletteB = { 0, 0, 0, 32, 32, 32, 93, 8, 0, 0, 55, 70, 93, 0, 109, 0, 78, 0, 32, 17, 109, 32, 47, 0,
				93, 16, 0, 62, 31, 0, 1, 62, 0, 93, 1, 32, 0, 63, 32, 0, 48, 109, 62, 1, 109, 0, 70, 0,
				64, 64, 64, 125, 40, 25, 3, 87, 102, 125, 18, 141, 3, 110, 0, 64, 49, 141, 64, 79, 0, 125, 48, 0,
				94, 63, 0, 33, 94, 0, 125, 33, 64, 3, 95, 64, 3, 80, 141, 94, 33, 141, 3, 102, 25, 96, 96, 96,
				156, 72, 57, 35, 119, 134, 156, 50, 172, 35, 142, 19, 96, 81, 172, 96, 111, 19, 156, 80, 19, 126, 95,
				19, 65, 126, 19, 156, 65, 96, 35, 127, 96, 35, 112, 172, 126, 65, 172, 35, 134, 57,
				128, 128, 128, 188, 104, 89, 67, 151, 166, 188, 82, 204, 67, 173, 51, 128, 113, 204, 128, 142, 51,
				188, 111, 51, 158, 127, 51, 97, 158, 51, 188, 97, 128, 67, 158, 128, 67, 144, 204, 158, 97, 204,
				67, 166, 89, 159, 159, 159, 220, 136, 121, 99, 183, 198, 220, 113, 236, 99, 205, 83, 159, 144, 236,
				159, 174, 83, 220, 143, 83, 190, 159, 83, 129, 190, 83, 220, 128, 159, 99, 190, 159, 99, 175, 236,
				190, 129, 236, 99, 198, 121, 191, 191, 191, 252, 168, 153, 130, 215, 230, 252, 145, 255, 130, 237,
				114, 191, 176, 255, 191, 206, 114, 252, 175, 114, 222, 191, 114, 161, 222, 114, 252, 160, 191,
				130, 222, 191, 130, 207, 255, 222, 161, 255, 130, 230, 153, 223, 223, 223, 255, 200, 185, 162, 247,
				255, 255, 177, 255, 162, 255, 146, 223, 208, 255, 223, 238, 146, 255, 207, 146, 254, 223, 146,
				193, 254, 146, 255, 192, 223, 162, 254, 223, 162, 239, 255, 254, 193, 255, 162, 255, 185,
				255, 255, 255, 255, 232, 217, 194, 255, 255, 255, 209, 255, 194, 255, 178, 255, 240, 255,
				255, 255, 178, 255, 239, 178, 255, 254, 178, 225, 255, 178, 255, 224, 255, 194, 255, 255,
				194, 255, 255, 255, 225, 255, 194, 255, 217, };

		int[] paletteC = { 0, 0, 0, 62, 184, 73, 116, 208, 125, 89, 85, 224, 128, 118, 241, 185, 94, 81, 101, 219,
				239, 219, 101, 89, 255, 137, 125, 204, 195, 94, 222, 208, 135, 58, 162, 65, 183, 102, 181, 204, 204,
				204, 255, 255, 255, 0, 0, 0, };

		// Setting only dimPalette selects paletteDim and only alternatePalette selects
		// paletteBright. Setting both or neither keeps the mixed palette.
		if (dimPalette && !alternatePalette) {
			palette = paletteDim;
		}

		if (!dimPalette && alternatePalette) {
			palette = paletteBright;
		}

		// Each later mode check overrides pairs and palette from the earlier ones, so with several
		// mode flags set, the last matching one below wins.
		if (sixteenColorPairs) {
			pairs = pairsB;
			if (!altDither) {
				palette = paletteA;
			} else {
				palette = paletteC;
			}
		}

		if (threeColorBlocks) {
			pairs = combinationTable;
			palette = paletteA;
		}

		if (largePalettePairs) {
			// All pairs of the 121 colors
			int pos = 0;
			for (int i = 0; i < 121; i++) {
				for (int j = 0; j < 121; j++) {
					if (j > i) {
						pixelBuffer[pos] = i;
						pos++;
						pixelBuffer[pos] = j;
						pos++;
					}
				}
			}
			pairs = pixelBuffer;
			palette = paletteB;
		}

		if (largePaletteTriples) {
			// All triples of the 121 colors without color 0
			int pos = 0;
			for (int i = 0; i < 121; i++) {
				for (int j = 0; j < 121; j++) {
					for (int k = 0; k < 121; k++) {
						if ((j > i) && (k > j) && (i != 0 && j != 0 && k != 0)) {
							frameBuffer[pos] = i;
							pos++;

							frameBuffer[pos] = j;
							pos++;

							frameBuffer[pos] = k;
							pos++;

							System.out.println(i + " " + j + " " + k);

						}
					}
				}
			}
			pairs = frameBuffer;
			palette = paletteB;
		}

		int[] lab = new int[3]; // lab values of a palette entry

		paletteSize = (!largePalettePairs && !largePaletteTriples) ? 16 : 121;

		// Capture the palette in an internal lab palette
		for (int i = 0; i < paletteSize; i++) {
			// paletteRed, paletteGreen and paletteBlue receive the three components rgbToLabInt
			// writes into lab, not RGB.
			rgbToLabInt(palette[i * 3], palette[i * 3 + 1], palette[i * 3 + 2], lab);
			paletteRed[i] = lab[0];
			paletteGreen[i] = lab[1];
			paletteBlue[i] = lab[2];
		}

		// Move the most frequent color of the image to entry 7 (background)
		if (threeColorBlocks || largePaletteTriples) {
			paletteSize = largePaletteTriples ? 121 : 16;
			int[] colors = new int[paletteSize];

			for (int x = 0; x < newBufferedImage.getWidth(); x++) {
				for (int y = 0; y < newBufferedImage.getHeight(); y++) {

					int col = newBufferedImage.getRGB(x, y);
					int r = (col >> 16) & 255;
					int g = (col >> 8) & 255;
					int b = (col) & 255;

					int paletteIndex = nearestPaletteEntry(r, g, b);

					colors[paletteIndex]++;
				}
			}

			int maxColors = 0;

			for (int i = 0; i < paletteSize; i++) {

				// Strict > keeps the lowest index on ties.
				if (colors[i] > colors[maxColors])
					maxColors = i;

			}

			int i1 = maxColors;

			System.out.println("background color: " + palette[i1 * 3] + "," + palette[i1 * 3 + 1] + ","
					+ palette[i1 * 3 + 2]);
			appendLog("Background color: " + palette[i1 * 3] + "," + palette[i1 * 3 + 1] + "," + palette[i1 * 3 + 2]);
			int t = palette[7 * 3];
			int t1 = palette[7 * 3 + 1];
			int t2 = palette[7 * 3 + 2];
			palette[7 * 3] = palette[i1 * 3];
			palette[7 * 3 + 1] = palette[i1 * 3 + 1];
			palette[7 * 3 + 2] = palette[i1 * 3 + 2];

			palette[i1 * 3] = t;
			palette[i1 * 3 + 1] = t1;
			palette[i1 * 3 + 2] = t2;

			lab[0] = paletteRed[7];
			lab[1] = paletteGreen[7];
			lab[2] = paletteBlue[7];

			paletteRed[7] = paletteRed[i1];
			paletteGreen[7] = paletteGreen[i1];
			paletteBlue[7] = paletteBlue[i1];

			paletteRed[i1] = lab[0];
			paletteGreen[i1] = lab[1];
			paletteBlue[i1] = lab[2];

		}

		// Number of combinations: 112/2 = 56 (pairsA), 240/2 = 120 (pairsB), 14520/2 = 7260,
		// 842520/3 = 280840, 1365/3 = 455.
		int maxPairs;
		if (!threeColorBlocks && !largePaletteTriples)
			maxPairs = pairs.length / 2;
		else
			maxPairs = pairs.length / 3;

		// Height of the blocks that share one color combination
		int bitPlanesStep = !(singleLineBlocks || doubleLineBlocks || altStep) ? 8 : (singleLineBlocks ? 1 : 2);

		// Average horizontal pixel pairs
		if ((threeColorBlocks || largePaletteTriples) && !errorDiffusion)
			for (int y = 0; y < newBufferedImage.getHeight(); y++)
				for (int x = 0; x < newBufferedImage.getWidth(); x += 2) {

					// Runs only for threeColorBlocks or largePaletteTriples without
					// errorDiffusion. x + 1 never passes the edge because the width is even. Both
					// pixels get the truncated mean, e.g. red 100 and 51 give 75.
					int col = newBufferedImage.getRGB(x, y);
					int r = (col >> 16) & 255;
					int g = (col >> 8) & 255;
					int b = (col) & 255;

					int col2 = newBufferedImage.getRGB(x + 1, y);

					int r2 = (col2 >> 16) & 255;
					int g2 = (col2 >> 8) & 255;
					int b2 = (col2) & 255;

					r2 = (r + r2) / 2;
					g2 = (g + g2) / 2;
					b2 = (b + b2) / 2;

					int sum = (new Color(r2, g2, b2)).getRGB();

					newBufferedImage.setRGB(x, y, sum);
					newBufferedImage.setRGB(x + 1, y, sum);
				}

		// index of the chosen color combination per block
		int[][] err = new int[newBufferedImage.getWidth() / 8][newBufferedImage
				.getHeight() / bitPlanesStep];

		System.out.println(palette.length + " " + (palette.length / 3));

		// From here on paletteSize means colors per block: 2 for pairs, 4 for a triple plus
		// background. The distance pass widens it temporarily.
		paletteSize = 2;

		if (threeColorBlocks || largePaletteTriples)
			paletteSize = 4;

		System.out.println(pairs.length / 2);

		// Indexed [column 0-7][row within block][palette entry] and refilled for every block. The
		// block height is 8 by default, 1 with singleLineBlocks, and 2 with doubleLineBlocks or
		// altStep.
		double[][][] distances = new double[8][bitPlanesStep][(!largePalettePairs && !largePaletteTriples) ? 16
				: 121];

		double[] lab1 = new double[3];
		double[] lab2 = new double[3];

		// Compute distances

		for (int y = 0; y < newBufferedImage.getHeight(); y += bitPlanesStep) {
			System.out.println(y + "/" + newBufferedImage.getHeight());
			// Multiplying before dividing keeps the percentage from truncating to 0, e.g. y=240,
			// height 480 gives 50%.
			progressLabel.setText(100 * y / newBufferedImage.getHeight() + "%");
			for (int x = 0; x < newBufferedImage.getWidth(); x += 8) {

				// The full palette size is needed for the per-pixel distances. The saved value is
				// put back afterwards, because the draw pass relies on 2 or 4.
				int tempPaletteSize = paletteSize;

				paletteSize = (!largePalettePairs && !largePaletteTriples) ? 16 : 121;

				// -1 means no required color. It stays -1 in plain pair mode, where the filter
				// below never reads it.
				int ignoreColor = -1;

				for (int i = 0; i < bitPlanesStep; i++)
					for (int j = 0; j < 8; j++) {

						int col = newBufferedImage.getRGB(x + j, y + i);
						int r = (col >> 16) & 255;
						int g = (col >> 8) & 255;
						int b = (col) & 255;

						rgbToLab(r, g, b, lab1);

						for (int k = 0; k < paletteSize; k++) {

							lab2[0] = paletteRed[k];
							lab2[1] = paletteGreen[k];
							lab2[2] = paletteBlue[k];

							distances[j][i][k] = deltaE2000(lab1, lab2);

						}
					}

				paletteSize = tempPaletteSize;

				// analyze which one is the most repeated color
				if (threeColorBlocks || largePalettePairs || largePaletteTriples) {
					tempPaletteSize = paletteSize;
					paletteSize = (!largePalettePairs && !largePaletteTriples) ? 16 : 121;
					int[] repeatedColors = new int[paletteSize];

					for (int i = 0; i < bitPlanesStep; i++)
						for (int j = 0; j < 8; j++) {
							int col = newBufferedImage.getRGB(x + j, y + i);
							int r = (col >> 16) & 255;
							int g = (col >> 8) & 255;
							int b = (col) & 255;

							int paletteIndex = nearestPaletteEntry(r, g, b);

							repeatedColors[paletteIndex]++;

						}
					if (threeColorBlocks || largePaletteTriples)
						repeatedColors[7] = 0; // the background is always available

					int maxColors = 0;
					for (int i = 0; i < paletteSize; i++) {

						if (repeatedColors[i] > repeatedColors[maxColors])
							maxColors = i;

					}
					ignoreColor = maxColors;
					paletteSize = tempPaletteSize;
				}

				// Choose which combination to use from the distances

				double[] distances2 = new double[maxPairs];

				for (int i = 0; i < distances2.length; i++)
					distances2[i] = 0;

				// Rejected combinations get 9.99999999E08, so the minimum search below skips them.
				for (int i = 0; i < maxPairs; i++) {

					// In plain pair mode every combination passes. With largePalettePairs a pair
					// must contain ignoreColor. With threeColorBlocks or largePaletteTriples one
					// of the three colors must.
					int stride = (!threeColorBlocks && !largePaletteTriples) ? 2 : 3;

					// Only consider combinations that contain the block's most
					// frequent color
					if ((!threeColorBlocks && !largePalettePairs && !largePaletteTriples || threeColorBlocks
							|| largePaletteTriples || pairs[stride * i] == ignoreColor
							|| pairs[stride * i + 1] == ignoreColor)
							&& (!threeColorBlocks && !largePaletteTriples || pairs[stride * i] == ignoreColor
									|| pairs[stride * i + 1] == ignoreColor || pairs[stride * i + 2] == ignoreColor)) {

						// The fourth slot is the background, which every triple can use.
						double[] distances3 = new double[(!threeColorBlocks && !largePaletteTriples) ? 2 : 4];

						for (int cy = 0; cy < bitPlanesStep; cy++) {
							for (int cx = 0; cx < 8; cx++) {

								if (!threeColorBlocks && !largePaletteTriples) {
									distances3[0] = distances[cx][cy][pairs[2 * i]];
									distances3[1] = distances[cx][cy][pairs[2 * i + 1]];
								} else {
									distances3[0] = distances[cx][cy][pairs[3 * i]];
									distances3[1] = distances[cx][cy][pairs[3 * i + 1]];
									distances3[2] = distances[cx][cy][pairs[3 * i + 2]];
									distances3[3] = distances[cx][cy][7]; // background
								}

								// A combination's cost is the sum, over the 8 x bitPlanesStep
								// pixels, of each pixel's distance to its nearest color in that
								// combination.
								int pIndice = 0;

								for (int k = 0; k < distances3.length; k++) {

									if (distances3[k] < distances3[pIndice])
										pIndice = k; // get the one with minimum
														// difference

								}

								distances2[i] += distances3[pIndice]; // Accumulate
																		// minimal
																		// differences
							} // column cx
						} // row cy
					} else
						distances2[i] = 9.99999999E08; // set the value very high to ignore it
				} // combination i

				// Use index of best combination for block of 8 x bitPlanesStep

				int pIndice = 0;

				// Strict < keeps the lowest index on ties. If every combination was rejected,
				// index 0 is kept.
				for (int i = 0; i < distances2.length; i++) {
					if (distances2[i] < distances2[pIndice])
						pIndice = i;
				}

				// Both the draw pass and the dithering read this to compare a block with its
				// neighbours. All choices are fixed before any dithering, so diffused error never
				// changes them.
				err[x / 8][y / bitPlanesStep] = pIndice;
			} // column x
		} // row y

		// Draw the converted image

		for (int y = 0; y < newBufferedImage.getHeight(); y += bitPlanesStep) {
			System.out.println(y + "/" + newBufferedImage.getHeight());
			for (int x = 0; x < newBufferedImage.getWidth(); x += 8) {

				int[] pal = null; // colors of the block's combination

				int index = err[x / 8][y / bitPlanesStep];

				if (!threeColorBlocks && !largePaletteTriples) {
					// 6 ints (two RGB colors) for pairs, or 12 ints for three colors plus palette
					// entry 7.
					int[] pal1 = { palette[pairs[2 * index] * 3], palette[pairs[2 * index] * 3 + 1],
							palette[pairs[2 * index] * 3 + 2], palette[pairs[2 * index + 1] * 3],
							palette[pairs[2 * index + 1] * 3 + 1], palette[pairs[2 * index + 1] * 3 + 2], };
					pal = pal1;
				} else {
					int[] pal1 = { palette[pairs[3 * index] * 3], palette[pairs[3 * index] * 3 + 1],
							palette[pairs[3 * index] * 3 + 2], palette[pairs[3 * index + 1] * 3],
							palette[pairs[3 * index + 1] * 3 + 1], palette[pairs[3 * index + 1] * 3 + 2],
							palette[pairs[3 * index + 2] * 3], palette[pairs[3 * index + 2] * 3 + 1],
							palette[pairs[3 * index + 2] * 3 + 2], palette[7 * 3], palette[7 * 3 + 1],
							palette[7 * 3 + 2], };
					pal = pal1;
				}

				// Overwrites the first 2 or 4 entries of the component arrays with this block's
				// colors. The full-palette values are lost, so this must come after the distance
				// pass.
				for (int i = 0; i < paletteSize; i++) {
					rgbToLabInt(pal[i * 3], pal[i * 3 + 1], pal[i * 3 + 2], lab);
					paletteRed[i] = lab[0];
					paletteGreen[i] = lab[1];
					paletteBlue[i] = lab[2];
				}

				for (int cy = 0; cy < bitPlanesStep; cy++) {
					for (int cx = 0; cx < 8; cx++) {

						int col1 = newBufferedImage.getRGB(x + cx, y + cy);

						Color col1Color = new Color(col1);

						int r = col1Color.getRed();
						int g = col1Color.getGreen();
						int b = col1Color.getBlue();

						if (errorDiffusion && orderedDither) {
							// Ordered dithering needs both errorDiffusion and orderedDither. The
							// matrix is indexed by image x and y modulo 4, the same offset goes to
							// all three channels, and the sum is not clamped before matching.
							int ditherOffset = (int) (3.764705882352941 * (ditherMatrix[(x + cx) % 4][(cy + y) % 4]));
							r += ditherOffset;
							g += ditherOffset;
							b += ditherOffset;

						}

						// result is used as an index into pal, so it must stay below paletteSize
						// (2 or 4).
						int result = nearestPaletteEntry(r, g, b);

						// Get the color from the palette
						int miR = pal[result * 3];
						int miG = pal[result * 3 + 1];
						int miB = pal[result * 3 + 2];

						Color col = new Color(miR, miG, miB);
						bufferedImageTarget.setRGB(x + cx, y + cy, col.getRGB());

						// The error keeps its sign, e.g. r=200 and miR=171 give errR=29, and the
						// right neighbour then gains (int)(7 * 29 / 16.0) = 12.
						int errR = r - miR;
						int errG = g - miG;
						int errB = b - miB;

						// Error is written back into newBufferedImage, so pixels not yet drawn are
						// read with the error already added.
						int px = x + cx;
						int py = y + cy;

						// Floyd-Steinberg, only into pixels of blocks with the
						// same combination

						if (errorDiffusion && !orderedDither) {
							// Combination indices of the blocks to the right, lower-left, below
							// and lower-right. A neighbour past the image edge stays -1, which
							// never equals an index, so no write leaves the image.
							int pal1 = -1;
							int pal2 = -1;
							int pal3 = -1;
							int pal4 = -1;

							if (px / 8 + 1 < newBufferedImage.getWidth() / 8)
								pal1 = err[px / 8 + 1][py / bitPlanesStep];
							if (px / 8 - 1 >= 0
									&& py / bitPlanesStep + 1 < newBufferedImage.getHeight() / bitPlanesStep)
								pal2 = err[px / 8 - 1][py / bitPlanesStep + 1];
							if (py / bitPlanesStep + 1 < newBufferedImage.getHeight() / bitPlanesStep)
								pal3 = err[px / 8][py / bitPlanesStep + 1];
							if (px / 8 + 1 < newBufferedImage.getWidth() / 8
									&& py / bitPlanesStep + 1 < newBufferedImage.getHeight() / bitPlanesStep)
								pal4 = err[px / 8 + 1][py / bitPlanesStep + 1];

							// For cx < 7 the target is inside the current block. At cx = 7 error
							// crosses into the next block only if it chose the same combination.
							if (cx < 7 || pal1 == index) {
								int color = newBufferedImage.getRGB(px + 1, py);

								Color colorColor = new Color(color);
								int t1 = (int) (colorColor.getRed() + 7.0 * (errR / 16.0));
								int t2 = (int) (colorColor.getGreen() + 7.0 * (errG / 16.0));
								int t3 = (int) (colorColor.getBlue() + 7.0 * (errB / 16.0));

								// new Color(int, int, int) throws IllegalArgumentException outside
								// 0 to 255, so each channel is clamped first.
								if (t1 < 0)
									t1 = 0;
								if (t1 > 255)
									t1 = 255;
								if (t2 < 0)
									t2 = 0;
								if (t2 > 255)
									t2 = 255;
								if (t3 < 0)
									t3 = 0;
								if (t3 > 255)
									t3 = 255;
								// set the neighbouring pixel to its value plus
								// 7/16ths of the error
								Color col2 = new Color(t1, t2, t3);
								newBufferedImage.setRGB(px + 1, py, col2.getRGB());
							}
							if ((cx > 0 && cy < (bitPlanesStep - 1)) || (pal2 == index)) {
								int color = newBufferedImage.getRGB(px - 1, py + 1);

								Color colorColor = new Color(color);
								int t1 = (int) (colorColor.getRed() + 3.0 * (errR / 16.0));
								int t2 = (int) (colorColor.getGreen() + 3.0 * (errG / 16.0));
								int t3 = (int) (colorColor.getBlue() + 3.0 * (errB / 16.0));

								if (t1 < 0)
									t1 = 0;
								if (t1 > 255)
									t1 = 255;
								if (t2 < 0)
									t2 = 0;
								if (t2 > 255)
									t2 = 255;
								if (t3 < 0)
									t3 = 0;
								if (t3 > 255)
									t3 = 255;
								// set the neighbouring pixel to its value plus
								// 3/16ths of the error
								Color col2 = new Color(t1, t2, t3);
								newBufferedImage.setRGB(px - 1, py + 1, col2.getRGB());
							}
							if (cy < (bitPlanesStep - 1) || (pal3 == index)) {

								int color = newBufferedImage.getRGB(px, py + 1);

								Color colorColor = new Color(color);
								int t1 = (int) (colorColor.getRed() + 5.0 * (errR / 16.0));
								int t2 = (int) (colorColor.getGreen() + 5.0 * (errG / 16.0));
								int t3 = (int) (colorColor.getBlue() + 5.0 * (errB / 16.0));

								if (t1 < 0)
									t1 = 0;
								if (t1 > 255)
									t1 = 255;
								if (t2 < 0)
									t2 = 0;
								if (t2 > 255)
									t2 = 255;
								if (t3 < 0)
									t3 = 0;
								if (t3 > 255)
									t3 = 255;
								// set the neighbouring pixel to its value plus
								// 5/16ths of the error
								Color col2 = new Color(t1, t2, t3);
								newBufferedImage.setRGB(px, py + 1, col2.getRGB());
							}
							if ((cx < 7 && cy < (bitPlanesStep - 1)) || (pal4 == index)) {

								int color = newBufferedImage.getRGB(px + 1, py + 1);

								Color colorColor = new Color(color);
								int t1 = (int) (colorColor.getRed() + 1.0 * (errR / 16.0));
								int t2 = (int) (colorColor.getGreen() + 1.0 * (errG / 16.0));
								int t3 = (int) (colorColor.getBlue() + 1.0 * (errB / 16.0));

								if (t1 < 0)
									t1 = 0;
								if (t1 > 255)
									t1 = 255;
								if (t2 < 0)
									t2 = 0;
								if (t2 > 255)
									t2 = 255;
								if (t3 < 0)
									t3 = 0;
								if (t3 > 255)
									t3 = 255;
								// set the neighbouring pixel to its value plus
								// 1/16th of the error
								Color col2 = new Color(t1, t2, t3);
								newBufferedImage.setRGB(px + 1, py + 1, col2.getRGB());
							}
						}

					} // for cx
				} // for cy

			} // column x
		} // row y

		String fileName = filePath;
		// filePath must contain a '.'. With none, lastIndexOf gives -1 and substring throws.
		// "pic.jpg" becomes "pic_output.png".
		int i = fileName.lastIndexOf(".");
		fileName = fileName.substring(0, i);

		fileName += "_output.png";

		File outputfile = new File(fileName);
		try {
			ImageIO.write(bufferedImageTarget, "png", outputfile);
		} catch (IOException e3) {
		}

		System.out.println("File '" + fileName + "' written.");

		// silent suppresses only the dialog. The console message above is still printed.
		if (!silent)
			JOptionPane.showMessageDialog(frame, "Conversion completed");
	}
}
