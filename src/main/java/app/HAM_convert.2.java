package app;
import javax.swing.DefaultListModel;
import javax.swing.JTextField;

/**
 * Keeps the conversion settings as static flags, which are shared by all instances. The colour
 * lookup tables are built once in the constructor, and the converter runs as a Runnable on its own
 * worker thread.
 */
public class HAM_convert implements Runnable {
    JTextField textField;
    static String filePath;
    static String palettePath;
    boolean imageLoaded;
    boolean paletteLoaded;
    static boolean ciedeEnabled;
    static boolean customPalette;
    static boolean calculatePalette;
    static boolean ditherEnabled;
    static boolean ditherAll;
    static boolean errorDiffusion;
    static boolean errorDiffusion2;
    static boolean loadDrop;
    static boolean alphaMulti;
    static boolean batchRunning;
    static boolean fivePlanes;
    static boolean alphaMode;
    static boolean hueModifier;
    static boolean animPage;
    static boolean brightMode;
    static boolean batchMode;
    static boolean bendyValue;
    static boolean colorModeEnabled;
    static boolean flashMode;
    static boolean rxMode;
    static boolean ingestMode;
    static boolean orderedDither;
    static boolean bayer3Dither;
    static boolean refreshEnabled;
    static boolean alternatePalette;
    static boolean preprocessEnabled;
    static boolean haloMode;
    static boolean abrMode;
    static boolean zebraMode;
    static boolean altStep;
    static boolean altDither;
    static boolean edgeAware;
    static boolean paletteMode;
    private static boolean diffuseErrors;
    static boolean auxiliaryMode;
    static boolean lateStageMode;
    private static boolean sdTest;
    short colorIndex;
    private static boolean pendingReset;
    private static boolean pendingRedraw;
    static boolean outlineMode;
    static boolean debugMode;
    static boolean writePaletteLast;
    static boolean pathDisplayFix;
    static boolean flashPreview;
    static boolean filePathFix;

    /** Table of colour index triples: every ascending combination of three indices 0..15, skipping 7. */
    private int[] combinationTable = new int[1365];
    /**
     * The list model is shared by all instances and is replaced each time the constructor runs.
     */
    static DefaultListModel fileListModel;

    /** Lookup table: all 4096 12-bit colours as RGB triplets (steps of 17). */
    private int[] paletteTable = new int[12288];
    private final int[] grayPalette;
    private final int[] defaultPalette;
    Thread workerThread;

    // --- Dithering controls ---
    private int[] bayerMatrix;
    private int[][] ditherMatrix;
    private IlbmEncoder iffWriter;
    Paledit paletteEditor;

    public HAM_convert() {
        // This holds 256 RGB triples, but only triples 0..15 are set: triple n gets n*17 in each
        // channel, so triple 15 is 255,255,255. Triples 16..255 stay 0.
        int[] grays = new int[768];
        grays[3] = 17;
        grays[4] = 17;
        grays[5] = 17;
        grays[6] = 34;
        grays[7] = 34;
        grays[8] = 34;
        grays[9] = 51;
        grays[10] = 51;
        grays[11] = 51;
        grays[12] = 68;
        grays[13] = 68;
        grays[14] = 68;
        grays[15] = 85;
        grays[16] = 85;
        grays[17] = 85;
        grays[18] = 102;
        grays[19] = 102;
        grays[20] = 102;
        grays[21] = 119;
        grays[22] = 119;
        grays[23] = 119;
        grays[24] = 136;
        grays[25] = 136;
        grays[26] = 136;
        grays[27] = 153;
        grays[28] = 153;
        grays[29] = 153;
        grays[30] = 170;
        grays[31] = 170;
        grays[32] = 170;
        grays[33] = 187;
        grays[34] = 187;
        grays[35] = 187;
        grays[36] = 204;
        grays[37] = 204;
        grays[38] = 204;
        grays[39] = 221;
        grays[40] = 221;
        grays[41] = 221;
        grays[42] = 238;
        grays[43] = 238;
        grays[44] = 238;
        grays[45] = 255;
        grays[46] = 255;
        grays[47] = 255;
        this.grayPalette = grays;
        // This holds 64 RGB triples, and any element not assigned below stays 0.
        int[] palette = new int[192];
        palette[5] = 127;
        palette[8] = 255;
        palette[10] = 63;
        palette[13] = 63;
        palette[14] = 127;
        palette[16] = 63;
        palette[17] = 255;
        palette[19] = 127;
        palette[22] = 127;
        palette[23] = 127;
        palette[25] = 127;
        palette[26] = 255;
        palette[28] = 191;
        palette[31] = 191;
        palette[32] = 127;
        palette[34] = 191;
        palette[35] = 255;
        palette[37] = 255;
        palette[40] = 255;
        palette[41] = 127;
        palette[43] = 255;
        palette[44] = 255;
        palette[45] = 85;
        palette[48] = 85;
        palette[50] = 127;
        palette[51] = 85;
        palette[53] = 255;
        palette[54] = 85;
        palette[55] = 63;
        palette[57] = 85;
        palette[58] = 63;
        palette[59] = 127;
        palette[60] = 85;
        palette[61] = 63;
        palette[62] = 255;
        palette[63] = 85;
        palette[64] = 127;
        palette[66] = 85;
        palette[67] = 127;
        palette[68] = 127;
        palette[69] = 85;
        palette[70] = 127;
        palette[71] = 255;
        palette[72] = 85;
        palette[73] = 191;
        palette[75] = 85;
        palette[76] = 191;
        palette[77] = 127;
        palette[78] = 85;
        palette[79] = 191;
        palette[80] = 255;
        palette[81] = 85;
        palette[82] = 255;
        palette[84] = 85;
        palette[85] = 255;
        palette[86] = 127;
        palette[87] = 85;
        palette[88] = 255;
        palette[89] = 255;
        palette[90] = 170;
        palette[93] = 170;
        palette[95] = 127;
        palette[96] = 170;
        palette[98] = 255;
        palette[99] = 170;
        palette[100] = 63;
        palette[102] = 170;
        palette[103] = 63;
        palette[104] = 127;
        palette[105] = 170;
        palette[106] = 63;
        palette[107] = 255;
        palette[108] = 170;
        palette[109] = 127;
        palette[111] = 170;
        palette[112] = 127;
        palette[113] = 127;
        palette[114] = 170;
        palette[115] = 127;
        palette[116] = 255;
        palette[117] = 170;
        palette[118] = 191;
        palette[120] = 170;
        palette[121] = 191;
        palette[122] = 127;
        palette[123] = 170;
        palette[124] = 191;
        palette[125] = 255;
        palette[126] = 170;
        palette[127] = 255;
        palette[129] = 170;
        palette[130] = 255;
        palette[131] = 127;
        palette[132] = 170;
        palette[133] = 255;
        palette[134] = 255;
        palette[135] = 255;
        palette[138] = 255;
        palette[140] = 127;
        palette[141] = 255;
        palette[143] = 255;
        palette[144] = 255;
        palette[145] = 63;
        palette[147] = 255;
        palette[148] = 63;
        palette[149] = 127;
        palette[150] = 255;
        palette[151] = 63;
        palette[152] = 255;
        palette[153] = 255;
        palette[154] = 127;
        palette[156] = 255;
        palette[157] = 127;
        palette[158] = 127;
        palette[159] = 255;
        palette[160] = 127;
        palette[161] = 255;
        palette[162] = 255;
        palette[163] = 191;
        palette[165] = 255;
        palette[166] = 191;
        palette[167] = 127;
        palette[168] = 255;
        palette[169] = 191;
        palette[170] = 255;
        palette[171] = 255;
        palette[172] = 255;
        palette[174] = 255;
        palette[175] = 255;
        palette[176] = 127;
        palette[177] = 255;
        palette[178] = 255;
        palette[179] = 255;
        palette[180] = 51;
        palette[181] = 51;
        palette[182] = 51;
        palette[183] = 102;
        palette[184] = 102;
        palette[185] = 102;
        palette[186] = 153;
        palette[187] = 153;
        palette[188] = 153;
        palette[189] = 204;
        palette[190] = 204;
        palette[191] = 204;
        this.defaultPalette = palette;
        // This is one flat array of 64 entries that holds each value 1..64 exactly once.
        this.bayerMatrix = new int[]{1, 49, 13, 61, 4, 52, 16, 64, 33, 17, 45, 29, 36, 20, 48, 32, 9, 57, 5, 53, 12, 60,
                8, 56, 41, 25, 37, 21, 44, 28, 40, 24, 3, 51, 15, 63, 2, 50, 14, 62, 35, 19, 47, 31, 34, 18, 46, 30, 11,
                59, 7, 55, 10, 58, 6, 54, 43, 27, 39, 23, 42, 26, 38, 22};
        // This is a 4x4 matrix that holds each value 1..16 exactly once.
        this.ditherMatrix = new int[][]{{1, 9, 3, 11}, {13, 5, 15, 7}, {4, 12, 2, 10}, {16, 8, 14, 6}};
        int[][] bayer3x3 = new int[][]{{1, 8, 4}, {7, 6, 3}, {5, 2, 9}};
        int[][] bayer2x2 = new int[][]{{1, 3}, {4, 2}};
        this.iffWriter = new IlbmEncoder();
        this.paletteEditor = new Paledit();
        // These fields are static, so every new instance replaces the shared list model and resets
        // the flags that all instances see.
        this.fileListModel = new DefaultListModel<>();
        this.filePath = "";
        this.palettePath = "";
        this.imageLoaded = false;
        this.paletteLoaded = false;
        this.ciedeEnabled = false;
        this.customPalette = false;
        this.calculatePalette = false;
        this.ditherEnabled = false;
        this.ditherAll = false;
        this.errorDiffusion = false;
        this.errorDiffusion2 = false;
        this.loadDrop = true;
        this.alphaMulti = false;
        this.batchRunning = false;
        this.fivePlanes = false;
        this.bendyValue = false;
        this.colorModeEnabled = false;
        this.flashMode = false;
        this.rxMode = false;
        this.ingestMode = false;
        this.orderedDither = false;
        this.bayer3Dither = false;
        this.refreshEnabled = true;
        this.alternatePalette = true;
        this.preprocessEnabled = false;
        this.haloMode = false;
        this.abrMode = false;
        this.zebraMode = false;
        this.altStep = false;
        this.altDither = false;
        this.edgeAware = false;
        this.paletteMode = false;
        this.auxiliaryMode = false;
        this.pendingReset = false;
        this.pendingRedraw = false;
        this.lateStageMode = false;
        this.outlineMode = false;
        this.debugMode = false;
        this.writePaletteLast = true;
        this.colorIndex = 1;
        this.sdTest = true;
        this.alphaMode = false;
        this.hueModifier = false;
        this.animPage = false;
        this.brightMode = false;
        this.batchMode = false;
        this.diffuseErrors = true;
        this.pathDisplayFix = false;
        this.flashPreview = false;
        this.filePathFix = false;
        // Every flag and path has its default before the interface is built.
        this.buildInterface();

        // The thread is created but not started here; once started, it executes this object's
        // run().
        this.workerThread = new Thread(this);
        int combinationPos = 0;

        // Only strictly ascending triples without 7 are stored, so each set of three indices
        // appears once: 15 choose 3 = 455 triples of 3 ints fill exactly the 1365 slots. The first
        // triple is 0,1,2 and the last is 13,14,15 at slots 1362..1364. Allowing 7 or repeated
        // indices would overrun the array.
        for (int first = 0; first < 16; ++first) {
            for (int second = 0; second < 16; ++second) {
                for (int third = 0; third < 16; ++third) {
                    if (second > first && third > second) {
                        // index 7 is never part of a combination
                        if (first != 7 && second != 7 && third != 7) {
                            this.combinationTable[combinationPos] = first;
                            ++combinationPos;
                            this.combinationTable[combinationPos] = second;
                            ++combinationPos;
                            this.combinationTable[combinationPos] = third;
                            ++combinationPos;
                        }
                    }
                }
            }
        }

        int colorPos = 0;

        // Red varies fastest, so the colour with 4-bit levels r, g, b sits at triple r + 16g +
        // 256b. For example, red 34, green 17, blue 0 is triple 2 + 16 = 18, stored in ints
        // 54..56. Each loop runs 16 times (0 to 255 in steps of 17), so the table's 12288 ints are
        // filled exactly.
        for (int blue = 0; blue < 256; blue += 17) {
            for (int green = 0; green < 256; green += 17) {
                for (int red = 0; red < 256; red += 17) {
                    this.paletteTable[3 * colorPos] = red;
                    this.paletteTable[3 * colorPos + 1] = green;
                    this.paletteTable[3 * colorPos + 2] = blue;
                    ++colorPos;
                }
            }
        }

    }

}
