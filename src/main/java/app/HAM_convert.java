package app;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import javax.imageio.ImageIO;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ColorQuantizerDescriptor;
import javax.media.jai.operator.ColorQuantizerType;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultCaret;

/**
 * Nearly every setting is static, so one value is shared by all instances and every thread, the
 * worker included. Only the UI handles and the working buffers belong to a single instance.
 */
public class HAM_convert implements Runnable {
    JFrame frame;
    JTextField pathField;
    JTextField palettePathField;
    static String filePath;
    static String palettePath;
    boolean imageLoaded;
    boolean paletteLoaded;
    static boolean ciedeEnabled;
    static boolean customPalette;
    static boolean calculatePalette;
    static boolean paletteEditorMode;
    static boolean indexed256;
    static boolean errorDiffusion;
    static boolean mode0Selected;
    static boolean mode1Selected;
    static boolean mode2Selected;
    static boolean mode5Selected;
    static boolean fivePlanes;
    static boolean mode3Selected;
    static boolean mode4Selected;
    static boolean mode8Selected;
    static boolean mode9Selected;
    static boolean mode10Selected;
    static boolean mode7Selected;
    static boolean platformMode;
    static boolean singleLineBlocks;
    static boolean doubleLineBlocks;
    static boolean slicedPalette;
    static boolean orderedDither;
    static boolean jajuniDither;
    static boolean dimPalette;
    static boolean alternatePalette;
    static boolean sixteenColorPairs;
    static boolean threeColorBlocks;
    static boolean largePalettePairs;
    static boolean largePaletteTriples;
    static boolean plus4DoubleLineBlocks;
    static boolean mode28Selected;
    static boolean mode20Selected;
    static boolean paletteMode;
    private static boolean diffuseErrors;
    static boolean colorspaceMode;
    static boolean quantizeMode;
    private static boolean stretchContrast;
    short paletteOptionIndex;
    private static boolean flagNN;
    private static boolean flagOO;
    static boolean hamMapEnabled;
    static boolean iffSelected;
    static boolean rleCompression;
    static boolean splitMode;
    static boolean paletteOptimize;
    static boolean turboMode;
    /**
     * These working buffers get fixed lengths once per instance and never grow here. Any index
     * past those lengths throws ArrayIndexOutOfBoundsException.
     */
    private int[] colorPairs = new int[14520];
    private int[] colorTriples = new int[842520];
    private int[] combinationTable = new int[1365];
    /**
     * Starts null, so code that reads it has to handle the case where no directory has been stored
     * yet.
     */
    String lastDirectory = null;
    static Image sourceImage;
    /**
     * Starts null and is never allocated here, so code that reads it must run after it has been
     * assigned.
     */
    private static long[] rowCache;
    static DefaultListModel fileListModel;
    static boolean silent = false;
    private static int[] palette;
    /**
     * The channel arrays each hold 256 entries, so a palette here has at most 256 colours.
     */
    private int[] paletteRed = new int[256];
    private int[] paletteGreen = new int[256];
    private int[] paletteBlue = new int[256];
    private int[] paletteTable = new int[12288];
    /**
     * Both are final and not set here, so every constructor must assign each exactly once or the
     * class does not compile.
     */
    private final int[] grayPalette;
    private final int[] defaultPalette;
    static int paletteSize;
    JLabel paletteFileLabel;
    JButton convertButton;
    private JLabel progressLabel;
    JCheckBox ciedeCheckBox;
    JCheckBox ditherCheckBox;
    Thread worker;
    private int[] bayerMatrix;
    private int[][] ditherMatrix;
    JLabel paletteLabel;
    JComboBox paletteCombo;
    JLabel paletteOptionLabel;
    JComboBox paletteOptionCombo;
    JComboBox ditherCombo;
    JSpinner redLevelSpinner;
    JSpinner greenLevelSpinner;
    JSpinner blueLevelSpinner;
    JLabel redLabel;
    JLabel greenLabel;
    JLabel blueLabel;
    JCheckBox slicedCheckBox;
    JToggleButton octTreeToggle;
    JToggleButton medianCutToggle;
    JToggleButton neuQuantToggle;
    JToggleButton randomToggle;
    JSpinner colorLimitSpinner;
    JToggleButton repeatToggle;
    JLabel colorLimitLabel;
    JCheckBox hamMapCheckBox;
    private IlbmEncoder iffWriter;
    JCheckBox iffCheckBox;
    JComboBox algorithmBox;
    JButton browseButton;
    private JButton exitButton;
    JComboBox colorCountBox;
    private JTabbedPane tabPane;
    private JTextArea logArea;
    private JComboBox modeCombo;
    static JButton[] colorButtons;
    Paledit paletteEditor;
    private JPanel extraOptionsPanel;
    JCheckBox stretchCheckBox;
    JCheckBox diffuseCheckBox;
    JCheckBox rleCheckBox;
    JButton batchButton;
    JList batchList;
    JButton clearListButton;
    JButton removeFileButton;
    JButton addFileButton;
    JCheckBox paletteOptimizeCheckBox;
    JComboBox optimizeCombo;
    JCheckBox turboCheckBox;

    static {
        // Grey ramp from white down to black, one RGB triple per entry
        palette = new int[]{
                255,255,255, 254,254,254, 253,253,253, 252,252,252,
                251,251,251, 250,250,250, 249,249,249, 248,248,248,
                247,247,247, 246,246,246, 245,245,245, 244,244,244,
                243,243,243, 242,242,242, 241,241,241, 240,240,240,
                239,239,239, 238,238,238, 237,237,237, 236,236,236,
                235,235,235, 234,234,234, 233,233,233, 232,232,232,
                231,231,231, 230,230,230, 229,229,229, 228,228,228,
                227,227,227, 226,226,226, 225,225,225, 224,224,224,
                223,223,223, 222,222,222, 221,221,221, 220,220,220,
                219,219,219, 218,218,218, 217,217,217, 216,216,216,
                215,215,215, 214,214,214, 213,213,213, 212,212,212,
                211,211,211, 210,210,210, 209,209,209, 208,208,208,
                207,207,207, 206,206,206, 205,205,205, 204,204,204,
                203,203,203, 202,202,202, 201,201,201, 200,200,200,
                199,199,199, 198,198,198, 197,197,197, 196,196,196,
                195,195,195, 194,194,194, 193,193,193, 192,192,192,
                191,191,191, 190,190,190, 189,189,189, 188,188,188,
                187,187,187, 186,186,186, 185,185,185, 184,184,184,
                183,183,183, 182,182,182, 181,181,181, 180,180,180,
                179,179,179, 178,178,178, 177,177,177, 176,176,176,
                175,175,175, 174,174,174, 173,173,173, 172,172,172,
                171,171,171, 170,170,170, 169,169,169, 168,168,168,
                167,167,167, 166,166,166, 165,165,165, 164,164,164,
                163,163,163, 162,162,162, 161,161,161, 160,160,160,
                159,159,159, 158,158,158, 157,157,157, 156,156,156,
                155,155,155, 154,154,154, 153,153,153, 152,152,152,
                151,151,151, 150,150,150, 149,149,149, 148,148,148,
                147,147,147, 146,146,146, 145,145,145, 144,144,144,
                143,143,143, 142,142,142, 141,141,141, 140,140,140,
                139,139,139, 138,138,138, 137,137,137, 136,136,136,
                135,135,135, 134,134,134, 133,133,133, 132,132,132,
                131,131,131, 130,130,130, 129,129,129, 128,128,128,
                127,127,127, 126,126,126, 125,125,125, 124,124,124,
                123,123,123, 122,122,122, 121,121,121, 120,120,120,
                119,119,119, 118,118,118, 117,117,117, 116,116,116,
                115,115,115, 114,114,114, 113,113,113, 112,112,112,
                111,111,111, 110,110,110, 109,109,109, 108,108,108,
                107,107,107, 106,106,106, 105,105,105, 104,104,104,
                103,103,103, 102,102,102, 101,101,101, 100,100,100,
                99,99,99, 98,98,98, 97,97,97, 96,96,96,
                95,95,95, 94,94,94, 93,93,93, 92,92,92,
                91,91,91, 90,90,90, 89,89,89, 88,88,88,
                87,87,87, 86,86,86, 85,85,85, 84,84,84,
                83,83,83, 82,82,82, 81,81,81, 80,80,80,
                79,79,79, 78,78,78, 77,77,77, 76,76,76,
                75,75,75, 74,74,74, 73,73,73, 72,72,72,
                71,71,71, 70,70,70, 69,69,69, 68,68,68,
                67,67,67, 66,66,66, 65,65,65, 64,64,64,
                63,63,63, 62,62,62, 61,61,61, 60,60,60,
                59,59,59, 58,58,58, 57,57,57, 56,56,56,
                55,55,55, 54,54,54, 53,53,53, 52,52,52,
                51,51,51, 50,50,50, 49,49,49, 48,48,48,
                47,47,47, 46,46,46, 45,45,45, 44,44,44,
                43,43,43, 42,42,42, 41,41,41, 40,40,40,
                39,39,39, 38,38,38, 37,37,37, 36,36,36,
                35,35,35, 34,34,34, 33,33,33, 32,32,32,
                31,31,31, 30,30,30, 29,29,29, 28,28,28,
                27,27,27, 26,26,26, 25,25,25, 24,24,24,
                23,23,23, 22,22,22, 21,21,21, 20,20,20,
                19,19,19, 18,18,18, 17,17,17, 16,16,16,
                15,15,15, 14,14,14, 13,13,13, 12,12,12,
                11,11,11, 10,10,10, 9,9,9, 8,8,8,
                7,7,7, 6,6,6, 5,5,5, 4,4,4,
                3,3,3, 2,2,2, 1,1,1, 0,0,0
        };
        // This count is kept apart from the table above. The ramp holds 256 grey triples (768
        // values) while this is set to 64, so changing the table leaves this number as it is, and
        // the reverse.
        paletteSize = 64;
        // One slot per palette entry, matching the 256-entry channel arrays. Every slot stays null
        // until a button is stored in it.
        colorButtons = new JButton[256];
    }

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
        int[] defaultColors = new int[192];
        defaultColors[5] = 127;
        defaultColors[8] = 255;
        defaultColors[10] = 63;
        defaultColors[13] = 63;
        defaultColors[14] = 127;
        defaultColors[16] = 63;
        defaultColors[17] = 255;
        defaultColors[19] = 127;
        defaultColors[22] = 127;
        defaultColors[23] = 127;
        defaultColors[25] = 127;
        defaultColors[26] = 255;
        defaultColors[28] = 191;
        defaultColors[31] = 191;
        defaultColors[32] = 127;
        defaultColors[34] = 191;
        defaultColors[35] = 255;
        defaultColors[37] = 255;
        defaultColors[40] = 255;
        defaultColors[41] = 127;
        defaultColors[43] = 255;
        defaultColors[44] = 255;
        defaultColors[45] = 85;
        defaultColors[48] = 85;
        defaultColors[50] = 127;
        defaultColors[51] = 85;
        defaultColors[53] = 255;
        defaultColors[54] = 85;
        defaultColors[55] = 63;
        defaultColors[57] = 85;
        defaultColors[58] = 63;
        defaultColors[59] = 127;
        defaultColors[60] = 85;
        defaultColors[61] = 63;
        defaultColors[62] = 255;
        defaultColors[63] = 85;
        defaultColors[64] = 127;
        defaultColors[66] = 85;
        defaultColors[67] = 127;
        defaultColors[68] = 127;
        defaultColors[69] = 85;
        defaultColors[70] = 127;
        defaultColors[71] = 255;
        defaultColors[72] = 85;
        defaultColors[73] = 191;
        defaultColors[75] = 85;
        defaultColors[76] = 191;
        defaultColors[77] = 127;
        defaultColors[78] = 85;
        defaultColors[79] = 191;
        defaultColors[80] = 255;
        defaultColors[81] = 85;
        defaultColors[82] = 255;
        defaultColors[84] = 85;
        defaultColors[85] = 255;
        defaultColors[86] = 127;
        defaultColors[87] = 85;
        defaultColors[88] = 255;
        defaultColors[89] = 255;
        defaultColors[90] = 170;
        defaultColors[93] = 170;
        defaultColors[95] = 127;
        defaultColors[96] = 170;
        defaultColors[98] = 255;
        defaultColors[99] = 170;
        defaultColors[100] = 63;
        defaultColors[102] = 170;
        defaultColors[103] = 63;
        defaultColors[104] = 127;
        defaultColors[105] = 170;
        defaultColors[106] = 63;
        defaultColors[107] = 255;
        defaultColors[108] = 170;
        defaultColors[109] = 127;
        defaultColors[111] = 170;
        defaultColors[112] = 127;
        defaultColors[113] = 127;
        defaultColors[114] = 170;
        defaultColors[115] = 127;
        defaultColors[116] = 255;
        defaultColors[117] = 170;
        defaultColors[118] = 191;
        defaultColors[120] = 170;
        defaultColors[121] = 191;
        defaultColors[122] = 127;
        defaultColors[123] = 170;
        defaultColors[124] = 191;
        defaultColors[125] = 255;
        defaultColors[126] = 170;
        defaultColors[127] = 255;
        defaultColors[129] = 170;
        defaultColors[130] = 255;
        defaultColors[131] = 127;
        defaultColors[132] = 170;
        defaultColors[133] = 255;
        defaultColors[134] = 255;
        defaultColors[135] = 255;
        defaultColors[138] = 255;
        defaultColors[140] = 127;
        defaultColors[141] = 255;
        defaultColors[143] = 255;
        defaultColors[144] = 255;
        defaultColors[145] = 63;
        defaultColors[147] = 255;
        defaultColors[148] = 63;
        defaultColors[149] = 127;
        defaultColors[150] = 255;
        defaultColors[151] = 63;
        defaultColors[152] = 255;
        defaultColors[153] = 255;
        defaultColors[154] = 127;
        defaultColors[156] = 255;
        defaultColors[157] = 127;
        defaultColors[158] = 127;
        defaultColors[159] = 255;
        defaultColors[160] = 127;
        defaultColors[161] = 255;
        defaultColors[162] = 255;
        defaultColors[163] = 191;
        defaultColors[165] = 255;
        defaultColors[166] = 191;
        defaultColors[167] = 127;
        defaultColors[168] = 255;
        defaultColors[169] = 191;
        defaultColors[170] = 255;
        defaultColors[171] = 255;
        defaultColors[172] = 255;
        defaultColors[174] = 255;
        defaultColors[175] = 255;
        defaultColors[176] = 127;
        defaultColors[177] = 255;
        defaultColors[178] = 255;
        defaultColors[179] = 255;
        defaultColors[180] = 51;
        defaultColors[181] = 51;
        defaultColors[182] = 51;
        defaultColors[183] = 102;
        defaultColors[184] = 102;
        defaultColors[185] = 102;
        defaultColors[186] = 153;
        defaultColors[187] = 153;
        defaultColors[188] = 153;
        defaultColors[189] = 204;
        defaultColors[190] = 204;
        defaultColors[191] = 204;
        this.defaultPalette = defaultColors;
        // This is one flat array of 64 entries that holds each value 1..64 exactly once.
        this.bayerMatrix = new int[]{1, 49, 13, 61, 4, 52, 16, 64, 33, 17, 45, 29, 36, 20, 48, 32, 9, 57, 5, 53, 12, 60,
                8, 56, 41, 25, 37, 21, 44, 28, 40, 24, 3, 51, 15, 63, 2, 50, 14, 62, 35, 19, 47, 31, 34, 18, 46, 30, 11,
                59, 7, 55, 10, 58, 6, 54, 43, 27, 39, 23, 42, 26, 38, 22};
        // This is a 4x4 matrix that holds each value 1..16 exactly once.
        this.ditherMatrix = new int[][]{{1, 9, 3, 11}, {13, 5, 15, 7}, {4, 12, 2, 10}, {16, 8, 14, 6}};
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
        this.paletteEditorMode = false;
        this.indexed256 = false;
        this.errorDiffusion = false;
        this.mode0Selected = false;
        this.mode1Selected = true;
        this.mode2Selected = false;
        this.mode5Selected = false;
        this.fivePlanes = false;
        this.mode7Selected = false;
        this.platformMode = false;
        this.singleLineBlocks = false;
        this.doubleLineBlocks = false;
        this.slicedPalette = false;
        this.orderedDither = false;
        this.jajuniDither = false;
        this.dimPalette = true;
        this.alternatePalette = true;
        this.sixteenColorPairs = false;
        this.threeColorBlocks = false;
        this.largePalettePairs = false;
        this.largePaletteTriples = false;
        this.plus4DoubleLineBlocks = false;
        this.mode28Selected = false;
        this.mode20Selected = false;
        this.paletteMode = false;
        this.colorspaceMode = false;
        this.flagNN = false;
        this.flagOO = false;
        this.quantizeMode = false;
        this.hamMapEnabled = false;
        this.iffSelected = false;
        this.rleCompression = true;
        this.paletteOptionIndex = 1;
        this.stretchContrast = true;
        this.mode3Selected = false;
        this.mode4Selected = false;
        this.mode8Selected = false;
        this.mode9Selected = false;
        this.mode10Selected = false;
        this.diffuseErrors = true;
        this.splitMode = false;
        this.paletteOptimize = false;
        this.turboMode = false;
        // Every flag and path has its default before the interface is built.
        this.buildInterface();

        // The thread is created but not started here; once started, it executes this object's
        // run().
        this.worker = new Thread(this);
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

        /**
         * Builds the main window and all of its controls.
         */
        private void buildInterface() {
                // Builds every control in a fixed order. Later code assumes the static arrays and
                // models it reads have already been set up.
                frame = new JFrame();
                frame.setTitle("HAM_convert 1.1.0");
                frame.setResizable(false);
                frame.setBounds(100, 100, 425, 500);
                frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
                // With a null layout every control sits at fixed pixel bounds. The frame is made
                // non-resizable because nothing would reflow.
                frame.getContentPane().setLayout(null);
                exitButton = new JButton("Exit");
                exitButton.addMouseListener(new ExitListener(HAM_convert.this));
                exitButton.setBounds(222, 437, 89, 23);
                frame.getContentPane().add(exitButton);
                convertButton = new JButton("Convert");
				convertButton.setToolTipText("The output file is automatically saved is the source file location.");
                convertButton.setFont(new Font("Tahoma", Font.BOLD, 11));
                convertButton.addMouseListener(new StartConversionListener(HAM_convert.this));
                convertButton.setBounds(321, 437, 89, 23);
                frame.getContentPane().add(convertButton);
		// Both palette flags start out true, matching the default mode selection of the internal
		// palette generator.
		customPalette = true;
		calculatePalette = true;
                progressLabel = new JLabel("<html><a href=\\\"http://homepage.example\\\">(c) 2016 jdoe</a></html>");
								progressLabel.setToolTipText("<html>Licence: freeware (also free for commercial use)<br>" +
									"Homepage: <b>homepage.example</b><br>" +
									"E-mail: <b>jdoe@mail.example</b><br>" +
									"(Click to send an e-mail)</html>");
																progressLabel.addMouseListener(new MailLinkListener(HAM_convert.this));
                progressLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
                progressLabel.setBounds(10, 441, 195, 14);
                frame.getContentPane().add(progressLabel);
                tabPane = new JTabbedPane(JTabbedPane.TOP);
                tabPane.setDoubleBuffered(true);
                tabPane.setBounds(10, 70, 401, 355);
                frame.getContentPane().add(tabPane);
                JPanel logPanel = new JPanel();
                tabPane.addTab("Log", null, logPanel, null);
                logPanel.setLayout(null);
                JScrollPane logScroll = new JScrollPane();
                logScroll.setBounds(10, 10, 374, 305);
                logPanel.add(logScroll);
                logArea = new JTextArea();
                logArea.setFont(new Font("Monospaced", Font.PLAIN, 10));
                logScroll.setViewportView(logArea);
                logArea.setDoubleBuffered(true);
                logArea.setEditable(false);
                logArea.setLineWrap(true);
                logArea.setText("     __  __   ______\r\n" +
"    / / / /  / __  /\r\n" +
"   / /_/ /  / / /_/\r\n" +
"  / __  /  / / __\r\n" +
" / / / /  / /_/ /\r\n" +
"/_/ /_/  /_____/ v1.1.0\r\n");
                // With ALWAYS_UPDATE the caret follows every document change, including appends
                // from threads other than the event thread, so the log keeps scrolling to its
                // newest line.
                DefaultCaret caret = (DefaultCaret) logArea.getCaret();
                caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
                JPanel optionsPanel = new JPanel();
                tabPane.addTab("Options", null, optionsPanel, null);
                optionsPanel.setLayout(null);
                ciedeCheckBox = new JCheckBox("CIEDE");
                ciedeCheckBox.setToolTipText("<html>Use more complex color distance function which calculates subjectively closest color.<br>\r\n" +
"CIEDE HAM option was very unreliable and glitchy and was replaced with more configurable \"Extra HAM6 palette optimization\" option is in the \"extra options\" tab.</html>");
                ciedeCheckBox.setBounds(10, 7, 98, 23);
                optionsPanel.add(ciedeCheckBox);
                ciedeCheckBox.addActionListener(new ToggleFlagListener(HAM_convert.this));
                paletteLabel = new JLabel("Palette");
                paletteLabel.setBounds(10, 115, 90, 14);
                optionsPanel.add(paletteLabel);
                paletteCombo = new JComboBox();
                paletteCombo.setModel(new DefaultComboBoxModel<>(new String[]{"4-bit grayscale (OCS)/4-5-3 level RGB (AGA)", "Internal NeuQuant-based palette generator", "Custom from JASC pal file", "Palette editor"}));
                paletteCombo.setBounds(112, 112, 272, 20);
                // The selection is set before the listener is attached, so choosing the default
                // palette mode triggers no event.
                paletteCombo.setSelectedIndex(1);
                paletteCombo.addActionListener(new ModeComboListener3(HAM_convert.this));
                optionsPanel.add(paletteCombo);
                paletteFileLabel = new JLabel("Palette file:");
                paletteFileLabel.setEnabled(false);
                paletteFileLabel.setBounds(10, 143, 90, 14);
                optionsPanel.add(paletteFileLabel);
                palettePathField = new JTextField();
                palettePathField.setEnabled(false);
                palettePathField.setEditable(false);
                palettePathField.setColumns(10);
                palettePathField.setBounds(112, 140, 220, 20);
                optionsPanel.add(palettePathField);
                browseButton = new JButton("...");
                browseButton.setEnabled(false);
                browseButton.addMouseListener(new ButtonClickListener(HAM_convert.this));
                browseButton.setBounds(339, 140, 46, 20);
                optionsPanel.add(browseButton);
                ditherCombo = new JComboBox();
                // The listener is attached before setSelectedIndex(1) changes the selection, so
                // DitheringComboListener runs once during construction. At that moment every
                // control created after this point is still null.
                ditherCombo.addActionListener(new DitheringComboListener(HAM_convert.this));
                ditherCombo.setEnabled(false);
                ditherCombo.setModel(new DefaultComboBoxModel(new String[]{"Atkinson", "Floyd–Steinberg", "Jarvis, Judice, and Ninke", "Sierra Lite", "2-row Sierra", "3-row Sierra"}));
                ditherCombo.setSelectedIndex(1);
                ditherCombo.setBounds(112, 37, 272, 20);
                optionsPanel.add(ditherCombo);
                ditherCheckBox = new JCheckBox("Dithering");
                ditherCheckBox.setEnabled(false);
                ditherCheckBox.setToolTipText("Applies dithering (not recommended in HAM6 due to HAM color restrictions or ZX/C64/Plus4/MSX modes due to even worse color restricktions)");
                ditherCheckBox.addActionListener(new ToggleEnabledListener(HAM_convert.this));
                ditherCheckBox.setBounds(10, 36, 98, 23);
                optionsPanel.add(ditherCheckBox);
                paletteOptionLabel = new JLabel("ZX palette");
                paletteOptionLabel.setBounds(10, 174, 90, 14);
                optionsPanel.add(paletteOptionLabel);
                redLabel = new JLabel("R:");
                redLabel.setBounds(112, 11, 20, 14);
                optionsPanel.add(redLabel);
                // The three level spinners allow 1..8 and start at 4. DefaultEditor shows a
                // non-editable text field, so values change only through the arrows and stay
                // within range.
                redLevelSpinner = new JSpinner();
                redLevelSpinner.setModel(new SpinnerNumberModel(4, 1, 8, 1));
                redLevelSpinner.setBounds(132, 7, 38, 22);
                redLevelSpinner.setEditor(new JSpinner.DefaultEditor(redLevelSpinner));
                optionsPanel.add(redLevelSpinner);
                greenLabel = new JLabel("G:");
                greenLabel.setBounds(180, 11, 20, 14);
                optionsPanel.add(greenLabel);
                greenLevelSpinner = new JSpinner();
                greenLevelSpinner.setModel(new SpinnerNumberModel(4, 1, 8, 1));
                greenLevelSpinner.setBounds(200, 7, 38, 22);
                greenLevelSpinner.setEditor(new JSpinner.DefaultEditor(greenLevelSpinner));
                optionsPanel.add(greenLevelSpinner);
                blueLabel = new JLabel("B:");
                blueLabel.setBounds(248, 11, 20, 14);
                optionsPanel.add(blueLabel);
                blueLevelSpinner = new JSpinner();
                blueLevelSpinner.setModel(new SpinnerNumberModel(4, 1, 8, 1));
                blueLevelSpinner.setBounds(268, 7, 38, 22);
                blueLevelSpinner.setEditor(new JSpinner.DefaultEditor(blueLevelSpinner));
                optionsPanel.add(blueLevelSpinner);
                paletteOptionCombo = new JComboBox();
                paletteOptionCombo.addActionListener(new ModeComboListener(HAM_convert.this));
                paletteOptionCombo.setModel(new DefaultComboBoxModel<>(new String[]{"bright0+bright1", "bright0 only", "bright1 only"}));
                paletteOptionCombo.setBounds(112, 171, 272, 20);
                optionsPanel.add(paletteOptionCombo);
                // This checkbox and the OCT/MCT/NQT/RND/RPT toggles use the same row as the
                // CIEDE-row controls and the R/G/B spinners. These groups overlap on screen and
                // must not be visible together.
                slicedCheckBox = new JCheckBox("Sliced");
                slicedCheckBox.setEnabled(false);
                slicedCheckBox.setToolTipText("Different palette every line (only internal palette generator is supported, use with caution)");
                slicedCheckBox.addMouseListener(new ModeToggleListener(HAM_convert.this));
                slicedCheckBox.setBounds(108, 7, 68, 23);
                optionsPanel.add(slicedCheckBox);
                octTreeToggle = new JToggleButton("OCT");
                octTreeToggle.setToolTipText("Enable the Oct-Tree algorithm");
                octTreeToggle.setEnabled(false);
                octTreeToggle.setBounds(112, 8, 54, 20);
                optionsPanel.add(octTreeToggle);
                medianCutToggle = new JToggleButton("MCT");
                medianCutToggle.setToolTipText("Enable the median-cut algorithm");
                medianCutToggle.setEnabled(false);
                medianCutToggle.setBounds(166, 8, 54, 20);
                optionsPanel.add(medianCutToggle);
                neuQuantToggle = new JToggleButton("NQT");
                neuQuantToggle.setToolTipText("Enable the NeuQuant algorithm");
                neuQuantToggle.setSelected(true);
                neuQuantToggle.setEnabled(false);
                neuQuantToggle.setBounds(220, 8, 54, 20);
                optionsPanel.add(neuQuantToggle);
                randomToggle = new JToggleButton("RND");
                randomToggle.setToolTipText("Enable the pseudo-random algorithm (warning: slow!)");
                randomToggle.setEnabled(false);
                randomToggle.setBounds(274, 8, 55, 20);
                optionsPanel.add(randomToggle);
                repeatToggle = new JToggleButton("RPT");
                repeatToggle.setToolTipText("Allow using the same palette in up to 4 consecutive lines to reduce artefacting");
                repeatToggle.setBounds(329, 8, 55, 20);
                optionsPanel.add(repeatToggle);
                // The colour limit runs from 4 to 256, with 16 as the default. Its bounds overlap
                // colorCountBox below, so the two should not be shown together.
                colorLimitSpinner = new JSpinner();
                colorLimitSpinner.setModel(new SpinnerNumberModel(16, 4, 256, 1));
                colorLimitSpinner.setToolTipText("Limit the number of colors");
                colorLimitSpinner.setBounds(112, 73, 69, 22);
                colorLimitSpinner.setEditor(new JSpinner.DefaultEditor(colorLimitSpinner));
                optionsPanel.add(colorLimitSpinner);
                colorLimitLabel = new JLabel("Color limit");
                colorLimitLabel.setBounds(10, 77, 90, 14);
                optionsPanel.add(colorLimitLabel);
                hamMapCheckBox = new JCheckBox("Write ham map");
                hamMapCheckBox.setToolTipText("<html>HAM error map:<br>Brighter pixels=higher errors<br><br>HAM map:<br>Black=SET<br>Red=Modify red<br>Green=Modify green<br>Blue=Modify blue</html>");
                hamMapCheckBox.addMouseListener(new HamMapListener(HAM_convert.this));
                hamMapCheckBox.setBounds(180, 7, 97, 23);
                optionsPanel.add(hamMapCheckBox);
                iffCheckBox = new JCheckBox("Write IFF");
                iffCheckBox.setSelected(false);
                iffCheckBox.setToolTipText("");
                iffCheckBox.addMouseListener(new ExtraOptionListener(HAM_convert.this));
                iffCheckBox.setBounds(297, 7, 87, 23);
                optionsPanel.add(iffCheckBox);
                algorithmBox = new JComboBox();
                algorithmBox.setToolTipText("Select which color reduction function will be used");
                algorithmBox.setModel(new DefaultComboBoxModel(new String[]{"Octree", "Median cut", "NeuQuant"}));
                algorithmBox.setSelectedIndex(2);
                algorithmBox.setBounds(192, 73, 192, 22);
                optionsPanel.add(algorithmBox);
                colorCountBox = new JComboBox();
                colorCountBox.setToolTipText("Set the duration of the neural net traning (longer=more efficient but slower).");
                colorCountBox.setModel(new DefaultComboBoxModel(new String[]{"100", "200", "300"}));
                colorCountBox.setSelectedIndex(2);
                colorCountBox.setBounds(112, 74, 272, 20);
                optionsPanel.add(colorCountBox);
                extraOptionsPanel = new JPanel();
                tabPane.addTab("Extra options", null, extraOptionsPanel, null);
                extraOptionsPanel.setLayout(null);
                stretchCheckBox = new JCheckBox("Stretch contrast (normalize range to 0-255)");
                stretchCheckBox.setSelected(true);
                stretchCheckBox.setBounds(6, 7, 384, 23);
                extraOptionsPanel.add(stretchCheckBox);
                diffuseCheckBox = new JCheckBox("Oversaturation glitch mode (old bug, enable dithering and HAM6 first)");
                diffuseCheckBox.setToolTipText("Use the oldest version of HAM6 dithering that produced an extremely oversaturated image. Not very useful, but the effect is interesting.");
                diffuseCheckBox.setBounds(6, 33, 384, 23);
                extraOptionsPanel.add(diffuseCheckBox);
                rleCheckBox = new JCheckBox("IFF RLE compression");
                rleCheckBox.setSelected(true);
                rleCheckBox.setToolTipText("Lossless IFF compression");
		rleCheckBox.addMouseListener(new LoopListener(HAM_convert.this));
                rleCheckBox.setBounds(6, 59, 384, 23);
                extraOptionsPanel.add(rleCheckBox);
                paletteOptimizeCheckBox = new JCheckBox("Extra HAM6 palette optimization");
                paletteOptimizeCheckBox.setToolTipText("<html>Attempts to minimize average error by inserting colors from the source image (converted to RGB444).<br>" +
"Unlike previous methods this one performs HAM6 conversion each time to measure how palette modification affects average error.<br>" +
"Calculation is performed in 4 simultaneous threads.</html>");
                paletteOptimizeCheckBox.setFont(new Font("Tahoma", Font.PLAIN, 11));
                paletteOptimizeCheckBox.addMouseListener(new PaletteOptimizeListener(HAM_convert.this));
                paletteOptimizeCheckBox.setBounds(6, 85, 230, 23);
                extraOptionsPanel.add(paletteOptimizeCheckBox);
                optimizeCombo = new JComboBox();
                optimizeCombo.setToolTipText("Number of optimization cycles");
                optimizeCombo.setModel(new DefaultComboBoxModel(new String[] {"Safe - 1 cycle", "Safe - 2 cycles", "Safe - 4 cycles", "Safe - 8 cycles", "Safe - 16 cycles", "Aggressive - 1 cycle", "Aggressive - 2 cycles", "Aggressive - 4 cycles", "Aggressive - 8 cycles", "Aggressive - 16 cycles"}));
                optimizeCombo.setSelectedIndex(0);
                optimizeCombo.setBounds(242, 86, 143, 20);
                extraOptionsPanel.add(optimizeCombo);
                turboCheckBox = new JCheckBox("Turbo mode");
								turboCheckBox.addMouseListener(new DualPaletteListener(HAM_convert.this));
                turboCheckBox.setToolTipText("Reduce source palette to 256 colors for a big speed boost (and still good quality).");
                turboCheckBox.setBounds(25, 110, 360, 23);
                extraOptionsPanel.add(turboCheckBox);
                JPanel batchPanel = new JPanel();
                tabPane.addTab("Batch conversion", null, batchPanel, null);
                batchPanel.setLayout(null);
                addFileButton = new JButton("+");
                addFileButton.setFont(new Font("Tahoma", Font.BOLD, 11));
                addFileButton.setToolTipText("Add files");
                addFileButton.addMouseListener(new RunActionListener(HAM_convert.this));
                addFileButton.setBounds(10, 293, 50, 23);
                batchPanel.add(addFileButton);
                removeFileButton = new JButton("–");
                removeFileButton.setFont(new Font("Tahoma", Font.BOLD, 11));
                removeFileButton.setToolTipText("Remove from list");
                removeFileButton.addMouseListener(new RemoveFileListener(HAM_convert.this));
                removeFileButton.setBounds(60, 293, 50, 23);
                batchPanel.add(removeFileButton);
                clearListButton = new JButton("X");
                clearListButton.setFont(new Font("Tahoma", Font.BOLD, 11));
                clearListButton.setToolTipText("Clear list");
                clearListButton.addMouseListener(new ClearFilesListener(HAM_convert.this));
                clearListButton.setBounds(110, 293, 50, 23);
                batchPanel.add(clearListButton);
                batchButton = new JButton("Start Batch");
                batchButton.addMouseListener(new ConvertButtonListener(HAM_convert.this));
                batchButton.setFont(new Font("Tahoma", Font.BOLD, 11));
                batchButton.setBounds(265, 293, 120, 23);
                batchPanel.add(batchButton);
                JScrollPane batchScroll = new JScrollPane();
                batchScroll.setBounds(10, 11, 375, 269);
                batchPanel.add(batchScroll);
                // SINGLE_SELECTION keeps at most one batch entry selected at a time.
                batchList = new JList();
				        batchScroll.setViewportView(batchList);
                batchList.setDoubleBuffered(true);
                batchList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
                // fileListModel is static and must be assigned before this runs. The list shows
                // that model itself, so changes to it appear in the list directly.
                batchList.setModel(fileListModel);
                // colorButtons must already hold at least 256 slots, since this method fills the
                // array but never allocates it. The swatches form a grid of 32 columns by 8 rows
                // with 11x15 cells. For example i = 33 lands at x = 21, y = 214.
                for (int i = 0; i < 256; i++) {
                        colorButtons[i] = new JButton("");
                        colorButtons[i].setBounds(10 + 11 * (i % 32), 199 + 15 * (i / 32), 11, 15);
                        colorButtons[i].setFont(new Font("Monospaced", Font.BOLD, 8));
                        colorButtons[i].setVerticalAlignment(javax.swing.SwingConstants.TOP);
                        colorButtons[i].setMargin(new Insets(0, 0, 0, 0));
                        colorButtons[i].addMouseListener(new PaletteSelectListener(HAM_convert.this, i));
                        colorButtons[i].setContentAreaFilled(false);
                        optionsPanel.add(colorButtons[i]);
                }
                // palette must hold at least 768 values, one R,G,B triple per swatch, each in
                // 0..255, or the Color constructor throws.
                for (int i = 0; i < 256; i++) {
                        colorButtons[i].setBackground(new Color(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2]));
                        colorButtons[i].setContentAreaFilled(false);
                }
                JLabel sourceFileLabel = new JLabel("Source file");
                sourceFileLabel.setBounds(10, 11, 90, 20);
                frame.getContentPane().add(sourceFileLabel);
                pathField = new JTextField();
                pathField.setBounds(112, 11, 243, 20);
                frame.getContentPane().add(pathField);
                pathField.setEditable(false);
                pathField.setColumns(10);
                JButton sourceBrowseButton = new JButton("...");
                sourceBrowseButton.setBounds(365, 11, 45, 20);
                frame.getContentPane().add(sourceBrowseButton);
                modeCombo = new JComboBox();
                modeCombo.setToolTipText("Non-Amiga modes are mostly incomplete. There were implemented just for fun and were not intended for practical use.");
                modeCombo.setBounds(112, 42, 297, 20);
                frame.getContentPane().add(modeCombo);
                modeCombo.addActionListener(new ModeComboListener2(HAM_convert.this));
                modeCombo.setModel(new DefaultComboBoxModel<>(new String[]{"Amiga OCS HAM6", "Amiga AGA HAM8", "Amiga AAA HAM10", "Amiga OCS 4-color indexed", "Amiga OCS 8-color indexed", "Amiga OCS 16-color indexed", "Amiga OCS 32-color indexed", "Amiga OCS 64-color EHB", "Amiga AGA 64-color indexed", "Amiga AGA 128-color indexed", "Amiga AGA 256-color indexed", "ZX Spectrum 8x8", "ZX Spectrum 8x1", "ZX Spectrum 8x2", "C64 - 2 colors per 8x8 block", "C64 - 2 colors per 8x1 block", "C64 - 2 colors per 8x2 block", "C64 - 4 colors per 4x8 block", "C64 - 4 colors per 4x1 block", "C64 - 4 colors per 4x2 block", "VGA fakemode (fake 18-bit mode)", "Color bit depth reducer", "Dynamic HiRes software mode (Amiga OCS/ECS)", "Custom mode", "Commodore Plus/4 - 2 colors per 8x8 block", "Commodore Plus/4 - 2 colors per 8x2 block", "Commodore Plus/4 - 4 colors per 4x8 block", "Commodore Plus/4 - 4 colors per 4x2 block", "MSX screen2 - 2 colors per 8x1 block", "Interlaced - split to odd and even lines"}));
                modeCombo.setSelectedIndex(0);
                JLabel modeTitleLabel = new JLabel("Mode");
                modeTitleLabel.setBounds(10, 45, 90, 14);
                frame.getContentPane().add(modeTitleLabel);
                sourceBrowseButton.addMouseListener(new MouseReleaseHandler(HAM_convert.this));
        }

        /**
         * Rounds a 0-255 channel to the nearest multiple of 17, giving the 16 levels of a 4-bit
         * channel. Each band spans the level plus or minus 8, for example 94..110 becomes 102. The
         * bands leave no gaps, so anything below 0 becomes 0 and anything above 255 becomes 255.
         */
        private static int quantizeLevel(int v) {
		if (v <= 8) {
			v = 0;
		} else if ((v >= 9) && (v <= 25)) {
			v = 17;
		} else if ((v >= 26) && (v <= 42)) {
			v = 34;
		} else if ((v >= 43) && (v <= 59)) {
			v = 51;
		} else if ((v >= 60) && (v <= 76)) {
			v = 68;
		} else if ((v >= 77) && (v <= 93)) {
			v = 85;
		} else if ((v >= 94) && (v <= 110)) {
			v = 102;
		} else if ((v >= 111) && (v <= 127)) {
			v = 119;
		} else if ((v >= 128) && (v <= 144)) {
			v = 136;
		} else if ((v >= 145) && (v <= 161)) { //10010001-10100001
			v = 153;
		} else if ((v >= 162) && (v <= 178)) { //10100010-10110010
			v = 170;
		} else if ((v >= 179) && (v <= 195)) { //10110011-11000011
			v = 187;
		} else if ((v >= 196) && (v <= 212)) { //11000100-11010100
			v = 204;
		} else if ((v >= 213) && (v <= 229)) { //11010101-11100101
			v = 221;
		} else if ((v >= 230) && (v <= 246)) { //11100110-11110110
			v = 238;
		} else if (v >= 247) {
			v = 255;
		}
		return v;
	}

        /**
         * Snaps c to the nearest of levelCount evenly spaced gray levels. Levels are truncated, so
         * levelCount = 3 gives 0, 127, 255 and levelCount = 4 gives 0, 85, 170, 255. On a tie the
         * lower level wins: with levelCount = 3, c = 191 is 64 away from both 127 and 255, and 127
         * is returned. levelCount = 1 returns 0, and levelCount = 0 fails on levels[0].
         */
        private static int nearestGrayLevel(int c, int levelCount) {
		int[] levels = new int[levelCount];
		double step = 255d / (levelCount - 1d);
		for (int i = 0; i < levelCount; i++) { //grayscale conversion template
			levels[i] = (int) (step * i);
		}
		int[] distances = new int[levels.length];
		for (int i = 0; i < levels.length; i++) { //absolute difference to every color in palette
			distances[i] = Math.abs(c - levels[i]);
		}
		int index = 0;
		for (int i = 0; i < distances.length; i++) {
			if (distances[i] < distances[index]) {
				index = i;
			}
		}
		return levels[index];
	}

        /**
         * pal holds packed R,G,B triples, so it needs at least 3 * paletteSize entries. The loop
         * bound is the static paletteSize, not pal.length. Ties keep the lower index. With
         * paletteSize 0 nothing is compared and 0 is returned.
         */
        private static int nearestPaletteIndex(int r, int g, int b, int[] pal) {
                double[] distances = new double[paletteSize];
                for (int i = 0; i < paletteSize; i++) {
                        distances[i] = colorDistance(r, g, b, pal[3 * i], pal[3 * i + 1], pal[3 * i + 2]);
                }
                int index = 0;
                for (int i = 0; i < paletteSize; i++) {
                        if (distances[i] < distances[index]) {
                                index = i;
                        }
                }
                return index;
        }

        /**
         * Picks the palette entry closest by deltaE2000. Only the source colour goes through
         * rgbToLab; the paletteRed/Green/Blue values are handed to deltaE2000 exactly as stored,
         * so those arrays must already be in the same space as sourceLab. paletteSize must not
         * exceed 256, the size of those arrays. Ties keep the lowest index.
         */
        private int nearestPaletteEntry(int r, int g, int b) {
                double[] distances = new double[paletteSize];
                double[] sourceLab = new double[3];
                rgbToLab(r, g, b, sourceLab);
                double[] targetLab = new double[3];
                // targetLab is one buffer that is overwritten on every pass, so deltaE2000 must
                // not hold on to it between calls.
                for (int i = 0; i < paletteSize; i++) {
                        targetLab[0] = paletteRed[i];
                        targetLab[1] = paletteGreen[i];
                        targetLab[2] = paletteBlue[i];
                        distances[i] = deltaE2000(sourceLab, targetLab);
                }
                int index = 0;
                for (int i = 0; i < paletteSize; i++) {
                        if (distances[i] < distances[index]) {
                                index = i;
                        }
                }
                return index;
        }

        /**
         * Returns a squared, red-mean weighted RGB distance with no square root, which keeps the
         * same order as the true distance, so it is fine for picking a minimum. Long arithmetic
         * keeps the 8-bit shifts exact. Example: (255,0,0) vs (0,0,0) gives rm = 127 (integer
         * halving), rd = 255, and (639 * 65025) >> 8 = 162308.
         */
        private static double colorDistance(int r1, int g1, int b1, int r2, int g2, int b2) {
		long rm = ((long) r1 + r2) / 2;
		long rd = (long) r1 - r2;
		long gd = (long) g1 - g2;
		long bd = (long) b1 - b2;
		return ((((512 + rm) * rd * rd) >> 8) + (4 * gd * gd) + (((767 - rm) * bd * bd) >> 8));
	}

	/**
	 * Runs the whole conversion: preprocessing, palette selection or reduction, per-pixel choice
	 * and diffusion, then file output. It reads its options from static flags and the combo boxes,
	 * and it changes paletteSize and palette as side effects.
	 */
	private void convert() {
		
		int width=sourceImage.getWidth(null);
		int height=sourceImage.getHeight(null);
		// The ditherCombo index picks the kernel: 0 Atkinson, 1 Floyd-Steinberg, 2 Stucki, 3
		// Sierra, 4 Burkes, 5 Jarvis-Judice-Ninke.
		int ditherKernel=ditherCombo.getSelectedIndex();
		paletteOptionIndex=(short) paletteOptionCombo.getSelectedIndex();
		stretchContrast=stretchCheckBox.isSelected();
		diffuseErrors=diffuseCheckBox.isSelected();
		if(slicedPalette){
			paletteCombo.setSelectedIndex(1);
		}
		// palettePath must be non-null. A failed loadPalette only prints a message and leaves the
		// current palette in place.
		if(palettePath.length()>0){
			if(customPalette && paletteLoaded){
				if(!calculatePalette){
					String paletteName=palettePath;
					try {
						loadPalette(paletteName);
					} catch (IOException e) {
						System.out.println("Palette file is invalid");
					}					
				}
			}
		}
		BufferedImage image= new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		BufferedImage outputImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		BufferedImage hamMap= new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[][] errorValues = new int[width][height];
		double maxError=0;
		int paddedWidth=width;
		// For example, a width of 100 gives 104, while 96 stays 96. The padding columns of pixelCodes
		// stay 0.
		if(width%8!=0){
			//byte align for bitplanes
			paddedWidth=width+(8-width%8);
		}
		int pixelCodes[][]=new int[paddedWidth][height];
		g2d.drawImage(sourceImage, 0, 0, null);
		
		if(stretchContrast){
			logMessage("Stretching contrast");
			// The minimum and maximum start from pixel (0,0) and are widened over the whole image.
			Color pixel=new Color(image.getRGB(0, 0));
			int minR=pixel.getRed();
			int maxR=minR;
			int minG=pixel.getGreen();
			int maxG=minG;
			int minB=pixel.getBlue();
			int maxB=minB;
			for(int j=0;j<image.getWidth();j++) {
				for(int k=0;k<image.getHeight();k++) {
					Color pixel2 = new Color(image.getRGB(j,k));
					int R = pixel2.getRed();
				    int G = pixel2.getGreen();
				    int B = pixel2.getBlue();
				    if(R<minR){
				    	minR=R;
				    }
				    if(R>maxR){
				    	maxR=R;
				    }
				    if(G<minG){
				    	minG=G;
				    }
				    if(G>maxG){
				    	maxG=G;
				    }
				    if(B<minB){
				    	minB=B;
				    }
				    if(B>maxB){
				    	maxB=B;
				    }
				}
			}
			for(int j=0;j<image.getWidth();j++) {
				for(int k=0;k<image.getHeight();k++) {
					Color pixel2 = new Color(image.getRGB(j,k));
					int Rc = pixel2.getRed();
				    int Gc = pixel2.getGreen();
				    int Bc = pixel2.getBlue();
				    // If any channel is flat, the stretch is skipped for all three, which avoids
				    // dividing by zero. For example, with min 20 and max 220, a value of 120 maps
				    // to 255*100/200 = 127 by integer division.
				    if( !(maxR==minR || maxG==minG || maxB==minB)){
				    Rc = 255 * (Rc - minR)/(maxR-minR);
				    Gc = 255 * (Gc - minG)/(maxG-minG);
				    Bc = 255  *(Bc - minB)/(maxB-minB);
				    }
				    Color pixel3 = new Color(Rc,Gc,Bc);
				    int rgb=pixel3.getRGB();
				    image.setRGB(j,k,rgb);
				}
			}
			
		}
		if(errorDiffusion && !customPalette && !mode0Selected){
			if(paletteSize<64 || mode7Selected){
				//greyscale
				for(int j=0;j<image.getWidth();j++) {
					for(int k=0;k<image.getHeight();k++) {
						Color col=new Color(image.getRGB(j,k));
						int r=col.getRed();
						int g=col.getGreen();
						int b=col.getBlue();
						// Luma weights 0.299/0.587/0.114. For example, pure red 255 gives 76.
						int grey=(int) (0.299*r + 0.587*g + 0.114*b);
						Color col2=new Color(grey,grey,grey);
						image.setRGB(j,k,col2.getRGB());
					}
				}
			}
		}
		// This pre-pass quantizes and diffuses before conversion, and only when diffuseErrors is
		// off. The mode0Selected term in the main-loop diffusion needs diffuseErrors on.
		if(errorDiffusion && mode0Selected && !diffuseErrors){
			//quantize image, row by row, as the kernels pass errors to the right and down
			for(int k=0;k<image.getHeight();k++) {
				for(int j=0;j<image.getWidth();j++) {
					Color col=new Color(image.getRGB(j,k));
					int r=col.getRed();
					int g=col.getGreen();
					int b=col.getBlue();
					
					int r2=quantizeLevel(r);
					int g2=quantizeLevel(g);
					int b2=quantizeLevel(b);
					Color col2=new Color(r2,g2,b2);
					image.setRGB(j,k,col2.getRGB());
					
					if(errorDiffusion && ditherKernel==1){
				    	//Floyd-Steinberg
				    	double d1 = 7.0/16;
				    	double d2 = 5.0/16;
				    	double d3 = 3.0/16;
				    	double d4 = 1.0/16;
				    	
				    	// The error is the original minus the quantized value, so a positive error
				    	// brightens the neighbours.
				    	double ch1=r-r2; //error
				    	double ch2=g-g2;
				    	double ch3=b-b2;
				    	if(j<width-1) {
					    	Color nextPixel = new Color(image.getRGB(j+1,k));
						    
						    int nr = nextPixel.getRed();
						    int ng = nextPixel.getGreen();
						    int nb = nextPixel.getBlue();
						    
						    nr = (int) (nr + ch1 * d1);
				            ng = (int) (ng + ch2 * d1);
				            nb = (int) (nb + ch3 * d1);
						    
				            if(nr<0){nr=0;}
						    if(nr>255){nr=255;}
						    if(ng<0){ng=0;}
						    if(ng>255){ng=255;}
						    if(nb<0){nb=0;}
						    if(nb>255){nb=255;}
						    
						    Color newC = new Color(nr,ng,nb);
						    image.setRGB(j+1, k, newC.getRGB());
				    	}
					    if(j>0 && k<height-1) {
					    	Color nextPixel2 = new Color(image.getRGB(j-1,k+1));
					    	int n2r = nextPixel2.getRed();
						    int n2g = nextPixel2.getGreen();
						    int n2b = nextPixel2.getBlue();
						    
						    n2r = (int) (n2r + ch1 * d3);
				            n2g = (int) (n2g + ch2 * d3);
				            n2b = (int) (n2b + ch3 * d3);
						    
				            if(n2r<0){n2r=0;}
						    if(n2r>255){n2r=255;}
						    if(n2g<0){n2g=0;}
						    if(n2g>255){n2g=255;}
						    if(n2b<0){n2b=0;}
						    if(n2b>255){n2b=255;}
						    
						    Color newC2 = new Color(n2r,n2g,n2b);
						    image.setRGB(j-1, k+1, newC2.getRGB());
					    }
					    if(k<height-1) {
					    	Color nextPixel3 = new Color(image.getRGB(j,k+1));
					    	int n3r = nextPixel3.getRed();
						    int n3g = nextPixel3.getGreen();
						    int n3b = nextPixel3.getBlue();
						    
						    n3r = (int) (n3r + ch1 * d2);
				            n3g = (int) (n3g + ch2 * d2);
				            n3b = (int) (n3b + ch3 * d2);
						    
				            if(n3r<0){n3r=0;}
						    if(n3r>255){n3r=255;}
						    if(n3g<0){n3g=0;}
						    if(n3g>255){n3g=255;}
						    if(n3b<0){n3b=0;}
						    if(n3b>255){n3b=255;}
						    
						    Color newC3 = new Color(n3r,n3g,n3b);
						    image.setRGB(j, k+1, newC3.getRGB());
					    }
					    if(j<width-1 && k<height-1) {
						    Color nextPixel4 = new Color(image.getRGB(j+1,k+1));
						    int n4r = nextPixel4.getRed();
						    int n4g = nextPixel4.getGreen();
						    int n4b = nextPixel4.getBlue();
						    
						    n4r = (int) (n4r + ch1 * d4);
				            n4g = (int) (n4g + ch2 * d4);
				            n4b = (int) (n4b + ch3 * d4);
						    
				            if(n4r<0){n4r=0;}
						    if(n4r>255){n4r=255;}
						    if(n4g<0){n4g=0;}
						    if(n4g>255){n4g=255;}
						    if(n4b<0){n4b=0;}
						    if(n4b>255){n4b=255;}
						    
						    Color newC4 = new Color(n4r,n4g,n4b);
						    image.setRGB(j+1, k+1, newC4.getRGB());
					    }			    
	                }
				    if(errorDiffusion && ditherKernel==0){
	                    // Atkinson
	                    double d0 = 1.0 / 8;
	                    int j1 = (int) ((r - r2) * d0);
	                    int k1 = (int) ((g - g2) * d0);
	                    int l1 = (int) ((b - b2) * d0);
	                    
	                    if (j < width-1) {
	                        Color nextPixel = new Color(image.getRGB(j+1, k));
	                        int nr1 = nextPixel.getRed() + j1;
	                        int ng1 = nextPixel.getGreen() + k1;
	                        int nb1 = nextPixel.getBlue() + l1;
	                     
	                        if(nr1<0){nr1=0;}
	                	    if(nr1>255){nr1=255;}
	                	    if(ng1<0){ng1=0;}
	                	    if(ng1>255){ng1=255;}
	                	    if(nb1<0){nb1=0;}
	                	    if(nb1>255){nb1=255;}
	                	    
	                        Color newC = new Color(nr1, ng1, nb1);
	                        image.setRGB(j+1, k, newC.getRGB());
	                    }
	                    if (j > 0 && k < height-1) {
	                    	Color nextPixel2 = new Color(image.getRGB(j-1, k+1));
	                        int nr2 = nextPixel2.getRed() + j1;
	                        int ng2 = nextPixel2.getGreen() + k1;
	                        int nb2 = nextPixel2.getBlue() + l1;
	                     
	                        if(nr2<0){nr2=0;}
	                	    if(nr2>255){nr2=255;}
	                	    if(ng2<0){ng2=0;}
	                	    if(ng2>255){ng2=255;}
	                	    if(nb2<0){nb2=0;}
	                	    if(nb2>255){nb2=255;}
	                	    
	                        Color newC2 = new Color(nr2, ng2, nb2);
	                        image.setRGB(j-1, k+1, newC2.getRGB());
	                    }
	                    if (k < height-1) {
	                    	Color nextPixel3 = new Color(image.getRGB(j, k+1));
	                        int nr3 = nextPixel3.getRed() + j1;
	                        int ng3 = nextPixel3.getGreen() + k1;
	                        int nb3 = nextPixel3.getBlue() + l1;
	                     
	                        if(nr3<0){nr3=0;}
	                	    if(nr3>255){nr3=255;}
	                	    if(ng3<0){ng3=0;}
	                	    if(ng3>255){ng3=255;}
	                	    if(nb3<0){nb3=0;}
	                	    if(nb3>255){nb3=255;}
	                	    
	                        Color newC3 = new Color(nr3, ng3, nb3);
	                        image.setRGB(j, k+1, newC3.getRGB());
	                    }
	                    if (j < width-1 && k < height-1) {
	                    	Color nextPixel4 = new Color(image.getRGB(j+1, k+1));
	                        int nr4 = nextPixel4.getRed() + j1;
	                        int ng4 = nextPixel4.getGreen() + k1;
	                        int nb4 = nextPixel4.getBlue() + l1;
	                     
	                        if(nr4<0){nr4=0;}
	                	    if(nr4>255){nr4=255;}
	                	    if(ng4<0){ng4=0;}
	                	    if(ng4>255){ng4=255;}
	                	    if(nb4<0){nb4=0;}
	                	    if(nb4>255){nb4=255;}
	                	    
	                        Color newC4 = new Color(nr4, ng4, nb4);
	                        image.setRGB(j+1, k+1, newC4.getRGB());
	                    }
	                    if (j < width-2) {
	                    	Color nextPixel5 = new Color(image.getRGB(j+2, k));
	                        int nr5 = nextPixel5.getRed() + j1;
	                        int ng5 = nextPixel5.getGreen() + k1;
	                        int nb5 = nextPixel5.getBlue() + l1;
	                     
	                        if(nr5<0){nr5=0;}
	                	    if(nr5>255){nr5=255;}
	                	    if(ng5<0){ng5=0;}
	                	    if(ng5>255){ng5=255;}
	                	    if(nb5<0){nb5=0;}
	                	    if(nb5>255){nb5=255;}
	                	    
	                        Color newC5 = new Color(nr5, ng5, nb5);
	                        image.setRGB(j+2, k, newC5.getRGB());
	                    }
	                    if (k < height-2) {
	                    	Color nextPixel6 = new Color(image.getRGB(j, k+2));
	                        int nr6 = nextPixel6.getRed() + j1;
	                        int ng6 = nextPixel6.getGreen() + k1;
	                        int nb6 = nextPixel6.getBlue() + l1;
	                     
	                        if(nr6<0){nr6=0;}
	                	    if(nr6>255){nr6=255;}
	                	    if(ng6<0){ng6=0;}
	                	    if(ng6>255){ng6=255;}
	                	    if(nb6<0){nb6=0;}
	                	    if(nb6>255){nb6=255;}
	                	    
	                        Color newC6 = new Color(nr6, ng6, nb6);
	                        image.setRGB(j, k+2, newC6.getRGB());
	                    }
				    }
				    if(errorDiffusion && ditherKernel==2){
	                    // Stucki
	                	int j1=r-r2;
	                	int k1=g-g2;
	                	int l1=b-b2;
	                	
	                	if(j<width-1){
	                		Color nextPixel = new Color(image.getRGB(j+1, k));
	                		int nr1=nextPixel.getRed();
	                		int ng1=nextPixel.getGreen();
	                		int nb1=nextPixel.getBlue();
	                		
	                		nr1=(int) (nr1+7.0*(j1/48.0));
                        	ng1=(int) (ng1+7.0*(k1/48.0));
                        	nb1=(int) (nb1+7.0*(l1/48.0));
                        	
                        	if(nr1<0){nr1=0;}
                		    if(nr1>255){nr1=255;}
                		    if(ng1<0){ng1=0;}
                		    if(ng1>255){ng1=255;}
                		    if(nb1<0){nb1=0;}
                		    if(nb1>255){nb1=255;}
                		    Color newC = new Color(nr1,ng1,nb1);
                            image.setRGB(j+1, k, newC.getRGB());
	                	}
	                    if(j>0 && k<height-1){
	                    	Color nextPixel2 =  new Color(image.getRGB(j-1, k+1));
	                    	int nr2=nextPixel2.getRed();
	                		int ng2=nextPixel2.getGreen();
	                		int nb2=nextPixel2.getBlue();
	                		
	                		nr2=(int) (nr2+5.0*(j1/48.0));
                        	ng2=(int) (ng2+5.0*(k1/48.0));
                        	nb2=(int) (nb2+5.0*(l1/48.0));
                        	
                        	if(nr2<0){nr2=0;}
                		    if(nr2>255){nr2=255;}
                		    if(ng2<0){ng2=0;}
                		    if(ng2>255){ng2=255;}
                		    if(nb2<0){nb2=0;}
                		    if(nb2>255){nb2=255;}
                		    Color newC2 = new Color(nr2,ng2,nb2);
                            image.setRGB(j-1, k+1, newC2.getRGB());
	                    }
	                    if(k<height-1){
	                    	Color nextPixel3 =  new Color(image.getRGB(j, k+1));
	                    	int nr3=nextPixel3.getRed();
	                		int ng3=nextPixel3.getGreen();
	                		int nb3=nextPixel3.getBlue();
	                		
	                		nr3=(int) (nr3+7.0*(j1/48.0));
                        	ng3=(int) (ng3+7.0*(k1/48.0));
                        	nb3=(int) (nb3+7.0*(l1/48.0));
                        	
                        	if(nr3<0){nr3=0;}
                		    if(nr3>255){nr3=255;}
                		    if(ng3<0){ng3=0;}
                		    if(ng3>255){ng3=255;}
                		    if(nb3<0){nb3=0;}
                		    if(nb3>255){nb3=255;}
                		    Color newC3 = new Color(nr3,ng3,nb3);
                            image.setRGB(j, k+1, newC3.getRGB());
	                    }
	                    if(j<width-1 && k<height-1){
	                    	Color nextPixel4 =  new Color(image.getRGB(j+1, k+1));
	                    	int nr4=nextPixel4.getRed();
	                		int ng4=nextPixel4.getGreen();
	                		int nb4=nextPixel4.getBlue();
	                		
	                		nr4=(int) (nr4+5.0*(j1/48.0));
                        	ng4=(int) (ng4+5.0*(k1/48.0));
                        	nb4=(int) (nb4+5.0*(l1/48.0));
                        	
                        	if(nr4<0){nr4=0;}
                		    if(nr4>255){nr4=255;}
                		    if(ng4<0){ng4=0;}
                		    if(ng4>255){ng4=255;}
                		    if(nb4<0){nb4=0;}
                		    if(nb4>255){nb4=255;}
                		    Color newC4 = new Color(nr4,ng4,nb4);
                            image.setRGB(j+1, k+1, newC4.getRGB());
	                    }
	                    if(j<width-2){
	                    	Color nextPixel5 =  new Color(image.getRGB(j+2, k));
	                    	int nr5=nextPixel5.getRed();
	                		int ng5=nextPixel5.getGreen();
	                		int nb5=nextPixel5.getBlue();
	                		
	                		nr5=(int) (nr5+5.0*(j1/48.0));
                        	ng5=(int) (ng5+5.0*(k1/48.0));
                        	nb5=(int) (nb5+5.0*(l1/48.0));
                        	
                        	if(nr5<0){nr5=0;}
                		    if(nr5>255){nr5=255;}
                		    if(ng5<0){ng5=0;}
                		    if(ng5>255){ng5=255;}
                		    if(nb5<0){nb5=0;}
                		    if(nb5>255){nb5=255;}
                		    Color newC5 = new Color(nr5,ng5,nb5);
                            image.setRGB(j+2, k, newC5.getRGB());
	                    }
	                    if(j<width-2 && k<height-1){
	                    	Color nextPixel6 =  new Color(image.getRGB(j+2, k+1));
	                    	int nr6=nextPixel6.getRed();
	                		int ng6=nextPixel6.getGreen();
	                		int nb6=nextPixel6.getBlue();
	                		
	                		nr6=(int) (nr6+3.0*(j1/48.0));
                        	ng6=(int) (ng6+3.0*(k1/48.0));
                        	nb6=(int) (nb6+3.0*(l1/48.0));
                        	
                        	if(nr6<0){nr6=0;}
                		    if(nr6>255){nr6=255;}
                		    if(ng6<0){ng6=0;}
                		    if(ng6>255){ng6=255;}
                		    if(nb6<0){nb6=0;}
                		    if(nb6>255){nb6=255;}
                		    Color newC6 = new Color(nr6,ng6,nb6);
                            image.setRGB(j+2, k+1, newC6.getRGB());
	                    }
	                    if(j<width-1 && k<height-2){
	                    	Color nextPixel7 =  new Color(image.getRGB(j+1, k+2));
	                    	int nr7=nextPixel7.getRed();
	                		int ng7=nextPixel7.getGreen();
	                		int nb7=nextPixel7.getBlue();
	                		
	                		nr7=(int) (nr7+3.0*(j1/48.0));
                        	ng7=(int) (ng7+3.0*(k1/48.0));
                        	nb7=(int) (nb7+3.0*(l1/48.0));
                        	
                        	if(nr7<0){nr7=0;}
                		    if(nr7>255){nr7=255;}
                		    if(ng7<0){ng7=0;}
                		    if(ng7>255){ng7=255;}
                		    if(nb7<0){nb7=0;}
                		    if(nb7>255){nb7=255;}
                		    Color newC7 = new Color(nr7,ng7,nb7);
                            image.setRGB(j+1, k+2, newC7.getRGB());
	                    }
	                    if(k<height-2){
	                    	Color nextPixel8 =  new Color(image.getRGB(j, k+2));
	                    	int nr8=nextPixel8.getRed();
	                		int ng8=nextPixel8.getGreen();
	                		int nb8=nextPixel8.getBlue();
	                		
	                		nr8=(int) (nr8+5.0*(j1/48.0));
                        	ng8=(int) (ng8+5.0*(k1/48.0));
                        	nb8=(int) (nb8+5.0*(l1/48.0));
                        	
                        	if(nr8<0){nr8=0;}
                		    if(nr8>255){nr8=255;}
                		    if(ng8<0){ng8=0;}
                		    if(ng8>255){ng8=255;}
                		    if(nb8<0){nb8=0;}
                		    if(nb8>255){nb8=255;}
                		    Color newC8 = new Color(nr8,ng8,nb8);
                            image.setRGB(j, k+2, newC8.getRGB());
	                    }
	                    if(j>0 && k<height-2){
	                    	Color nextPixel9 =  new Color(image.getRGB(j-1, k+2));
	                    	int nr9=nextPixel9.getRed();
	                		int ng9=nextPixel9.getGreen();
	                		int nb9=nextPixel9.getBlue();
	                		
	                		nr9=(int) (nr9+3.0*(j1/48.0));
                        	ng9=(int) (ng9+3.0*(k1/48.0));
                        	nb9=(int) (nb9+3.0*(l1/48.0));
                        	
                        	if(nr9<0){nr9=0;}
                		    if(nr9>255){nr9=255;}
                		    if(ng9<0){ng9=0;}
                		    if(ng9>255){ng9=255;}
                		    if(nb9<0){nb9=0;}
                		    if(nb9>255){nb9=255;}
                		    Color newC9 = new Color(nr9,ng9,nb9);
                            image.setRGB(j-1, k+2, newC9.getRGB());
	                    }
	                    if(j>1 && k<height-1){
	                    	Color nextPixel10 =  new Color(image.getRGB(j-2, k+1));
	                    	int nr10=nextPixel10.getRed();
	                		int ng10=nextPixel10.getGreen();
	                		int nb10=nextPixel10.getBlue();
	                		
	                		nr10=(int) (nr10+3.0*(j1/48.0));
                        	ng10=(int) (ng10+3.0*(k1/48.0));
                        	nb10=(int) (nb10+3.0*(l1/48.0));
                        	
                        	if(nr10<0){nr10=0;}
                		    if(nr10>255){nr10=255;}
                		    if(ng10<0){ng10=0;}
                		    if(ng10>255){ng10=255;}
                		    if(nb10<0){nb10=0;}
                		    if(nb10>255){nb10=255;}
                		    Color newC10 = new Color(nr10,ng10,nb10);
                            image.setRGB(j-2, k+1, newC10.getRGB());
	                    }
	                    if(j>1 && k<height-2){
	                    	Color nextPixel11 =  new Color(image.getRGB(j-2, k+2));
	                    	int nr11=nextPixel11.getRed();
	                		int ng11=nextPixel11.getGreen();
	                		int nb11=nextPixel11.getBlue();
	                		
	                		nr11=(int) (nr11+j1/48.0);
                        	ng11=(int) (ng11+k1/48.0);
                        	nb11=(int) (nb11+l1/48.0);
                        	
                        	if(nr11<0){nr11=0;}
                		    if(nr11>255){nr11=255;}
                		    if(ng11<0){ng11=0;}
                		    if(ng11>255){ng11=255;}
                		    if(nb11<0){nb11=0;}
                		    if(nb11>255){nb11=255;}
                		    Color newC11 = new Color(nr11,ng11,nb11);
                            image.setRGB(j-2, k+2, newC11.getRGB());
	                    }
	                    if(j<width-2 && k<height-2){
	                    	Color nextPixel12 =  new Color(image.getRGB(j+2, k+2));
	                    	int nr12=nextPixel12.getRed();
	                		int ng12=nextPixel12.getGreen();
	                		int nb12=nextPixel12.getBlue();
	                		
	                		nr12=(int) (nr12+j1/48.0);
                        	ng12=(int) (ng12+k1/48.0);
                        	nb12=(int) (nb12+l1/48.0);
                        	
                        	if(nr12<0){nr12=0;}
                		    if(nr12>255){nr12=255;}
                		    if(ng12<0){ng12=0;}
                		    if(ng12>255){ng12=255;}
                		    if(nb12<0){nb12=0;}
                		    if(nb12>255){nb12=255;}
                		    Color newC12 = new Color(nr12,ng12,nb12);
                            image.setRGB(j+2, k+2, newC12.getRGB());
	                    }
				    }
				    if(errorDiffusion && ditherKernel==5){
	                    //Jarvis, Judice and Ninke 
	                	double j1=(r-r2)*1/32.0;
	                	double k1=(g-g2)*1/32.0;
	                	double l1=(b-b2)*1/32.0;
	                	
	                	if(j<width-1){
	                		Color nextPixel = new Color(image.getRGB(j+1, k));
	                		int nr1=nextPixel.getRed();
	                		int ng1=nextPixel.getGreen();
	                		int nb1=nextPixel.getBlue();
	                		nr1=(int) (nr1+j1*5);
	                		ng1=(int) (ng1+k1*5);
	                		nb1=(int) (nb1+l1*5);
	                		
	                		if(nr1<0){nr1=0;}
                		    if(nr1>255){nr1=255;}
                		    if(ng1<0){ng1=0;}
                		    if(ng1>255){ng1=255;}
                		    if(nb1<0){nb1=0;}
                		    if(nb1>255){nb1=255;}
                		    Color newC = new Color(nr1,ng1,nb1);
                            image.setRGB(j+1, k, newC.getRGB());
	                	}
	                    if(j>0 && k<height-1){
	                    	Color nextPixel2 =  new Color(image.getRGB(j-1, k+1));
	                    	int nr2=nextPixel2.getRed();
	                		int ng2=nextPixel2.getGreen();
	                		int nb2=nextPixel2.getBlue();
	                		nr2=(int) (nr2+j1*4);
	                		ng2=(int) (ng2+k1*4);
	                		nb2=(int) (nb2+l1*4);
	                		
	                		if(nr2<0){nr2=0;}
                		    if(nr2>255){nr2=255;}
                		    if(ng2<0){ng2=0;}
                		    if(ng2>255){ng2=255;}
                		    if(nb2<0){nb2=0;}
                		    if(nb2>255){nb2=255;}
                		    Color newC2 = new Color(nr2,ng2,nb2);
                            image.setRGB(j-1, k+1, newC2.getRGB());
	                    }
	                    if(k<height-1){
	                    	Color nextPixel3 =  new Color(image.getRGB(j, k+1));
	                    	int nr3=nextPixel3.getRed();
	                		int ng3=nextPixel3.getGreen();
	                		int nb3=nextPixel3.getBlue();
	                		nr3=(int) (nr3+j1*5);
	                		ng3=(int) (ng3+k1*5);
	                		nb3=(int) (nb3+l1*5);
	                		
	                		if(nr3<0){nr3=0;}
                		    if(nr3>255){nr3=255;}
                		    if(ng3<0){ng3=0;}
                		    if(ng3>255){ng3=255;}
                		    if(nb3<0){nb3=0;}
                		    if(nb3>255){nb3=255;}
                		    Color newC3 = new Color(nr3,ng3,nb3);
                            image.setRGB(j, k+1, newC3.getRGB());
	                    }
	                    if(j<width-1 && k<height-1){
	                    	Color nextPixel4 =  new Color(image.getRGB(j+1, k+1));
	                    	int nr4=nextPixel4.getRed();
	                		int ng4=nextPixel4.getGreen();
	                		int nb4=nextPixel4.getBlue();
	                		nr4=(int) (nr4+j1*4);
	                		ng4=(int) (ng4+k1*4);
	                		nb4=(int) (nb4+l1*4);
	                		
	                		if(nr4<0){nr4=0;}
                		    if(nr4>255){nr4=255;}
                		    if(ng4<0){ng4=0;}
                		    if(ng4>255){ng4=255;}
                		    if(nb4<0){nb4=0;}
                		    if(nb4>255){nb4=255;}
                		    Color newC4 = new Color(nr4,ng4,nb4);
                            image.setRGB(j+1, k+1, newC4.getRGB());
	                    }
	                    if(j<width-2){
	                    	Color nextPixel5 =  new Color(image.getRGB(j+2, k));
	                    	int nr5=nextPixel5.getRed();
	                		int ng5=nextPixel5.getGreen();
	                		int nb5=nextPixel5.getBlue();
	                		nr5=(int) (nr5+j1*3);
	                		ng5=(int) (ng5+k1*3);
	                		nb5=(int) (nb5+l1*3);
	                		
	                		if(nr5<0){nr5=0;}
                		    if(nr5>255){nr5=255;}
                		    if(ng5<0){ng5=0;}
                		    if(ng5>255){ng5=255;}
                		    if(nb5<0){nb5=0;}
                		    if(nb5>255){nb5=255;}
                		    Color newC5 = new Color(nr5,ng5,nb5);
                            image.setRGB(j+2, k, newC5.getRGB());
	                    }
	                    if(j<width-2 && k<height-1){
	                    	Color nextPixel6 =  new Color(image.getRGB(j+2, k+1));
	                    	int nr6=nextPixel6.getRed();
	                		int ng6=nextPixel6.getGreen();
	                		int nb6=nextPixel6.getBlue();
	                		nr6=(int) (nr6+j1*2);
	                		ng6=(int) (ng6+k1*2);
	                		nb6=(int) (nb6+l1*2);
	                		
	                		if(nr6<0){nr6=0;}
                		    if(nr6>255){nr6=255;}
                		    if(ng6<0){ng6=0;}
                		    if(ng6>255){ng6=255;}
                		    if(nb6<0){nb6=0;}
                		    if(nb6>255){nb6=255;}
                		    Color newC6 = new Color(nr6,ng6,nb6);
                            image.setRGB(j+2, k+1, newC6.getRGB());
	                    }
	                    if(j<width-1 && k<height-2){
	                    	Color nextPixel7 =  new Color(image.getRGB(j+1, k+2));
	                    	int nr7=nextPixel7.getRed();
	                		int ng7=nextPixel7.getGreen();
	                		int nb7=nextPixel7.getBlue();
	                		nr7=(int) (nr7+j1*2);
	                		ng7=(int) (ng7+k1*2);
	                		nb7=(int) (nb7+l1*2);
	                		
	                		if(nr7<0){nr7=0;}
                		    if(nr7>255){nr7=255;}
                		    if(ng7<0){ng7=0;}
                		    if(ng7>255){ng7=255;}
                		    if(nb7<0){nb7=0;}
                		    if(nb7>255){nb7=255;}
                		    Color newC7 = new Color(nr7,ng7,nb7);
                            image.setRGB(j+1, k+2, newC7.getRGB());
	                    }
	                    if(k<height-2){
	                    	Color nextPixel8 =  new Color(image.getRGB(j, k+2));
	                    	int nr8=nextPixel8.getRed();
	                		int ng8=nextPixel8.getGreen();
	                		int nb8=nextPixel8.getBlue();
	                		nr8=(int) (nr8+j1*3);
	                		ng8=(int) (ng8+k1*3);
	                		nb8=(int) (nb8+l1*3);
	                		
	                		if(nr8<0){nr8=0;}
                		    if(nr8>255){nr8=255;}
                		    if(ng8<0){ng8=0;}
                		    if(ng8>255){ng8=255;}
                		    if(nb8<0){nb8=0;}
                		    if(nb8>255){nb8=255;}
                		    Color newC8 = new Color(nr8,ng8,nb8);
                            image.setRGB(j, k+2, newC8.getRGB());
	                    }
	                    if(j>0 && k<height-2){
	                    	Color nextPixel9 =  new Color(image.getRGB(j-1, k+2));
	                    	int nr9=nextPixel9.getRed();
	                		int ng9=nextPixel9.getGreen();
	                		int nb9=nextPixel9.getBlue();
	                		nr9=(int) (nr9+j1*2);
	                		ng9=(int) (ng9+k1*2);
	                		nb9=(int) (nb9+l1*2);
	                		
	                		if(nr9<0){nr9=0;}
                		    if(nr9>255){nr9=255;}
                		    if(ng9<0){ng9=0;}
                		    if(ng9>255){ng9=255;}
                		    if(nb9<0){nb9=0;}
                		    if(nb9>255){nb9=255;}
                		    Color newC9 = new Color(nr9,ng9,nb9);
                            image.setRGB(j-1, k+2, newC9.getRGB());
	                    }
	                    if(j>1 && k<height-1){
	                    	Color nextPixel10 =  new Color(image.getRGB(j-2, k+1));
	                    	int nr0=nextPixel10.getRed();
	                		int ng0=nextPixel10.getGreen();
	                		int nb0=nextPixel10.getBlue();
	                		nr0=(int) (nr0+j1*2);
	                		ng0=(int) (ng0+k1*2);
	                		nb0=(int) (nb0+l1*2);
	                		
	                		if(nr0<0){nr0=0;}
                		    if(nr0>255){nr0=255;}
                		    if(ng0<0){ng0=0;}
                		    if(ng0>255){ng0=255;}
                		    if(nb0<0){nb0=0;}
                		    if(nb0>255){nb0=255;}
                		    Color newC0 = new Color(nr0,ng0,nb0);
                            image.setRGB(j-2, k+1, newC0.getRGB());
	                    }
				    }
				    if(errorDiffusion && ditherKernel==4){
	                    //Burkes
	                	double j1=(r-r2)*1/16.0;
	                	double k1=(g-g2)*1/16.0;
	                	double l1=(b-b2)*1/16.0;
	                	
	                	if(j<width-1){
	                		Color nextPixel = new Color(image.getRGB(j+1, k));
	                		int nr1=nextPixel.getRed();
	                		int ng1=nextPixel.getGreen();
	                		int nb1=nextPixel.getBlue();
	                		nr1=(int) (nr1+j1*4);
	                		ng1=(int) (ng1+k1*4);
	                		nb1=(int) (nb1+l1*4);
	                		
	                		if(nr1<0){nr1=0;}
                		    if(nr1>255){nr1=255;}
                		    if(ng1<0){ng1=0;}
                		    if(ng1>255){ng1=255;}
                		    if(nb1<0){nb1=0;}
                		    if(nb1>255){nb1=255;}
                		    Color newC = new Color(nr1,ng1,nb1);
                            image.setRGB(j+1, k, newC.getRGB());
	                	}
	                    if(j>0 && k<height-1){
	                    	Color nextPixel2 =  new Color(image.getRGB(j-1, k+1));
	                    	int nr2=nextPixel2.getRed();
	                		int ng2=nextPixel2.getGreen();
	                		int nb2=nextPixel2.getBlue();
	                		nr2=(int) (nr2+j1*2);
	                		ng2=(int) (ng2+k1*2);
	                		nb2=(int) (nb2+l1*2);
	                		
	                		if(nr2<0){nr2=0;}
                		    if(nr2>255){nr2=255;}
                		    if(ng2<0){ng2=0;}
                		    if(ng2>255){ng2=255;}
                		    if(nb2<0){nb2=0;}
                		    if(nb2>255){nb2=255;}
                		    Color newC2 = new Color(nr2,ng2,nb2);
                            image.setRGB(j-1, k+1, newC2.getRGB());
	                    }
	                    if(k<height-1){
	                    	Color nextPixel3 =  new Color(image.getRGB(j, k+1));
	                    	int nr3=nextPixel3.getRed();
	                		int ng3=nextPixel3.getGreen();
	                		int nb3=nextPixel3.getBlue();
	                		nr3=(int) (nr3+j1*3);
	                		ng3=(int) (ng3+k1*3);
	                		nb3=(int) (nb3+l1*3);
	                		
	                		if(nr3<0){nr3=0;}
                		    if(nr3>255){nr3=255;}
                		    if(ng3<0){ng3=0;}
                		    if(ng3>255){ng3=255;}
                		    if(nb3<0){nb3=0;}
                		    if(nb3>255){nb3=255;}
                		    Color newC3 = new Color(nr3,ng3,nb3);
                            image.setRGB(j, k+1, newC3.getRGB());
	                    }
	                    if(j<width-1 && k<height-1){
	                    	Color nextPixel4 =  new Color(image.getRGB(j+1, k+1));
	                    	int nr4=nextPixel4.getRed();
	                		int ng4=nextPixel4.getGreen();
	                		int nb4=nextPixel4.getBlue();
	                		nr4=(int) (nr4+j1*2);
	                		ng4=(int) (ng4+k1*2);
	                		nb4=(int) (nb4+l1*2);
	                		
	                		if(nr4<0){nr4=0;}
                		    if(nr4>255){nr4=255;}
                		    if(ng4<0){ng4=0;}
                		    if(ng4>255){ng4=255;}
                		    if(nb4<0){nb4=0;}
                		    if(nb4>255){nb4=255;}
                		    Color newC4 = new Color(nr4,ng4,nb4);
                            image.setRGB(j+1, k+1, newC4.getRGB());
	                    }
	                    if(j<width-2){
	                    	Color nextPixel5 =  new Color(image.getRGB(j+2, k));
	                    	int nr5=nextPixel5.getRed();
	                		int ng5=nextPixel5.getGreen();
	                		int nb5=nextPixel5.getBlue();
	                		nr5=(int) (nr5+j1*3);
	                		ng5=(int) (ng5+k1*3);
	                		nb5=(int) (nb5+l1*3);
	                		
	                		if(nr5<0){nr5=0;}
                		    if(nr5>255){nr5=255;}
                		    if(ng5<0){ng5=0;}
                		    if(ng5>255){ng5=255;}
                		    if(nb5<0){nb5=0;}
                		    if(nb5>255){nb5=255;}
                		    Color newC5 = new Color(nr5,ng5,nb5);
                            image.setRGB(j+2, k, newC5.getRGB());
	                    }
	                    if(j<width-2 && k<height-1){
	                    	Color nextPixel6 =  new Color(image.getRGB(j+2, k+1));
	                    	int nr6=nextPixel6.getRed();
	                		int ng6=nextPixel6.getGreen();
	                		int nb6=nextPixel6.getBlue();
	                		nr6=(int) (nr6+j1*1);
	                		ng6=(int) (ng6+k1*1);
	                		nb6=(int) (nb6+l1*1);
	                		
	                		if(nr6<0){nr6=0;}
                		    if(nr6>255){nr6=255;}
                		    if(ng6<0){ng6=0;}
                		    if(ng6>255){ng6=255;}
                		    if(nb6<0){nb6=0;}
                		    if(nb6>255){nb6=255;}
                		    Color newC6 = new Color(nr6,ng6,nb6);
                            image.setRGB(j+2, k+1, newC6.getRGB());
	                    }
	                    if(j>1 && k<height-1){
	                    	Color nextPixel7 =  new Color(image.getRGB(j-2, k+1));
	                    	int nr7=nextPixel7.getRed();
	                		int ng7=nextPixel7.getGreen();
	                		int nb7=nextPixel7.getBlue();
	                		nr7=(int) (nr7+j1*1);
	                		ng7=(int) (ng7+k1*1);
	                		nb7=(int) (nb7+l1*1);
	                		
	                		if(nr7<0){nr7=0;}
                		    if(nr7>255){nr7=255;}
                		    if(ng7<0){ng7=0;}
                		    if(ng7>255){ng7=255;}
                		    if(nb7<0){nb7=0;}
                		    if(nb7>255){nb7=255;}
                		    Color newC7 = new Color(nr7,ng7,nb7);
                            image.setRGB(j-2, k+1, newC7.getRGB());
	                    }
				    }
				    if(errorDiffusion && ditherKernel==3){
	                    //Sierra
	                	double j1=(r-r2);
	                	double k1=(g-g2);
	                	double l1=(b-b2);
	                	j1/=4.0;
	                	k1/=4.0;
	                	l1/=4.0;
	                	
	                	if(j<width-1){
	                		Color nextPixel = new Color(image.getRGB(j+1, k));
	                		int nr1=nextPixel.getRed();
	                		int ng1=nextPixel.getGreen();
	                		int nb1=nextPixel.getBlue();
	                		nr1=(int) (nr1+j1*2);
	                		ng1=(int) (ng1+k1*2);
	                		nb1=(int) (nb1+l1*2);
	                		
	                		if(nr1<0){nr1=0;}
                		    if(nr1>255){nr1=255;}
                		    if(ng1<0){ng1=0;}
                		    if(ng1>255){ng1=255;}
                		    if(nb1<0){nb1=0;}
                		    if(nb1>255){nb1=255;}
                		    Color newC = new Color(nr1,ng1,nb1);
                            image.setRGB(j+1, k, newC.getRGB());
	                	}
	                    if(j>0 && k<height-1){
	                    	Color nextPixel2 =  new Color(image.getRGB(j-1, k+1));
	                    	int nr2=nextPixel2.getRed();
	                		int ng2=nextPixel2.getGreen();
	                		int nb2=nextPixel2.getBlue();
	                		nr2=(int) (nr2+j1*1);
	                		ng2=(int) (ng2+k1*1);
	                		nb2=(int) (nb2+l1*1);
	                		
	                		if(nr2<0){nr2=0;}
                		    if(nr2>255){nr2=255;}
                		    if(ng2<0){ng2=0;}
                		    if(ng2>255){ng2=255;}
                		    if(nb2<0){nb2=0;}
                		    if(nb2>255){nb2=255;}
                		    Color newC2 = new Color(nr2,ng2,nb2);
                            image.setRGB(j-1, k+1, newC2.getRGB());
	                    }
	                    if(k<height-1){
	                    	Color nextPixel3 =  new Color(image.getRGB(j, k+1));
	                    	int nr3=nextPixel3.getRed();
	                		int ng3=nextPixel3.getGreen();
	                		int nb3=nextPixel3.getBlue();
	                		nr3=(int) (nr3+j1*1);
	                		ng3=(int) (ng3+k1*1);
	                		nb3=(int) (nb3+l1*1);
	                		
	                		if(nr3<0){nr3=0;}
                		    if(nr3>255){nr3=255;}
                		    if(ng3<0){ng3=0;}
                		    if(ng3>255){ng3=255;}
                		    if(nb3<0){nb3=0;}
                		    if(nb3>255){nb3=255;}
                		    Color newC3 = new Color(nr3,ng3,nb3);
                            image.setRGB(j, k+1, newC3.getRGB());
	                    }
				    }
	                
	            }  	        
			}
		}
		// The grayscale table fills 256 entries (768 ints) and the rest is zeroed, so palette
		// needs at least 768 ints.
		if((mode3Selected||mode4Selected||mode5Selected||fivePlanes||mode7Selected||mode0Selected) && !calculatePalette && !customPalette){
			System.arraycopy(grayPalette, 0, palette, 0, 768);
			for(int r=768;r<palette.length;r++){
				palette[r]=0;
			}
			System.out.println("4-bit grayscale loaded\n"+"Use custom palette: "+customPalette);
		}
		//default palette
		if(!calculatePalette && !customPalette){
			if(!mode3Selected && !mode4Selected && !mode5Selected && !fivePlanes && !mode7Selected && !mode0Selected){
				// The default table is 64 entries (192 ints).
				System.arraycopy(defaultPalette, 0, palette, 0, 192);
				for(int r=192;r<palette.length;r++){
					palette[r]=0;
				}
			}
		}
		BufferedImage image2 = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
		if(calculatePalette){
			
			logMessage("Palette calculation");
			//generate palette
			image2 = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
			// Below 64 colors the image is quantized before extraction. Otherwise it is copied as
			// is into the BGR image.
			if(paletteSize<64){
				//quantize image
				for(int j=0;j<image.getWidth();j++){
					for(int k=0;k<image.getHeight();k++) {
						Color col=new Color(image.getRGB(j,k));
						int r=col.getRed();
						int g=col.getGreen();
						int b=col.getBlue();
				
						int r2=quantizeLevel(r);
						int g2=quantizeLevel(g);
						int b2=quantizeLevel(b);
						Color col2=new Color(r2,g2,b2);
						image2.setRGB(j,k,col2.getRGB());
					}
				}
			}else{
				Graphics2D g2d2 = image2.createGraphics();
				g2d2.drawImage(image, 0, 0, null);
			}
			int[] palette2;
			int paletteSize2=paletteSize;
			// With mode7Selected, 64 colors are extracted as the base set for the half-bright reduction.
			if(mode7Selected && calculatePalette){
				paletteSize2=64;
			}
				
			palette2=extractPalette(image2, paletteSize2,2);
			for(int k=0;k<palette2.length;k++){
				if(paletteSize<64){
					palette[k]=quantizeLevel(palette2[k]);
				}else{
					palette[k]=palette2[k];
				}
			}
			if(mode7Selected && calculatePalette){
				for(int r=palette2.length;r<palette.length;r++){
					// Slots past the extracted colors repeat entry 0, since r%3 picks entry 0's
					// red, green or blue for each position. For example, index 100 gives 100%3 =
					// 1, the green of entry 0.
					palette[r]=palette[r%3];
				}
			}else{
				for(int r=palette2.length;r<palette.length;r++){
					palette[r]=0;
				}
			}
			//HAM
			int duplicates=0;
			// With paletteOptionIndex 0 in these modes, each exact duplicate is replaced by the
			// half-bright value of its color.
			if((mode0Selected||mode3Selected||mode4Selected||mode5Selected||fivePlanes) && !mode7Selected && paletteOptionIndex==0){
				progressLabel.setText("Source palette size: "+paletteSize);
				logMessage("Source palette size: "+paletteSize);
				for(int j=0;j<paletteSize;j++){
					//compare duplicates
					int r=palette[3*j];
					int g=palette[3*j+1];
					int b=palette[3*j+2];
					for(int z=0;z<paletteSize;z++){
						if(z!=j){
							if(r==palette[3*z] && g==palette[3*z+1] && b==palette[3*z+2]){
								duplicates+=1;
								int r2=r;
								int g2=g;
								int b2=b;
							
								int r3=r2&15;
								// Half-bright of a channel: the low nibble is halved and copied
								// into both nibbles. For example, 238 (0xEE) gives 7, which gives
								// 0x77 = 119; 17 gives 0. Only the low nibble counts, so 0x1E also
								// gives 0x77. A duplicate entry z is replaced by this darker
								// value.
								r3=(r3>>1)|((r3>>1)<<4);
								int g3=g2&15;
								g3=(g3>>1)|((g3>>1)<<4);
								int b3=b2&15;
								b3=(b3>>1)|((b3>>1)<<4);
						
								int r4=r3;
								int g4=g3;
								int b4=b3;
								palette[3*z]=r4;
								palette[3*z+1]=g4;
								palette[3*z+2]=b4;
							}
						}
					}
				}
				System.out.println("duplicates:"+duplicates);
			}
		
		}
		if(!paletteEditorMode && calculatePalette && paletteOptionIndex==8 && !mode7Selected){
			if(mode3Selected||mode4Selected||mode5Selected||fivePlanes||mode0Selected){
				if(!slicedPalette){
					int reduce=0;
					// Target size is 16 by default and 32 with fivePlanes. mode3Selected then gives 4
					// and mode4Selected gives 8. A later test overrides an earlier one, so mode4Selected wins over
					// mode3Selected.
					if(fivePlanes) reduce=32;
					else reduce=16;
					if(mode3Selected){
						reduce=4;
					}
					if(mode4Selected){
						reduce=8;
					}
					// Four times as many colors as needed are extracted (reduce 16 gives 64) so
					// the closest pairs can be merged away. paletteSize is static and keeps the
					// reduced value after this method.
					paletteSize=reduce*4;
					int[] palette2=extractPalette(image2, paletteSize,2);
					for(int k=0;k<palette2.length;k++){
						palette[k]=quantizeLevel(palette2[k]);
					}
					for(int r=palette2.length;r<palette.length;r++){
						palette[r]=palette[r%3];
					}
					//calculate distance between all colors, remove the closest ones
					for(int i=0;i<paletteSize;i++){
						int lab[]=new int[3];
						// paletteRed/Green/Blue receive Lab components here, not RGB, and
						// deltaE2000 compares those.
						rgbToLabInt(palette[3*i],palette[3*i+1],palette[3*i+2],lab);
						paletteRed[i]=lab[0];
						paletteGreen[i]=lab[1];
						paletteBlue[i]=lab[2];
					}
					double[][] distance=new double[paletteSize][paletteSize];
					double[] LAB0={0,0,0};			
					double[] LAB1={0,0,0};
					for(int j=0;j<paletteSize;j++){
						LAB0[0]=paletteRed[j];
						LAB0[1]=paletteGreen[j];
						LAB0[2]=paletteBlue[j];
						for(int k=0;k<paletteSize;k++){
							if(j<k){
								LAB1[0]=paletteRed[k];
								LAB1[1]=paletteGreen[k];
								LAB1[2]=paletteBlue[k];
								distance[j][k]=deltaE2000(LAB0, LAB1);						
							}else{
								// Only the upper triangle j<k holds real distances. The sentinel
								// below the triangle and on the diagonal means those cells never
								// win the minimum search.
								distance[j][k]=1999999999;
							}											
						}					
					}
					boolean flag=true;
					int counter2=paletteSize;					
					while(flag){
						// Starting at (0,0) works because distance[0][0] holds the sentinel, so
						// any real pair beats it.
						int index1=0,index2b=0;
						for(int j=0;j<paletteSize;j++){
							for(int k=0;k<paletteSize;k++){
								if(j<k && distance[j][k]<distance[index1][index2b]){
									index1=j;
									index2b=k;
								}
							}					
						}
						
						//300 marks a removed palette entry
						if(!(palette[3*index1]==300 && palette[3*index2b]==300)){
							System.out.println(index1+"-"+index2b+"  "+palette[3*index1]+","+palette[3*index1+1]+","+palette[3*index1+2]+"  "+palette[3*index2b]+","+palette[3*index2b+1]+","+palette[3*index2b+2]+"  "+distance[index1][index2b]);
							//delete
							if(!(palette[3*index2b]==300)){
								// Only the red slot is tested against 300 elsewhere, but all three
								// are set together. 300 lies outside 0..255, so no real color can
								// match it.
								palette[3*index2b]=300;
								palette[3*index2b+1]=300;
								palette[3*index2b+2]=300;
							}else{
								palette[3*index1]=300;
								palette[3*index1+1]=300;
								palette[3*index1+2]=300;
							}
							counter2--;
						}
						// Retiring this pair's distance lets the next pass find the next-closest
						// pair, including when the pair was skipped.
						distance[index1][index2b]=1999999999;
						// counter2 counts surviving entries. Once it reaches reduce (for example
						// 64 candidates down to 16), the survivors are compacted to the front.
						if(counter2<=reduce){
							flag=false;
							

							int palCounter=0;
							int[] tmpPal=new int[reduce*3];
							// Survivors are copied in palette order into the first reduce slots.
							// Pushing i past the end stops the scan once reduce have been found.
							for(int i=0;i<paletteSize;i++){
								if(!(palette[3*i]==300)){
									tmpPal[3*palCounter]=palette[3*i];
									tmpPal[3*palCounter+1]=palette[3*i+1];
									tmpPal[3*palCounter+2]=palette[3*i+2];
									palCounter++;
									if(palCounter==reduce){
										i=paletteSize;
									}
								}
							}
							for(int r=0;r<reduce*3;r++){
								palette[r]=tmpPal[r];
							}
							paletteSize=reduce;					
						}
					}
				}
			}
		}
		//custom palette ehb
		if(!paletteEditorMode && paletteOptionIndex!=0 && paletteOptionIndex!=8 && !mode7Selected){
			if(mode3Selected||mode4Selected||mode5Selected||fivePlanes||mode0Selected){
				if(!slicedPalette){
					int reduce=0;
					if(fivePlanes) reduce=32;
					else reduce=16;
					if(mode3Selected){
						reduce=4;
					}
					if(mode4Selected){
						reduce=8;
					}
				
					//calculate palette
					paletteOptionIndex=(short) paletteOptionCombo.getSelectedIndex();
					// paletteOptionIndex 5 or 7 extracts four times the target, the others twice.
					// removeCount is the number of entries to remove. For example, reduce 16 with
					// paletteOptionIndex 2 gives 32 candidates and 16 removals.
					if(paletteOptionIndex==5 || paletteOptionIndex==7){
						paletteSize=reduce*4;
					}else{
						paletteSize=reduce*2;
					}
					int removeCount=paletteSize-reduce;
					if(calculatePalette){
						int[] palette2=extractPalette(image2, paletteSize,2);
						for(int k=0;k<palette2.length;k++){ 
							palette[k]=quantizeLevel(palette2[k]);
						}
						for(int r=palette2.length;r<palette.length;r++){
							palette[r]=palette[r%3];
						}
						int counter=0;
						int dupli=0;
						int size2=paletteSize;
						progressLabel.setText("Source palette size: "+size2);
						logMessage("Source palette size: "+size2);
						while(counter==0){
							//find duplicates
							dupli=0;
							int matches=0;
							// A new Boolean[] holds nulls, and unboxing null in !compareValues[j2]
							// throws, so every slot is set to false first.
							Boolean compareValues[]=new Boolean[paletteSize];
							for(int i=0;i<paletteSize;i++){
								compareValues[i]=false;
							}
							for(int i=0;i<paletteSize;i++){
								int EHBr=palette[3*i];
								if(!(EHBr==300)){
									int EHBg=palette[3*i+1];
									int EHBb=palette[3*i+2];
									for(int j2=0;j2<paletteSize;j2++){
										if(!(palette[3*j2]==300)){
											if(j2!=i){
												if(EHBr==palette[3*j2] && EHBg==palette[3*j2+1] && EHBb==palette[3*j2+2]){
													palette[3*j2]=300;
													palette[3*j2+1]=300;
													palette[3*j2+2]=300;
													dupli++;
												}
											}
										}
									}
								}
							}
							// paletteOptionIndex 1 removes exact duplicates only. The others add
							// near-match tolerance: 2 allows ±17 on blue for red >= 128, else on
							// red; 3 allows red and blue; 4 and 5 allow all three; 6 and 7 widen
							// one channel to 34.
							if(paletteOptionIndex!=1){
							if(dupli<removeCount){
							for(int i=0;i<paletteSize;i++){
								int EHBr=palette[3*i];
								if(!(EHBr==300)){
									int EHBg=palette[3*i+1];
									int EHBb=palette[3*i+2];
									for(int j2=0;j2<paletteSize;j2++){
										if(paletteOptionIndex==2){
											if(EHBr>=128){
												if(!compareValues[j2]){
													if(!(palette[3*j2]==300)){
														if(j2!=i){
															if(EHBr==palette[3*j2] && EHBg==palette[3*j2+1] && Math.abs(EHBb-palette[3*j2+2])<=17){
																palette[3*j2]=300;
																// 300 in red marks the entry removed, as for a
																// duplicate. The 400s in green and blue tell a
																// near-match removal apart from an exact duplicate
																// (300,300,300). Only red is ever tested, so both
																// count as removed.
																palette[3*j2+1]=400;
																palette[3*j2+2]=400;
																// compareValues[i] marks an entry that has absorbed
																// a neighbour. Such an entry is skipped as a removal
																// target later, so a kept color is never dropped in
																// turn.
																compareValues[i]=true;
				
																matches++;
																// Once enough entries are gone, both loops are left
																// by pushing their indices past the end.
																if(dupli+matches>=removeCount){
																	j2=paletteSize;
																	i=paletteSize;
																}
															}
														}
													}
												}
											}else{
												if(!compareValues[j2]){
													if(!(palette[3*j2]==300)){
														if(j2!=i){
															if(Math.abs(EHBr-palette[3*j2])<=17 && EHBg==palette[3*j2+1] && EHBb==palette[3*j2+2]){
																palette[3*j2]=300;
																palette[3*j2+1]=400;
																palette[3*j2+2]=400;
																compareValues[i]=true;
				
																matches++;
																if(dupli+matches>=removeCount){
																	j2=paletteSize;
																	i=paletteSize;
																}
															}
														}
													}
												}
											}
										}else if(paletteOptionIndex==3){
											if(!compareValues[j2]){
												if(!(palette[3*j2]==300)){
													if(j2!=i){
														if(Math.abs(EHBr-palette[3*j2])<=17 && EHBg==palette[3*j2+1] && Math.abs(EHBb-palette[3*j2+2])<=17){
															palette[3*j2]=300;
															palette[3*j2+1]=400;
															palette[3*j2+2]=400;
															compareValues[i]=true;
				
															matches++;
															if(dupli+matches>=removeCount){
																j2=paletteSize;
																i=paletteSize;
															}
														}
													}
												}
											}
										}else if(paletteOptionIndex==4 || paletteOptionIndex==5){
											if(!compareValues[j2]){
												if(!(palette[3*j2]==300)){
													if(j2!=i){
														if(Math.abs(EHBr-palette[3*j2])<=17 && Math.abs(EHBg-palette[3*j2+1])<=17 && Math.abs(EHBb-palette[3*j2+2])<=17){
															palette[3*j2]=300;
															palette[3*j2+1]=400;
															palette[3*j2+2]=400;
															compareValues[i]=true;
				
															matches++;
															if(dupli+matches>=removeCount){
																j2=paletteSize;
																i=paletteSize;
															}
														}
													}
												}
											}
										}else if(paletteOptionIndex==6 || paletteOptionIndex==7){
											if(EHBr>=128){
												if(!compareValues[j2]){
													if(!(palette[3*j2]==300)){
														if(j2!=i){
															if(Math.abs(EHBr-palette[3*j2])<=17 && Math.abs(EHBg-palette[3*j2+1])<=17 && Math.abs(EHBb-palette[3*j2+2])<=34){
																palette[3*j2]=300;
																palette[3*j2+1]=400;
																palette[3*j2+2]=400;
																compareValues[i]=true;
				
																matches++;
																if(dupli+matches>=removeCount){
																	j2=paletteSize;
																	i=paletteSize;
																}
															}
														}
													}
												}
											}else{
												if(!compareValues[j2]){
													if(!(palette[3*j2]==300)){
														if(j2!=i){
															if(Math.abs(EHBr-palette[3*j2])<=34 && Math.abs(EHBg-palette[3*j2+1])<=17 && Math.abs(EHBb-palette[3*j2+2])<=17){
																palette[3*j2]=300;
																palette[3*j2+1]=400;
																palette[3*j2+2]=400;
																compareValues[i]=true;
				
																matches++;
																if(dupli+matches>=removeCount){
																	j2=paletteSize;
																	i=paletteSize;
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
							}
							}
							// Too few entries could be removed, so the palette is re-extracted
							// with one color fewer and the loop tries again. The loop ends only
							// when dupli+matches reaches removeCount.
							if((dupli+matches)<removeCount){
								size2--;
								System.out.println("TARGET NUMBER OF COLORS:"+size2);
								progressLabel.setText("Source palette size: "+size2);
								logMessage("Source palette size: "+size2);
								palette2=extractPalette(image2, size2,2);
								for(int k=0;k<palette2.length;k++){
									palette[k]=quantizeLevel(palette2[k]);
								}
								for(int r=palette2.length;r<palette.length;r++){
									palette[r]=palette[r%3];
								}
							}
							if((dupli+matches)>=removeCount){
								int palCounter=0;
								// Survivors are compacted into the first reduce slots in palette
								// order.
								int[] tmpPal=new int[reduce*3];
								for(int i=0;i<paletteSize;i++){
									if(!(palette[3*i]==300)){
										tmpPal[3*palCounter]=palette[3*i];
										tmpPal[3*palCounter+1]=palette[3*i+1];
										tmpPal[3*palCounter+2]=palette[3*i+2];
										palCounter++;
										if(palCounter==reduce){
											i=paletteSize;
										}
									}
								}
								for(int r=0;r<reduce*3;r++){
									palette[r]=tmpPal[r];
								}
								System.out.println("duplicates: "+dupli);
								System.out.println("matches: "+matches);
								counter=1;
							}
						}
					}
					// Only reduce entries are kept and everything past them is zeroed.
					paletteSize=reduce;
					for(int q=3*paletteSize;q<palette.length;q++){
						palette[q]=0;
					}
				}
			}
			
		}
		
		if(!paletteEditorMode && mode7Selected && !slicedPalette){
			// The palette has 64 entries: 32 chosen colors plus their 32 half-bright counterparts,
			// written at the end of this block.
			paletteSize=64;
			if(calculatePalette){
				//quantize palette first
				for(int l=0;l<64;l++){
					int r=palette[3*l];
					int g=palette[3*l+1];
					int b=palette[3*l+2];
		    		int r2=quantizeLevel(r);
					int g2=quantizeLevel(g);
					int b2=quantizeLevel(b);
					palette[3*l]=r2;
					palette[3*l+1]=g2;
					palette[3*l+2]=b2;
		    	}
				int dupli=0;
				int matches=0;
				int size2=paletteSize;
				progressLabel.setText("Source palette size: "+size2);
				logMessage("Source palette size: "+size2);
				do{					
					dupli=0;
					matches=0;
					// Explicit false, because a null Boolean throws when unboxed.
					Boolean compareValues[]=new Boolean[64];
					for(int i=0;i<64;i++){
						compareValues[i]=false;
					}
					for(int i=0;i<64;i++){
						int EHBr=palette[3*i];
						if(!(EHBr==300)){
							int EHBg=palette[3*i+1];
							int EHBb=palette[3*i+2];
							for(int j2=0;j2<64;j2++){
								if(!(palette[3*j2]==300)){
									if(j2!=i){
										if(EHBr==palette[3*j2] && EHBg==palette[3*j2+1] && EHBb==palette[3*j2+2]){
											palette[3*j2]=300;
											palette[3*j2+1]=300;
											palette[3*j2+2]=300;
											dupli++;
										}
									}
								}
							}
						}
					}
					
					// Removal widens in three passes until 32 entries are gone. The first pass
					// allows blue within 17 of an entry's half-bright, the next red and blue, and
					// the last all three channels.
					if(dupli<32){
					for(int i=0;i<64;i++){
						int EHBr=palette[3*i];
						if(!(EHBr==300)){
							int EHBg=palette[3*i+1];
							int EHBb=palette[3*i+2];
							//half-bright counterpart of this entry
							int EHBr2=EHBr&15;
							// This is the half-bright counterpart of entry i, by the same nibble
							// formula. Any other entry close to it is dropped, because slots 32-63
							// are later filled with exactly these counterparts.
							EHBr2=(EHBr2>>1)|((EHBr2>>1)<<4);
							int EHBg2=EHBg&15;
							EHBg2=(EHBg2>>1)|((EHBg2>>1)<<4);
							int EHBb2=EHBb&15;
							EHBb2=(EHBb2>>1)|((EHBb2>>1)<<4);
							for(int j2=0;j2<64;j2++){
								if(!compareValues[j2]){
									if(!(palette[3*j2]==300)){
										if(j2!=i){
											if(EHBr2==palette[3*j2] && EHBg2==palette[3*j2+1] && Math.abs(EHBb2-palette[3*j2+2])<=17){
												palette[3*j2]=300;
												palette[3*j2+1]=400;
												palette[3*j2+2]=400;
												compareValues[i]=true;

												matches++;
												if(dupli+matches>=32){
													j2=64;
													i=64;
												}
											}
										}
									}
								}
							}
						}
					}
					}	
					// Second pass: red and blue within 17, green exact.
					if((dupli+matches)<32){
						for(int i=0;i<64;i++){
							int EHBr=palette[3*i];
							if(!(EHBr==300)){
								int EHBg=palette[3*i+1];
								int EHBb=palette[3*i+2];
								int EHBr2=EHBr&15;
								EHBr2=(EHBr2>>1)|((EHBr2>>1)<<4);
								int EHBg2=EHBg&15;
								EHBg2=(EHBg2>>1)|((EHBg2>>1)<<4);
								int EHBb2=EHBb&15;
								EHBb2=(EHBb2>>1)|((EHBb2>>1)<<4);
								for(int j2=0;j2<64;j2++){
									if(!compareValues[j2]){
										if(!(palette[3*j2]==300)){
											if(j2!=i){
												if(Math.abs(EHBr2-palette[3*j2])<=17 && EHBg2==palette[3*j2+1] && Math.abs(EHBb2-palette[3*j2+2])<=17){
													palette[3*j2]=300;
													palette[3*j2+1]=400;
													palette[3*j2+2]=400;
													compareValues[i]=true;
	
													matches++;
													if(dupli+matches>=32){
														j2=64;
														i=64;
													}
												}
											}
										}
									}
								}
							}
						}
					}
					// Third pass: all three channels within 17.
					if((dupli+matches)<32){
						for(int i=0;i<64;i++){
							int EHBr=palette[3*i];
							if(!(EHBr==300)){
								int EHBg=palette[3*i+1];
								int EHBb=palette[3*i+2];
								int EHBr2=EHBr&15;
								EHBr2=(EHBr2>>1)|((EHBr2>>1)<<4);
								int EHBg2=EHBg&15;
								EHBg2=(EHBg2>>1)|((EHBg2>>1)<<4);
								int EHBb2=EHBb&15;
								EHBb2=(EHBb2>>1)|((EHBb2>>1)<<4);
								for(int j2=0;j2<64;j2++){
									if(!compareValues[j2]){
										if(!(palette[3*j2]==300)){
											if(j2!=i){
												if(Math.abs(EHBr2-palette[3*j2])<=17 && Math.abs(EHBg2-palette[3*j2+1])<=17 && Math.abs(EHBb2-palette[3*j2+2])<=17){
													palette[3*j2]=300;
													palette[3*j2+1]=400;
													palette[3*j2+2]=400;
													compareValues[i]=true;
	
													matches++;
													if(dupli+matches>=32){
														j2=64;
														i=64;
													}
												}
											}
										}
									}
								}
							}
						}
					}
					// Still short of 32 removals, so the palette is re-extracted with one color
					// fewer and retried.
					if((dupli+matches)<32){
						size2--;
						System.out.println("TARGET NUMBER OF COLORS:"+size2);
						progressLabel.setText("Source palette size: "+size2);
						logMessage("Source palette size: "+size2);
						int[] palette2=extractPalette(image2, size2,2);
						for(int k=0;k<palette2.length;k++){
							palette[k]=quantizeLevel(palette2[k]);
						}
						for(int r=palette2.length;r<palette.length;r++){
							palette[r]=palette[r%3];
						}
					}
				}while((dupli+matches)<32 && size2>=32);
				int palCounter=0;
				int[] tmpPal=new int[96]; //32*3
				for(int i=0;i<64;i++){
					if(!(palette[3*i]==300)){
						tmpPal[3*palCounter]=palette[3*i];
						tmpPal[3*palCounter+1]=palette[3*i+1];
						tmpPal[3*palCounter+2]=palette[3*i+2];
						palCounter++;
						if(palCounter==32){
							i=64;
						}
					}
				}
				for(int r=0;r<96;r++){
					palette[r]=tmpPal[r];
				}
				System.out.println("duplicates: "+dupli);
				System.out.println("matches: "+matches);
				if(matches>0){
					progressLabel.setText("Matches: "+matches);
				}
			}
			//create ehb
			for(int q=0;q<32;q++){
				int r=palette[3*q];
				int g=palette[3*q+1];
				int b=palette[3*q+2];
	
				int r2=quantizeLevel(r);
				int g2=quantizeLevel(g);
				int b2=quantizeLevel(b);
				
				int r3=r2&15;
				r3=(r3>>1)|((r3>>1)<<4);
				int g3=g2&15;
				g3=(g3>>1)|((g3>>1)<<4);
				int b3=b2&15;
				b3=(b3>>1)|((b3>>1)<<4);
				palette[3*(q+32)]=r3;
				palette[3*(q+32)+1]=g3;
				palette[3*(q+32)+2]=b3;
			}
			// 192 ints = 64 entries × 3; everything after them is cleared.
			for(int q=192;q<palette.length;q++){
				palette[q]=0;
			}
		}
		if(mode0Selected && calculatePalette && !slicedPalette){
			if(!paletteEditorMode){
				if(paletteOptimize){
					logMessage("Initializing HAM6 palette optimization...");
					int cores=Runtime.getRuntime().availableProcessors();
					System.out.println("cores: "+cores);
					Boolean squareDistance=false;
					// optimizeCombo indices above 4 set squareDistance, and the index modulo 5 picks the
					// pass limit 1, 2, 4, 8 or 16. For example, index 7 sets squareDistance with limit 4.
					if(optimizeCombo.getSelectedIndex()>4) squareDistance=true;
					int limit=0;
					if(optimizeCombo.getSelectedIndex()%5==0) limit=1;
					else if(optimizeCombo.getSelectedIndex()%5==1) limit=2;
					else if(optimizeCombo.getSelectedIndex()%5==2) limit=4;
					else if(optimizeCombo.getSelectedIndex()%5==3) limit=8;
					else limit=16;
					System.out.println("optimization limit: "+limit);
					
					int[] bestPal=new int[3*16];
					for(int i=0;i<3*16;i++){
						bestPal[i]=palette[i];
					}
					int[] tmpPal=null;
					int count2=0;
					if(!turboMode) {
						//collect the distinct colors of the image
						int q=0;
						// 4096 = 16×16×16 slots, and room for the padding to a multiple of cores
						// below. Each pixel is checked by a linear scan over the colors seen so far.
						int[] uniqueColors=new int[16*16*16+cores];
						for(int i=0;i<image2.getWidth(null);i++){
							for(int j=0;j<image2.getHeight(null);j++){
								int pixelRgb=image2.getRGB(i, j);
								Boolean alreadySeen=false;
								if(q==0){
									uniqueColors[q]=pixelRgb;
									q++;
								}else{
									for(int j2=0;j2<q;j2++){
										if(image2.getRGB(i, j)==uniqueColors[j2]){
											alreadySeen=true;
											j2=q;
										}
									}
									if(alreadySeen==false){
										uniqueColors[q]=pixelRgb;
										q++;
									}
								}
							}
						}
						// The count is rounded up to a multiple of cores so the thread ranges
						// (count2/cores)*j cover every candidate. For example, 1000 colors on 6
						// cores gives 1002. The padding reads unfilled uniqueColors slots, which
						// are 0 (black).
						if(q%cores!=0){
							q=q-(q%cores)+cores;
						}
						tmpPal=new int[3*q];
						for(int i=0;i<q;i++){
							tmpPal[3*i]=(new Color(uniqueColors[i])).getRed();
							tmpPal[3*i+1]=(new Color(uniqueColors[i])).getGreen();
							tmpPal[3*i+2]=(new Color(uniqueColors[i])).getBlue();
						}
						count2=q;
						System.out.println("Source image in rgb444 contains "+count2+" colors.");
						logMessage("Source image in rgb444 contains "+count2+" colors.");
	
					}else{
						int count=256;
						count2=count;
						tmpPal=extractPalette(image2, count,2);
						for(int k=0;k<tmpPal.length;k++){
							tmpPal[k]=quantizeLevel(tmpPal[k]);	
						}
						// Duplicates among the 256 extracted colors are replaced by their
						// half-bright value, using the same nibble formula.
						for(int l=0;l<count;l++){
							int r=tmpPal[3*l];
							int g=tmpPal[3*l+1];
							int b=tmpPal[3*l+2];
							for(int l2=0;l2<count;l2++){
								if(l2!=l){
									if(r==tmpPal[3*l2] && g==tmpPal[3*l2+1] && b==tmpPal[3*l2+2]){
					
										int r2=r;
										int g2=g;
										int b2=b;
									
										int r3=r2&15;
										r3=(r3>>1)|((r3>>1)<<4);
										int g3=g2&15;
										g3=(g3>>1)|((g3>>1)<<4);
										int b3=b2&15;
										b3=(b3>>1)|((b3>>1)<<4);
								
										int r4=r3;
										int g4=g3;
										int b4=b3;
										tmpPal[3*l2]=r4;
										tmpPal[3*l2+1]=g4;
										tmpPal[3*l2+2]=b4;
									}
								}
							}	
						}
					}
					
					int tmpBest1=-2;
					long tmpBest0=-2;
					int j3=0;
					// Each iteration drops the entry whose loss costs least and refills its slot
					// with the candidate giving the lowest error. A pass runs at most 32
					// iterations, and i is reset to -1 whenever an entry settles.
					for(int i=0;i<32;i++){
							int[] tmpPal2=new int[3*16];
							int minn=j3;
							long[] difference=new long[16];
							// Entries below j3 are settled and are not tried again.
							for(int j=j3;j<16;j++){
									for(int k=0;k<16;k++){
										tmpPal2[3*k]=bestPal[3*k];
										tmpPal2[3*k+1]=bestPal[3*k+1];
										tmpPal2[3*k+2]=bestPal[3*k+2];
									}
									int replacementIndex=j;
									// The tested entry is overwritten by its predecessor, or by
									// entry 1 when it is entry 0, giving the palette without that
									// color.
									if(j>0) replacementIndex=replacementIndex-1;
									else replacementIndex=replacementIndex+1;
									//neighbouring entry replaces the selected one
									tmpPal2[3*j]=tmpPal2[3*replacementIndex];
									tmpPal2[3*j+1]=tmpPal2[3*replacementIndex+1];
									tmpPal2[3*j+2]=tmpPal2[3*replacementIndex+2];
									// difference is freshly allocated for each iteration, so this
									// adds to zero.
									difference[j]=(long) (difference[j]+quantizeImage(image, tmpPal2, squareDistance));
							}
									// minn starts at j3, and on ties the lower index is kept.
									for(int q=j3;q<16;q++){
										if(difference[q]<difference[minn]){
											minn=q;
										}
									}
										
									System.out.println(i+": "+minn+" removed");
									logMessage(i+": "+minn+" removed: "+bestPal[3*minn]+","+bestPal[3*minn+1]+","+bestPal[3*minn+2]);
									difference=new long[count2];
									int minn2=0;
									
											// rowCache is static and shared. Each RowRenderer
											// writes only its own index range, and it is read only
											// after every thread has ended.
											rowCache=new long[count2];
											// Each thread gets its own copy of bestPal, so no
											// palette array is shared between threads.
											int[][] allPal=new int[cores][16*3];
											for(int j=0;j<cores;j++){
												for(int k=0;k<16;k++){
													allPal[j][3*k]=bestPal[3*k];
													allPal[j][3*k+1]=bestPal[3*k+1];
													allPal[j][3*k+2]=bestPal[3*k+2];
												}
											}
											RowRenderer[] renderers=new RowRenderer[cores];
											Thread[] threads=new Thread[cores];
											for(int j=0;j<cores;j++){
												renderers[j]=new RowRenderer(allPal[j], tmpPal, minn, image, (count2/cores)*j, (count2/cores)*(j+1),squareDistance);
												threads[j]=new Thread(renderers[j]);	
												threads[j].start();
											}
											// The threads are polled every 100 ms. An interrupt is
											// only logged, and polling goes on.
											while(anyThreadAlive(threads)){
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
													System.out.println("Thread error");
												}
											}
											for(int j=0;j<count2;j++){
												difference[j]=rowCache[j];
											}
									
									
									for(int q=0;q<count2;q++){
										if(difference[q]<difference[minn2]){
											minn2=q;
										}
									}
									// tmpBest0 remembers the previous best error. A rise is only
									// printed and does not undo the step.
									if(tmpBest0!=-2){
										if(difference[minn2]>tmpBest0){
											System.out.println("DUPA DUPA: "+difference[minn2]+"|"+tmpBest0);
										}
										tmpBest0=difference[minn2];
									}else{
										tmpBest0=difference[minn2];
									}
									System.out.println(i+": "+minn2+" inserted");
									logMessage(i+": "+minn2+" inserted: "+tmpPal[3*minn2]+","+tmpPal[3*minn2+1]+","+tmpPal[3*minn2+2]);
									
									// A candidate chosen twice running for its slot settles it: it
									// is swapped to position j3, j3 advances and the iteration
									// count restarts. Once limit entries are settled the
									// optimization ends.
									if(minn2==tmpBest1){	
										bestPal[3*minn]=tmpPal[3*minn2];
										bestPal[3*minn+1]=tmpPal[3*minn2+1];
										bestPal[3*minn+2]=tmpPal[3*minn2+2];
										//move the settled entry to the front of the unsettled ones
										if(minn!=j3){
											int tmp1=bestPal[3*j3];
											int tmp2=bestPal[3*j3+1];
											int tmp3=bestPal[3*j3+2];
											bestPal[3*j3]=bestPal[3*minn];
											bestPal[3*j3+1]=bestPal[3*minn+1];
											bestPal[3*j3+2]=bestPal[3*minn+2];
											bestPal[3*minn]=tmp1;
											bestPal[3*minn+1]=tmp2;
											bestPal[3*minn+2]=tmp3;
										}
										j3++;
										tmpBest1=-1;
										i=-1;
										System.out.println("Pass "+j3+" completed");
										logMessage("Pass "+j3+" completed");
										if(j3==limit){
											i=32;
										}
									}else{
										// Otherwise the candidate is placed tentatively and
										// remembered for the next comparison.
										tmpBest1=minn2;
										bestPal[3*minn]=tmpPal[3*minn2];
										bestPal[3*minn+1]=tmpPal[3*minn2+1];
										bestPal[3*minn+2]=tmpPal[3*minn2+2];
									}
							for(int j=0;j<16;j++){
								// The buttons are refreshed on every iteration so the palette
								// shows progress.
								colorButtons[j].setBackground(new Color(bestPal[3*j],bestPal[3*j+1],bestPal[3*j+2]));
								colorButtons[j].setContentAreaFilled(false);
							}
					}
					for(int i=0;i<16*3;i++){
						palette[i]=bestPal[i];
					}
				}
			}
		}
		//pick darkest color as first color
		if(!paletteEditorMode && calculatePalette){
			int index3=0;
			int count3=0;
			if(mode7Selected){
				// With mode7Selected only the 32 base entries compete.
				count3=32;
			}else{
				count3=paletteSize;
			}
			for(int q=0;q<count3;q++){
				//weighted 3R+4G+2B
				if(3*palette[3*q]+4*palette[3*q+1]+2*palette[3*q+2]<3*palette[3*index3]+4*palette[3*index3+1]+2*palette[3*index3+2]){
					index3=q;
				}
			}
			int r=palette[3*index3];
			int g=palette[3*index3+1];
			int b=palette[3*index3+2];
			palette[3*index3]=palette[0];
			palette[3*index3+1]=palette[1];
			palette[3*index3+2]=palette[2];
			palette[0]=r;
			palette[1]=g;
			palette[2]=b;
			// With mode7Selected the half-bright twin at 32+index3 is swapped with slot 32 (ints 96-98),
			// so each base entry stays paired with its own half-bright copy.
			if(mode7Selected){
				r=palette[3*(index3+32)];
				g=palette[3*(index3+32)+1];
				b=palette[3*(index3+32)+2];
				palette[3*(index3+32)]=palette[96];
				palette[3*(index3+32)+1]=palette[97];
				palette[3*(index3+32)+2]=palette[98];
				palette[96]=r;
				palette[97]=g;
				palette[98]=b;	
			}
		}
		
		
		// With paletteEditorMode the palette is read back from the color buttons.
		if(paletteEditorMode){
			for(int q=0;q<paletteSize;q++){
				Color c=colorButtons[q].getBackground();
				int r=c.getRed();
				int g=c.getGreen();
				int b=c.getBlue();
				
				//quantize palette
				if(isOcsMode()){
					r=quantizeLevel(r);
		    		g=quantizeLevel(g);
					b=quantizeLevel(b);
				}
				
				palette[3*q]=r;
				palette[3*q+1]=g;
				palette[3*q+2]=b;
			}
			// The half-bright bank is rebuilt from the button colors of the first 32 entries.
			if(mode7Selected){
				for(int q=0;q<32;q++){
					int r=palette[3*q];
					int g=palette[3*q+1];
					int b=palette[3*q+2];
		
					int r2=quantizeLevel(r);
					int g2=quantizeLevel(g);
					int b2=quantizeLevel(b);
					
					int r3=r2&15;
					r3=(r3>>1)|((r3>>1)<<4);
					int g3=g2&15;
					g3=(g3>>1)|((g3>>1)<<4);
					int b3=b2&15;
					b3=(b3>>1)|((b3>>1)<<4);
					palette[3*(q+32)]=r3;
					palette[3*(q+32)+1]=g3;
					palette[3*(q+32)+2]=b3;
				}	
				paletteSize=64;
			}
			for(int q=0;q<(mode7Selected?64:paletteSize);q++){
				colorButtons[q].setBackground(new Color(palette[3*q],palette[3*q+1],palette[3*q+2]));
				colorButtons[q].setContentAreaFilled(false);
			}
			// colorButtons must hold 256 buttons. The unused tail is zeroed and shown black.
			for(int q=mode7Selected?64:paletteSize;q<256;q++){
				palette[3*q]=0;
				palette[3*q+1]=0;
				palette[3*q+2]=0;
				colorButtons[q].setBackground(new Color(palette[3*q],palette[3*q+1],palette[3*q+2]));
				colorButtons[q].setContentAreaFilled(false);
			}
		}else{
			if(!slicedPalette){
				for(int q=0;q<paletteSize;q++){
					colorButtons[q].setBackground(new Color(palette[3*q],palette[3*q+1],palette[3*q+2]));
					colorButtons[q].setContentAreaFilled(false);
				}
				for(int q=paletteSize;q<256;q++){
					palette[3*q]=0;
					palette[3*q+1]=0;
					palette[3*q+2]=0;
					colorButtons[q].setBackground(new Color(palette[3*q],palette[3*q+1],palette[3*q+2]));
					colorButtons[q].setContentAreaFilled(false);
				}
			}
		}
		
		if(isOcsMode()){
			//quantize palette
			for(int q=0;q<(mode7Selected?64:paletteSize);q++){
				palette[3*q]=quantizeLevel(palette[3*q]);
		    	palette[3*q+1]=quantizeLevel(palette[3*q+1]);
				palette[3*q+2]=quantizeLevel(palette[3*q+2]);
			}
		}
		
		logMessage("\nPalette:");
		
		for(int q=0;q<(mode7Selected?32:paletteSize);q++){
			logMessage(palette[3*q]+" "+palette[3*q+1]+" "+palette[3*q+2]);
		}
		
		if(ciedeEnabled && !mode0Selected && !mode1Selected && !mode2Selected){
			// Lab values are converted once here, into paletteRed/Green/Blue, for the CIEDE
			// lookups.
			for(int i=0;i<(mode7Selected?64:paletteSize);i++){
				int lab[]=new int[3];
				rgbToLabInt(palette[3*i],palette[3*i+1],palette[3*i+2],lab);
				paletteRed[i]=lab[0];
				paletteGreen[i]=lab[1];
				paletteBlue[i]=lab[2];
			}
		}
		
		logMessage("\nImage conversion");		
		for(int y=0;y<height;y++) {

			int percV=(y*100)/height;
			progressLabel.setText(percV+"%");
			
			// With slicedPalette a palette is computed per row: the row is repeated 256 times into
			// rowImage, which is then passed to extractPalette.
			if(slicedPalette){
				
				if(mode7Selected){
					// The previous row's half-bright step left paletteSize at 64, so it is set
					// back to 32 on every row.
					paletteSize=32;
				}
				BufferedImage rowImage = new BufferedImage(image.getWidth(null), 256, BufferedImage.TYPE_3BYTE_BGR);
				if(paletteSize<64){
					//quantize image
					for(int j=0;j<image.getWidth();j++){
						Color col=new Color(image.getRGB(j,y));
						int r=col.getRed();
						int g=col.getGreen();
						int b=col.getBlue();

						int r2=quantizeLevel(r);
						int g2=quantizeLevel(g);
						int b2=quantizeLevel(b);
						for(int k=0;k<256;k++){
							Color col2=new Color(r2,g2,b2);
							rowImage.setRGB(j, k, col2.getRGB());
						}
					}
				}else{
					for(int j=0;j<image.getWidth();j++){
						Color col=new Color(image.getRGB(j,y));
						int r=col.getRed();
						int g=col.getGreen();
						int b=col.getBlue();
						
						for(int k=0;k<256;k++){
							Color col2=new Color(r,g,b);
							rowImage.setRGB(j, k, col2.getRGB());
						}
					}
				}
				int palette2[]=extractPalette(rowImage, paletteSize,2);
				
				
				for(int k=0;k<palette2.length;k++){
					if(paletteSize<64){
							//quantize palette
						palette[k]=quantizeLevel(palette2[k]);
					}else{
						palette[k]=palette2[k];
					}
				}
				for(int r=palette2.length;r<palette.length;r++){
					palette[r]=0;
				}
				
				
				if(mode7Selected){
					for(int q=0;q<32;q++){
						int r=palette[3*q];
						int g=palette[3*q+1];
						int b=palette[3*q+2];
			    	
						int r2=quantizeLevel(r);
						int g2=quantizeLevel(g);
						int b2=quantizeLevel(b);
						// Here the half-bright copy is quantizeLevel of half the value, not the
						// nibble formula used elsewhere.
						int r3=quantizeLevel(r2/2);
						int g3=quantizeLevel(g2/2);
						int b3=quantizeLevel(b2/2);
						palette[3*(q+32)]=r3;
						palette[3*(q+32)+1]=g3;
						palette[3*(q+32)+2]=b3;
					}	
					paletteSize=64;
				}else if(paletteSize<64){
					// Exact duplicates within the row palette get the nibble half-bright value.
					for(int q=0;q<paletteSize;q++){
						int r=palette[3*q];
						int g=palette[3*q+1];
						int b=palette[3*q+2];
						for(int z=0;z<paletteSize;z++){
							if(z!=q){
								if(r==palette[3*z] && g==palette[3*z+1] && b==palette[3*z+2]){
									int r2=r;
									int g2=g;
									int b2=b;
								
									int r3=r2&15;
									r3=(r3>>1)|((r3>>1)<<4);
									int g3=g2&15;
									g3=(g3>>1)|((g3>>1)<<4);
									int b3=b2&15;
									b3=(b3>>1)|((b3>>1)<<4);
							
									int r4=r3;
									int g4=g3;
									int b4=b3;
									palette[3*z]=r4;
									palette[3*z+1]=g4;
									palette[3*z+2]=b4;
								}
							}
						}
					}
				}
				for(int q=0;q<paletteSize;q++){
					int lab[]=new int[3];
					rgbToLabInt(palette[3*q],palette[3*q+1],palette[3*q+2],lab);
					paletteRed[q]=lab[0];
					paletteGreen[q]=lab[1];
					paletteBlue[q]=lab[2];
				}
				
				// The buttons are updated only after the last row, so they show that row's
				// palette.
				if(y==height-1){
					for(int q=0;q<paletteSize;q++){
						colorButtons[q].setBackground(new Color(palette[3*q],palette[3*q+1],palette[3*q+2]));
						colorButtons[q].setContentAreaFilled(false);
					}
					for(int q=paletteSize;q<256;q++){
						palette[3*q]=0;
						palette[3*q+1]=0;
						palette[3*q+2]=0;
						colorButtons[q].setBackground(new Color(palette[3*q],palette[3*q+1],palette[3*q+2]));
						colorButtons[q].setContentAreaFilled(false);
					}
				}				
			}
			
			for(int x=0;x<width;x++) {
				int pixel = image.getRGB(x,y);
				Color col=new Color(pixel);
				int r=col.getRed();
				int g=col.getGreen();
				int b=col.getBlue();
	    		// leftRGB comes from outputImage, i.e. the color already emitted for x-1, not from
	    		// the source. At x = 0 it is black.
	    		int leftRGB = 0;
	    		if(x > 0) leftRGB = outputImage.getRGB(x - 1, y);
	    		Color col_left = new Color(leftRGB);
	    		int rl = col_left.getRed();
	    		int gl = col_left.getGreen();
	    		int bl = col_left.getBlue();
	    		int ro=0,go=0,bo=0;
	    		int idx=0;
	    		if(customPalette==false && calculatePalette==false){
	    			// The CIEDE lookup is used only under this combination of flags. Otherwise
	    			// nearestPaletteIndex searches the RGB palette array directly.
	    			if(ciedeEnabled && !mode10Selected && !mode0Selected && !mode1Selected && !mode2Selected && (!errorDiffusion||mode3Selected||mode4Selected||mode5Selected||fivePlanes||mode7Selected)){
	    				idx=nearestPaletteEntry(r,g,b);
	    				ro=palette[idx*3];
	    				go=palette[idx*3+1];
	    				bo=palette[idx*3+2];
	    			}else{
	    				idx=nearestPaletteIndex(r,g,b,palette);
	    				ro=palette[idx*3];
	    				go=palette[idx*3+1];
	    				bo=palette[idx*3+2];
	    			}
	    		}else{
	    			//get matching palette blend
	    			if(ciedeEnabled && !mode10Selected && !mode0Selected && !mode1Selected && !mode2Selected && (!errorDiffusion||mode3Selected||mode4Selected||mode5Selected||fivePlanes||mode7Selected)){
	    				idx=nearestPaletteEntry(r,g,b);
	    				ro=palette[idx*3];
	    				go=palette[idx*3+1];
	    				bo=palette[idx*3+2];
	    			}else{
	    				idx=nearestPaletteIndex(r,g,b,palette);
	    				ro=palette[idx*3];
	    				go=palette[idx*3+1];
	    				bo=palette[idx*3+2];
	    			}
					// In these modes the matched color is re-quantized, so a custom palette with
					// finer values is stored coarser.
					if(mode0Selected || mode3Selected||mode4Selected||mode5Selected||fivePlanes){
						ro=quantizeLevel(ro);
						go=quantizeLevel(go);
						bo=quantizeLevel(bo);
					}
	    		}
				//diffuse errors to image
	    		if(errorDiffusion && ditherKernel==1 && (mode0Selected&&diffuseErrors||indexed256||mode3Selected||mode4Selected||mode5Selected||fivePlanes||mode8Selected||mode9Selected)){
				    //Floyd-Steinberg
				    double d1 = 7.0/16;
				    double d2 = 5.0/16;
				    double d3 = 3.0/16;
				    double d4 = 1.0/16;
				    
				    double ch1=r-ro; //error to diffuse
				    double ch2=g-go;
				    double ch3=b-bo;
				    if(x<width-1) {
				    	Color nextPixel = new Color(image.getRGB(x+1,y));
					    
					    int nr = nextPixel.getRed();
					    int ng = nextPixel.getGreen();
					    int nb = nextPixel.getBlue();
					    
					    nr = (int) (nr + ch1 * d1);
			            ng = (int) (ng + ch2 * d1);
			            nb = (int) (nb + ch3 * d1);
					    
			            if(nr<0){nr=0;}
					    if(nr>255){nr=255;}
					    if(ng<0){ng=0;}
					    if(ng>255){ng=255;}
					    if(nb<0){nb=0;}
					    if(nb>255){nb=255;}
					    
					    Color newC = new Color(nr,ng,nb);
					    image.setRGB(x+1, y, newC.getRGB());
					    
			    	}
				    if(x>0 && y<height-1) {				    	
				    	Color nextPixel2 = new Color(image.getRGB(x-1,y+1));
				    	int n2r = nextPixel2.getRed();
					    int n2g = nextPixel2.getGreen();
					    int n2b = nextPixel2.getBlue();
					    
					    n2r = (int) (n2r + ch1 * d3);
			            n2g = (int) (n2g + ch2 * d3);
			            n2b = (int) (n2b + ch3 * d3);
					    
			            if(n2r<0){n2r=0;}
					    if(n2r>255){n2r=255;}
					    if(n2g<0){n2g=0;}
					    if(n2g>255){n2g=255;}
					    if(n2b<0){n2b=0;}
					    if(n2b>255){n2b=255;}
					    
					    Color newC2 = new Color(n2r,n2g,n2b);
					    image.setRGB(x-1, y+1, newC2.getRGB());
					    
				    }
				    if(y<height-1) {
				    	Color nextPixel3 = new Color(image.getRGB(x,y+1));
				    	int n3r = nextPixel3.getRed();
					    int n3g = nextPixel3.getGreen();
					    int n3b = nextPixel3.getBlue();
					    
					    n3r = (int) (n3r + ch1 * d2);
			            n3g = (int) (n3g + ch2 * d2);
			            n3b = (int) (n3b + ch3 * d2);
					    
			            if(n3r<0){n3r=0;}
					    if(n3r>255){n3r=255;}
					    if(n3g<0){n3g=0;}
					    if(n3g>255){n3g=255;}
					    if(n3b<0){n3b=0;}
					    if(n3b>255){n3b=255;}
					    
					    Color newC3 = new Color(n3r,n3g,n3b);
					    image.setRGB(x, y+1, newC3.getRGB());
					    
				    }
				    if(x<width-1 && y<height-1) {
					    Color nextPixel4 = new Color(image.getRGB(x+1,y+1));
					    int n4r = nextPixel4.getRed();
					    int n4g = nextPixel4.getGreen();
					    int n4b = nextPixel4.getBlue();
					    
					    n4r = (int) (n4r + ch1 * d4);
			            n4g = (int) (n4g + ch2 * d4);
			            n4b = (int) (n4b + ch3 * d4);
					    
			            if(n4r<0){n4r=0;}
					    if(n4r>255){n4r=255;}
					    if(n4g<0){n4g=0;}
					    if(n4g>255){n4g=255;}
					    if(n4b<0){n4b=0;}
					    if(n4b>255){n4b=255;}
					    
					    Color newC4 = new Color(n4r,n4g,n4b);
					    image.setRGB(x+1, y+1, newC4.getRGB());
					    
				    }			    	
				}
				if(errorDiffusion && ditherKernel==0 && (mode0Selected&&diffuseErrors||indexed256||mode3Selected||mode4Selected||mode5Selected||fivePlanes||mode8Selected||mode9Selected)){
                    // Atkinson
                    double d0 = 1.0 / 8;
                    // Atkinson gives six neighbours error/8 each, truncated toward zero first, so
                    // at most 6/8 is passed on. For example, an error of 20 gives 2 each, 12 in
                    // total.
                    int j1 = (int) ((r - ro) * d0);
                    int k1 = (int) ((g - go) * d0);
                    int l1 = (int) ((b - bo) * d0);
                    
                    if (x < width-1) {
                        Color nextPixel = new Color(image.getRGB(x+1, y));
                        int nr1 = nextPixel.getRed() + j1;
                        int ng1 = nextPixel.getGreen() + k1;
                        int nb1 = nextPixel.getBlue() + l1;
                     
                        if(nr1<0){nr1=0;}
                	    if(nr1>255){nr1=255;}
                	    if(ng1<0){ng1=0;}
                	    if(ng1>255){ng1=255;}
                	    if(nb1<0){nb1=0;}
                	    if(nb1>255){nb1=255;}
                	    
                        Color newC = new Color(nr1, ng1, nb1);
                        image.setRGB(x+1, y, newC.getRGB());
                    }
                    if (x > 0 && y < height-1) {
                    	Color nextPixel2 = new Color(image.getRGB(x-1, y+1));
                        int nr2 = nextPixel2.getRed() + j1;
                        int ng2 = nextPixel2.getGreen() + k1;
                        int nb2 = nextPixel2.getBlue() + l1;
                     
                        if(nr2<0){nr2=0;}
                	    if(nr2>255){nr2=255;}
                	    if(ng2<0){ng2=0;}
                	    if(ng2>255){ng2=255;}
                	    if(nb2<0){nb2=0;}
                	    if(nb2>255){nb2=255;}
                	    
                        Color newC2 = new Color(nr2, ng2, nb2);
                        image.setRGB(x-1, y+1, newC2.getRGB());
                    }
                    if (y < height-1) {
                    	Color nextPixel3 = new Color(image.getRGB(x, y+1));
                        int nr3 = nextPixel3.getRed() + j1;
                        int ng3 = nextPixel3.getGreen() + k1;
                        int nb3 = nextPixel3.getBlue() + l1;
                     
                        if(nr3<0){nr3=0;}
                	    if(nr3>255){nr3=255;}
                	    if(ng3<0){ng3=0;}
                	    if(ng3>255){ng3=255;}
                	    if(nb3<0){nb3=0;}
                	    if(nb3>255){nb3=255;}
                	    
                        Color newC3 = new Color(nr3, ng3, nb3);
                        image.setRGB(x, y+1, newC3.getRGB());
                    }
                    if (x < width-1 && y < height-1) {
                    	Color nextPixel4 = new Color(image.getRGB(x+1, y+1));
                        int nr4 = nextPixel4.getRed() + j1;
                        int ng4 = nextPixel4.getGreen() + k1;
                        int nb4 = nextPixel4.getBlue() + l1;
                     
                        if(nr4<0){nr4=0;}
                	    if(nr4>255){nr4=255;}
                	    if(ng4<0){ng4=0;}
                	    if(ng4>255){ng4=255;}
                	    if(nb4<0){nb4=0;}
                	    if(nb4>255){nb4=255;}
                	    
                        Color newC4 = new Color(nr4, ng4, nb4);
                        image.setRGB(x+1, y+1, newC4.getRGB());
                    }
                    if (x < width-2) {
                    	Color nextPixel5 = new Color(image.getRGB(x+2, y));
                        int nr5 = nextPixel5.getRed() + j1;
                        int ng5 = nextPixel5.getGreen() + k1;
                        int nb5 = nextPixel5.getBlue() + l1;
                     
                        if(nr5<0){nr5=0;}
                	    if(nr5>255){nr5=255;}
                	    if(ng5<0){ng5=0;}
                	    if(ng5>255){ng5=255;}
                	    if(nb5<0){nb5=0;}
                	    if(nb5>255){nb5=255;}
                	    
                        Color newC5 = new Color(nr5, ng5, nb5);
                        image.setRGB(x+2, y, newC5.getRGB());
                    }
                    if (y < height-2) {
                    	Color nextPixel6 = new Color(image.getRGB(x, y+2));
                        int nr6 = nextPixel6.getRed() + j1;
                        int ng6 = nextPixel6.getGreen() + k1;
                        int nb6 = nextPixel6.getBlue() + l1;
                     
                        if(nr6<0){nr6=0;}
                	    if(nr6>255){nr6=255;}
                	    if(ng6<0){ng6=0;}
                	    if(ng6>255){ng6=255;}
                	    if(nb6<0){nb6=0;}
                	    if(nb6>255){nb6=255;}
                	    
                        Color newC6 = new Color(nr6, ng6, nb6);
                        image.setRGB(x, y+2, newC6.getRGB());
                    }
				}
				
				if(errorDiffusion && ditherKernel==2 && (mode0Selected&&diffuseErrors||indexed256||mode3Selected||mode4Selected||mode5Selected||fivePlanes||mode8Selected||mode9Selected)){
                    // Stucki
                	int j1=r-ro;
                	int k1=g-go;
                	int l1=b-bo;                	
                	if(x<width-1){
                		Color nextPixel = new Color(image.getRGB(x+1, y));
                		int nr1=nextPixel.getRed();
                		int ng1=nextPixel.getGreen();
                		int nb1=nextPixel.getBlue();
                		
                		nr1=(int) (nr1+7.0*(j1/48.0));
                    	ng1=(int) (ng1+7.0*(k1/48.0));
                    	nb1=(int) (nb1+7.0*(l1/48.0));
                    	
                    	if(nr1<0){nr1=0;}
            		    if(nr1>255){nr1=255;}
            		    if(ng1<0){ng1=0;}
            		    if(ng1>255){ng1=255;}
            		    if(nb1<0){nb1=0;}
            		    if(nb1>255){nb1=255;}
            		    Color newC = new Color(nr1,ng1,nb1);
                        image.setRGB(x+1, y, newC.getRGB());
                	}
                    if(x>0 && y<height-1){
                    	Color nextPixel2 =  new Color(image.getRGB(x-1, y+1));
                    	int nr2=nextPixel2.getRed();
                		int ng2=nextPixel2.getGreen();
                		int nb2=nextPixel2.getBlue();
                		
                		nr2=(int) (nr2+5.0*(j1/48.0));
                    	ng2=(int) (ng2+5.0*(k1/48.0));
                    	nb2=(int) (nb2+5.0*(l1/48.0));
                    	
                    	if(nr2<0){nr2=0;}
            		    if(nr2>255){nr2=255;}
            		    if(ng2<0){ng2=0;}
            		    if(ng2>255){ng2=255;}
            		    if(nb2<0){nb2=0;}
            		    if(nb2>255){nb2=255;}
            		    Color newC2 = new Color(nr2,ng2,nb2);
                        image.setRGB(x-1, y+1, newC2.getRGB());
                    }
                    if(y<height-1){
                    	Color nextPixel3 =  new Color(image.getRGB(x, y+1));
                    	int nr3=nextPixel3.getRed();
                		int ng3=nextPixel3.getGreen();
                		int nb3=nextPixel3.getBlue();
                		
                		nr3=(int) (nr3+7.0*(j1/48.0));
                    	ng3=(int) (ng3+7.0*(k1/48.0));
                    	nb3=(int) (nb3+7.0*(l1/48.0));
                    	
                    	if(nr3<0){nr3=0;}
            		    if(nr3>255){nr3=255;}
            		    if(ng3<0){ng3=0;}
            		    if(ng3>255){ng3=255;}
            		    if(nb3<0){nb3=0;}
            		    if(nb3>255){nb3=255;}
            		    Color newC3 = new Color(nr3,ng3,nb3);
                        image.setRGB(x, y+1, newC3.getRGB());
                    }
                    if(x<width-1 && y<height-1){
                    	Color nextPixel4 =  new Color(image.getRGB(x+1, y+1));
                    	int nr4=nextPixel4.getRed();
                		int ng4=nextPixel4.getGreen();
                		int nb4=nextPixel4.getBlue();
                		
                		nr4=(int) (nr4+5.0*(j1/48.0));
                    	ng4=(int) (ng4+5.0*(k1/48.0));
                    	nb4=(int) (nb4+5.0*(l1/48.0));
                    	
                    	if(nr4<0){nr4=0;}
            		    if(nr4>255){nr4=255;}
            		    if(ng4<0){ng4=0;}
            		    if(ng4>255){ng4=255;}
            		    if(nb4<0){nb4=0;}
            		    if(nb4>255){nb4=255;}
            		    Color newC4 = new Color(nr4,ng4,nb4);
                        image.setRGB(x+1, y+1, newC4.getRGB());
                    }
                    if(x<width-2){
                    	Color nextPixel5 =  new Color(image.getRGB(x+2, y));
                    	int nr5=nextPixel5.getRed();
                		int ng5=nextPixel5.getGreen();
                		int nb5=nextPixel5.getBlue();
                		
                		nr5=(int) (nr5+5.0*(j1/48.0));
                    	ng5=(int) (ng5+5.0*(k1/48.0));
                    	nb5=(int) (nb5+5.0*(l1/48.0));
                    	
                    	if(nr5<0){nr5=0;}
            		    if(nr5>255){nr5=255;}
            		    if(ng5<0){ng5=0;}
            		    if(ng5>255){ng5=255;}
            		    if(nb5<0){nb5=0;}
            		    if(nb5>255){nb5=255;}
            		    Color newC5 = new Color(nr5,ng5,nb5);
                        image.setRGB(x+2, y, newC5.getRGB());
                    }
                    if(x<width-2 && y<height-1){
                    	Color nextPixel6 =  new Color(image.getRGB(x+2, y+1));
                    	int nr6=nextPixel6.getRed();
                		int ng6=nextPixel6.getGreen();
                		int nb6=nextPixel6.getBlue();
                		
                		nr6=(int) (nr6+3.0*(j1/48.0));
                    	ng6=(int) (ng6+3.0*(k1/48.0));
                    	nb6=(int) (nb6+3.0*(l1/48.0));
                    	
                    	if(nr6<0){nr6=0;}
            		    if(nr6>255){nr6=255;}
            		    if(ng6<0){ng6=0;}
            		    if(ng6>255){ng6=255;}
            		    if(nb6<0){nb6=0;}
            		    if(nb6>255){nb6=255;}
            		    Color newC6 = new Color(nr6,ng6,nb6);
                        image.setRGB(x+2, y+1, newC6.getRGB());
                    }
                    if(x<width-1 && y<height-2){
                    	Color nextPixel7 =  new Color(image.getRGB(x+1, y+2));
                    	int nr7=nextPixel7.getRed();
                		int ng7=nextPixel7.getGreen();
                		int nb7=nextPixel7.getBlue();
                		
                		nr7=(int) (nr7+3.0*(j1/48.0));
                    	ng7=(int) (ng7+3.0*(k1/48.0));
                    	nb7=(int) (nb7+3.0*(l1/48.0));
                    	
                    	if(nr7<0){nr7=0;}
            		    if(nr7>255){nr7=255;}
            		    if(ng7<0){ng7=0;}
            		    if(ng7>255){ng7=255;}
            		    if(nb7<0){nb7=0;}
            		    if(nb7>255){nb7=255;}
            		    Color newC7 = new Color(nr7,ng7,nb7);
                        image.setRGB(x+1, y+2, newC7.getRGB());
                    }
                    if(y<height-2){
                    	Color nextPixel8 =  new Color(image.getRGB(x, y+2));
                    	int nr8=nextPixel8.getRed();
                		int ng8=nextPixel8.getGreen();
                		int nb8=nextPixel8.getBlue();
                		
                		nr8=(int) (nr8+5.0*(j1/48.0));
                    	ng8=(int) (ng8+5.0*(k1/48.0));
                    	nb8=(int) (nb8+5.0*(l1/48.0));
                    	
                    	if(nr8<0){nr8=0;}
            		    if(nr8>255){nr8=255;}
            		    if(ng8<0){ng8=0;}
            		    if(ng8>255){ng8=255;}
            		    if(nb8<0){nb8=0;}
            		    if(nb8>255){nb8=255;}
            		    Color newC8 = new Color(nr8,ng8,nb8);
                        image.setRGB(x, y+2, newC8.getRGB());
                    }
                    if(x>0 && y<height-2){
                    	Color nextPixel9 =  new Color(image.getRGB(x-1, y+2));
                    	int nr9=nextPixel9.getRed();
                		int ng9=nextPixel9.getGreen();
                		int nb9=nextPixel9.getBlue();
                		
                		nr9=(int) (nr9+3.0*(j1/48.0));
                    	ng9=(int) (ng9+3.0*(k1/48.0));
                    	nb9=(int) (nb9+3.0*(l1/48.0));
                    	
                    	if(nr9<0){nr9=0;}
            		    if(nr9>255){nr9=255;}
            		    if(ng9<0){ng9=0;}
            		    if(ng9>255){ng9=255;}
            		    if(nb9<0){nb9=0;}
            		    if(nb9>255){nb9=255;}
            		    Color newC9 = new Color(nr9,ng9,nb9);
                        image.setRGB(x-1, y+2, newC9.getRGB());
                    }
                    if(x>1 && y<height-1){
                    	Color nextPixel10 =  new Color(image.getRGB(x-2, y+1));
                    	int nr10=nextPixel10.getRed();
                		int ng10=nextPixel10.getGreen();
                		int nb10=nextPixel10.getBlue();
                		
                		nr10=(int) (nr10+3.0*(j1/48.0));
                    	ng10=(int) (ng10+3.0*(k1/48.0));
                    	nb10=(int) (nb10+3.0*(l1/48.0));
                    	
                    	if(nr10<0){nr10=0;}
            		    if(nr10>255){nr10=255;}
            		    if(ng10<0){ng10=0;}
            		    if(ng10>255){ng10=255;}
            		    if(nb10<0){nb10=0;}
            		    if(nb10>255){nb10=255;}
            		    Color newC10 = new Color(nr10,ng10,nb10);
                        image.setRGB(x-2, y+1, newC10.getRGB());
                    }
                    if(x>1 && y<height-2){
                    	Color nextPixel11 =  new Color(image.getRGB(x-2, y+2));
                    	int nr11=nextPixel11.getRed();
                		int ng11=nextPixel11.getGreen();
                		int nb11=nextPixel11.getBlue();
                		
                		nr11=(int) (nr11+j1/48.0);
                    	ng11=(int) (ng11+k1/48.0);
                    	nb11=(int) (nb11+l1/48.0);
                    	
                    	if(nr11<0){nr11=0;}
            		    if(nr11>255){nr11=255;}
            		    if(ng11<0){ng11=0;}
            		    if(ng11>255){ng11=255;}
            		    if(nb11<0){nb11=0;}
            		    if(nb11>255){nb11=255;}
            		    Color newC11 = new Color(nr11,ng11,nb11);
                        image.setRGB(x-2, y+2, newC11.getRGB());
                    }
                    if(x<width-2 && y<height-2){
                    	Color nextPixel12 =  new Color(image.getRGB(x+2, y+2));
                    	int nr12=nextPixel12.getRed();
                		int ng12=nextPixel12.getGreen();
                		int nb12=nextPixel12.getBlue();
                		
                		nr12=(int) (nr12+j1/48.0);
                    	ng12=(int) (ng12+k1/48.0);
                    	nb12=(int) (nb12+l1/48.0);
                    	
                    	if(nr12<0){nr12=0;}
            		    if(nr12>255){nr12=255;}
            		    if(ng12<0){ng12=0;}
            		    if(ng12>255){ng12=255;}
            		    if(nb12<0){nb12=0;}
            		    if(nb12>255){nb12=255;}
            		    Color newC12 = new Color(nr12,ng12,nb12);
                        image.setRGB(x+2, y+2, newC12.getRGB());
                    }
				}
				
				if(errorDiffusion && ditherKernel==5 && (mode0Selected&&diffuseErrors||indexed256||mode3Selected||mode4Selected||mode5Selected||fivePlanes||mode8Selected||mode9Selected)){
                    //Jarvis, Judice and Ninke 
                	double j1=(r-ro)*1/32.0;
                	double k1=(g-go)*1/32.0;
                	double l1=(b-bo)*1/32.0;
                	if(x<width-1){
                		Color nextPixel = new Color(image.getRGB(x+1, y));
                		int nr1=nextPixel.getRed();
                		int ng1=nextPixel.getGreen();
                		int nb1=nextPixel.getBlue();
                		
                		nr1=(int) (nr1+j1*5);
                		ng1=(int) (ng1+k1*5);
                		nb1=(int) (nb1+l1*5);
                		
                		if(nr1<0){nr1=0;}
            		    if(nr1>255){nr1=255;}
            		    if(ng1<0){ng1=0;}
            		    if(ng1>255){ng1=255;}
            		    if(nb1<0){nb1=0;}
            		    if(nb1>255){nb1=255;}
            		    Color newC = new Color(nr1,ng1,nb1);
                        image.setRGB(x+1, y, newC.getRGB());
                	}
                    if(x>0 && y<height-1){
                    	Color nextPixel2 =  new Color(image.getRGB(x-1, y+1));
                    	int nr2=nextPixel2.getRed();
                		int ng2=nextPixel2.getGreen();
                		int nb2=nextPixel2.getBlue();
                		nr2=(int) (nr2+j1*4);
                		ng2=(int) (ng2+k1*4);
                		nb2=(int) (nb2+l1*4);
                		
                		if(nr2<0){nr2=0;}
            		    if(nr2>255){nr2=255;}
            		    if(ng2<0){ng2=0;}
            		    if(ng2>255){ng2=255;}
            		    if(nb2<0){nb2=0;}
            		    if(nb2>255){nb2=255;}
            		    Color newC2 = new Color(nr2,ng2,nb2);
                        image.setRGB(x-1, y+1, newC2.getRGB());
                    }
                    if(y<height-1){
                    	Color nextPixel3 =  new Color(image.getRGB(x, y+1));
                    	int nr3=nextPixel3.getRed();
                		int ng3=nextPixel3.getGreen();
                		int nb3=nextPixel3.getBlue();
                		nr3=(int) (nr3+j1*5);
                		ng3=(int) (ng3+k1*5);
                		nb3=(int) (nb3+l1*5);
                		
                		if(nr3<0){nr3=0;}
            		    if(nr3>255){nr3=255;}
            		    if(ng3<0){ng3=0;}
            		    if(ng3>255){ng3=255;}
            		    if(nb3<0){nb3=0;}
            		    if(nb3>255){nb3=255;}
            		    Color newC3 = new Color(nr3,ng3,nb3);
                        image.setRGB(x, y+1, newC3.getRGB());
                    }
                    if(x<width-1 && y<height-1){
                    	Color nextPixel4 =  new Color(image.getRGB(x+1, y+1));
                    	int nr4=nextPixel4.getRed();
                		int ng4=nextPixel4.getGreen();
                		int nb4=nextPixel4.getBlue();
                		nr4=(int) (nr4+j1*4);
                		ng4=(int) (ng4+k1*4);
                		nb4=(int) (nb4+l1*4);
                		
                		if(nr4<0){nr4=0;}
            		    if(nr4>255){nr4=255;}
            		    if(ng4<0){ng4=0;}
            		    if(ng4>255){ng4=255;}
            		    if(nb4<0){nb4=0;}
            		    if(nb4>255){nb4=255;}
            		    Color newC4 = new Color(nr4,ng4,nb4);
                        image.setRGB(x+1, y+1, newC4.getRGB());
                    }
                    if(x<width-2){
                    	Color nextPixel5 =  new Color(image.getRGB(x+2, y));
                    	int nr5=nextPixel5.getRed();
                		int ng5=nextPixel5.getGreen();
                		int nb5=nextPixel5.getBlue();
                		nr5=(int) (nr5+j1*3);
                		ng5=(int) (ng5+k1*3);
                		nb5=(int) (nb5+l1*3);
                		
                		if(nr5<0){nr5=0;}
            		    if(nr5>255){nr5=255;}
            		    if(ng5<0){ng5=0;}
            		    if(ng5>255){ng5=255;}
            		    if(nb5<0){nb5=0;}
            		    if(nb5>255){nb5=255;}
            		    Color newC5 = new Color(nr5,ng5,nb5);
                        image.setRGB(x+2, y, newC5.getRGB());
                    }
                    if(x<width-2 && y<height-1){
                    	Color nextPixel6 =  new Color(image.getRGB(x+2, y+1));
                    	int nr6=nextPixel6.getRed();
                		int ng6=nextPixel6.getGreen();
                		int nb6=nextPixel6.getBlue();
                		nr6=(int) (nr6+j1*2);
                		ng6=(int) (ng6+k1*2);
                		nb6=(int) (nb6+l1*2);
                		
                		if(nr6<0){nr6=0;}
            		    if(nr6>255){nr6=255;}
            		    if(ng6<0){ng6=0;}
            		    if(ng6>255){ng6=255;}
            		    if(nb6<0){nb6=0;}
            		    if(nb6>255){nb6=255;}
            		    Color newC6 = new Color(nr6,ng6,nb6);
                        image.setRGB(x+2, y+1, newC6.getRGB());
                    }
                    if(x<width-1 && y<height-2){
                    	Color nextPixel7 =  new Color(image.getRGB(x+1, y+2));
                    	int nr7=nextPixel7.getRed();
                		int ng7=nextPixel7.getGreen();
                		int nb7=nextPixel7.getBlue();
                		nr7=(int) (nr7+j1*2);
                		ng7=(int) (ng7+k1*2);
                		nb7=(int) (nb7+l1*2);
                		
                		if(nr7<0){nr7=0;}
            		    if(nr7>255){nr7=255;}
            		    if(ng7<0){ng7=0;}
            		    if(ng7>255){ng7=255;}
            		    if(nb7<0){nb7=0;}
            		    if(nb7>255){nb7=255;}
            		    Color newC7 = new Color(nr7,ng7,nb7);
                        image.setRGB(x+1, y+2, newC7.getRGB());
                    }
                    if(y<height-2){
                    	Color nextPixel8 =  new Color(image.getRGB(x, y+2));
                    	int nr8=nextPixel8.getRed();
                		int ng8=nextPixel8.getGreen();
                		int nb8=nextPixel8.getBlue();
                		nr8=(int) (nr8+j1*3);
                		ng8=(int) (ng8+k1*3);
                		nb8=(int) (nb8+l1*3);
                		
                		if(nr8<0){nr8=0;}
            		    if(nr8>255){nr8=255;}
            		    if(ng8<0){ng8=0;}
            		    if(ng8>255){ng8=255;}
            		    if(nb8<0){nb8=0;}
            		    if(nb8>255){nb8=255;}
            		    Color newC8 = new Color(nr8,ng8,nb8);
                        image.setRGB(x, y+2, newC8.getRGB());
                    }
                    if(x>0 && y<height-2){
                    	Color nextPixel9 =  new Color(image.getRGB(x-1, y+2));
                    	int nr9=nextPixel9.getRed();
                		int ng9=nextPixel9.getGreen();
                		int nb9=nextPixel9.getBlue();
                		nr9=(int) (nr9+j1*2);
                		ng9=(int) (ng9+k1*2);
                		nb9=(int) (nb9+l1*2);
                		
                		if(nr9<0){nr9=0;}
            		    if(nr9>255){nr9=255;}
            		    if(ng9<0){ng9=0;}
            		    if(ng9>255){ng9=255;}
            		    if(nb9<0){nb9=0;}
            		    if(nb9>255){nb9=255;}
            		    Color newC9 = new Color(nr9,ng9,nb9);
                        image.setRGB(x-1, y+2, newC9.getRGB());
                    }
                    if(x>1 && y<height-1){
                    	Color nextPixel10 =  new Color(image.getRGB(x-2, y+1));
                    	int nr10=nextPixel10.getRed();
                		int ng10=nextPixel10.getGreen();
                		int nb10=nextPixel10.getBlue();
                		nr10=(int) (nr10+j1*2);
                		ng10=(int) (ng10+k1*2);
                		nb10=(int) (nb10+l1*2);
                		
                		if(nr10<0){nr10=0;}
            		    if(nr10>255){nr10=255;}
            		    if(ng10<0){ng10=0;}
            		    if(ng10>255){ng10=255;}
            		    if(nb10<0){nb10=0;}
            		    if(nb10>255){nb10=255;}
            		    Color newC10 = new Color(nr10,ng10,nb10);
                        image.setRGB(x-2, y+1, newC10.getRGB());
                    }			    
				}
				
				if(errorDiffusion && ditherKernel==4 && (mode0Selected&&diffuseErrors||indexed256||mode3Selected||mode4Selected||mode5Selected||fivePlanes||mode8Selected||mode9Selected)){
                    //Burkes
                	double j1=(r-ro)*1/16.0;
                	double k1=(g-go)*1/16.0;
                	double l1=(b-bo)*1/16.0;
                	
                	if(x<width-1){
                		Color nextPixel = new Color(image.getRGB(x+1, y));
                		int nr1=nextPixel.getRed();
                		int ng1=nextPixel.getGreen();
                		int nb1=nextPixel.getBlue();
                		
                		nr1=(int) (nr1+j1*4);
                		ng1=(int) (ng1+k1*4);
                		nb1=(int) (nb1+l1*4);
                		
                		if(nr1<0){nr1=0;}
            		    if(nr1>255){nr1=255;}
            		    if(ng1<0){ng1=0;}
            		    if(ng1>255){ng1=255;}
            		    if(nb1<0){nb1=0;}
            		    if(nb1>255){nb1=255;}
            		    Color newC = new Color(nr1,ng1,nb1);
                        image.setRGB(x+1, y, newC.getRGB());
                	}
                    if(x>0 && y<height-1){
                    	Color nextPixel2 =  new Color(image.getRGB(x-1, y+1));
                    	int nr2=nextPixel2.getRed();
                		int ng2=nextPixel2.getGreen();
                		int nb2=nextPixel2.getBlue();
                		nr2=(int) (nr2+j1*2);
                		ng2=(int) (ng2+k1*2);
                		nb2=(int) (nb2+l1*2);
                		
                		if(nr2<0){nr2=0;}
            		    if(nr2>255){nr2=255;}
            		    if(ng2<0){ng2=0;}
            		    if(ng2>255){ng2=255;}
            		    if(nb2<0){nb2=0;}
            		    if(nb2>255){nb2=255;}
            		    Color newC2 = new Color(nr2,ng2,nb2);
                        image.setRGB(x-1, y+1, newC2.getRGB());
                    }
                    if(y<height-1){
                    	Color nextPixel3 =  new Color(image.getRGB(x, y+1));
                    	int nr3=nextPixel3.getRed();
                		int ng3=nextPixel3.getGreen();
                		int nb3=nextPixel3.getBlue();
                		nr3=(int) (nr3+j1*3);
                		ng3=(int) (ng3+k1*3);
                		nb3=(int) (nb3+l1*3);
                		
                		if(nr3<0){nr3=0;}
            		    if(nr3>255){nr3=255;}
            		    if(ng3<0){ng3=0;}
            		    if(ng3>255){ng3=255;}
            		    if(nb3<0){nb3=0;}
            		    if(nb3>255){nb3=255;}
            		    Color newC3 = new Color(nr3,ng3,nb3);
                        image.setRGB(x, y+1, newC3.getRGB());
                    }
                    if(x<width-1 && y<height-1){
                    	Color nextPixel4 =  new Color(image.getRGB(x+1, y+1));
                    	int nr4=nextPixel4.getRed();
                		int ng4=nextPixel4.getGreen();
                		int nb4=nextPixel4.getBlue();
                		nr4=(int) (nr4+j1*2);
                		ng4=(int) (ng4+k1*2);
                		nb4=(int) (nb4+l1*2);
                		
                		if(nr4<0){nr4=0;}
            		    if(nr4>255){nr4=255;}
            		    if(ng4<0){ng4=0;}
            		    if(ng4>255){ng4=255;}
            		    if(nb4<0){nb4=0;}
            		    if(nb4>255){nb4=255;}
            		    Color newC4 = new Color(nr4,ng4,nb4);
                        image.setRGB(x+1, y+1, newC4.getRGB());
                    }
                    if(x<width-2){
                    	Color nextPixel5 =  new Color(image.getRGB(x+2, y));
                    	int nr5=nextPixel5.getRed();
                		int ng5=nextPixel5.getGreen();
                		int nb5=nextPixel5.getBlue();
                		nr5=(int) (nr5+j1*3);
                		ng5=(int) (ng5+k1*3);
                		nb5=(int) (nb5+l1*3);
                		
                		if(nr5<0){nr5=0;}
            		    if(nr5>255){nr5=255;}
            		    if(ng5<0){ng5=0;}
            		    if(ng5>255){ng5=255;}
            		    if(nb5<0){nb5=0;}
            		    if(nb5>255){nb5=255;}
            		    Color newC5 = new Color(nr5,ng5,nb5);
                        image.setRGB(x+2, y, newC5.getRGB());
                    }
                    if(x<width-2 && y<height-1){
                    	Color nextPixel6 =  new Color(image.getRGB(x+2, y+1));
                    	int nr6=nextPixel6.getRed();
                		int ng6=nextPixel6.getGreen();
                		int nb6=nextPixel6.getBlue();
                		nr6=(int) (nr6+j1*1);
                		ng6=(int) (ng6+k1*1);
                		nb6=(int) (nb6+l1*1);
                		
                		if(nr6<0){nr6=0;}
            		    if(nr6>255){nr6=255;}
            		    if(ng6<0){ng6=0;}
            		    if(ng6>255){ng6=255;}
            		    if(nb6<0){nb6=0;}
            		    if(nb6>255){nb6=255;}
            		    Color newC6 = new Color(nr6,ng6,nb6);
                        image.setRGB(x+2, y+1, newC6.getRGB());
                    }
                    if(x>1 && y<height-1){
                    	Color nextPixel7 =  new Color(image.getRGB(x-2, y+1));
                    	int nr7=nextPixel7.getRed();
                		int ng7=nextPixel7.getGreen();
                		int nb7=nextPixel7.getBlue();
                		nr7=(int) (nr7+j1*1);
                		ng7=(int) (ng7+k1*1);
                		nb7=(int) (nb7+l1*1);
                		
                		if(nr7<0){nr7=0;}
            		    if(nr7>255){nr7=255;}
            		    if(ng7<0){ng7=0;}
            		    if(ng7>255){ng7=255;}
            		    if(nb7<0){nb7=0;}
            		    if(nb7>255){nb7=255;}
            		    Color newC7 = new Color(nr7,ng7,nb7);
                        image.setRGB(x-2, y+1, newC7.getRGB());
                    }
				}
				
				if(errorDiffusion && ditherKernel==3 && (mode0Selected&&diffuseErrors||indexed256||mode3Selected||mode4Selected||mode5Selected||fivePlanes||mode8Selected||mode9Selected)){
                    //Sierra
                	double j1=(r-ro);
                	double k1=(g-go);
                	double l1=(b-bo);
                	// Three weights (2,1,1) over 4 add to 4/4.
                	j1/=4.0;
                	k1/=4.0;
                	l1/=4.0;
                	
                	if(x<width-1){
                		Color nextPixel = new Color(image.getRGB(x+1, y));
                		int nr1=nextPixel.getRed();
                		int ng1=nextPixel.getGreen();
                		int nb1=nextPixel.getBlue();
                		
                		nr1=(int) (nr1+j1*2);
                		ng1=(int) (ng1+k1*2);
                		nb1=(int) (nb1+l1*2);
                		
                		if(nr1<0){nr1=0;}
            		    if(nr1>255){nr1=255;}
            		    if(ng1<0){ng1=0;}
            		    if(ng1>255){ng1=255;}
            		    if(nb1<0){nb1=0;}
            		    if(nb1>255){nb1=255;}
            		    Color newC = new Color(nr1,ng1,nb1);
                        image.setRGB(x+1, y, newC.getRGB());
                	}
                    if(x>0 && y<height-1){
                    	Color nextPixel2 =  new Color(image.getRGB(x-1, y+1));
                    	int nr2=nextPixel2.getRed();
                		int ng2=nextPixel2.getGreen();
                		int nb2=nextPixel2.getBlue();
                		nr2=(int) (nr2+j1*1);
                		ng2=(int) (ng2+k1*1);
                		nb2=(int) (nb2+l1*1);
                		
                		if(nr2<0){nr2=0;}
            		    if(nr2>255){nr2=255;}
            		    if(ng2<0){ng2=0;}
            		    if(ng2>255){ng2=255;}
            		    if(nb2<0){nb2=0;}
            		    if(nb2>255){nb2=255;}
            		    Color newC2 = new Color(nr2,ng2,nb2);
                        image.setRGB(x-1, y+1, newC2.getRGB());
                    }
                    if(y<height-1){
                    	Color nextPixel3 =  new Color(image.getRGB(x, y+1));
                    	int nr3=nextPixel3.getRed();
                		int ng3=nextPixel3.getGreen();
                		int nb3=nextPixel3.getBlue();
                		nr3=(int) (nr3+j1*1);
                		ng3=(int) (ng3+k1*1);
                		nb3=(int) (nb3+l1*1);
                		
                		if(nr3<0){nr3=0;}
            		    if(nr3>255){nr3=255;}
            		    if(ng3<0){ng3=0;}
            		    if(ng3>255){ng3=255;}
            		    if(nb3<0){nb3=0;}
            		    if(nb3>255){nb3=255;}
            		    Color newC3 = new Color(nr3,ng3,nb3);
                        image.setRGB(x, y+1, newC3.getRGB());
                    }			    
				}
	    		if(mode0Selected||mode1Selected||mode2Selected){
					int ro2=r;
					int go2=g;
					int bo2=b;
					if(!mode2Selected){
						if(!mode0Selected){
							// Outside mode0Selected, a modified channel takes its top six bits
							// from the source and its low two bits from the left output pixel, so
							// only the upper six bits can change. For example, r = 171 (0xAB) and
							// rl = 0x12 give 0xA8 + 0x2 = 170.
							ro2=(ro2&0xfc)+(rl&0x3);
							go2=(go2&0xfc)+(gl&0x3);
							bo2=(bo2&0xfc)+(bl&0x3);
						}else{
							ro2=quantizeLevel(ro2);
							go2=quantizeLevel(go2);
							bo2=quantizeLevel(bo2);
						}
					}
					
					// The 96 slots are laid out as follows: 0-3 are the base candidates (palette,
					// modify red, green, blue); 4-15 repeat them with a look at the right pixel;
					// 16-47 are the ±17 variants; 48-95 are three slots for each of 16 palette
					// entries.
					double colorDifference[]=new double[96];
					if(ciedeEnabled && mode20Selected){
						double LAB0[]=new double[3];
						rgbToLab(r,g,b,LAB0);
						double LAB1[]=new double[3];
						// LAB1 is built from the channels in swapped order (b,g,r). It is compared
						// only against candidates passed in the same swapped order, in the branch
						// taken for pixels with r > g > b and r - g > 32.
						rgbToLab(b,g,r,LAB1);
						int rr,gr,br;
						if(x<image.getWidth()-1){
							Color col2=new Color(image.getRGB(x+1,y));
							rr=col2.getRed();
							gr=col2.getGreen();
							br=col2.getBlue();
						}else{
							rr=r;
							gr=g;
							br=b;
						}
						double LABr[]=new double[3];
						rgbToLab(rr,gr,br,LABr);
						int rrq=rr;
						int grq=gr;
						int brq=br;
						if(mode0Selected){
							rrq=quantizeLevel(rr);
							grq=quantizeLevel(gr);
							brq=quantizeLevel(br);
						}
						// The right-hand source pixel and its nearest palette entry estimate what
						// the next pixel can reach. At the last column the pixel's own color
						// stands in for it.
						int idx2=nearestPaletteEntry(rr,gr,br);
						int rrp=palette[3*idx2];
						int grp=palette[3*idx2+1];
						int brp=palette[3*idx2+2];
						//consider previous right pixel accuracy
						double add=0;
						// add is the same for candidates 0-3, so it does not change which of them
						// is smallest. It only raises the value stored in errorValues and
						// maxError, unless the swapped-channel branch below replaces those four
						// slots without it.
						if(mode0Selected){
							add=deltaE94FromRgb(LABr, rrp, grp, brp);
						}
						
						colorDifference[0]=deltaE2000FromRgb(LAB0, ro, go, bo)+add;
						colorDifference[1]=deltaE2000FromRgb(LAB0, ro2, gl, bl)+add;			
						colorDifference[2]=deltaE2000FromRgb(LAB0, rl, go2, bl)+add;
						colorDifference[3]=deltaE2000FromRgb(LAB0, rl, gl, bo2)+add;
						if(mode20Selected && r>g && g>b && Math.abs(r-g)>32){
							colorDifference[0]=deltaE94FromRgb(LAB1, bo, go, ro);
							colorDifference[1]=deltaE94FromRgb(LAB1, bl, gl, ro2);		
							colorDifference[2]=deltaE94FromRgb(LAB1, bl, go2, rl);
							colorDifference[3]=deltaE94FromRgb(LAB1, bo2, gl, rl);
						}
						if(mode0Selected){
							colorDifference[4]=deltaE2000FromRgb(LAB0, ro, go, bo)+deltaE94FromRgb(LABr, rrq, go, bo);
							colorDifference[5]=deltaE2000FromRgb(LAB0, ro2, gl, bl)+deltaE94FromRgb(LABr, rrq, gl, bl);
							colorDifference[6]=deltaE2000FromRgb(LAB0, rl, go2, bl)+deltaE94FromRgb(LABr, rrq, go2, bl);
							colorDifference[7]=deltaE2000FromRgb(LAB0, rl, gl, bo2)+deltaE94FromRgb(LABr, rrq, gl, bo2);
			
							colorDifference[8]=deltaE2000FromRgb(LAB0, ro, go, bo)+deltaE94FromRgb(LABr, ro, grq, bo);
							colorDifference[9]=deltaE2000FromRgb(LAB0, ro2, gl, bl)+deltaE94FromRgb(LABr, ro2, grq, bl);
							colorDifference[10]=deltaE2000FromRgb(LAB0, rl, go2, bl)+deltaE94FromRgb(LABr, rl, grq, bl);
							colorDifference[11]=deltaE2000FromRgb(LAB0, rl, gl, bo2)+deltaE94FromRgb(LABr, rl, grq, bo2);
			
							colorDifference[12]=deltaE2000FromRgb(LAB0, ro, go, bo)+deltaE94FromRgb(LABr, ro, go, brq);
							colorDifference[13]=deltaE2000FromRgb(LAB0, ro2, gl, bl)+deltaE94FromRgb(LABr, ro2, gl, brq);
							colorDifference[14]=deltaE2000FromRgb(LAB0, rl, go2, bl)+deltaE94FromRgb(LABr, rl, go2, brq);
							colorDifference[15]=deltaE2000FromRgb(LAB0, rl, gl, bo2)+deltaE94FromRgb(LABr, rl, gl, brq);
							//luma check
							if(mode20Selected && !(r>g && g>b && Math.abs(r-g)>32)){
								// Raised variant: 17 is added to the channel only if the result
								// stays within 255. For example, 238 becomes 255, and 240 is left
								// unchanged.
								int ro3=ro2<=238?ro2+17:ro2;
								int go3=go2<=238?go2+17:go2;
								int bo3=bo2<=238?bo2+17:bo2;
		
								colorDifference[16]=deltaE94FromRgb(LAB0, ro, go, bo);
								colorDifference[17]=deltaE94FromRgb(LAB0, ro3, gl, bl);			
								colorDifference[18]=deltaE94FromRgb(LAB0, rl, go3, bl);
								colorDifference[19]=deltaE94FromRgb(LAB0, rl, gl, bo3);
		
								colorDifference[20]=deltaE94FromRgb(LAB0, ro, go, bo);
								colorDifference[21]=deltaE94FromRgb(LAB0, ro3, gl, bl);			
								colorDifference[22]=deltaE94FromRgb(LAB0, rl, go3, bl);
								colorDifference[23]=deltaE94FromRgb(LAB0, rl, gl, bo3);
		
								colorDifference[24]=deltaE94FromRgb(LAB0, ro, go, bo);
								colorDifference[25]=deltaE94FromRgb(LAB0, ro3, gl, bl);			
								colorDifference[26]=deltaE94FromRgb(LAB0, rl, go3, bl);
								colorDifference[27]=deltaE94FromRgb(LAB0, rl, gl, bo3);
		
								colorDifference[28]=deltaE94FromRgb(LAB0, ro, go, bo);
								colorDifference[29]=deltaE94FromRgb(LAB0, ro3, gl, bl);			
								colorDifference[30]=deltaE94FromRgb(LAB0, rl, go3, bl);
								colorDifference[31]=deltaE94FromRgb(LAB0, rl, gl, bo3);
								
								// Lowered variant: 17 is subtracted only if the result stays at or
								// above 0. For example, 17 becomes 0, and 10 is left unchanged.
								int ro4=ro2>=17?ro2-17:ro2;
								int go4=go2>=17?go2-17:go2;
								int bo4=bo2>=17?bo2-17:bo2;
		
								colorDifference[32]=deltaE94FromRgb(LAB0, ro, go, bo);
								colorDifference[33]=deltaE94FromRgb(LAB0, ro4, gl, bl);			
								colorDifference[34]=deltaE94FromRgb(LAB0, rl, go4, bl);
								colorDifference[35]=deltaE94FromRgb(LAB0, rl, gl, bo4);
		
								colorDifference[36]=deltaE94FromRgb(LAB0, ro, go, bo);
								colorDifference[37]=deltaE94FromRgb(LAB0, ro4, gl, bl);			
								colorDifference[38]=deltaE94FromRgb(LAB0, rl, go4, bl);
								colorDifference[39]=deltaE94FromRgb(LAB0, rl, gl, bo4);
		
								colorDifference[40]=deltaE94FromRgb(LAB0, ro, go, bo);
								colorDifference[41]=deltaE94FromRgb(LAB0, ro4, gl, bl);			
								colorDifference[42]=deltaE94FromRgb(LAB0, rl, go4, bl);
								colorDifference[43]=deltaE94FromRgb(LAB0, rl, gl, bo4);
		
								colorDifference[44]=deltaE94FromRgb(LAB0, ro, go, bo);
								colorDifference[45]=deltaE94FromRgb(LAB0, ro4, gl, bl);			
								colorDifference[46]=deltaE94FromRgb(LAB0, rl, go4, bl);
								colorDifference[47]=deltaE94FromRgb(LAB0, rl, gl, bo4);
							}else if(mode20Selected){
								int ro3=ro2<=238?ro2+17:ro2;
								int go3=go2<=238?go2+17:go2;
								int bo3=bo2<=238?bo2+17:bo2;
		
								colorDifference[16]=deltaE94FromRgbReversed(LAB0, ro, go, bo);
								colorDifference[17]=deltaE94FromRgbReversed(LAB0, ro3, gl, bl);			
								colorDifference[18]=deltaE94FromRgbReversed(LAB0, rl, go3, bl);
								colorDifference[19]=deltaE94FromRgbReversed(LAB0, rl, gl, bo3);
		
								colorDifference[20]=deltaE94FromRgbReversed(LAB0, ro, go, bo);
								colorDifference[21]=deltaE94FromRgbReversed(LAB0, ro3, gl, bl);			
								colorDifference[22]=deltaE94FromRgbReversed(LAB0, rl, go3, bl);
								colorDifference[23]=deltaE94FromRgbReversed(LAB0, rl, gl, bo3);
		
								colorDifference[24]=deltaE94FromRgbReversed(LAB0, ro, go, bo);
								colorDifference[25]=deltaE94FromRgbReversed(LAB0, ro3, gl, bl);			
								colorDifference[26]=deltaE94FromRgbReversed(LAB0, rl, go3, bl);
								colorDifference[27]=deltaE94FromRgbReversed(LAB0, rl, gl, bo3);
		
								colorDifference[28]=deltaE94FromRgbReversed(LAB0, ro, go, bo);
								colorDifference[29]=deltaE94FromRgbReversed(LAB0, ro3, gl, bl);			
								colorDifference[30]=deltaE94FromRgbReversed(LAB0, rl, go3, bl);
								colorDifference[31]=deltaE94FromRgbReversed(LAB0, rl, gl, bo3);
								
								int ro4=ro2>=17?ro2-17:ro2;
								int go4=go2>=17?go2-17:go2;
								int bo4=bo2>=17?bo2-17:bo2;
		
								colorDifference[32]=deltaE94FromRgbReversed(LAB0, ro, go, bo);
								colorDifference[33]=deltaE94FromRgbReversed(LAB0, ro4, gl, bl);			
								colorDifference[34]=deltaE94FromRgbReversed(LAB0, rl, go4, bl);
								colorDifference[35]=deltaE94FromRgbReversed(LAB0, rl, gl, bo4);
		
								colorDifference[36]=deltaE94FromRgbReversed(LAB0, ro, go, bo);
								colorDifference[37]=deltaE94FromRgbReversed(LAB0, ro4, gl, bl);			
								colorDifference[38]=deltaE94FromRgbReversed(LAB0, rl, go4, bl);
								colorDifference[39]=deltaE94FromRgbReversed(LAB0, rl, gl, bo4);
		
								colorDifference[40]=deltaE94FromRgbReversed(LAB0, ro, go, bo);
								colorDifference[41]=deltaE94FromRgbReversed(LAB0, ro4, gl, bl);			
								colorDifference[42]=deltaE94FromRgbReversed(LAB0, rl, go4, bl);
								colorDifference[43]=deltaE94FromRgbReversed(LAB0, rl, gl, bo4);
		
								colorDifference[44]=deltaE94FromRgbReversed(LAB0, ro, go, bo);
								colorDifference[45]=deltaE94FromRgbReversed(LAB0, ro4, gl, bl);			
								colorDifference[46]=deltaE94FromRgbReversed(LAB0, rl, go4, bl);
								colorDifference[47]=deltaE94FromRgbReversed(LAB0, rl, gl, bo4);
							}
							for(int z=0;z<16;z++){
								//check palette entry here and the right pixel modified from it
								int rp=palette[3*z];
								int gp=palette[3*z+1];
								int bp=palette[3*z+2];
								double paletteDiff=deltaE2000FromRgb(LAB0, rp, gp, bp);
								colorDifference[48+3*z]=paletteDiff+deltaE94FromRgb(LABr, rrq, gp, bp);
								colorDifference[49+3*z]=paletteDiff+deltaE94FromRgb(LABr, rp, grq, bp);
								colorDifference[50+3*z]=paletteDiff+deltaE94FromRgb(LABr, rp, gp, brq);
							}
						}
					}else{
						// Without CIEDE and mode20Selected only slots 0-3 are filled, and the rest of
						// the array stays 0.
						colorDifference[0]=colorDistance(r,g,b,ro,go,bo);
						colorDifference[1]=colorDistance(r,g,b,ro2,gl,bl);			
						colorDifference[2]=colorDistance(r,g,b,rl,go2,bl);
						colorDifference[3]=colorDistance(r,g,b,rl,gl,bo2);
					}
					//first pixel of a row always uses the palette
					if(x==0){
						colorDifference[0]=0;
						for(int j=1;j<4;j++){
							colorDifference[j]=999999999;
						}
					}
					int bestSlot=0;
					// The search covers slots 0-3 only, and ties keep the lower slot, so the
					// palette candidate wins a tie.
					for(int j=0;j<4;j++){
						if(colorDifference[j]<colorDifference[bestSlot]){
							bestSlot=j;
						}
					}
					if(colorDifference[bestSlot]>maxError){
						maxError=colorDifference[bestSlot];
					}
					// The value is truncated to int here. The error map divides it by the
					// untruncated maxError.
					errorValues[x][y]=(int) colorDifference[bestSlot];
					int slot=bestSlot;
					
					// Slots 4-47 come in groups of four. slot%4 names the same candidate as slots
					// 0-3. Slots 16-31 use the +17 channel and slots 32-47 use the -17 channel, so
					// ro2/go2/bo2 are adjusted to match before the reduction.
					if(slot>3 && slot<48){
						if(slot>=16 && slot<=31){
							ro2=(ro2<=238?ro2+17:ro2);
							go2=(go2<=238?go2+17:go2);
							bo2=(bo2<=238?bo2+17:bo2);
						}
						if(slot>=32){
							ro2=(ro2>=17?ro2-17:ro2);
							go2=(go2>=17?go2-17:go2);
							bo2=(bo2>=17?bo2-17:bo2);
						}
						slot=slot%4;
					}
					// Slots from 48 up come in groups of three per palette entry z (48+3z to
					// 50+3z), so (slot-48)/3 recovers z. For example, slot 53 gives 5-2 = 3, and 3/3
					// = 1. The chosen entry then becomes a plain palette pixel.
					if(slot>=48){
						slot-=48;
						slot=slot-(slot%3);
						slot=slot/3;
						ro=palette[3*slot];
						go=palette[3*slot+1];
						bo=palette[3*slot+2];
						idx=slot;
						slot=0;
					}
					// slot 0 is a palette pixel; 1, 2 and 3 modify red, green and blue of the left
					// pixel. hamMap records the choice as black, red, green or blue.
					if(slot==0){	
						Color col2=new Color(ro,go,bo);
						// pixel is replaced by the chosen color. Once written to outputImage it
						// becomes leftRGB for x+1.
						pixel=col2.getRGB();
						hamMap.setRGB(x, y, Color.BLACK.getRGB());
						if(mode0Selected||mode1Selected){
							// Palette pixels store the bare palette index. With the
							// mode0Selected layout an index below 16 leaves bits 4-5 at zero,
							// which is the control code for "take from palette".
							pixelCodes[x][y]=idx;
						}
					}else if(slot==1){
						Color col2=new Color(ro2, gl, bl);
						pixel=col2.getRGB();
						hamMap.setRGB(x, y, Color.RED.getRGB());
						if(mode0Selected){
							// In the mode0Selected layout a modify pixel keeps the channel's low
							// nibble in bits 0-3 and the HAM control code in bits 4-5: 1 means
							// blue, 2 red and 3 green. For example, ro2 = 0xAA gives 0xA | 0x20 =
							// 0x2A.
							pixelCodes[x][y]=(ro2&0xf)|(2<<4);
						}else if(mode1Selected){
							// In the mode1Selected layout the top six bits of the channel go into bits 0-5
							// and the control code into bits 6-7: 0x40 blue, 0x80 red, 0xC0 green.
							// For example, ro2 = 170 gives 42 | 0x80 = 170.
							pixelCodes[x][y]=(ro2>>>2)|0x80;
						}
					}else if(slot==2){
						Color col2=new Color(rl, go2, bl);
						pixel=col2.getRGB();
						hamMap.setRGB(x, y, Color.GREEN.getRGB());	
						if(mode0Selected){
							pixelCodes[x][y]=(go2&0xf)|(3<<4);
						}else if(mode1Selected){
							// Same mode1Selected encoding for green. For example, go2 = 200 gives 50 |
							// 0xC0 = 242.
							pixelCodes[x][y]=(go2>>>2)|0xc0;
						}
					}else if(slot==3){
						Color col2=new Color(rl, gl, bo2);
						pixel=col2.getRGB();
						hamMap.setRGB(x, y, Color.BLUE.getRGB());
						if(mode0Selected){
							pixelCodes[x][y]=(bo2&0xf)|(1<<4);
						}else if(mode1Selected){
							pixelCodes[x][y]=(bo2>>>2)|0x40;
						}
					}
					
	    		}else{
	    			Color col2=new Color(ro,go,bo);
					pixel=col2.getRGB();
					// Without the modify modes only palette indices are stored.
					pixelCodes[x][y]=idx;
	    		}
	    		outputImage.setRGB(x, y, pixel);
	    	}
		}

		// filePath must contain a dot. Without one, lastIndexOf returns -1 and substring throws.
		// The output lands beside the source as _output.png.
		int dotIndex=filePath.lastIndexOf(".");
		String fileName="";
		String basePath=filePath.substring(0,dotIndex);
		fileName=basePath+"_output.png";
		
		File file1 = new File(fileName);
		boolean written=true;

		try {
			ImageIO.write(outputImage, "png", file1);
		} catch (IOException e1) {
			logMessage("Unable to write "+fileName);
			written=false;
		}
		System.out.println("max error: "+maxError);
		
		if(!mode2Selected && iffSelected){
			logMessage("Saving iff...");
			// This is the BMHD plane count. Each later test overrides an earlier one, so with
			// several flags set the last matching one wins (mode9Selected over all).
			byte planeCount=(byte) (mode0Selected?6:8);
			if(mode3Selected){
				planeCount=2;
			}
			if(mode4Selected){
				planeCount=3;
			}
			if(mode5Selected){
				planeCount=4;
			}
			if(fivePlanes){
				planeCount=5;
			}
			if(mode7Selected){
				planeCount=6;
			}
			if(mode8Selected){
				planeCount=6;
			}
			if(mode9Selected){
				planeCount=7;
			}
			// Width and height go in big-endian as two bytes each, so values above 65535 lose
			// their upper bits.
			byte xLow=(byte) width; 
			byte xHigh=(byte) ((width>>8)&0xff);
			byte yLow=(byte) height;
			byte yHigh=(byte) ((height>>8)&0xff);
			// The 20-byte BMHD holds width and height, origin 0,0, plane count, masking 0,
			// compression (1 when rleCompression), pad, transparent color 0, aspect 10:11, then page width
			// and height equal to the image.
			Byte[] BMHD={xHigh, xLow, yHigh, yLow, 
					(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
					planeCount , (byte)0x00, (byte)(rleCompression?1:0), (byte)0x00, 
					(byte)0x00, (byte)0x00, (byte)0x0a, (byte)0x0b, 
					xHigh, xLow, yHigh, yLow};
			
			try {
				
				byte[] tmpBMHD=iffWriter.buildChunk("BMHD", 20L, BMHD);
				
				Byte[] CAMG = null;
				// CAMG view flags: 0x800 marks HAM for mode0Selected or mode1Selected, 0x80 marks extra
				// half-brite for mode7Selected, otherwise none.
				if(!mode0Selected && !mode1Selected){
					if(mode7Selected){
						CAMG=new Byte[] {
								(byte)0x00, (byte)0x00, (byte)0x00, (byte)-0x80
						};
					}else{
						CAMG=new Byte[] {
								(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
						};
					}
				}else{
					CAMG=new Byte[] {
							(byte)0x00, (byte)0x00, (byte)0x08, (byte)0x00
					};
				}
				byte[] tmpCAMG=iffWriter.buildChunk("CAMG", 4L, CAMG);
				int colors;
				// CMAP size in bytes, three per color: 48 is 16 colors, 12 is 4, 24 is 8, 96 is
				// 32, 192 is 64, 384 is 128 and 768 is 256. The first matching test wins.
				if(mode0Selected){
					colors=48;
				}else if(mode1Selected || mode8Selected){
					colors=64*3;
				}else if(mode5Selected){
					colors=48;
				}else if(mode3Selected){
					colors=12;
				}else if(mode4Selected){
					colors=24;
				}else if(mode9Selected){
					colors=128*3;
				}else{
					if(fivePlanes || mode7Selected){
						colors=32*3;
					}else{
						colors=256*3;
					}
				}
				Byte[] tmpCMAP0= toByteArray(colors);
	
				byte[] tmpCMAP=iffWriter.buildChunk("CMAP", tmpCMAP0.length, tmpCMAP0);			
							
				// pixelCodes spans paddedWidth columns, so every row handed to the bitplane encoder is a
				// whole number of bytes.
				Byte[] tmpBODY0=iffWriter.encodeBitplanes(pixelCodes, planeCount, rleCompression);
				Byte[] tmpFORM0=IlbmEncoder.buildIlbmForm(tmpBMHD, tmpCAMG, tmpCMAP, iffWriter.buildChunk("BODY", tmpBODY0.length, tmpBODY0));
				
				byte[] tmpFORM=iffWriter.buildChunk("FORM", tmpFORM0.length, tmpFORM0);
				
				int lio2=filePath.lastIndexOf(".");
				String fileName2="";
				basePath=filePath.substring(0,lio2);
				fileName2=basePath+"_output.iff";
				
				IlbmEncoder.writeFile(tmpFORM, fileName2);
			} catch (UnsupportedEncodingException e1) {
			}
		}
	
		//ham map
		if(hamMapEnabled && !indexed256 && !fivePlanes && !mode5Selected && !mode3Selected && !mode4Selected && !mode7Selected && !mode8Selected && !mode9Selected){
			logMessage("Saving ham map...");
			dotIndex=filePath.lastIndexOf(".");
			basePath=filePath.substring(0,dotIndex);
			String fileName2=basePath+"_hammap.png";
			File file2 = new File(fileName2);
	
			try {
				ImageIO.write(hamMap, "png", file2);
			} catch (IOException e1) {
				logMessage("Unable to write "+fileName2);
				written=false;
			}
		}
		//error map
		if(hamMapEnabled && !indexed256 && !fivePlanes && !mode5Selected && !mode3Selected && !mode4Selected && !mode7Selected && !mode8Selected && !mode9Selected){
			// The error map is drawn into hamMap, overwriting the HAM map, so the HAM map must be
			// saved before this step.
			for(int j=0;j<width;j++){
				for(int k=0;k<height;k++){
					// The scale maps maxError to 255. For example, with maxError 40 an error of 10
					// gives 63. With maxError 0 the division yields NaN, which casts to 0, so the
					// map is black.
					int errorValue=(int)(255.0*errorValues[j][k]/(float)maxError);
					hamMap.setRGB(j, k, new Color(errorValue,errorValue,errorValue).getRGB());
				}
			}
		}
		if(hamMapEnabled && !indexed256 && !fivePlanes && !mode5Selected && !mode3Selected && !mode4Selected && !mode7Selected && !mode8Selected && !mode9Selected){
			logMessage("Saving error map...");
			dotIndex=filePath.lastIndexOf(".");
			basePath=filePath.substring(0,dotIndex);
			String fileName2=basePath+"_errormap.png";
			File file2 = new File(fileName2);
	
			try {
				ImageIO.write(hamMap, "png", file2);
			} catch (IOException e1) {
				logMessage("Unable to write "+fileName2);
				written=false;
			}
		}

		if(written) System.out.println("File '"+fileName +"' written.");
		// silent suppresses the completion dialog, and so does a file that could not be written.
		if(silent==false && written){
			JOptionPane.showMessageDialog(frame,"Conversion completed");
		}
		// paletteSize is static. With mode7Selected it was raised to 64 during conversion and is set back
		// to 32 for the next run.
		if(mode7Selected){
			paletteSize=32;
		}
	}

	/**
	 * Converts sourceImage to a block-limited palette image: each block 8 pixels wide uses one pair of
	 * colors, or one triple plus a shared background color (entry 7). The result is written as a PNG
	 * next to filePath.
	 */
	private void ditherImage() {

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
			if (!mode28Selected) {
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
						colorPairs[pos] = i;
						pos++;
						colorPairs[pos] = j;
						pos++;
					}
				}
			}
			pairs = colorPairs;
			palette = paletteB;
		}

		if (largePaletteTriples) {
			// All triples of the 121 colors without color 0
			int pos = 0;
			for (int i = 0; i < 121; i++) {
				for (int j = 0; j < 121; j++) {
					for (int k = 0; k < 121; k++) {
						if ((j > i) && (k > j) && (i != 0 && j != 0 && k != 0)) {
							colorTriples[pos] = i;
							pos++;

							colorTriples[pos] = j;
							pos++;

							colorTriples[pos] = k;
							pos++;

							System.out.println(i + " " + j + " " + k);

						}
					}
				}
			}
			pairs = colorTriples;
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
			int[] colorCounts = new int[paletteSize];

			for (int x = 0; x < newBufferedImage.getWidth(); x++) {
				for (int y = 0; y < newBufferedImage.getHeight(); y++) {

					int col = newBufferedImage.getRGB(x, y);
					int r = (col >> 16) & 255;
					int g = (col >> 8) & 255;
					int b = (col) & 255;

					int paletteIndex = nearestPaletteEntry(r, g, b);

					colorCounts[paletteIndex]++;
				}
			}

			int mostFrequentIndex = 0;

			for (int i = 0; i < paletteSize; i++) {

				// Strict > keeps the lowest index on ties.
				if (colorCounts[i] > colorCounts[mostFrequentIndex])
					mostFrequentIndex = i;

			}

			System.out.println("background color: " + palette[mostFrequentIndex * 3] + "," + palette[mostFrequentIndex * 3 + 1] + ","
					+ palette[mostFrequentIndex * 3 + 2]);
			logMessage("Background color: " + palette[mostFrequentIndex * 3] + "," + palette[mostFrequentIndex * 3 + 1] + "," + palette[mostFrequentIndex * 3 + 2]);
			int t = palette[7 * 3];
			int t1 = palette[7 * 3 + 1];
			int t2 = palette[7 * 3 + 2];
			palette[7 * 3] = palette[mostFrequentIndex * 3];
			palette[7 * 3 + 1] = palette[mostFrequentIndex * 3 + 1];
			palette[7 * 3 + 2] = palette[mostFrequentIndex * 3 + 2];

			palette[mostFrequentIndex * 3] = t;
			palette[mostFrequentIndex * 3 + 1] = t1;
			palette[mostFrequentIndex * 3 + 2] = t2;

			lab[0] = paletteRed[7];
			lab[1] = paletteGreen[7];
			lab[2] = paletteBlue[7];

			paletteRed[7] = paletteRed[mostFrequentIndex];
			paletteGreen[7] = paletteGreen[mostFrequentIndex];
			paletteBlue[7] = paletteBlue[mostFrequentIndex];

			paletteRed[mostFrequentIndex] = lab[0];
			paletteGreen[mostFrequentIndex] = lab[1];
			paletteBlue[mostFrequentIndex] = lab[2];

		}

		// Number of combinations: 112/2 = 56 (pairsA), 240/2 = 120 (pairsB), 14520/2 = 7260,
		// 842520/3 = 280840, 1365/3 = 455.
		int combinationCount;
		if (!threeColorBlocks && !largePaletteTriples)
			combinationCount = pairs.length / 2;
		else
			combinationCount = pairs.length / 3;

		// Height of the blocks that share one color combination
		int blockHeight = !(singleLineBlocks || doubleLineBlocks || plus4DoubleLineBlocks) ? 8 : (singleLineBlocks ? 1 : 2);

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

					int averageRgb = (new Color(r2, g2, b2)).getRGB();

					newBufferedImage.setRGB(x, y, averageRgb);
					newBufferedImage.setRGB(x + 1, y, averageRgb);
				}

		// index of the chosen color combination per block
		int[][] blockCombination = new int[newBufferedImage.getWidth() / 8][newBufferedImage
				.getHeight() / blockHeight];

		System.out.println(palette.length + " " + (palette.length / 3));

		// From here on paletteSize means colors per block: 2 for pairs, 4 for a triple plus
		// background. The distance pass widens it temporarily.
		paletteSize = 2;

		if (threeColorBlocks || largePaletteTriples)
			paletteSize = 4;

		System.out.println(pairs.length / 2);

		// Indexed [column 0-7][row within block][palette entry] and refilled for every block. The
		// block height is 8 by default, 1 with singleLineBlocks, and 2 with doubleLineBlocks or
		// plus4DoubleLineBlocks.
		double[][][] distances = new double[8][blockHeight][(!largePalettePairs && !largePaletteTriples) ? 16
				: 121];

		double[] lab1 = new double[3];
		double[] lab2 = new double[3];

		// Compute distances

		for (int y = 0; y < newBufferedImage.getHeight(); y += blockHeight) {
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
				int requiredColor = -1;

				for (int i = 0; i < blockHeight; i++)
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

					for (int i = 0; i < blockHeight; i++)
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
					requiredColor = maxColors;
					paletteSize = tempPaletteSize;
				}

				// Choose which combination to use from the distances

				double[] distances2 = new double[combinationCount];

				for (int i = 0; i < distances2.length; i++)
					distances2[i] = 0;

				// Rejected combinations get 9.99999999E08, so the minimum search below skips them.
				for (int i = 0; i < combinationCount; i++) {

					// In plain pair mode every combination passes. With largePalettePairs a pair
					// must contain requiredColor. With threeColorBlocks or largePaletteTriples one
					// of the three colors must.
					int stride = (!threeColorBlocks && !largePaletteTriples) ? 2 : 3;

					// Only consider combinations that contain the block's most
					// frequent color
					if ((!threeColorBlocks && !largePalettePairs && !largePaletteTriples || threeColorBlocks
							|| largePaletteTriples || pairs[stride * i] == requiredColor
							|| pairs[stride * i + 1] == requiredColor)
							&& (!threeColorBlocks && !largePaletteTriples || pairs[stride * i] == requiredColor
									|| pairs[stride * i + 1] == requiredColor || pairs[stride * i + 2] == requiredColor)) {

						// The fourth slot is the background, which every triple can use.
						double[] distances3 = new double[(!threeColorBlocks && !largePaletteTriples) ? 2 : 4];

						for (int cy = 0; cy < blockHeight; cy++) {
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

								// A combination's cost is the sum, over the 8 x blockHeight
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

				// Use index of best combination for block of 8 x blockHeight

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
				blockCombination[x / 8][y / blockHeight] = pIndice;
			} // column x
		} // row y

		// Draw the converted image

		for (int y = 0; y < newBufferedImage.getHeight(); y += blockHeight) {
			System.out.println(y + "/" + newBufferedImage.getHeight());
			for (int x = 0; x < newBufferedImage.getWidth(); x += 8) {

				int[] pal = null; // colors of the block's combination

				int index = blockCombination[x / 8][y / blockHeight];

				if (!threeColorBlocks && !largePaletteTriples) {
					// 6 ints (two RGB colors) for pairs, or 12 ints for three colors plus palette
					// entry 7.
					pal = new int[] { palette[pairs[2 * index] * 3], palette[pairs[2 * index] * 3 + 1],
							palette[pairs[2 * index] * 3 + 2], palette[pairs[2 * index + 1] * 3],
							palette[pairs[2 * index + 1] * 3 + 1], palette[pairs[2 * index + 1] * 3 + 2], };
				} else {
					pal = new int[] { palette[pairs[3 * index] * 3], palette[pairs[3 * index] * 3 + 1],
							palette[pairs[3 * index] * 3 + 2], palette[pairs[3 * index + 1] * 3],
							palette[pairs[3 * index + 1] * 3 + 1], palette[pairs[3 * index + 1] * 3 + 2],
							palette[pairs[3 * index + 2] * 3], palette[pairs[3 * index + 2] * 3 + 1],
							palette[pairs[3 * index + 2] * 3 + 2], palette[7 * 3], palette[7 * 3 + 1],
							palette[7 * 3 + 2], };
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

				for (int cy = 0; cy < blockHeight; cy++) {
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
								pal1 = blockCombination[px / 8 + 1][py / blockHeight];
							if (px / 8 - 1 >= 0
									&& py / blockHeight + 1 < newBufferedImage.getHeight() / blockHeight)
								pal2 = blockCombination[px / 8 - 1][py / blockHeight + 1];
							if (py / blockHeight + 1 < newBufferedImage.getHeight() / blockHeight)
								pal3 = blockCombination[px / 8][py / blockHeight + 1];
							if (px / 8 + 1 < newBufferedImage.getWidth() / 8
									&& py / blockHeight + 1 < newBufferedImage.getHeight() / blockHeight)
								pal4 = blockCombination[px / 8 + 1][py / blockHeight + 1];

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
							if ((cx > 0 && cy < (blockHeight - 1)) || (pal2 == index)) {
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
							if (cy < (blockHeight - 1) || (pal3 == index)) {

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
							if ((cx < 7 && cy < (blockHeight - 1)) || (pal4 == index)) {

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
			logMessage("Unable to write "+fileName);
			return;
		}

		System.out.println("File '" + fileName + "' written.");

		// silent suppresses only the dialog. The console message above is still printed.
		if (!silent)
			JOptionPane.showMessageDialog(frame, "Conversion completed");
	}

    /**
     * Picks a colour combination for every block of mCount by nCount working pixels, then renders
     * the blocks into imgout and writes <name>_output.png beside the source.
     */
    private void convertImage() {
        int horizontalFactor=1;
        if(threeColorBlocks||largePaletteTriples) {
        	horizontalFactor=2;
        }
        BufferedImage buffimage;		// Scaled working copy of the source, altered by error diffusion
        // Width and height are cut to multiples of 8, and triple modes halve the width again. A
        // 325x203 source gives 320x200, or 160x200 in triple modes.
        buffimage = new BufferedImage((sourceImage.getWidth(null)-(sourceImage.getWidth(null)%8))/horizontalFactor,sourceImage.getHeight(null)-(sourceImage.getHeight(null)%8), BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = buffimage.createGraphics();
        BufferedImage originalImage;	// Unaltered scaled copy of the source
        originalImage = new BufferedImage((sourceImage.getWidth(null)-(sourceImage.getWidth(null)%8))/horizontalFactor,sourceImage.getHeight(null)-(sourceImage.getHeight(null)%8), BufferedImage.TYPE_INT_RGB);
        Graphics2D gr2 = originalImage.createGraphics();
        // imgout has the full trimmed width; in triple modes each working pixel is written twice.
        BufferedImage imgout = new BufferedImage(buffimage.getWidth(null)*horizontalFactor,buffimage.getHeight(null),BufferedImage.TYPE_INT_RGB);
        gr.drawImage(sourceImage,0,0,(sourceImage.getWidth(null)-(sourceImage.getWidth(null)%8))/horizontalFactor,sourceImage.getHeight(null)-(sourceImage.getHeight(null)%8),0,0,sourceImage.getWidth(null)-(sourceImage.getWidth(null)%8),sourceImage.getHeight(null)-(sourceImage.getHeight(null)%8), null);
        gr2.drawImage(sourceImage,0,0,(sourceImage.getWidth(null)-(sourceImage.getWidth(null)%8))/horizontalFactor,sourceImage.getHeight(null)-(sourceImage.getHeight(null)%8),0,0,sourceImage.getWidth(null)-(sourceImage.getWidth(null)%8),sourceImage.getHeight(null)-(sourceImage.getHeight(null)%8), null);
        int bankA[]={0,0,0, 0,0,255, 255,0,0, 255,0,255, 0,255,0, 0,255,255, 255,255,0, 255,255,255,
        		0,0,0, 0,0,255, 255,0,0, 255,0,255, 0,255,0, 0,255,255, 255,255,0, 255,255,255};
        int bankb[]={0,0,0, 0,0,192, 192,0,0, 192,0,192, 0,192,0, 0,192,192, 192,192,0, 192,192,192,
        		0,0,0, 0,0,192, 192,0,0, 192,0,192, 0,192,0, 0,192,192, 192,192,0, 192,192,192};
        int bankC[]={0,0,0, 0,0,255, 255,0,0, 255,0,255, 0,255,0, 0,255,255, 255,255,0, 255,255,255,
        		0,0,0, 0,0,192, 192,0,0, 192,0,192, 0,192,0, 0,192,192, 192,192,0, 192,192,192};
        // 56 pairs, each inside entries 0..7 or inside 8..15, so no pair mixes the two halves.
        int pals[]={0,1,0,2,0,3,0,4,0,5,0,6,0,7,
        		1,2,1,3,1,4,1,5,1,6,1,7,2,3,2,4,2,5,2,6,2,7,3,4,3,5,3,6,3,7,4,5,4,6,4,7,5,6,5,7,6,7,
        		8,9,8,10,8,11,8,12,8,13,8,14,8,15,9,10,9,11,9,12,9,13,9,14,9,15,
        		10,11,10,12,10,13,10,14,10,15,11,12,11,13,11,14,11,15,12,13,12,14,12,15,13,14,13,15,14,15};
        // All 120 pairs of the 16 entries.
        int paltest[]={0,1,0,2,0,3,0,4,0,5,0,6,0,7,0,8,0,9,0,10,0,11,0,12,0,13,0,14,0,15,
        		1,2,1,3,1,4,1,5,1,6,1,7,1,8,1,9,1,10,1,11,1,12,1,13,1,14,1,15,
        		2,3,2,4,2,5,2,6,2,7,2,8,2,9,2,10,2,11,2,12,2,13,2,14,2,15,
        		3,4,3,5,3,6,3,7,3,8,3,9,3,10,3,11,3,12,3,13,3,14,3,15,
        		4,5,4,6,4,7,4,8,4,9,4,10,4,11,4,12,4,13,4,14,4,15,
        		5,6,5,7,5,8,5,9,5,10,5,11,5,12,5,13,5,14,5,15,
        		6,7,6,8,6,9,6,10,6,11,6,12,6,13,6,14,6,15,
        		7,8,7,9,7,10,7,11,7,12,7,13,7,14,7,15,
        		8,9,8,10,8,11,8,12,8,13,8,14,8,15,
        		9,10,9,11,9,12,9,13,9,14,9,15,
        		10,11,10,12,10,13,10,14,10,15,
        		11,12,11,13,11,14,11,15,
        		12,13,12,14,12,15,
        		13,14,13,15,
        		14,15};
        int pal[]={144,95,37, 172,234,136, 187,119,109, 122,191,199, 140,62,52, 62,49,162, 124,112,218, 128,128,128,
        		141,71,179, 104,169,65, 171,171,171, 87,66,0, 84,84,84, 208,220,113, 255,255,255, 0,0,0};
        int palb[]={0,0,0, 62,184,73, 116,208,125, 89,85,224, 128,118,241, 185,94,81, 101,219,239, 219,101,89,
        		255,137,125, 204,195,94, 222,208,135, 58,162,65, 183,102,181, 204,204,204, 255,255,255, 0,0,0};
        // 121 colours: 16 on the first two rows, then 15 on each following pair of rows.
        int palf[]={0,0,0, 32,32,32, 93,8,0, 0,55,70, 93,0,109, 0,78,0, 32,17,109, 32,47,0,
        		93,16,0, 62,31,0, 1,62,0, 93,1,32, 0,63,32, 0,48,109, 62,1,109, 0,70,0,
        		64,64,64, 125,40,25, 3,87,102, 125,18,141, 3,110,0, 64,49,141, 64,79,0, 125,48,0,
        		94,63,0, 33,94,0, 125,33,64, 3,95,64, 3,80,141, 94,33,141, 3,102,25,
        		96,96,96, 156,72,57, 35,119,134, 156,50,172, 35,142,19, 96,81,172, 96,111,19, 156,80,19,
        		126,95,19, 65,126,19, 156,65,96, 35,127,96, 35,112,172, 126,65,172, 35,134,57,
        		128,128,128, 188,104,89, 67,151,166, 188,82,204, 67,173,51, 128,113,204, 128,142,51, 188,111,51,
        		158,127,51, 97,158,51, 188,97,128, 67,158,128, 67,144,204, 158,97,204, 67,166,89,
        		159,159,159, 220,136,121, 99,183,198, 220,113,236, 99,205,83, 159,144,236, 159,174,83, 220,143,83,
        		190,159,83, 129,190,83, 220,128,159, 99,190,159, 99,175,236, 190,129,236, 99,198,121,
        		191,191,191, 252,168,153, 130,215,230, 252,145,255, 130,237,114, 191,176,255, 191,206,114, 252,175,114,
        		222,191,114, 161,222,114, 252,160,191, 130,222,191, 130,207,255, 222,161,255, 130,230,153,
        		223,223,223, 255,200,185, 162,247,255, 255,177,255, 162,255,146, 223,208,255, 223,238,146, 255,207,146,
        		254,223,146, 193,254,146, 255,192,223, 162,254,223, 162,239,255, 254,193,255, 162,255,185,
        		255,255,255, 255,232,217, 194,255,255, 255,209,255, 194,255,178, 255,240,255, 255,255,178, 255,239,178,
        		255,254,178, 225,255,178, 255,224,255, 194,255,255, 194,255,255, 255,225,255, 194,255,217};
        // bankC is the default. dimPalette alone picks bankb and alternatePalette alone picks
        // bankA, while both together stay on bankC. The mode blocks below override this, and the
        // later one wins if several are set.
        int[] act_pal=bankC,use_colors=pals;
        if(dimPalette&&!alternatePalette) {
        	act_pal=bankb;
        }
        if(!dimPalette&&alternatePalette) {
        	act_pal=bankA;
        }
        if(sixteenColorPairs) {
        	use_colors=paltest;
        	if(!mode28Selected) {
        		act_pal=pal;
        	}
        	else {
        		act_pal=palb;
        	}
        }
        if(threeColorBlocks) {
        	use_colors=combinationTable;
        	act_pal=pal;
        }
        if(largePalettePairs) {
        	// 121*120/2 = 7260 pairs fill colorPairs exactly.
        	int pos=0;
        	for(int q1=0;q1<121;q1++) {
        		for(int q2=0;q2<121;q2++) {
        			if(q2>q1) {
        				colorPairs[pos]=q1;
        				pos++;
        				colorPairs[pos]=q2;
        				pos++;
        			}
        		}	
        	}
        	use_colors=colorPairs;
        	act_pal=palf;
        }
        if(largePaletteTriples) {
        	int pos=0;
        	for(int q1=0;q1<121;q1++) {
        		for(int q2=0;q2<121;q2++) {
        			for(int q3=0;q3<121;q3++) {
        				// Leaving out entry 0 gives 120*119*118/6 = 280840 triples, which fill
        				// colorTriples exactly.
        				if(q2>q1&&q3>q2&&q1!=0&&q2!=0&&q3!=0) {
	        				colorTriples[pos]=q1;
	        				pos++;
	        				colorTriples[pos]=q2;
	        				pos++;
	        				colorTriples[pos]=q3;
	        				pos++;
	        				System.out.println(q1+" "+q2+" "+q3);
        				}
        			}
        		}	
        	}
        	use_colors=colorTriples;
        	act_pal=palf;
        }

		if(threeColorBlocks||largePaletteTriples) {
        	// Find the most frequent colour and move it to palette entry 7 as the background
	        HAM_convert.paletteSize=16;
	        if(largePaletteTriples) {
	        	HAM_convert.paletteSize=121;
	        }
	        int[] addcount=new int[HAM_convert.paletteSize];
	        	
	        for(int x=0;x<buffimage.getWidth();x++) {
	        	for(int y=0;y<buffimage.getHeight();y++) {
					int tempColor = buffimage.getRGB(x,y);
					Color ccl;
					ccl = new Color(tempColor);
					int r = ccl.getRed();
					int g = ccl.getGreen();
					int b = ccl.getBlue();
					int col = nearestPaletteIndex(r, g, b, act_pal);
					addcount[col]++;
	        	}
	        }
	        int maxnum=0;
	        for(int c=0;c<(HAM_convert.paletteSize);c++) {
	        	if(addcount[c]>addcount[maxnum]) {
	        		maxnum=c;
	        	}
	        }
	        
	        System.out.println("background color: "+act_pal[maxnum*3]+","+act_pal[maxnum*3+1]+","+act_pal[maxnum*3+2]);
	        logMessage("Background color: "+act_pal[maxnum*3]+","+act_pal[maxnum*3+1]+","+act_pal[maxnum*3+2]);
	        // Entry 7 (ints 21..23) is the background slot. Swapping rather than overwriting keeps
	        // every colour in the palette; if maxnum is 7 nothing changes. act_pal is a literal
	        // built in this call, so the swap does not outlive it.
	        int ts1=act_pal[21];
	        int ts2=act_pal[22];
	        int ts3=act_pal[23];
	        act_pal[21]=act_pal[maxnum*3];
	        act_pal[22]=act_pal[maxnum*3+1];
	        act_pal[23]=act_pal[maxnum*3+2];
	        act_pal[maxnum*3]=ts1;
	        act_pal[maxnum*3+1]=ts2;
	        act_pal[maxnum*3+2]=ts3;
        }
        
        // Ints per candidate in use_colors: 3 for triples, 2 for pairs.
        int altIndex=3;
        if(!threeColorBlocks&&!largePaletteTriples) {
        	altIndex=2;
        }
        
        
        int blockHeight;
		// Block height is 1 row, 2 rows (doubleLineBlocks or plus4DoubleLineBlocks), or 8.
		if(singleLineBlocks||doubleLineBlocks||plus4DoubleLineBlocks) {
			if(singleLineBlocks) {
				blockHeight=1;
			}
			else {
				blockHeight=2;
			}
		}
		else {
			blockHeight=8;
		}
		int blockWidth=8;
		// The 4 working pixels become 8 once the output doubles them.
		if(threeColorBlocks||largePaletteTriples) {
			blockWidth=4;
		}
		
        // Holds one chosen candidate index per block. Both sizes divide evenly: the height is a
        // multiple of 8 and the width a multiple of blockWidth.
        int[][] areas = new int[buffimage.getWidth()/blockWidth][buffimage.getHeight()/blockHeight];
        System.out.println(act_pal.length+" "+act_pal.length/3);
        // From here paletteSize equals the colour count of each candidate's cols: 2 for pairs, 4 for a
        // triple plus background. The per-block count below switches it to 16 or 121 and restores
        // it.
        HAM_convert.paletteSize=2;
        if(threeColorBlocks||largePaletteTriples) {
        	HAM_convert.paletteSize=4;
        }
        System.out.println(use_colors.length/2);
        for(int y=0;y<buffimage.getHeight();y+=blockHeight) {
        	System.out.println(y+"/"+buffimage.getHeight());
        	// Progress by row: y=100 of 200 shows 50%.
        	int perc=(y*100)/buffimage.getHeight();
        	progressLabel.setText(perc+"%");
        	for(int x=0;x<buffimage.getWidth();x+=blockWidth) {
        		// The block's most frequent palette colour; candidates lacking it are skipped.
        		// Other modes use -1, which disables the skip.
        		int start_color=0;
        		if(threeColorBlocks||largePalettePairs||largePaletteTriples) {
	        		int storedPSize=HAM_convert.paletteSize;
	        		HAM_convert.paletteSize=16;
	        		if(largePalettePairs||largePaletteTriples) {
	        			HAM_convert.paletteSize=121;
	        		}
	        		int[] addcount=new int[HAM_convert.paletteSize];
	        		for(int u=0;u<blockHeight;u++) {
	        			for(int v=0;v<blockWidth;v++) {
	        				int tempColor = buffimage.getRGB(x+v,y+u);
							Color ccl;
							ccl = new Color(tempColor);
							int r = ccl.getRed();
							int g = ccl.getGreen();
							int b = ccl.getBlue();
							int col = nearestPaletteIndex(r, g, b, act_pal);
							addcount[col]++;
	        			}
	        		}
	        		if(threeColorBlocks||largePaletteTriples) {
	        			// Entry 7 holds the background, which every triple already gets as its
	        			// fourth colour, so it may not be the start colour.
	        			addcount[7]=0;
	        		}
	        		int maxnum=0;
	        		for(int c=0;c<(HAM_convert.paletteSize);c++) {
	        			if(addcount[c]>addcount[maxnum]) {
	        				maxnum=c;
	        			}
	        		}
	        		start_color=maxnum;
	        		HAM_convert.paletteSize=storedPSize;
        		}
        		else {
        			start_color=-1;
        		}
				int[] storeCol=new int[use_colors.length/altIndex];
				for(int g=0;g<storeCol.length;g++) {
					storeCol[g]=0;
				}
				for(int q=0;q<use_colors.length/altIndex;q++) {
					int altSize=2;
					if(threeColorBlocks||largePaletteTriples) {
						altSize=3;
					}
					// Only largePalettePairs can make this test true. A skipped candidate gets a
					// cost no scored block reaches, so it is never chosen over a scored one.
					if((threeColorBlocks||largePalettePairs||largePaletteTriples)&&(!(threeColorBlocks||largePaletteTriples)&&!(use_colors[altSize*q]==start_color||use_colors[altSize*q+1]==start_color))) {
						storeCol[q]=999999999;
					}
					else if((threeColorBlocks||largePaletteTriples)&&!(use_colors[altSize*q]==start_color||use_colors[altSize*q+1]==start_color||use_colors[altSize*q+2]==start_color)) {
						storeCol[q]=999999999;
					}
					else {
						int[] cols;
						if(!threeColorBlocks&&!largePaletteTriples) {
							cols=new int[] {act_pal[3*use_colors[2*q]],act_pal[3*use_colors[2*q]+1],act_pal[3*use_colors[2*q]+2],act_pal[3*use_colors[2*q+1]],act_pal[3*use_colors[2*q+1]+1],act_pal[3*use_colors[2*q+1]+2]};
						}
						else {
							cols=new int[] {act_pal[3*use_colors[3*q]],act_pal[3*use_colors[3*q]+1],act_pal[3*use_colors[3*q]+2],act_pal[3*use_colors[3*q+1]],act_pal[3*use_colors[3*q+1]+1],act_pal[3*use_colors[3*q+1]+2],act_pal[3*use_colors[3*q+2]],act_pal[3*use_colors[3*q+2]+1],act_pal[3*use_colors[3*q+2]+2],act_pal[21],act_pal[22],act_pal[23]};
						}
						for(int u=0;u<blockHeight;u++) {
							for(int v=0;v<blockWidth;v++) {
								int tempColor = buffimage.getRGB(x+v,y+u);
								Color ccl;
								ccl = new Color(tempColor);
								int r = ccl.getRed();
								int g = ccl.getGreen();
								int b = ccl.getBlue();
								if(errorDiffusion&&orderedDither) {
									// Ordered dithering with the 4x4 threshold matrix
									int increment=(int) (3.764705882352941*ditherMatrix[(x+v)%4][(u+y)%4]);
									r+=increment;
									g+=increment;
									b+=increment;
								}

								int col = nearestPaletteIndex(r, g, b, cols);
								int corrR = cols[3*col];
								int corrG = cols[3*col+1];
								int corrB = cols[3*col+2];
								// Weighted cost of 3R+4G+2B on absolute errors; an error of
								// (10,-5,4) adds 30+20+8=58. The lowest total over the block wins.
								storeCol[q]+=3*Math.abs(r-corrR)+4*Math.abs(g-corrG)+2*Math.abs(b-corrB);
								int px=(x+v);
								int py=(y+u);
								// Diffusion here stays inside the block because of the v and u
								// bounds, so the restore below returns buffimage to its original
								// pixels and every candidate is scored from the same start.
								if(errorDiffusion&&!orderedDither) {
									// Floyd-Steinberg error diffusion within the block
									double errR=1.0*(r-corrR);
									double errG=1.0*(g-corrG);
									double errB=1.0*(b-corrB);
									if(v<blockWidth-1) {
										int tempColor2 = buffimage.getRGB(px+1,py);
										Color ccl2 = new Color(tempColor2);
										int r2 = ccl2.getRed();
										int g2 = ccl2.getGreen();
										int b2i = ccl2.getBlue();
										int corrR2 = (int) (r2+7.0*(errR/16));
										int corrG2 = (int) (g2+7.0*(errG/16));
										int corrB2 = (int) (b2i+7.0*(errB/16));
										if(corrR2<0) {
											corrR2=0;
										}
										if(corrR2>255) {
											corrR2=255;
										}
										if(corrG2<0) {
											corrG2=0;
										}
										if(corrG2>255) {
											corrG2=255;
										}
										if(corrB2<0) {
											corrB2=0;
										}
										if(corrB2>255) {
											corrB2=255;
										}
										ccl2 = new Color(corrR2,corrG2,corrB2);
										buffimage.setRGB(px+1,py,ccl2.getRGB());
									}
									if(v>0&&u<blockHeight-1) {
										int tempColor2 = buffimage.getRGB(px-1,py+1);
										Color ccl2 = new Color(tempColor2);
										int r2 = ccl2.getRed();
										int g2 = ccl2.getGreen();
										int b2i = ccl2.getBlue();
										int corrR2 = (int) (r2+3.0*(errR/16));
										int corrG2 = (int) (g2+3.0*(errG/16));
										int corrB2 = (int) (b2i+3.0*(errB/16));
										if(corrR2<0) {
											corrR2=0;
										}
										if(corrR2>255) {
											corrR2=255;
										}
										if(corrG2<0) {
											corrG2=0;
										}
										if(corrG2>255) {
											corrG2=255;
										}
										if(corrB2<0) {
											corrB2=0;
										}
										if(corrB2>255) {
											corrB2=255;
										}
										ccl2 = new Color(corrR2,corrG2,corrB2);
										buffimage.setRGB(px-1,py+1,ccl2.getRGB());
									}
									if(u<blockHeight-1) {
										int tempColor2 = buffimage.getRGB(px,py+1);
										Color ccl2 = new Color(tempColor2);
										int r2 = ccl2.getRed();
										int g2 = ccl2.getGreen();
										int b2i = ccl2.getBlue();
										int corrR2 = (int) (r2+5.0*(errR/16));
										int corrG2 = (int) (g2+5.0*(errG/16));
										int corrB2 = (int) (b2i+5.0*(errB/16));
										if(corrR2<0) {
											corrR2=0;
										}
										if(corrR2>255) {
											corrR2=255;
										}
										if(corrG2<0) {
											corrG2=0;
										}
										if(corrG2>255) {
											corrG2=255;
										}
										if(corrB2<0) {
											corrB2=0;
										}
										if(corrB2>255) {
											corrB2=255;
										}
										ccl2 = new Color(corrR2,corrG2,corrB2);
										buffimage.setRGB(px,py+1,ccl2.getRGB());
									}
									if(v<blockWidth-1&&u<blockHeight-1) {
										int tempColor2 = buffimage.getRGB(px+1,py+1);
										Color ccl2 = new Color(tempColor2);
										int r2 = ccl2.getRed();
										int g2 = ccl2.getGreen();
										int b2i = ccl2.getBlue();
										int corrR2 = (int) (r2+(errR/16));
										int corrG2 = (int) (g2+(errG/16));
										int corrB2 = (int) (b2i+(errB/16));
										if(corrR2<0) {
											corrR2=0;
										}
										if(corrR2>255) {
											corrR2=255;
										}
										if(corrG2<0) {
											corrG2=0;
										}
										if(corrG2>255) {
											corrG2=255;
										}
										if(corrB2<0) {
											corrB2=0;
										}
										if(corrB2>255) {
											corrB2=255;
										}
										ccl2 = new Color(corrR2,corrG2,corrB2);
										buffimage.setRGB(px+1,py+1,ccl2.getRGB());
									}
								}
							}
						}
						// Restore the block from the unaltered copy before the next candidate
						gr.drawImage(originalImage,x,y,x+blockWidth,y+blockHeight,x,y,x+blockWidth,y+blockHeight,null);
				}
			}
				// Ties keep the earlier candidate. If every candidate was skipped, candidate 0 is
				// used.
				int choice=0;
				for(int i=0;i<storeCol.length;i++) {
					if(storeCol[i]<storeCol[choice]) {
						choice=i;
					}
				}
				areas[x/blockWidth][y/blockHeight]=choice;			
    		}
        }
        
        int cc1;
        int cc2;

        // The search pass left buffimage equal to originalImage, so this pass starts from
        // unaltered pixels and diffuses error again while writing imgout.
        for(int y2=0;y2<buffimage.getHeight();y2+=blockHeight) {
        	System.out.println(y2+"/"+buffimage.getHeight());
        	for(int z=0;z<buffimage.getWidth();z+=blockWidth) {
        		cc1=use_colors[(areas[z/blockWidth][y2/blockHeight])*altIndex];
        		cc2=use_colors[(areas[z/blockWidth][y2/blockHeight])*altIndex+1];
        		int[] cols=new int[] {act_pal[3*cc1],act_pal[3*cc1+1],act_pal[3*cc1+2],act_pal[3*cc2],act_pal[3*cc2+1],act_pal[3*cc2+2]};
				if(threeColorBlocks||largePaletteTriples) {
					// cc2 is kept from above, and the fourth colour is always the background in
					// entry 7.
					cc1=use_colors[(areas[z/blockWidth][y2/blockHeight])*altIndex];
					int cc3=use_colors[(areas[z/blockWidth][y2/blockHeight])*altIndex+2];
					cols=new int[] {act_pal[3*cc1],act_pal[3*cc1+1],act_pal[3*cc1+2],act_pal[3*cc2],act_pal[3*cc2+1],act_pal[3*cc2+2],act_pal[3*cc3],act_pal[3*cc3+1],act_pal[3*cc3+2],act_pal[21],act_pal[22],act_pal[23]};
				}
        		for(int b=0;b<blockHeight;b++) {
					for(int a=0;a<blockWidth;a++) {
						int tempColor = buffimage.getRGB(z+a,y2+b);
						Color cclo = new Color(tempColor);
						int r = cclo.getRed(); 
						int g = cclo.getGreen();
						int bo = cclo.getBlue();
						if(errorDiffusion&&orderedDither) {
							int increment=(int) (3.764705882352941*ditherMatrix[(z+a)%4][(b+y2)%4]);
							r+=increment;
							g+=increment;
							bo+=increment;
						}
						int col = nearestPaletteIndex(r, g, bo, cols);
						int corrR = cols[3*col];
						int corrG = cols[3*col+1];
						int corrB = cols[3*col+2];
						cclo = new Color(corrR,corrG,corrB);
						int ty=cclo.getRGB();

						if(blockWidth==8) {
							imgout.setRGB(z+a,y2+b,ty);
						}
						else {
							// Working x=5 fills output columns 10 and 11.
							imgout.setRGB(((z+a)<<1),(y2+b),ty);
							imgout.setRGB(((z+a)<<1)+1,(y2+b),ty);
						}
						int px=(z+a);
						int py=(y2+b);
						if(errorDiffusion&&!orderedDither) {
							// Error may cross into a neighbouring block that uses the same colours
							double errR=1.0*(r-corrR);
							double errG=1.0*(g-corrG);
							double errB=1.0*(bo-corrB);
							int col2=-1;
							int col3=-1,col4=-1,col5=-1;
							if((z/blockWidth+1<buffimage.getWidth()/blockWidth)) {
								col2=(areas[(z/blockWidth+1)][(y2/blockHeight)]);
							}
							if((z/blockWidth-1>=0)&&(y2/blockHeight+1<buffimage.getHeight()/blockHeight)) {
								col3=(areas[(z/blockWidth-1)][(y2/blockHeight+1)]);
							}
							if((y2/blockHeight+1<buffimage.getHeight()/blockHeight)) {
								col4=(areas[(z/blockWidth)][(y2/blockHeight+1)]);
							}
							if((z/blockWidth+1<buffimage.getWidth()/blockWidth)&&((y2/blockHeight+1<buffimage.getHeight()/blockHeight))) {
								col5=(areas[(z/blockWidth+1)][(y2/blockHeight+1)]);
							}
							// Error crosses a block edge only into a neighbour that chose the same
							// candidate; a neighbour outside the image leaves col2..col5 at -1,
							// which never equals a chosen index.
							if(a<blockWidth-1||col2==areas[z/blockWidth][y2/blockHeight]) {
								int tempColor2 = buffimage.getRGB(px+1,py);
								Color ccl2 = new Color(tempColor2);
								int r2 = ccl2.getRed();
								int g2 = ccl2.getGreen();
								int b2i = ccl2.getBlue();
								int corrR2 = (int) (r2+7.0*(errR/16));
								int corrG2 = (int) (g2+7.0*(errG/16));
								int corrB2 = (int) (b2i+7.0*(errB/16));
								if(corrR2<0) {
									corrR2=0;
								}
								if(corrR2>255) {
									corrR2=255;
								}
								if(corrG2<0) {
									corrG2=0;
								}
								if(corrG2>255) {
									corrG2=255;
								}
								if(corrB2<0) {
									corrB2=0;
								}
								if(corrB2>255) {
									corrB2=255;
								}
								ccl2 = new Color(corrR2,corrG2,corrB2);
								buffimage.setRGB(px+1,py,ccl2.getRGB());
							}
							if((a>0&&b<blockHeight-1)||col3==areas[z/blockWidth][y2/blockHeight]) {
								int tempColor2 = buffimage.getRGB(px-1,py+1);
								Color ccl2 = new Color(tempColor2);
								int r2 = ccl2.getRed();
								int g2 = ccl2.getGreen();
								int b2i = ccl2.getBlue();
								int corrR2 = (int) (r2+3.0*(errR/16));
								int corrG2 = (int) (g2+3.0*(errG/16));
								int corrB2 = (int) (b2i+3.0*(errB/16));
								if(corrR2<0) {
									corrR2=0;
								}
								if(corrR2>255) {
									corrR2=255;
								}
								if(corrG2<0) {
									corrG2=0;
								}
								if(corrG2>255) {
									corrG2=255;
								}
								if(corrB2<0) {
									corrB2=0;
								}
								if(corrB2>255) {
									corrB2=255;
								}
								ccl2 = new Color(corrR2,corrG2,corrB2);
								buffimage.setRGB(px-1,py+1,ccl2.getRGB());
							}
							if(b<blockHeight-1||col4==areas[z/blockWidth][y2/blockHeight]) {
								int tempColor2 = buffimage.getRGB(px,py+1);
								Color ccl2 = new Color(tempColor2);
								int r2 = ccl2.getRed();
								int g2 = ccl2.getGreen();
								int b2i = ccl2.getBlue();
								int corrR2 = (int) (r2+5.0*(errR/16));
								int corrG2 = (int) (g2+5.0*(errG/16));
								int corrB2 = (int) (b2i+5.0*(errB/16));
								if(corrR2<0) {
									corrR2=0;
								}
								if(corrR2>255) {
									corrR2=255;
								}
								if(corrG2<0) {
									corrG2=0;
								}
								if(corrG2>255) {
									corrG2=255;
								}
								if(corrB2<0) {
									corrB2=0;
								}
								if(corrB2>255) {
									corrB2=255;
								}
								ccl2 = new Color(corrR2,corrG2,corrB2);
								buffimage.setRGB(px,py+1,ccl2.getRGB());
							}
							if((a<blockWidth-1&&b<blockHeight-1)||col5==areas[z/blockWidth][y2/blockHeight]) {
								int tempColor2 = buffimage.getRGB(px+1,py+1);
								Color ccl2 = new Color(tempColor2);
								int r2 = ccl2.getRed();
								int g2 = ccl2.getGreen();
								int b2i = ccl2.getBlue();
								int corrR2 = (int) (r2+(errR/16));
								int corrG2 = (int) (g2+(errG/16));
								int corrB2 = (int) (b2i+(errB/16));
								if(corrR2<0) {
									corrR2=0;
								}
								if(corrR2>255) {
									corrR2=255;
								}
								if(corrG2<0) {
									corrG2=0;
								}
								if(corrG2>255) {
									corrG2=255;
								}
								if(corrB2<0) {
									corrB2=0;
								}
								if(corrB2>255) {
									corrB2=255;
								}
								ccl2 = new Color(corrR2,corrG2,corrB2);
								buffimage.setRGB(px+1,py+1,ccl2.getRGB());
							}
						}
					}
				}
        	}
        }
        // The path needs a dot: photo.jpg becomes photo_output.png. Without one, lastIndexOf gives
        // -1 and substring throws.
        int dotPos=filePath.lastIndexOf(".");
        String basePath=filePath.substring(0,dotPos);
        String outputPath=basePath+"_output"+".png";
        File outputFile=new File(outputPath);
        
		try {
			javax.imageio.ImageIO.write(imgout, "png", outputFile);
		} catch (IOException e) {
			logMessage("Unable to write "+outputPath);
			return;
		}
		System.out.println("File '"+outputPath+"' written.");
		if(!silent) {
        	JOptionPane.showMessageDialog(frame, "Conversion completed");
        }
    }	

	// Each column is cut into blocks of 3 rows; the block's averaged color is split
	// into one red, one green and one blue row, rotated by the column index.
	private void convertAveraged() {
        Image image = sourceImage;
        // Drawing into a TYPE_INT_RGB buffer drops alpha, and all edits go to this copy rather
        // than sourceImage.
        BufferedImage bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D bGr = bimage.createGraphics();
        bGr.drawImage(image, 0, 0, null);
        
        for (int i = 0; i < bimage.getWidth(); i++) {
			for (int j = 0; j < bimage.getHeight(); j+=3) {
				// All three rows are read before any write in this block, and the next block
				// starts at j+3, so averages always use source pixels.
				int rgb1 = bimage.getRGB(i, j);
				// At the bottom edge a short block repeats its last real row, so the sum still
				// divides by 3: with height 10, the block at j=9 uses row 9 three times.
				int rgb2 = j+1 < bimage.getHeight() ? bimage.getRGB(i, j+1) : rgb1;
				int rgb3 = j+2 < bimage.getHeight() ? bimage.getRGB(i, j+2) : rgb2;
				
				Color row1 = new Color (rgb1);
				Color row2 = new Color (rgb2);
				Color row3 = new Color (rgb3);
				
				// Integer division truncates: (10+11+11)/3 gives 10.
				int r = (row1.getRed() + row2.getRed() + row3.getRed()) / 3;
				int g = (row1.getGreen() + row2.getGreen() + row3.getGreen()) / 3;
				int b = (row1.getBlue() + row2.getBlue() + row3.getBlue()) / 3;
				
				r = nearestGrayLevel(r, 64);
	        	g = nearestGrayLevel(g, 64);
	        	b = nearestGrayLevel(b, 64);
	        	
	        	// Column i puts red at offset i%3, green at (i+1)%3 and blue at (i+2)%3. Column 4
	        	// gives red at j+1, green at j+2 and blue at j. The three offsets always differ,
	        	// so each row gets one channel. The bounds checks drop rows that fall past the
	        	// image.
	        	if (j + (i % 3) < bimage.getHeight()) {
		        	Color outputColor = new Color(r, 0, 0);
		        	bimage.setRGB(i, j + (i % 3), outputColor.getRGB());
	        	}
	        	if (j + ((i+1) % 3) < bimage.getHeight()) {
	        		Color outputColor = new Color(0, g, 0);
	        		bimage.setRGB(i, j + ((i+1) % 3), outputColor.getRGB());
	        	}
	        	if (j + ((i+2) % 3) < bimage.getHeight()) {
	        		Color outputColor = new Color(0, 0, b);
	        		bimage.setRGB(i, j + ((i+2) % 3), outputColor.getRGB());
	        	}
			}
		}

		// For "photo.jpg" the output is "photo_output.png". filePath must contain a '.'.
		int pointpos = filePath.lastIndexOf(".");
		String baseFile = filePath.substring(0,pointpos);
		String outputPath = baseFile + "_output.png";
        File output = new File(outputPath);
        try {
			ImageIO.write(bimage, "png", output);
		} catch (IOException e) {
			logMessage("Unable to write "+outputPath);
			return;
		}
        System.out.println("File '" + outputPath + "' written.");
        if (!silent) JOptionPane.showMessageDialog(frame, "Conversion completed");
	}

	// Same row layout as convertAveraged, but each row keeps its own pixel's
	// quantized channel instead of the block average.
	private void convertQuantized() {
        Image image = sourceImage;
        BufferedImage bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D bGr = bimage.createGraphics();
        bGr.drawImage(image, 0, 0, null);
        
        for (int i = 0; i < bimage.getWidth(); i++) {
			for (int j = 0; j < bimage.getHeight(); j+=3) {
				int rgb1 = bimage.getRGB(i, j);
				int rgb2 = j+1 < bimage.getHeight() ? bimage.getRGB(i, j+1) : rgb1;
				int rgb3 = j+2 < bimage.getHeight() ? bimage.getRGB(i, j+2) : rgb2;
				
				Color row1 = new Color (rgb1);
				Color row2 = new Color (rgb2);
				Color row3 = new Color (rgb3);
				
				int r = (row1.getRed() + row2.getRed() + row3.getRed()) / 3;
				int g = (row1.getGreen() + row2.getGreen() + row3.getGreen()) / 3;
				int b = (row1.getBlue() + row2.getBlue() + row3.getBlue()) / 3;
				
				nearestGrayLevel(r, 64);
	        	nearestGrayLevel(g, 64);
	        	nearestGrayLevel(b, 64);
	        	
			    if (j + (i % 3) < bimage.getHeight()) {
		        	// This row is read before its own write. The earlier branches in this block
		        	// wrote only other rows, so its original color is still there.
		        	Color oldColor = new Color(bimage.getRGB(i, j + (i % 3)));
		        	r = nearestGrayLevel(oldColor.getRed(), 64);
		        	
		        	Color outputColor = new Color(r, 0, 0);
		        	bimage.setRGB(i, j + (i % 3), outputColor.getRGB());
	        	}

	        	if (j + ((i+1) % 3) < bimage.getHeight()) {
	        		Color oldColor = new Color(bimage.getRGB(i, j + ((i+1) % 3)));
		        	g = nearestGrayLevel(oldColor.getGreen(), 64);
		        	
		        	Color outputColor = new Color(0, g, 0);
	        		bimage.setRGB(i, j + ((i+1) % 3), outputColor.getRGB());
	        	}
	        	
	        	if (j + ((i+2) % 3) < bimage.getHeight()) {
	        		Color oldColor = new Color(bimage.getRGB(i, j + ((i+2) % 3)));
		        	b = nearestGrayLevel(oldColor.getBlue(), 64);
		        	
		        	Color outputColor = new Color(0, 0, b);
		        	bimage.setRGB(i, j + ((i+2) % 3), outputColor.getRGB());
	        	}
			}
		}

		int pointpos = filePath.lastIndexOf(".");
		String baseFile = filePath.substring(0,pointpos);
		String outputPath = baseFile + "_output.png";
        File output = new File(outputPath);
        try {
			ImageIO.write(bimage, "png", output);
		} catch (IOException e) {
			logMessage("Unable to write "+outputPath);
			return;
		}
        System.out.println("File '" + outputPath + "' written.");
        if (!silent) JOptionPane.showMessageDialog(frame, "Conversion completed");
		
	}

    //--------------------------------------------------
    // Convert source image to target colorspace
    // and save an image
    //--------------------------------------------------
    private void convertColorspace(int r, int g, int b) {

        // r, g and b are bits per channel. sourceImage must be fully loaded: getWidth(null) and
        // getHeight(null) return -1 while the size is unknown, and the BufferedImage constructor
        // rejects sizes below 1. TYPE_INT_RGB has no alpha, so any transparency in the source is
        // flattened onto the buffer's initial black.
        BufferedImage bi = new BufferedImage(sourceImage.getWidth(null), sourceImage.getHeight(null),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bi.createGraphics();
        g2d.drawImage(sourceImage, 0, 0, null);

        // The bit counts are joined without separators, so r = 3, g = 3, b = 2 logs "RGB332".
        logMessage("Target colorspace: RGB" + r + g + b);

        for (int y = 0; y < bi.getHeight(); y++) {
            for (int x = 0; x < bi.getWidth(); x++) {
                
                Color color = new Color(bi.getRGB(x, y));
                int red = color.getRed();
                int green = color.getGreen();
                int blue = color.getBlue();

                int redBase, greenBase, blueBase;
                // One quantisation step per channel is 255 / (2^bits - 1), truncated. Example: 3
                // bits give 255 / 7 = 36.43, stored as 36. With 0 bits the divisor is 0, the
                // double result is Infinity and the cast yields Integer.MAX_VALUE. These values
                // only feed the branches for more than 2 bits.
                redBase = (int)(255.0d / ((Math.pow(2.0d, r)) - 1.0d));
                greenBase = (int)(255.0d / ((Math.pow(2.0d, g)) - 1.0d));
                blueBase = (int)(255.0d / ((Math.pow(2.0d, b)) - 1.0d));

                // Ordered dithering runs only when both flags are set. The error-diffusion passes
                // below need orderedDither false, so the two never combine. With errorDiffusion
                // false no dithering is done and each channel is only rounded by nearestGrayLevel.
                if (errorDiffusion && orderedDither) {
                    if (r > 2) {
                        // bayerMatrix is read as eight rows of eight, with row x & 7 and column y
                        // & 7, so it must hold at least 64 entries and the pattern repeats every 8
                        // pixels both ways. The entry is scaled by one quantisation step over 65.
                        // Example: 3 bits give a step of 36, so each matrix unit adds about 0.55.
                        // The sum is not clamped before nearestGrayLevel.
                        red = (int) (red + (redBase / 65.0d) * bayerMatrix[((x & 7) << 3) + (y & 7)]);
                    } else if (r == 2) {
                        // With 2 bits the levels are 0, 85, 170 and 255, and 1.3076923... is 85 /
                        // 65. The channel's offset inside its 85-wide band is tested against the
                        // scaled matrix entry to pick the lower or upper level of that band.
                        // Example: red 100 sits 15 into the middle band and becomes 170 only if 15
                        // >= 1.3077 times the entry, otherwise 85.
                        if (red < 85) {
                            red = red >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 85 : 0;
                        } else if (red >= 85 && red < 170) {
                            red = (red - 85) >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 170 : 85;
                        } else {
                            red = (red - 170) >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 255 : 170;
                        }
                    } else {
                        // With 1 bit or fewer the channel is thresholded straight to 0 or 255
                        // against a 4x4 pattern that repeats every 4 pixels, so ditherMatrix must
                        // be at least 4 by 4.
                        red = red >= 15.0d * ditherMatrix[x % 4][y % 4] ? 255 : 0;
                    }
                    if (g > 2) {
                        green = (int) (green + (greenBase / 65.0d) * bayerMatrix[((x & 7) << 3) + (y & 7)]);
                    } else if (g == 2) {
                        if (green < 85) {
                            green = green >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 85 : 0;
                        } else if (green >= 85 && green < 170) {
                            green = (green - 85) >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 170 : 85;
                        } else {
                            green = (green - 170) >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 255 : 170;
                        }
                    } else {
                        green = green >= 15.0d * ditherMatrix[x % 4][y % 4] ? 255 : 0;
                    }
                    if (b > 2) {
                        blue = (int) (blue + (blueBase / 65.0d) * bayerMatrix[((x & 7) << 3) + (y & 7)]);                        
                    } else if (b == 2) {
                        if (blue < 85) {
                            blue = blue >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 85 : 0;
                        } else if (blue >= 85 && blue < 170) {
                            blue = (blue - 85) >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 170 : 85;
                        } else {
                            blue = (blue - 170) >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 255 : 170;
                        }
                    } else {
                        blue = blue >= 15.0d * ditherMatrix[x % 4][y % 4] ? 255 : 0;
                    }
                }

                int newR, newG, newB;
                // The second argument is the level count 2^bits, for example 8 for 3 bits. The
                // result goes straight into the Color constructor, so it must lie in 0..255.
                newR = nearestGrayLevel(red, (int)Math.pow(2, r));
                newG = nearestGrayLevel(green, (int)Math.pow(2, g));
                newB = nearestGrayLevel(blue, (int)Math.pow(2, b));

                Color newColor = new Color(newR, newG, newB);
                bi.setRGB(x, y, newColor.getRGB());

                // Floyd Steinberg dithering
                if (jajuniDither == false && orderedDither == false && errorDiffusion) {

                    // The image is read and written in place, so the value quantised here already
                    // holds error pushed in from earlier pixels. Because rows run in the outer
                    // loop and columns in the inner, error only ever lands on pixels not yet
                    // visited: the right neighbour and the row below.
                    int errorR = red - newR;
                    int errorG = green - newG;
                    int errorB = blue - newB;

                    // sourceImage has the same size as bi, since bi was created from it, so these
                    // checks keep every write inside the buffer.
                    if ((x < sourceImage.getWidth(null) - 1)) {
                        Color nc = new Color(bi.getRGB(x + 1, y));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        // The Floyd-Steinberg weights 7, 3, 5 and 1 over 16 sum to 16, so the
                        // whole error is passed on unless a neighbour is off the image or clipped.
                        // Example: an error of 32 adds 14 here, 6 below-left, 10 below and 2
                        // below-right. The cast truncates toward zero.
                        nr = (int) (nr + 7.0d * (errorR / 16.0d));
                        ng = (int) (ng + 7.0d * (errorG / 16.0d));
                        nb = (int) (nb + 7.0d * (errorB / 16.0d));
                        // Clamping keeps each channel in 0..255, which the Color constructor
                        // requires; it throws IllegalArgumentException otherwise. Any error beyond
                        // the range is dropped.
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 1, y, enc.getRGB());
                    }
                    // The below-left neighbour needs x > 0, so at the left edge its 3/16 share of
                    // the error is dropped.
                    if (x > 0 && y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x - 1, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 3.0d * (errorR / 16.0d));
                        ng = (int) (ng + 3.0d * (errorG / 16.0d));
                        nb = (int) (nb + 3.0d * (errorB / 16.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x - 1, y + 1, enc.getRGB());
                    }
                    if (y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 5.0d * (errorR / 16.0d));
                        ng = (int) (ng + 5.0d * (errorG / 16.0d));
                        nb = (int) (nb + 5.0d * (errorB / 16.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x, y + 1, enc.getRGB());
                    }
                    if ((x < sourceImage.getWidth(null) - 1) && y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x + 1, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 1.0d* (errorR / 16.0d));
                        ng = (int) (ng + 1.0d* (errorG / 16.0d));
                        nb = (int) (nb + 1.0d* (errorB / 16.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 1, y + 1, enc.getRGB());
                    }
                }

                // Jarvis Judice Ninke dithering
                if (jajuniDither && orderedDither == false && errorDiffusion) {

                    // Jarvis-Judice-Ninke spreads the error over twelve pixels up to two columns
                    // and two rows away, all over 48. The weights are 7 one step right and one
                    // step down; 5 two right, one step diagonally below on either side, and two
                    // down; 3 at two across and one down and at one across and two down; 1 at two
                    // across and two down. They sum to 48. Each neighbour is guarded on its own,
                    // so near the edges part of the error is lost.
                    int errorR = red - newR;
                    int errorG = green - newG;
                    int errorB = blue - newB;

                    if ((x < sourceImage.getWidth(null) - 1)) {
                        Color nc = new Color(bi.getRGB(x + 1, y));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 7.0d * (errorR / 48.0d));
                        ng = (int) (ng + 7.0d * (errorG / 48.0d));
                        nb = (int) (nb + 7.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 1, y, enc.getRGB());
                    }
                    if (x > 0 && y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x - 1, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 5.0d * (errorR / 48.0d));
                        ng = (int) (ng + 5.0d * (errorG / 48.0d));
                        nb = (int) (nb + 5.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x - 1, y + 1, enc.getRGB());
                    }
                    if (y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 7.0d * (errorR / 48.0d));
                        ng = (int) (ng + 7.0d * (errorG / 48.0d));
                        nb = (int) (nb + 7.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x, y + 1, enc.getRGB());
                    }
                    if ((x < sourceImage.getWidth(null) - 1) && y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x + 1, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 5.0d * (errorR / 48.0d));
                        ng = (int) (ng + 5.0d * (errorG / 48.0d));
                        nb = (int) (nb + 5.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 1, y + 1, enc.getRGB());
                    }
                    if ((x < sourceImage.getWidth(null) - 2)) {
                        Color nc = new Color(bi.getRGB(x + 2, y));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 5.0d * (errorR / 48.0d));
                        ng = (int) (ng + 5.0d * (errorG / 48.0d));
                        nb = (int) (nb + 5.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 2, y, enc.getRGB());
                    }
                    if ((x < sourceImage.getWidth(null) - 2) && y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x + 2, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 3.0d * (errorR / 48.0d));
                        ng = (int) (ng + 3.0d* (errorG / 48.0d));
                        nb = (int) (nb + 3.0d* (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 2, y + 1, enc.getRGB());
                    }
                    if ((x < sourceImage.getWidth(null) - 1) && y < sourceImage.getHeight(null) - 2) {
                        Color nc = new Color(bi.getRGB(x + 1, y + 2));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 3.0d * (errorR / 48.0d));
                        ng = (int) (ng + 3.0d * (errorG / 48.0d));
                        nb = (int) (nb + 3.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 1, y + 2, enc.getRGB());
                    }
                    if (y < sourceImage.getHeight(null) - 2) {
                        Color nc = new Color(bi.getRGB(x, y + 2));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 5.0d * (errorR / 48.0d));
                        ng = (int) (ng + 5.0d * (errorG / 48.0d));
                        nb = (int) (nb + 5.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x, y + 2, enc.getRGB());
                    }
                    if (x > 0 && y < sourceImage.getHeight(null) - 2) {
                        Color nc = new Color(bi.getRGB(x - 1, y + 2));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 3.0d * (errorR / 48.0d));
                        ng = (int) (ng + 3.0d * (errorG / 48.0d));
                        nb = (int) (nb + 3.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x - 1, y + 2, enc.getRGB());
                    }
                    if (x > 1 && y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x - 2, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 3.0d * (errorR / 48.0d));
                        ng = (int) (ng + 3.0d * (errorG / 48.0d));
                        nb = (int) (nb + 3.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x - 2, y + 1, enc.getRGB());
                    }
                    if (x > 1 && y < sourceImage.getHeight(null) - 2) {
                        Color nc = new Color(bi.getRGB(x - 2, y + 2));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 1.0d * (errorR / 48.0d));
                        ng = (int) (ng + 1.0d * (errorG / 48.0d));
                        nb = (int) (nb + 1.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x - 2, y + 2, enc.getRGB());
                    }
                    if ((x < sourceImage.getWidth(null) - 2) && y < sourceImage.getHeight(null) - 2) {
                        Color nc = new Color(bi.getRGB(x + 2, y + 2));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 1.0d * (errorR / 48.0d));
                        ng = (int) (ng + 1.0d * (errorG / 48.0d));
                        nb = (int) (nb + 1.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 2, y + 2, enc.getRGB());
                    }

                }
            } // end x loop
        } // end y loop

        // filePath must contain a dot. Otherwise lastIndexOf returns -1 and substring(0, -1)
        // throws StringIndexOutOfBoundsException. Everything from the last dot on is replaced, so
        // "scan.jpg" becomes "scan_output.png". A path whose only dot is in a directory name is
        // cut at that dot.
        int fileExtStart = (filePath.lastIndexOf("."));
        String outputFile = filePath.substring(0, fileExtStart);
        outputFile += "_output.png";

        File outFile = new File(outputFile);
        try {
            // The output is always PNG whatever the input format, and an existing file of that
            // name is replaced.
            ImageIO.write(bi, "png", outFile);
        } catch (IOException e) {
            logMessage("Unable to write "+outputFile);
            return;
        }
        System.out.println("File '" + outputFile + "' written.");
        
        // When silent is set the dialog is skipped. The console line above is printed either way.
        if (silent == false)
            JOptionPane.showMessageDialog(frame, "Conversion completed");
    }

	// Splits the image into two half-height images of its even and odd lines
	private void splitFields()
	{
		int i;
		int j;
		
		int encodeWidth;
		int encodeHeight;

		// sourceImage must be fully loaded. getWidth(null) returns -1 while it is not, and
		// BufferedImage rejects a non-positive size. Drawing into TYPE_INT_RGB also drops any
		// alpha.
		BufferedImage sourceImage2 = new BufferedImage(sourceImage.getWidth(null), sourceImage.getHeight(null),BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = sourceImage2.createGraphics();
		
		BufferedImage outImage1 = new BufferedImage(sourceImage2.getWidth(null), sourceImage2.getHeight(null)/2,BufferedImage.TYPE_INT_RGB);
		BufferedImage outImage2 = new BufferedImage(sourceImage2.getWidth(null), sourceImage2.getHeight(null)/2,BufferedImage.TYPE_INT_RGB);
		
		g2.drawImage(sourceImage, 0, 0, null);
		
		// An odd last line is dropped, because each output has height/2 lines (rounded down) and
		// that line would fall outside them. For example, height 481 becomes 480 lines, 240 per
		// output.
		encodeHeight=sourceImage2.getHeight()-(sourceImage2.getHeight()%2);
		encodeWidth=sourceImage2.getWidth();
		
		for (j=0;j<encodeWidth;j++)
		{
			for (i=0;i<encodeHeight;i++)
			{
				int rgb =sourceImage2.getRGB(j,i);
				// Even source lines go to the first output and odd ones to the second. Line i
				// lands on line i/2, so lines 4 and 5 both land on line 2.
				if ((i%2)==0)
				{
					outImage1.setRGB(j, i/2, rgb);
				}
				else
				{
					outImage2.setRGB(j, i/2, rgb);
				}						
			}
		}
		
		String outputFilename1;
		String outputFilename2;
		
		// filePath must contain a dot, or substring(0, -1) throws.
		outputFilename1 = filePath.substring(0, filePath.lastIndexOf("."))+"_output1"+".png"; // filename+_output1+.png
		outputFilename2 = filePath.substring(0, filePath.lastIndexOf("."))+"_output2"+".png"; // filename+_output2+.png

		
		File file1 = new File(outputFilename1);
		File file2 = new File(outputFilename2);
		
		// A write failure is logged and ends the conversion before the message below.
		try 
		{
			ImageIO.write(outImage1, "png", file1);
		} 
		catch (IOException e) 
		{
			logMessage("Unable to write "+outputFilename1);
			return;
		}
		try 
		{
			ImageIO.write(outImage2, "png", file2);
		} 
		catch (IOException e) 
		{
			logMessage("Unable to write "+outputFilename2);
			return;
		}
		
		
		System.out.println("Files '"+outputFilename1 + "' and '" + outputFilename2 + "' written.");
		if (!silent) JOptionPane.showMessageDialog(frame, "Conversion completed");		
		
	}	

	private void quantizeAndDither(int rBits, int gBits, int bBits){

		int i, j;
		Color pixelColor;
		int colorR;
		int colorG;
		int colorB;
		
		BufferedImage sourceImage2 = new BufferedImage(sourceImage.getWidth(null), sourceImage.getHeight(null),BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = sourceImage2.createGraphics();
		
		BufferedImage quantizedImage = new BufferedImage(sourceImage2.getWidth(null), sourceImage2.getHeight(null),BufferedImage.TYPE_3BYTE_BGR);

		g2.drawImage(sourceImage, 0, 0, null);
		
		// The spinner must hold an integer. The value must not exceed 256, because the loop below
		// writes paletteRed, paletteGreen and paletteBlue up to this index and they have 256
		// slots.
		paletteSize= Integer.parseInt(colorLimitSpinner.getValue().toString());

		int[] newPalette;
		int algorithm;
		algorithm = algorithmBox.getSelectedIndex();
			
		// First, quantize to fill all display channels' depth
		int color;
		// This pass writes only to quantizedImage, which is used only to build the palette.
		// sourceImage2 keeps the original colours for the mapping pass.
		for (i=0;i<sourceImage2.getHeight();i++)
		{
			for (j=0;j<sourceImage2.getWidth();j++)
			{
				color = sourceImage2.getRGB(j,i);
				pixelColor = new Color(color);
				colorR=pixelColor.getRed();
				colorG=pixelColor.getGreen();
				colorB=pixelColor.getBlue();

				// The level count is 2 to the power of the channel bits; for example, 4 bits gives
				// 16 levels and 5 bits gives 32.
				colorR = nearestGrayLevel(colorR, (int) Math.pow(2, rBits));
				colorG = nearestGrayLevel(colorG, (int) Math.pow(2, gBits));
				colorB = nearestGrayLevel(colorB, (int) Math.pow(2, bBits));
				Color quantizedColor = new Color(colorR, colorG, colorB);
				quantizedImage.setRGB(j, i, quantizedColor.getRGB());

			}			
		}
		
		// Then, extract optimized palette
		newPalette = extractPalette(quantizedImage, paletteSize, algorithm);
		
		for (int l=0;l<paletteSize;l++)
		{
			// Round palette entries to the channel depth, too
			newPalette[l*3]=nearestGrayLevel(newPalette[l*3], (int) Math.pow(2, rBits));
			newPalette[l*3+1]=nearestGrayLevel(newPalette[l*3+1], (int) Math.pow(2, gBits));						
			newPalette[l*3+2]=nearestGrayLevel(newPalette[l*3+2], (int) Math.pow(2, bBits));
		}
		
		// Deal with duplicate colours in the palette.
		int duplicates=0;
		// Every entry is compared with every other one, so a pair is found from both sides. The
		// second hit no longer matches, because the first hit has already replaced that entry. For
		// example, a repeated (200,100,50) becomes (100,50,25) rounded to the channel depth. A
		// replaced colour is not checked again against entries already passed.
		for (int l=0;l<paletteSize;l++)
		{
			int compR = newPalette[l*3];
			int compG = newPalette[l*3+1];
			int compB = newPalette[l*3+2];
			for (int m=0;m<paletteSize;m++)
			{
				if ((m!=l)&&(compR==newPalette[m*3])&&(compG==newPalette[m*3+1])&&(compB==newPalette[m*3+2]))
				{
					duplicates++;
						// Replace the duplicate by the halved colour, rounded to the channel depth
						newPalette[m*3]=nearestGrayLevel(compR/2, (int) Math.pow(2, rBits));
						newPalette[m*3+1]=nearestGrayLevel(compG/2, (int) Math.pow(2, gBits));						
						newPalette[m*3+2]=nearestGrayLevel(compB/2, (int) Math.pow(2, bBits));
				}
			}
			
		}
		System.out.println("duplicates:"+duplicates);		
		
		// One buffer is reused for every entry; its values are copied out before the next call.
		int[] lab = new int[3];

		// These arrays hold the three values rgbToLabInt writes for each entry, whatever their
		// names say. newPalette still holds the RGB values used for output.
		for (int l=0;l<paletteSize;l++)
		{
			rgbToLabInt(newPalette[l*3], newPalette[l*3+1], newPalette[l*3+2], lab);
			paletteRed[l] = lab[0];
			paletteGreen[l] = lab[1];
			paletteBlue[l] = lab[2];
		}



		
		// Map every pixel to the palette in place; diffused errors go into the pixels still to come
		for (i=0;i<sourceImage2.getHeight();i++)
		{
			for (j=0;j<sourceImage2.getWidth();j++)
			{
				color = sourceImage2.getRGB(j,i);
				pixelColor = new Color(color);
				colorR=pixelColor.getRed();
				colorG=pixelColor.getGreen();
				colorB=pixelColor.getBlue();

				int nearest;
				// The index is used directly into newPalette, so both lookups must return a value
				// from 0 to paletteSize-1.
				if (errorDiffusion) nearest = nearestPaletteIndex(colorR, colorG, colorB, newPalette);
				else 
				{
					nearest = nearestPaletteEntry(colorR,colorG,colorB);
				}
				// sourceImage2 is TYPE_INT_RGB, so reading the pixel back returns exactly the
				// palette colour just stored.
				sourceImage2.setRGB(j, i, (new Color(newPalette[nearest*3],newPalette[nearest*3+1],newPalette[nearest*3+2])).getRGB());
				int tColor = sourceImage2.getRGB(j, i);
				Color tempColor = new Color(tColor);
				
				 
				// pixelColor was read after earlier pixels diffused into this one, so the error
				// includes error carried in from neighbours, not just this pixel's own rounding.
				int errorR = pixelColor.getRed()-tempColor.getRed();
				int errorG = pixelColor.getGreen()-tempColor.getGreen();
				int errorB = pixelColor.getBlue()-tempColor.getBlue();
				 
				int pixelR;
				int pixelG;
				int pixelB;
				
				Color pixelDithered;
				
				// Only one kernel runs, chosen by jajuniDither and orderedDither, and only when
				// errorDiffusion is set. Otherwise every pixel is mapped on its own and no error
				// moves.
				if (!jajuniDither && !orderedDither && errorDiffusion) 
				{
					// Dither right neighbour (7/16)
					if (j<sourceImage.getWidth(null)-1)
					{
						tColor = sourceImage2.getRGB(j+1, i);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						// The (int) cast truncates toward zero, so small errors vanish. An error
						// of 5 adds 2 here (2.1875) and 0 to the lower right neighbour (0.3125);
						// an error of -5 adds -2 here.
						pixelR = (int)(pixelR+(7*(errorR/16.0)));
						pixelG = (int)(pixelG+(7*(errorG/16.0)));
						pixelB = (int)(pixelB+(7*(errorB/16.0)));
						 
						// The Color constructor throws IllegalArgumentException outside 0 to 255,
						// so every sum is clamped before it is rebuilt. Error pushed past the
						// limit is lost.
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);
						sourceImage2.setRGB(j+1, i, pixelDithered.getRGB());
					}
					// /Dither right neighbour
					
					
					// Dither lower left neighbour (3/16)
			 		if ((j>0)&&(i<sourceImage.getHeight(null)-1))
					{
			 			 
						tColor = sourceImage2.getRGB(j-1, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(3*(errorR/16.0)));
						pixelG = (int)(pixelG+(3*(errorG/16.0)));
						pixelB = (int)(pixelB+(3*(errorB/16.0)));
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j-1, i+1, pixelDithered.getRGB());
					}
					// /Dither lower left neighbour
					
					// Dither lower neighbour (5/16)
					if (i<sourceImage.getHeight(null)-1)
					{
						tColor = sourceImage2.getRGB(j, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(5*(errorR/16.0)));
						pixelG = (int)(pixelG+(5*(errorG/16.0)));
						pixelB = (int)(pixelB+(5*(errorB/16.0)));
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);					
						sourceImage2.setRGB(j, i+1, pixelDithered.getRGB());
					}
					// /Dither lower neighbour
					
					// Dither lower right neighbour (1/16)
					if ((j<sourceImage.getWidth(null)-1)&&(i<sourceImage.getHeight(null)-1))
					{
						tColor = sourceImage2.getRGB(j+1, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(errorR/16.0));
						pixelG = (int)(pixelG+(errorG/16.0));
						pixelB = (int)(pixelB+(errorB/16.0));
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+1, i+1, pixelDithered.getRGB());
					}
					// /Dither lower right neighbour
					
				}
				else
				if (!jajuniDither && orderedDither && errorDiffusion) 
				{

					// Dither 6 points (1/8)
					int addR = (int)(errorR/8.0);
					int addG = (int)(errorG/8.0);
					int addB = (int)(errorB/8.0);
					
					if (j<sourceImage.getWidth(null)-1)
					{
						tColor = sourceImage2.getRGB(j+1, i);
						tempColor = new Color(tColor);						
						pixelR = tempColor.getRed();
						pixelG = tempColor.getGreen();
						pixelB = tempColor.getBlue();
						pixelR = pixelR+addR;
						pixelG = pixelG+addG;
						pixelB = pixelB+addB;
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+1, i, pixelDithered.getRGB());
					}
					
			 		if ((j>0)&&(i<sourceImage.getHeight(null)-1))
					{
			 			 					
						tColor = sourceImage2.getRGB(j-1, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = pixelR+addR;
						pixelG = pixelG+addG;
						pixelB = pixelB+addB;
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j-1, i+1, pixelDithered.getRGB());
					}
					
					if (i<sourceImage.getHeight(null)-1)
					{

						tColor = sourceImage2.getRGB(j, i+1);
						tempColor = new Color(tColor);
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = pixelR+addR;
						pixelG = pixelG+addG;
						pixelB = pixelB+addB;
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j, i+1, pixelDithered.getRGB());
					}
					
					if ((j<sourceImage.getWidth(null)-1)&&(i<sourceImage.getHeight(null)-1))
					{
						tColor = sourceImage2.getRGB(j+1, i+1);
						tempColor = new Color(tColor);		
						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = pixelR+addR;
						pixelG = pixelG+addG;
						pixelB = pixelB+addB;
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+1, i+1, pixelDithered.getRGB());
					}
					
					if (j<sourceImage.getWidth(null)-2)
					{
						tColor = sourceImage2.getRGB(j+2, i);
						tempColor = new Color(tColor);
						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = pixelR+addR;
						pixelG = pixelG+addG;
						pixelB = pixelB+addB;
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+2, i, pixelDithered.getRGB());
					}
					
					if (i<sourceImage.getHeight(null)-2)
					{
						tColor = sourceImage2.getRGB(j, i+2);
						tempColor = new Color(tColor);
						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = pixelR+addR;
						pixelG = pixelG+addG;
						pixelB = pixelB+addB;
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j, i+2, pixelDithered.getRGB());
					}
					// /Dither 6 points
				}
				else
				if (jajuniDither && !orderedDither && errorDiffusion) 
				{
					// Dither right neighbour (7/48)
					if (j<sourceImage.getWidth(null)-1)
					{
						tColor = sourceImage2.getRGB(j+1, i);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(7*(errorR/48.0)));
						pixelG = (int)(pixelG+(7*(errorG/48.0)));
						pixelB = (int)(pixelB+(7*(errorB/48.0)));
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+1, i, pixelDithered.getRGB());
					}
					// /Dither right neighbour
					
					
					// Dither lower left neighbour (5/48)
			 		if ((j>0)&&(i<sourceImage.getHeight(null)-1))
					{
			 			 					
						tColor = sourceImage2.getRGB(j-1, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(5*(errorR/48.0)));
						pixelG = (int)(pixelG+(5*(errorG/48.0)));
						pixelB = (int)(pixelB+(5*(errorB/48.0)));
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j-1, i+1, pixelDithered.getRGB());
					}
					// /Dither lower left neighbour
					
					// Dither lower neighbour (7/48)
					if (i<sourceImage.getHeight(null)-1)
					{
						tColor = sourceImage2.getRGB(j, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(7*(errorR/48.0)));
						pixelG = (int)(pixelG+(7*(errorG/48.0)));
						pixelB = (int)(pixelB+(7*(errorB/48.0)));
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);					
						sourceImage2.setRGB(j, i+1, pixelDithered.getRGB());
					}
					// /Dither lower neighbour
					
					// Dither lower right neighbour (5/48)
					if ((j<sourceImage.getWidth(null)-1)&&(i<sourceImage.getHeight(null)-1))
					{
						tColor = sourceImage2.getRGB(j+1, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(5*(errorR/48.0)));
						pixelG = (int)(pixelG+(5*(errorG/48.0)));
						pixelB = (int)(pixelB+(5*(errorB/48.0)));
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+1, i+1, pixelDithered.getRGB());
					}
					// /Dither lower right neighbour
					
					
					if ((j<sourceImage.getWidth(null)-2))
					{
						tColor = sourceImage2.getRGB(j+2, i);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(5*(errorR/48.0)));  
						pixelG = (int)(pixelG+(5*(errorG/48.0))); 
						pixelB = (int)(pixelB+(5*(errorB/48.0))); 
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+2, i, pixelDithered.getRGB());
					}
					if ((j<sourceImage.getWidth(null)-2)&& (i<sourceImage.getHeight(null)-1))
					{
						tColor = sourceImage2.getRGB(j+2, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(3*(errorR/48.0)));  
						pixelG = (int)(pixelG+(3*(errorG/48.0))); 
						pixelB = (int)(pixelB+(3*(errorB/48.0))); 
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+2, i+1, pixelDithered.getRGB());
					}					
					if ((j<sourceImage.getWidth(null)-1)&&(i<sourceImage.getHeight(null)-2))
					{
						tColor = sourceImage2.getRGB(j+1, i+2);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(3*(errorR/48.0)));  
						pixelG = (int)(pixelG+(3*(errorG/48.0))); 
						pixelB = (int)(pixelB+(3*(errorB/48.0))); 
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+1, i+2, pixelDithered.getRGB());
					}					
					
					if (i<sourceImage.getHeight(null)-2)
					{					
						tColor = sourceImage2.getRGB(j, i+2);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(5*(errorR/48.0)));  
						pixelG = (int)(pixelG+(5*(errorG/48.0))); 
						pixelB = (int)(pixelB+(5*(errorB/48.0))); 						
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j, i+2, pixelDithered.getRGB());
					}
					if ((j>0)&&(i<sourceImage.getHeight(null)-2))
					{
						tColor = sourceImage2.getRGB(j-1, i+2);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(3*(errorR/48.0))); 
						pixelG = (int)(pixelG+(3*(errorG/48.0))); 
						pixelB = (int)(pixelB+(3*(errorB/48.0))); 						
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j-1, i+2, pixelDithered.getRGB());
					}
					// j>1 is needed because this target and the one below are two columns to the
					// left.
					if ((j>1)&&(i<sourceImage.getHeight(null)-1))
					{
						tColor = sourceImage2.getRGB(j-2, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(3*(errorR/48.0))); 
						pixelG = (int)(pixelG+(3*(errorG/48.0))); 
						pixelB = (int)(pixelB+(3*(errorB/48.0))); 						
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j-2, i+1, pixelDithered.getRGB());
					}
					if ((j>1)&&(i<sourceImage.getHeight(null)-2))
					{
						tColor = sourceImage2.getRGB(j-2, i+2);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(errorR/48.0)); 
						pixelG = (int)(pixelG+(errorG/48.0)); 
						pixelB = (int)(pixelB+(errorB/48.0)); 						
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j-2, i+2, pixelDithered.getRGB());
					}
					if ((j<sourceImage.getWidth(null)-2)&&(i<sourceImage.getHeight(null)-2))
					{
						tColor = sourceImage2.getRGB(j+2, i+2);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(errorR/48.0)); 
						pixelG = (int)(pixelG+(errorG/48.0)); 
						pixelB = (int)(pixelB+(errorB/48.0)); 						
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+2, i+2, pixelDithered.getRGB());
					}					
				}
			}
		}
		
		String outputFilename;
		// filePath must contain a dot. Otherwise lastIndexOf returns -1 and substring throws.
		// Everything from the last dot onward is replaced, even a dot in a directory name.
		outputFilename = filePath.substring(0, filePath.lastIndexOf("."))+"_output"+".png"; // filename+_output+.png
		File file = new File(outputFilename);
		// A failed write is logged and ends the conversion before the message and dialog below.
		try 
		{
			// The dithered image is written, not quantizedImage, which only fed the palette.
			ImageIO.write(sourceImage2, "png", file);
		} 
		catch (IOException e) 
		{
			logMessage("Unable to write "+outputFilename);
			return;
		}	
		
		System.out.println("File '"+outputFilename + "' written.");		
		if (!silent) JOptionPane.showMessageDialog(frame, "Conversion completed");		
		
	}

	private int[] extractPalette(BufferedImage img, int paletteSize, int algorithm) {

		// This parameter hides the static paletteSize field of the same name.
		int colourDepth = paletteSize;
		int[] newPalette = new int[colourDepth*3];
		
		// Copy into a 3-byte BGR image for the quantizer
		BufferedImage convertedImage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = convertedImage.createGraphics();
		g.drawImage(img, 0, 0, null);
		

		// neuQuantCycles is passed only to NEUQUANT, where it is the number of training cycles.
		// The other algorithms get null and use their defaults.
		int neuQuantCycles=100;
		if (colorCountBox.getSelectedIndex()==1) neuQuantCycles=200;
		if (colorCountBox.getSelectedIndex()==2) neuQuantCycles=300;
		// This check comes last, so mode 24 always gets 300 whatever colorCountBox shows.
		if (modeCombo.getSelectedIndex()==24) neuQuantCycles=300;

		ColorQuantizerType quantizerType;
		// Index 0 selects octree, 1 median cut, and any other value NeuQuant.
		if (algorithm==0) quantizerType=ColorQuantizerDescriptor.OCTTREE;else
		if (algorithm==1) quantizerType=ColorQuantizerDescriptor.MEDIANCUT;else
		quantizerType=ColorQuantizerDescriptor.NEUQUANT;
		
		
		RenderedOp paletteFilter;
		
		if (algorithm == 2) paletteFilter = ColorQuantizerDescriptor.create(convertedImage, quantizerType, new Integer(colourDepth),neuQuantCycles, null, null, null, null);
		else
		paletteFilter = ColorQuantizerDescriptor.create(convertedImage, quantizerType, new Integer(colourDepth), 
				 null,null,null,null,null);		
		
		// Entries 0 to colourDepth-1 are read from the result's colour model and flattened as R,
		// G, B triples, so entry j sits at j*3.
		BufferedImage bitmap = paletteFilter.getAsBufferedImage(null, paletteFilter.getColorModel());
		ColorModel colorModel = bitmap.getColorModel();
		for (int j=0;j<colourDepth;++j) {
			newPalette[j*3]=colorModel.getRed(j);
			newPalette[j*3+1]=colorModel.getGreen(j);
			newPalette[j*3+2]=colorModel.getBlue(j);
		}
		return newPalette;
	}

	/**
	 * palette must hold at least count entries. The cast keeps only the low 8 bits, so 200 becomes
	 * -56.
	 */
	private static Byte[] toByteArray(int count){
		Byte[] out = new Byte[count];
		for(int j=0;j<count;j++)
			out[j]=(byte)palette[j];

		return out;
	}

	/**
	 * For each row: extract candidate colours, swap up to colorsPerPixelLine palette slots for the
	 * candidates that most lower the row's error, then map each pixel to its nearest palette
	 * colour and spread the error according to the selected dither index.
	 */
	private void convertToPalette() {
	  // Amiga HAM mode
    Boolean hamMode = false;
    
    int imageWidth = sourceImage.getWidth(null);
	  // hamMode is false here, so w is the image width, each block is a whole row and paletteSize
	  // is 16.
	  int w = (hamMode) ? 320 / 10 : sourceImage.getWidth(null);// cut the image down in x times lines, so that lines can change colors
    int h = sourceImage.getHeight(null);
    if (hamMode) {
      paletteSize = 8;
    } else {
      paletteSize = 16;
    }
    
    double diffusionWeight = 1;
    // Indexes 5 and 6 still use the Floyd-Steinberg branch below, only with the error scaled to
    // 75% or 85%.
    if (ditherCombo.getSelectedIndex() == 5) {
      diffusionWeight = 0.75;
    }
    if (ditherCombo.getSelectedIndex() == 6) {
      diffusionWeight = 0.85;
    }
    
    // Example: selected index 0 gives 14 palette slots replaced per row, and index 4 gives 10.
    int colorsPerPixelLine = (w == imageWidth) ? 15 - 1 - colorCountBox.getSelectedIndex() : 1;
    
    logMessage(colorsPerPixelLine + " new color(s) every line (16-color palette)");
    
    int[] currentPalette = new int[paletteSize * 3];
    BufferedImage img = new BufferedImage(imageWidth, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = img.createGraphics();
    BufferedImage img2 = new BufferedImage(imageWidth, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2s = img2.createGraphics();
    BufferedImage paletteImg = new BufferedImage(w, 256, BufferedImage.TYPE_3BYTE_BGR);
    int[] errorVectorR = new int[imageWidth];
    int[] errorVectorG = new int[imageWidth];
    int[] errorVectorB = new int[imageWidth];
    int[] errorVectorDiffRed = new int[imageWidth];
    int[] errorVectorDiffGreen = new int[imageWidth];
    int[] errorVectorDiffBlue = new int[imageWidth];
    // The ordered offset is applied only when both flags are set.
    boolean orderedDitherEnabled = errorDiffusion && orderedDither;
    
    g2d.drawImage(sourceImage, 0, 0, null);
    g2s.drawImage(sourceImage, 0, 0, null);
 
    int k, colorCount, maxImageCount;
    int[] newPalette;
	  for (int y=0; y < img.getHeight(); y++) {

	    // in this loop, each block is processed separately
      for (int x = 0; x<img.getWidth(); x = x  + w) {
        
        int firstOfLine = x;
        // This clamps the last block when the width is not a multiple of w.
        int lastOfLine = (x + w < img.getWidth()) ? x + w : img.getWidth();

        BufferedImage subImage = new BufferedImage(w, 256, BufferedImage.TYPE_3BYTE_BGR);
        // This is true for every block when w equals the image width, so each row then gets
        // colorsPerPixelLine steps.
        boolean newImageGeoBlock =  ((w != imageWidth) && (firstOfLine == 0)) || (w == imageWidth);
        
        // error vector for next pixel line
        if (x == 0) {
          // The next-row errors gathered on the previous row become this row's carry, and the
          // accumulators are cleared. On row 0 both are still zero.
          for (k=firstOfLine; k<lastOfLine; k++) {
            errorVectorR[k] = errorVectorDiffRed[k];
            errorVectorG[k] = errorVectorDiffGreen[k];
            errorVectorB[k] = errorVectorDiffBlue[k];
            errorVectorDiffRed[k] = 0;
            errorVectorDiffGreen[k] = 0;
            errorVectorDiffBlue[k] = 0;
          }
        }

        for (k=firstOfLine; k<lastOfLine; k++) {
          Color c = new Color(img.getRGB(k, y));
          int modifyColor = 0;
          if (orderedDitherEnabled) {
            // bayerMatrix needs at least 64 entries. The index is (k mod 8)*8 + (y mod 8), so k=9,
            // y=3 gives 11. An entry of 10 adds (int)2.6 = 2 to each channel.
            modifyColor = (int)(bayerMatrix[((k&7)<<3) + (y&7)]*0.26153846153846155);
          }
          int r2 = c.getRed() + modifyColor;
          int g2 = c.getGreen() + modifyColor;
          int b2 = c.getBlue() + modifyColor;
          r2 = quantizeLevel(r2);
          g2 = quantizeLevel(g2);
          b2 = quantizeLevel(b2);
          Color newcolor = new Color(r2,g2,b2);
          // Each quantized pixel fills a whole 256-pixel column of subImage, so extraction sees
          // every pixel of the block 256 times.
          for (int l=0; l<256; l++) {
            subImage.setRGB(k-firstOfLine, l, newcolor.getRGB());
          }
        }

        // Row 0 takes its whole palette from extraction. Later rows draw up to 256 candidates to
        // swap into the running palette.
        if (y == 0) maxImageCount = paletteSize; else maxImageCount = 256;
        
        newPalette = extractPalette(subImage, maxImageCount, 2);
        
        // quantize each color
        for (k=0; k < newPalette.length; k++) {
          // This is applied to each component, since the palette is a flat r,g,b array.
          newPalette[k] = quantizeLevel(newPalette[k]);
        }
 
        if (y > 0) {
          int lastInserted = -2;
          // REMOVE OLD COLORS IN THE MIDDLE THAT ARE MAYBE NOT NEEDED ANYMORE
        
          int toRemove;

          if (newImageGeoBlock) {
            colorCount = colorsPerPixelLine;
          } else {
            colorCount = 1;
          }
          
          for (int colorStep = 0; colorStep < colorCount; colorStep++) {
          
            int[] tmpPalette = new int[paletteSize*3];
            
            // try to remove each old color
            toRemove = 0;
            double[] removeError = new double[paletteSize];
            // Each slot in turn is overwritten by its neighbour (slot 0 takes slot 1, so
            // paletteSize must be at least 2). The row's total nearest-colour distance is then
            // summed, and the slot whose loss costs least is the one freed.
            for (int m=0; m < paletteSize; m++) {
              for (k=0; k < currentPalette.length; k++) {
                tmpPalette[k] = currentPalette[k];
              }
              // replace the old color with its neighbouring palette entry
              int otherIndex;
              if (m > 0) {
                otherIndex = m - 1;
              } else {
                otherIndex = m + 1;
              }
              tmpPalette[m * 3 + 0] = tmpPalette[otherIndex * 3 + 0];
              tmpPalette[m * 3 + 1] = tmpPalette[otherIndex * 3 + 1];
              tmpPalette[m * 3 + 2] = tmpPalette[otherIndex * 3 + 2];
              // loop through the passed pixel row and sum up the error of the nearest colors
              for (int l=firstOfLine; l < lastOfLine; l++) {
                int rgb = img.getRGB(l, y);
                int r3 = (rgb >> 16)&255;
                int g3 = (rgb >> 8)&255;
                int b3 = rgb & 255;
                int nearestIndex3 = nearestPaletteIndex(r3, g3, b3, tmpPalette);
                removeError[m] += colorDistance(r3,g3,b3, tmpPalette[nearestIndex3*3+0], tmpPalette[nearestIndex3*3+1], tmpPalette[nearestIndex3*3+2]);
              }
           
            }
            // find the remove error minimum, this is the one we'll remove
            for (int m=0; m < paletteSize; m++) {
              // Strict comparison keeps the lowest index when errors are equal.
              if (removeError[m] < removeError[toRemove]) {
                toRemove = m;
              }
            }
            // Progress output is printed every 32 rows.
            if (y % 32 == 0) System.out.println(y + "## " + colorStep + ": " + toRemove + " removed");

            // INSERT NEW COLOR
            // try to insert each of the new colors in the freed slot
           
            double[] insertError = new double[maxImageCount];
            int bestInsert = 0;
            // This relies on extractPalette returning at least maxImageCount colours
            // (maxImageCount*3 values), since every candidate index is read.
            for (int m=0; m < maxImageCount; m++) {
              currentPalette[toRemove*3+0] = newPalette[m*3+0];
              currentPalette[toRemove*3+1] = newPalette[m*3+1];
              currentPalette[toRemove*3+2] = newPalette[m*3+2];
              
              for (int l=firstOfLine; l < lastOfLine; l++) {
                int rgb = img.getRGB(l, y);
                int r3 = (rgb >> 16)&255;
                int g3 = (rgb >> 8)&255;
                int b3 = rgb & 255;
                int nearestIndex3 = nearestPaletteIndex(r3, g3, b3, currentPalette);
                insertError[m] += colorDistance(r3,g3,b3, currentPalette[nearestIndex3*3+0], currentPalette[nearestIndex3*3+1], currentPalette[nearestIndex3*3+2]);
              }
            }
            
            //select the best appending color
            for (int m=0; m < maxImageCount; m++) {
              if (insertError[m] < insertError[bestInsert]) {
                bestInsert = m;
              }
            }
            
            if (y % 32 == 0) System.out.println(y + "## " + colorStep + ": " + bestInsert + " inserted");

            // If this step picks the same candidate as the previous step, the row's steps end
            // early. lastInserted starts at -2, so the first step never matches.
            if (bestInsert == lastInserted) colorStep = colorCount; else lastInserted = bestInsert;
            
            // The trial loop above leaves the last candidate in the freed slot, so the winning
            // candidate has to be written back here.
            currentPalette[toRemove*3+0] = newPalette[bestInsert*3+0];
            currentPalette[toRemove*3+1] = newPalette[bestInsert*3+1];
            currentPalette[toRemove*3+2] = newPalette[bestInsert*3+2];
            

          }
          
          // The palette is rebuilt from currentPalette so the copy below always writes exactly
          // paletteSize*3 values.
          newPalette = new int[paletteSize*3];
          for (int m=0; m < newPalette.length; m++) {
            newPalette[m] = currentPalette[m];
          }

        }
 
        // replace the beginning of the palette
        for (k=0; k < newPalette.length; k++) {
          // On row 0, newPalette comes straight from extraction, so its length must not exceed the
          // paletteSize*3 values of currentPalette.
          palette[k] = newPalette[k];
          currentPalette[k] = newPalette[k];
        }
        // fill up the rest of the palette with black
        for (k=newPalette.length; k < palette.length; k++) {
          // Entries past the active colours are set to 0 so no earlier values remain.
          palette[k] = 0;
        }
           
        // Integer percentage of rows started; row 50 of 200 shows 25%.
        progressLabel.setText(y*100/img.getHeight() + "%");
        for (k=firstOfLine; k<lastOfLine; k++) {
          Color c = new Color(img.getRGB(k, y));
          int modifyColor = 0;
          if (orderedDitherEnabled) {
            modifyColor = (int)(bayerMatrix[((k&7)<<3) + (y&7)]*0.26153846153846155);
          }
          
          int r2 = c.getRed() + modifyColor + errorVectorR[k];
          int g2 = c.getGreen() + modifyColor + errorVectorG[k];
          int b2 = c.getBlue() + modifyColor + errorVectorB[k];
          
          // Clamping happens before the lookup, and the error is taken from the clamped value, so
          // any excess beyond 0..255 is not passed on.
          if (r2>255) r2 = 255;
          if (r2<0) r2 = 0;
          if (g2>255) g2 = 255;
          if (g2<0) g2 = 0;
          if (b2>255) b2 = 255;
          if (b2<0) b2 = 0;
          
          int nearestIndex2 = nearestPaletteIndex(r2, g2, b2, palette);
          
          // replace the color with the palette color
          img.setRGB(k, y, new Color(palette[nearestIndex2*3+0], palette[nearestIndex2*3+1], palette[nearestIndex2*3+2]).getRGB());
          
          
          // Example: clamped red 200, chosen palette red 180 and weight 0.75 give an error of 15.
          double errorDiffR = (r2 - (palette[nearestIndex2*3+0]))*diffusionWeight;
          double errorDiffG = (g2 - (palette[nearestIndex2*3+1]))*diffusionWeight;
          double errorDiffB = (b2 - (palette[nearestIndex2*3+2]))*diffusionWeight;

          int rgb, r3, g3, b3;

      // Floyd-Steinberg
          /*
            - 7
          3 5 1

          */
          
          if (errorDiffusion && ((ditherCombo.getSelectedIndex() == 1) || (ditherCombo.getSelectedIndex() == 5) || (ditherCombo.getSelectedIndex() == 6))) {
            if (k<imageWidth-1)  {
              rgb = img.getRGB(k+1, y);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              // The right neighbour's share goes straight into img, clamped, so it is already in
              // place when that pixel is read later on this same row. Shares for the row below go
              // into the carry arrays.
              r3 = (int)(r3 + (errorDiffR/16)*7);
              g3 = (int)(g3 + (errorDiffG/16)*7);
              b3 = (int)(b3 + (errorDiffB/16)*7);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+1, y, new Color(r3,g3,b3).getRGB());
            }
            if ((k>0) && (y<h-1)) {
              rgb = img.getRGB(k-1, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              // The error arrays hold ints, so each compound += narrows the double share toward
              // zero. An error of 10 adds (10/16)*3 = 1.875, which is stored as 1, and any share
              // smaller than 1 in magnitude is lost.
              errorVectorDiffRed[k-1] += (errorDiffR/16)*3;
              errorVectorDiffGreen[k-1] += (errorDiffG/16)*3;
              errorVectorDiffBlue[k-1] += (errorDiffB/16)*3;
            }
            
            if (y < h-1)  {
              rgb = img.getRGB(k, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              errorVectorDiffRed[k] += (errorDiffR/16)*5;
              errorVectorDiffGreen[k] += (errorDiffG/16)*5;
              errorVectorDiffBlue[k] += (errorDiffB/16)*5;

            }
            
            if ((k<imageWidth-1) && (y<h-1)) {
              rgb = img.getRGB(k+1, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              errorVectorDiffRed[k+1] += (errorDiffR/16);
              errorVectorDiffGreen[k+1] += (errorDiffG/16);
              errorVectorDiffBlue[k+1] += (errorDiffB/16);
            }

          }

          // twelve-neighbour kernel, weights out of 48
          if (errorDiffusion && (ditherCombo.getSelectedIndex() == 2)) {
            // This kernel writes every share straight into img, clamped per neighbour. Its weights
            // 7,5,7,5,5,3,3,5,3,3,1,1 sum to 48.
            if (k<imageWidth-1)  {
              rgb = img.getRGB(k+1, y);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*7);
              g3 = (int)(g3 + (errorDiffG/48)*7);
              b3 = (int)(b3 + (errorDiffB/48)*7);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+1, y, new Color(r3,g3,b3).getRGB());
            }
            if ((k>0) && (y<h-1)) {
              rgb = img.getRGB(k-1, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*5);
              g3 = (int)(g3 + (errorDiffG/48)*5);
              b3 = (int)(b3 + (errorDiffB/48)*5);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k-1, y+1, new Color(r3,g3,b3).getRGB());
            }
           
            if (y < h-1)  {
              rgb = img.getRGB(k, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*7);
              g3 = (int)(g3 + (errorDiffG/48)*7);
              b3 = (int)(b3 + (errorDiffB/48)*7);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;

              img.setRGB(k, y+1, new Color(r3,g3,b3).getRGB());
            }
            
            if ((k<imageWidth-1) && (y<h-1)) {
              rgb = img.getRGB(k+1, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*5);
              g3 = (int)(g3 + (errorDiffG/48)*5);
              b3 = (int)(b3 + (errorDiffB/48)*5);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+1, y+1, new Color(r3,g3,b3).getRGB());
            }
            
            if (k<imageWidth-2)  {
              rgb = img.getRGB(k+2, y);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*5);
              g3 = (int)(g3 + (errorDiffG/48)*5);
              b3 = (int)(b3 + (errorDiffB/48)*5);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+2, y, new Color(r3,g3,b3).getRGB());
            }
            if ((k<imageWidth-2) && (y<h-1)) {
              rgb = img.getRGB(k+2, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*3);
              g3 = (int)(g3 + (errorDiffG/48)*3);
              b3 = (int)(b3 + (errorDiffB/48)*3);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+2, y+1, new Color(r3,g3,b3).getRGB());
            }
            
            if ((k<imageWidth-1) && (y<h-2)) {
              rgb = img.getRGB(k+1, y+2);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*3);
              g3 = (int)(g3 + (errorDiffG/48)*3);
              b3 = (int)(b3 + (errorDiffB/48)*3);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+1, y+2, new Color(r3,g3,b3).getRGB());
            }

            if (y<h-2)  {
              rgb = img.getRGB(k, y+2);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*5);
              g3 = (int)(g3 + (errorDiffG/48)*5);
              b3 = (int)(b3 + (errorDiffB/48)*5);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k, y+2, new Color(r3,g3,b3).getRGB());
            }
            
            if ((k>0) && (y<h-2)) {
              rgb = img.getRGB(k-1, y+2);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*3);
              g3 = (int)(g3 + (errorDiffG/48)*3);
              b3 = (int)(b3 + (errorDiffB/48)*3);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k-1, y+2, new Color(r3,g3,b3).getRGB());
            }
            
            if ((k>1) && (y<h-1)) {
              rgb = img.getRGB(k-2, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*3);
              g3 = (int)(g3 + (errorDiffG/48)*3);
              b3 = (int)(b3 + (errorDiffB/48)*3);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k-2, y+1, new Color(r3,g3,b3).getRGB());
            }
            
            if ((k>1) && (y<h-2)) {
              rgb = img.getRGB(k-2, y+2);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*1);
              g3 = (int)(g3 + (errorDiffG/48)*1);
              b3 = (int)(b3 + (errorDiffB/48)*1);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k-2, y+2, new Color(r3,g3,b3).getRGB());
            }
            
            if ((k<imageWidth-2) && (y<h-2))  {
              rgb = img.getRGB(k+2, y+2);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48));
              g3 = (int)(g3 + (errorDiffG/48));
              b3 = (int)(b3 + (errorDiffB/48));
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+2, y+2, new Color(r3,g3,b3).getRGB());
            }

            
          }
          
          
          // half of the error to the right, a quarter each below-left and below
          if (errorDiffusion && (ditherCombo.getSelectedIndex() == 3)) {
            // The shares are 1/2, 1/4 and 1/4, which together make the whole error. The two lower
            // shares go to the carry arrays.
            if (k<imageWidth-1)  {
              rgb = img.getRGB(k+1, y);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR*0.5));
              g3 = (int)(g3 + (errorDiffG*0.5));
              b3 = (int)(b3 + (errorDiffB*0.5));
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+1, y, new Color(r3,g3,b3).getRGB());
            }
            if ((k>0) && (y<h-1)) {
              rgb = img.getRGB(k-1, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              errorVectorDiffRed[k-1] += errorDiffR/4;
              errorVectorDiffGreen[k-1] += errorDiffG/4;
              errorVectorDiffBlue[k-1] += errorDiffB/4;
            }
            
            if (y < h-1)  {
              rgb = img.getRGB(k, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              errorVectorDiffRed[k] += errorDiffR/4;
              errorVectorDiffGreen[k] += errorDiffG/4;
              errorVectorDiffBlue[k] += errorDiffB/4;

            }

          }
          
          // horizontal-only diffusion to the next two pixels
          if (errorDiffusion && (ditherCombo.getSelectedIndex() == 4)) {
            // Equal k/w keeps the share inside the current block; with w=32, pixel 31 does not
            // pass error to pixel 32. The 0.6 and 0.4 shares sum to the full error.
            if ((k<imageWidth-1) && ((k / w) == (k+1)/w))  {
              // avoid error diffusion from block to block
              rgb = img.getRGB(k+1, y);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR*0.6));
              g3 = (int)(g3 + (errorDiffG*0.6));
              b3 = (int)(b3 + (errorDiffB*0.6));
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+1, y, new Color(r3,g3,b3).getRGB());
            }
            
            if ((k<imageWidth-2) && ((k / w) == (k+2)/w))  {
              rgb = img.getRGB(k+2, y);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR*0.4));
              g3 = (int)(g3 + (errorDiffG*0.4));
              b3 = (int)(b3 + (errorDiffB*0.4));
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+2, y, new Color(r3,g3,b3).getRGB());
            }
          }
          
    
       }
       
      }
      
    } 
    
    // filePath must contain a dot; otherwise lastIndexOf gives -1 and substring throws.
    // "photo.jpg" is written as "photo_output.png".
    String f2 = filePath.substring(0, filePath.lastIndexOf("."));
    File out = new File(f2+"_output.png");
      
    try {
      ImageIO.write(img, "png", out);
    } catch (IOException e) {
      logMessage("Unable to write "+out.getPath());
      return;
    }

    System.out.println("File '" + f2 +"_output.png' written.");

    if (!silent) JOptionPane.showMessageDialog(frame, "Conversion completed");


	}

	/**
	 * The palette holds three ints per colour: r, g and b at 3*i, 3*i+1 and 3*i+2. Returns the
	 * summed error of the chosen colours, squared per pixel when squareDistance is true. A null
	 * squareDistance throws on unboxing.
	 */
	public static double quantizeImage(BufferedImage src, int palette[],Boolean squareDistance)
    {
        double mse = 0.0;	
    	
    	// Width and height come from the static sourceImage, not from src. src must be at least
    	// that large, or getRGB throws.
    	int w = sourceImage.getWidth(null);
		int h = sourceImage.getHeight(null);
		BufferedImage bufImg_dst=new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    	 
        for (int y = 0; y < h; y++)
        {
        for (int x = 0; x < w; x++)
        {
            // current source pixel
            int dwBackRgb = src.getRGB(x, y);
            Color dwBack = new Color(dwBackRgb);
            int r = dwBack.getRed(), g = dwBack.getGreen(), b = dwBack.getBlue();

            // previously written pixel to the left (black at the start of a line)
            int dwDstRgb = 0;
            // The left neighbour is read back from the output, not from the source, so pixels must
            // be processed left to right. Each choice depends on the colour actually written
            // before it.
            if(x > 0) dwDstRgb = bufImg_dst.getRGB(x-1, y);
            Color dwDst = new Color(dwDstRgb);
            int rdest = dwDst.getRed();
            int gdest = dwDst.getGreen();
            int bdest = dwDst.getBlue();

            // find index of the closest palette colour
            int index = nearestPaletteIndex(r,g,b,palette);

            // closest color
            int ridx = palette[3*index];
            int gidx = palette[3*index + 1];
            int bidx = palette[3*index + 2];

            int rwest = r;
            int gwest = g;
            int bwest = b;

    	   // Each channel is snapped by quantizeLevel and then joined with the other two channels
    	   // of the left pixel. Only one channel changes per pixel.
    	   rwest = quantizeLevel(rwest);
           gwest = quantizeLevel(gwest);
           bwest = quantizeLevel(bwest);
    	
           
            // calculate color distances: palette colour, or the left pixel with red, green or blue modified
            double errs[] = new double[4];
            errs[0] = colorDistance(r,g,b,ridx,gidx,bidx);
            errs[1] = colorDistance(r,g,b,rwest,gdest,bdest);
            errs[2] = colorDistance(r,g,b,rdest,gwest,bdest);
            errs[3] = colorDistance(r,g,b,rdest,gdest,bwest);

            // find minimum
            int flag = 0;
            // Strict less-than keeps the lowest index on ties, so the palette colour wins any tie
            // with a modified neighbour.
            for (int i=0;i<4;++i)
            if (errs[i] < errs[flag]) flag=i;

            // Column 0 has no real left neighbour; it would be black. It must take the palette
            // colour, because the minimum search alone could pick a modified black.
            if (x==0) flag=0;

            if(squareDistance)
            	mse += (errs[flag]*errs[flag]);
            else
            	mse += errs[flag];

            // store pixel
            switch(flag)
            {
                case 0:	dwBackRgb = new Color(ridx,gidx,bidx).getRGB(); break;
                case 1: dwBackRgb = new Color(rwest,gdest,bdest).getRGB(); break;
                case 2: dwBackRgb = new Color(rdest,gwest,bdest).getRGB(); break;
                case 3: dwBackRgb = new Color(rdest,gdest,bwest).getRGB(); break;
            }
            bufImg_dst.setRGB(x, y, dwBackRgb);
        }
        }
        
        return mse;
    }

	private void loadPalette(String fileName) throws IOException {
		try(FileInputStream fstream = new FileInputStream(fileName)){
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
			String strLine;
			int currentColor=0;
			String header1,header2,header3;
			header1=br.readLine();
			header2=br.readLine();
			header3=br.readLine();
			// A file with fewer than three lines gives a null header, which throws here.
			if(header1.equals("JASC-PAL") && header2.equals("0100") && (header3.equals("256") || header3.equals("16")))
			{

				// Clears the previous palette so entries past 256 colours from an earlier load
				// cannot survive.
				for (int index=0;index<palette.length;index++)
					palette[index]=0;

				//convert palette
				while (currentColor < paletteSize && (strLine = br.readLine()) != null)   {

					// Each line must hold three integers separated by spaces; green is everything
					// between the first and last space. A line without a space makes substring
					// throw, and a non-number throws NumberFormatException out of this method.
					int firstWhite = strLine.indexOf(" ");
					int lastWhite = strLine.lastIndexOf(" ");
					String r = strLine.substring(0, firstWhite);
					String g = strLine.substring(firstWhite+1, lastWhite);
					String b = strLine.substring(lastWhite+1);
					System.out.println(strLine+"|"+r+"|"+g+"|"+b);

					palette[3*currentColor ] = Integer.parseInt(r);
					palette[3*currentColor+1] = Integer.parseInt(g);
					palette[3*currentColor+2] = Integer.parseInt(b);
					currentColor++;
				}
				if(currentColor<256)
				{
					// Unused slots up to 256 repeat colour 0. A search over all 256 entries still
					// lands on a colour from the file. The palette must hold at least 768 ints.
					for (int index=currentColor;index<256;index++)
					{
						palette[3*index ] = palette[0];
						palette[3*index+1] = palette[1];
						palette[3*index+2] = palette[2];
					}
				}

				System.out.println(currentColor);
				paletteLoaded=true;
				System.out.println("Palette loaded");  
			}
			else paletteLoaded=false;
			
			}catch(FileNotFoundException e){paletteLoaded=false;}
	}

	@Override
    public void run() {
		
		
		batchButton.setEnabled(false);
		batchButton.setText("Wait...");
		convertButton.setEnabled(false);
		convertButton.setText("Working...");
		addFileButton.setEnabled(false);
		removeFileButton.setEnabled(false);
		clearListButton.setEnabled(false);

		
		// Batch (silent) mode loops over the file list. Otherwise a single pass runs on the image
		// already loaded.
		int fileCount = (silent)?fileListModel.getSize():1;
		for (int i=0;i<fileCount;i++){
		if (silent) {
			
			batchList.setSelectedIndex(i);
			filePath=(String) fileListModel.getElementAt(i);
			if (filePath.length()>0)
			{
				sourceImage = Toolkit.getDefaultToolkit().getImage(filePath);
				MediaTracker tracker = new MediaTracker(frame);
				tracker.addImage(sourceImage, 1);
				try {
					tracker.waitForAll();
				} catch (Exception e) {
					logMessage("Read error.");
					System.out.println("Read error.");
					imageLoaded = false;
				}
				// MediaTracker reports a failed load through the image rather than an exception. A
				// width of -1 means the image could not be decoded.
				if(sourceImage.getWidth(null)== -1)
				{
					logMessage("Unsupported or corrupted file.");
					System.out.println("Unsupported or corrupted file.");
					imageLoaded = false;
				}
				else imageLoaded = true;
			}
		}
		
		
		
		logMessage("=======================");
		if (imageLoaded){
			logMessage("Image path: "+filePath);
			logMessage("Image dimensions: "+ sourceImage.getWidth(null)+"x"+ sourceImage.getHeight(null)+ " pixels");
		}
		
		logMessage("Mode: "+modeCombo.getSelectedItem().toString());
		
		if (!imageLoaded&&!silent)
			logMessage("No input file selected or unsupported");
		if 	(!imageLoaded&&silent)
			logMessage("Unable to convert "+filePath);

		// These conditions exclude one another, so at most one conversion runs per file. splitMode
		// overrides quantizeMode, which overrides paletteMode, and so on down the list.
		if (!splitMode&&!quantizeMode&&!paletteMode&&!colorspaceMode&&!paletteMode&&!mode20Selected&&!platformMode)
		if (imageLoaded&&(!customPalette||(calculatePalette||paletteLoaded))) convert();
			
		if (!splitMode&&!quantizeMode&&!paletteMode&&!colorspaceMode&&!paletteMode&&!mode20Selected&&!platformMode)
		if (imageLoaded&&(customPalette&&(!calculatePalette&&!paletteLoaded))) logMessage("No palette file selected or unsupported");

		if (!splitMode&&!quantizeMode&&!paletteMode&&!colorspaceMode&&!paletteMode&&!mode20Selected&&platformMode)
			if (imageLoaded) 
				{
				// errorDiffusion selects convertImage instead of ditherImage.
				if (!errorDiffusion)
				ditherImage();
				else convertImage();
			}
	    
	    if (!splitMode&&!quantizeMode&&!paletteMode&&!colorspaceMode&&!paletteMode&&mode20Selected)
	    	if (imageLoaded)
    		if (ditherCombo.getSelectedIndex()==0) {
    			logMessage("1x1 variant");
    			convertQuantized();
    		}
	    		else {
	    			logMessage("1x3 variant");
	    			convertAveraged();
	    		}
	
		if (!splitMode&&!quantizeMode&&!paletteMode&&!colorspaceMode&&paletteMode)
    		if (imageLoaded)
    		convertToPalette();

	    if (!splitMode&&!quantizeMode&&!paletteMode&&colorspaceMode&&!paletteMode&&!mode20Selected)
    		if (imageLoaded)
	    	convertColorspace((int)redLevelSpinner.getValue(),(int)greenLevelSpinner.getValue(),(int)blueLevelSpinner.getValue());
	    
	    if (!splitMode&&!quantizeMode&&paletteMode)
    		if (imageLoaded)
    		convertToPalette();
		
		if (!splitMode&&quantizeMode)
    		if (imageLoaded)
	    	quantizeAndDither((int)redLevelSpinner.getValue(),(int)greenLevelSpinner.getValue(),(int)blueLevelSpinner.getValue());
	    
	    if (splitMode)
	    	if (imageLoaded)
	    	splitFields();
	    
		}
		
		if (silent)
		{
			JOptionPane.showMessageDialog(frame,"Bath conversion completed");
			imageLoaded=false;
			pathField.setText("");
		}
		
		
		batchButton.setEnabled(true);
		batchButton.setText("Start Batch");
		convertButton.setEnabled(true);
		addFileButton.setEnabled(true);
		removeFileButton.setEnabled(true);
		clearListButton.setEnabled(true);
		
		convertButton.setText("Convert");
		progressLabel.setText("<html><a href=\"http://author.example\">(c) 2016 author</a></html>");
	}

	/**
	 * Only creates the thread; run executes once worker.start() is called.
	 */
	public final void createWorker() {
        worker = new Thread(this);
    }

	/**
	 * sRGB to CIE Lab against a D50 white; the divisors for x and z are that white point. L is
	 * scaled by 2.55 to 0..255, while a and b keep their own units. Example: white gives y = 1, L
	 * = 100, lab[0] = 255.
	 */
	private static void 
	rgbToLabInt(int R, int G, int B, int[] lab)
	{
		
		float L, a ,bb ;
		float rn = R/255.0f;
		float gn = G/255.0f;
		float bn = B/255.0f;
		
		rn = rn <= 0.04045 ? rn / 12.0f : (float) Math.pow(((rn + 0.055)/1.055),2.4);
		gn = gn <= 0.04045 ? gn / 12.0f : (float) Math.pow(((gn + 0.055)/1.055),2.4);
		bn = bn <= 0.04045 ? bn / 12.0f : (float) Math.pow(((bn + 0.055)/1.055),2.4);
		float x = (0.43605202f * rn) + (0.3850816f * gn) + (0.14308742f * bn);
		float y = (0.22249159f * rn) + (0.71688604f * gn) + (0.060621485f * bn);
		float z = (0.013929122f * rn) + (0.097097f * gn) + (0.7141855f * bn);
		
		x = x/0.964221f;
	    z = z/0.825211f;
		
	    x=x>0.008856452f?(float)Math.pow(x,1/3.0):(float) (((903.2963f*x)+16.0)/116.0);
	    y=y>0.008856452f?(float)Math.pow(y,1/3.0):(float) (((903.2963f*y)+16.0)/116.0);
	    z=z>0.008856452f?(float)Math.pow(z,1/3.0):(float) (((903.2963f*z)+16.0)/116.0);
	    
	    
	    L = 116.0f *y - 16.0f;
	    a = 500.0f*(x-y);
	    bb = 200.0f*(y-z);
	    lab[0]=(int)((2.55*L)+0.5);
	    // Adding 0.5 and casting truncates toward zero, so negatives round differently. For
	    // example, a = -3.7 becomes -3.2 and is stored as -3.
	    lab[1]=(int)(a+0.5);
	    lab[2]=(int)(bb+0.5);
	      
	}

	/**
	 * Same conversion as rgbToLabInt but unrounded. The 0.5 offsets stay in and cancel in
	 * differences of L, a and b.
	 */
	private static void 
	rgbToLab(int R, int G, int B, double[] lab)
	{
		
		float L, a ,bb ;
		float rn = R/255.0f;
		float gn = G/255.0f;
		float bn = B/255.0f;
		
		rn = rn <= 0.04045 ? rn / 12.0f : (float) Math.pow(((rn + 0.055)/1.055),2.4);
		gn = gn <= 0.04045 ? gn / 12.0f : (float) Math.pow(((gn + 0.055)/1.055),2.4);
		bn = bn <= 0.04045 ? bn / 12.0f : (float) Math.pow(((bn + 0.055)/1.055),2.4);
		float x = (0.43605202f * rn) + (0.3850816f * gn) + (0.14308742f * bn);
		float y = (0.22249159f * rn) + (0.71688604f * gn) + (0.060621485f * bn);
		float z = (0.013929122f * rn) + (0.097097f * gn) + (0.7141855f * bn);
		
		x = x/0.964221f;
	    z = z/0.825211f;
		
	    x=x>0.008856452f?(float)Math.pow(x,1/3.0):(float) (((903.2963f*x)+16.0)/116.0);
	    y=y>0.008856452f?(float)Math.pow(y,1/3.0):(float) (((903.2963f*y)+16.0)/116.0);
	    z=z>0.008856452f?(float)Math.pow(z,1/3.0):(float) (((903.2963f*z)+16.0)/116.0);
	    
	    
	    L = 116.0f *y - 16.0f;
	    a = 500.0f*(x-y);
	    bb = 200.0f*(y-z);
	    lab[0]=(2.55*L)+0.5;
	    lab[1]=a+0.5;
	    lab[2]=bb+0.5;
	      
	}

// Squared CIE94-style difference, weighted by the chroma of the given Lab colour
private double deltaE94FromRgb(double[] lab0, int r, int g, int b)
{
	double[] labArr = new double[3];
	rgbToLab(r, g, b, labArr);

	double deltaL = lab0[0] - labArr[0];
	double deltaA = lab0[1] - labArr[1];
	double deltaB = lab0[2] - labArr[2];
	double c1 = Math.sqrt(Math.pow(lab0[1], 2.0) + Math.pow(lab0[2], 2.0));
	double deltaC = c1 - Math.sqrt(Math.pow(labArr[1], 2.0) + Math.pow(labArr[2], 2.0));
	double deltaHSq = Math.pow(deltaA, 2.0) + Math.pow(deltaB, 2.0) - Math.pow(deltaC, 2.0);
	double deltaH = deltaHSq < 0.0 ? 0.0 : Math.sqrt(deltaHSq);

	double kC = 1.0;
	double kH = 1.0;
	double sC = 1.0 + c1 * 0.045;
	double sH = 1.0 + c1 * 0.015;

	// The result is squared, with no square root, and lightness has no weight. Compare it only
	// with other squared distances.
	double deltaE = Math.pow(deltaL, 2.0) + Math.pow(deltaC / (sC * kC), 2.0) + Math.pow(deltaH / (sH * kH), 2.0);
	return deltaE < 0.0 ? 0.0 : deltaE;
}

// Squared CIE94-style difference, weighted by the chroma of the RGB colour
private double deltaE94FromRgbReversed(double[] lab0, int r, int g, int b)
{
	double[] labArr = new double[3];
	rgbToLab(r, g, b, labArr);

	double deltaL = labArr[0] - lab0[0];
	double deltaA = labArr[1] - lab0[1];
	double deltaB = labArr[2] - lab0[2];
	// Chroma weighting comes from the RGB colour here and from lab0 in deltaE94FromRgb. Swapping
	// the two colours changes the result.
	double c1 = Math.sqrt(Math.pow(labArr[1], 2.0) + Math.pow(labArr[2], 2.0));
	double deltaC = c1 - Math.sqrt(Math.pow(lab0[1], 2.0) + Math.pow(lab0[2], 2.0));
	double deltaHSq = Math.pow(deltaA, 2.0) + Math.pow(deltaB, 2.0) - Math.pow(deltaC, 2.0);
	double deltaH = deltaHSq < 0.0 ? 0.0 : Math.sqrt(deltaHSq);

	double kC = 1.0;
	double kH = 1.0;
	double sC = 1.0 + c1 * 0.045;
	double sH = 1.0 + c1 * 0.015;

	double deltaE = Math.pow(deltaL, 2.0) + Math.pow(deltaC / (sC * kC), 2.0) + Math.pow(deltaH / (sH * kH), 2.0);
	return deltaE < 0.0 ? 0.0 : deltaE;
}

// Squared CIEDE2000 difference between a Lab colour and an RGB colour
private double deltaE2000FromRgb(double[] lab0, int r, int g, int b)
{
	double l1 = lab0[0], a1 = lab0[1], b1 = lab0[2];
	double[] labArr = new double[3];
	rgbToLab(r, g, b, labArr);

	double l2 = labArr[0], a2 = labArr[1], b2 = labArr[2];

	double kL = 1.0;
	double kC = 1.0;
	double kH = 1.0;

	double deltaLPrime = l2 - l1;

	double lBar = (l1 + l2) / 2.0;
	double cStar1 = Math.sqrt(a1 * a1 + b1 * b1);
	double cStar2 = Math.sqrt(a2 * a2 + b2 * b2);
	double cBar = (cStar1 + cStar2) / 2.0;
	double cBar3 = cBar * cBar * cBar;
	double cBar7 = cBar3 * (cBar3 * cBar);
	// 6103515625 is 25^7, the CIEDE2000 chroma constant.
	double gFactor = (1.0 - (Math.sqrt(cBar7 / (cBar7 + 6103515625.0)))) / 2.0;
	double a1Prime = (1.0 + gFactor) * a1;
	double a2Prime = (1.0 + gFactor) * a2;
	double cPrime1 = Math.sqrt(a1Prime * a1Prime + b1 * b1);
	double cPrime2 = Math.sqrt(a2Prime * a2Prime + b2 * b2);
	double cBarPrime = (cPrime1 + cPrime2) / 2.0;
	double deltaCPrime = cPrime2 - cPrime1;

	// Hue angles are in degrees, shifted into 0..360.
	double hPrime1 = (((180.0 * Math.atan2(b1, a1Prime)) / Math.PI) + 360.0) % 360.0;
	double hPrime2 = (((180.0 * Math.atan2(b2, a2Prime)) / Math.PI) + 360.0) % 360.0;
	double deltahPrime = hPrime1 - hPrime2;
	double hBarPrime;
	// With zero chroma on either side the hue is undefined, so the mean hue and the hue difference
	// are taken as 0.
	if ((cPrime1 * cPrime2) == 0)
	{
		hBarPrime = 0;
	}
	else if (Math.abs(deltahPrime) <= 180.0)
	{
		hBarPrime = (hPrime1 + hPrime2) / 2.0;
	}
	else
	{
		if ((hPrime1 + hPrime2) < 360.0)
		{
			hBarPrime = (hPrime1 + hPrime2 + 360.0) / 2.0;
		}
		else
		{
			hBarPrime = (hPrime1 + hPrime2 - 360.0) / 2.0;
		}
	}

	double DeltahPrime = 0;
	if ((cPrime1 * cPrime2) == 0)
	{
		DeltahPrime = 0;

	}
	else
	{
		if (Math.abs(deltahPrime) <= 180.0)
		{
			DeltahPrime = hPrime2 - hPrime1;
		}
		else
		{
			// deltahPrime is h1 - h2. Above 180 means h2 - h1 is below -180 and needs +360 to go
			// the shorter way round.
			if (deltahPrime > 180.0 && hPrime2 <= hPrime1)
			{
				DeltahPrime = hPrime2 - hPrime1 + 360.0;
			}
			else
			{
				DeltahPrime = hPrime2 - hPrime1 - 360.0;
			}
		}
	}
	// Dividing by 360 rather than 180 halves the angle. A hue difference of 90 gives sin(45
	// degrees), about 0.707.
	double deltaHPrime = 2.0 * Math.sqrt(cPrime1 * cPrime2) * Math.sin(DeltahPrime * Math.PI / 360.0);

	double T = 1.0 - (0.17 * Math.cos(toRadians(hBarPrime - 30.0)))
		+ (0.24 * Math.cos(toRadians(2.0 * hBarPrime)))
		+ (0.32 * Math.cos(toRadians(3.0 * hBarPrime + 6.0)))
		- (0.2 * Math.cos(toRadians(4.0 * hBarPrime - 63.0)));

	double lBarOffsetSq = (lBar - 50.0) * (lBar - 50.0);
	double sL = 1.0 + ((lBarOffsetSq * 0.015) / Math.sqrt(lBarOffsetSq + 20.0));
	double sC = 1.0 + (0.045 * cBarPrime);
	double sH = 1.0 + (T * 0.015 * cBarPrime);

	double gammaS = 30.0 * Math.exp(-((hBarPrime - 275.0) / 25.0) * ((hBarPrime - 275.0) / 25.0));
	double cBarPrime3 = cBarPrime * cBarPrime * cBarPrime;
	double cBarPrime7 = cBarPrime3 * (cBarPrime3 * cBarPrime);
	double RC = 2.0 * Math.sqrt(cBarPrime7 / (cBarPrime7 + 6103515625.0));
	double RT = -1.0 * Math.sin(toRadians(2.0 * gammaS)) * RC;

	double deltaL = ((deltaLPrime / (kL * sL)));
	double deltaC = ((deltaCPrime / (kC * sC)));
	double deltaH = ((deltaHPrime / (kH * sH)));

	// This is the squared distance; its square root gives the usual CIEDE2000 scale.
	return deltaL * deltaL + deltaC * deltaC + deltaH * deltaH + RT * deltaC * deltaH;
}

// Squared CIEDE2000 difference between two Lab colours
private double deltaE2000(double[] lab0, double[] lab1)
{
	double l1 = lab0[0], a1 = lab0[1], b1 = lab0[2];
	double l2 = lab1[0], a2 = lab1[1], b2 = lab1[2];

	double kL = 1.0;
	double kC = 1.0;
	double kH = 1.0;

	double deltaLPrime = l2 - l1;

	double lBar = (l1 + l2) / 2.0;
	double cStar1 = Math.sqrt(a1 * a1 + b1 * b1);
	double cStar2 = Math.sqrt(a2 * a2 + b2 * b2);
	double cBar = (cStar1 + cStar2) / 2.0;
	double cBar3 = cBar * cBar * cBar;
	double cBar7 = cBar3 * (cBar3 * cBar);
	double g = (1.0 - (Math.sqrt(cBar7 / (cBar7 + 6103515625.0)))) / 2.0;
	double a1Prime = (1.0 + g) * a1;
	double a2Prime = (1.0 + g) * a2;
	double cPrime1 = Math.sqrt(a1Prime * a1Prime + b1 * b1);
	double cPrime2 = Math.sqrt(a2Prime * a2Prime + b2 * b2);
	double cBarPrime = (cPrime1 + cPrime2) / 2.0;
	double deltaCPrime = cPrime2 - cPrime1;

	double hPrime1 = (((180.0 * Math.atan2(b1, a1Prime)) / Math.PI) + 360.0) % 360.0;
	double hPrime2 = (((180.0 * Math.atan2(b2, a2Prime)) / Math.PI) + 360.0) % 360.0;
	double deltahPrime = hPrime1 - hPrime2;
	double hBarPrime;
	if ((cPrime1 * cPrime2) == 0)
	{
		hBarPrime = 0;
	}
	else if (Math.abs(deltahPrime) <= 180.0)
	{
		hBarPrime = (hPrime1 + hPrime2) / 2.0;
	}
	else
	{
		if ((hPrime1 + hPrime2) < 360.0)
		{
			hBarPrime = (hPrime1 + hPrime2 + 360.0) / 2.0;
		}
		else
		{
			hBarPrime = (hPrime1 + hPrime2 - 360.0) / 2.0;
		}
	}

	double deltahPrime2 = 0;
	if ((cPrime1 * cPrime2) == 0)
	{
		deltahPrime2 = 0;
	}
	else
	{
		if (Math.abs(deltahPrime) <= 180.0)
		{
			deltahPrime2 = hPrime2 - hPrime1;
		}
		else
		{
			if (deltahPrime > 180.0 && hPrime2 <= hPrime1)
			{
				deltahPrime2 = hPrime2 - hPrime1 + 360.0;
			}
			else
			{
				deltahPrime2 = hPrime2 - hPrime1 - 360.0;
			}
		}
	}
	double deltaHPrime = 2.0 * Math.sqrt(cPrime1 * cPrime2) * Math.sin(deltahPrime2 * Math.PI / 360.0);

	double T = 1.0 - (0.17 * Math.cos(toRadians(hBarPrime - 30.0)))
		+ (0.24 * Math.cos(toRadians(2.0 * hBarPrime)))
		+ (0.32 * Math.cos(toRadians(3.0 * hBarPrime + 6.0)))
		- (0.2 * Math.cos(toRadians(4.0 * hBarPrime - 63.0)));

	double lBarOffsetSq = (lBar - 50.0) * (lBar - 50.0);
	double sL = 1.0 + ((lBarOffsetSq * 0.015) / Math.sqrt(lBarOffsetSq + 20.0));
	double sC = 1.0 + (0.045 * cBarPrime);
	double sH = 1.0 + (T * 0.015 * cBarPrime);

	double gammaS = 30.0 * Math.exp(-((hBarPrime - 275.0) / 25.0) * ((hBarPrime - 275.0) / 25.0));
	double cBarPrime3 = cBarPrime * cBarPrime * cBarPrime;
	double cBarPrime7 = cBarPrime3 * (cBarPrime3 * cBarPrime);
	double RC = 2.0 * Math.sqrt(cBarPrime7 / (cBarPrime7 + 6103515625.0));
	double RT = -1.0 * Math.sin(toRadians(2.0 * gammaS)) * RC;

	double deltaL = ((deltaLPrime / (kL * sL)));
	double deltaC = ((deltaCPrime / (kC * sC)));
	double deltaH = ((deltaHPrime / (kH * sH)));

	return deltaL * deltaL + deltaC * deltaC + deltaH * deltaH + RT * deltaC * deltaH;
}

/**
 * Degrees to radians; 180 gives pi.
 */
static private double toRadians(double f) {
    return f * Math.PI / 180.0;
}

final void logMessage(String message){
	// Rebuilds the whole text on every call and starts each message with a newline, so the log
	// begins with an empty line.
	logArea.setText(logArea.getText()+"\n"+message);
}	

public static void setPaletteColor(int red, int green, int blue, int index)
{
	// Each palette index owns three consecutive slots in palette, so index 2 writes slots 6, 7 and
	// 8. Components outside 0..255 make the Color constructor throw after the array is already
	// written.
	palette[(3 * index)] = red;
	palette[(3 * index + 1)] = green;
	palette[(3 * index + 2)] = blue;
	// The editor started on its own has no main window, so no swatches.
	if (colorButtons[index] != null) colorButtons[index].setBackground(new Color(red, green, blue));
}

public static Color paletteColor(int index)
{
	// Every lookup also prints the index and its three components to standard output.
	System.out.println(index + ":" + palette[(3 * index)] + "," + palette[(3 * index + 1)] + "," + palette[(3 * index + 2)]);
	return new Color(palette[(3 * index)], palette[(3 * index + 1)], palette[(3 * index + 2)]);
}

public static boolean isOcsMode()
{
	if ((mode0Selected) || (mode3Selected) || (mode4Selected) || (mode5Selected) || (fivePlanes) || (mode7Selected)) {
		return true;
	}
	return false;
}

public static boolean isEhbMode()
{
	return mode7Selected;
}

public static boolean is4ColorMode()
{
	return mode3Selected;
}

public static boolean is8ColorMode()
{
	return mode4Selected;
}

public static boolean is16ColorMode()
{
	if ((mode5Selected) || (mode0Selected)) {
		return true;
	}
	return false;
}

public static boolean isFivePlaneMode()
{
	if ((fivePlanes) || (mode7Selected)) {
		return true;
	}
	return false;
}

public static boolean is32ColorMode()
{
	if ((fivePlanes) && (!mode7Selected)) {
		return true;
	}
	return false;
}

public static boolean is64ColorMode()
{
	if ((mode1Selected) || (mode8Selected)) {
		return true;
	}
	return false;
}

public static boolean is128ColorMode()
{
	return mode9Selected;
}

public static void setRowValue(int row, long value)
{
	rowCache[row] = value;
}

/**
 * Checks every thread without stopping early. An empty array gives false.
 */
private static Boolean anyThreadAlive(Thread[] threads)
{
	Boolean alive = Boolean.valueOf(false);
	for (int index = 0; index < threads.length; index++) {
		if (threads[index].isAlive()) {
			alive = Boolean.valueOf(true);
		}
	}
	return alive;
}

/**
 * Unboxes enabled for each call, so a null Boolean throws a NullPointerException.
 */
static void setPaletteFileControlsEnabled(HAM_convert converter, Boolean enabled)
{
	converter.paletteFileLabel.setEnabled(enabled);
	converter.palettePathField.setEnabled(enabled);
	converter.browseButton.setEnabled(enabled);
}

static void choosePaletteFile(HAM_convert converter)
{
	JFileChooser chooser = new JFileChooser();
	chooser.setCurrentDirectory(new File("."));
	chooser.setFileFilter(new PalFileFilter(converter));
	if (chooser.showOpenDialog(converter.frame) == JFileChooser.APPROVE_OPTION) {
		palettePath = chooser.getSelectedFile().getPath();
	}
	if (palettePath.length() > 0) {
		try {
			converter.loadPalette(palettePath);
			// The path field shows the path only when loadPalette set paletteLoaded. Otherwise the
			// field is cleared.
			if (converter.paletteLoaded) {
				converter.palettePathField.setText(palettePath);
				return;
			}
			converter.palettePathField.setText("");
			return;
		} catch (IOException e) {
			System.out.println("Palette file is invalid");
			return;
		}
	}
}

static void addFilesToBatch(HAM_convert converter)
{
	JFileChooser chooser = new JFileChooser();
	chooser.setMultiSelectionEnabled(true);
	// A remembered directory is reused only if it still exists and is readable. Otherwise the
	// chooser opens in the working directory.
	if ((converter.lastDirectory != null) && (new File(converter.lastDirectory).exists()) && (new File(converter.lastDirectory).canRead())) {
		chooser.setCurrentDirectory(new File(converter.lastDirectory));
	} else {
		chooser.setCurrentDirectory(new File("."));
	}
	chooser.setFileFilter(new BatchFileFilter(converter));
	if (chooser.showOpenDialog(converter.frame) == JFileChooser.APPROVE_OPTION) {
		File[] selectedFiles = chooser.getSelectedFiles();
		if (selectedFiles.length > 0) {
			for (int index = 0; index < selectedFiles.length; index++) {
				// Empty paths are skipped. Duplicates are added again.
				if (selectedFiles[index].getPath().length() > 0) {
					fileListModel.addElement(selectedFiles[index].getPath());
				}
			}
		}
		// The directory is remembered only when the dialog is approved, even if no file was
		// selected.
		converter.lastDirectory = chooser.getCurrentDirectory().getAbsolutePath();
		System.out.println(converter.lastDirectory);
	}
}

static void chooseSourceImage(HAM_convert converter)
{
	JFileChooser chooser = new JFileChooser();
	if ((converter.lastDirectory != null) && (new File(converter.lastDirectory).exists()) && (new File(converter.lastDirectory).canRead())) {
		chooser.setCurrentDirectory(new File(converter.lastDirectory));
	} else {
		chooser.setCurrentDirectory(new File("."));
	}
	chooser.setFileFilter(new ImageFileFilter(converter));
	if (chooser.showOpenDialog(converter.frame) == JFileChooser.APPROVE_OPTION) {
		filePath = chooser.getSelectedFile().getPath();
	}
	if (filePath.length() > 0) {
		sourceImage = Toolkit.getDefaultToolkit().getImage(filePath);
		// getImage loads asynchronously. Waiting on the tracker makes the following getWidth
		// report the finished result rather than an image still loading.
		MediaTracker tracker = new MediaTracker(converter.frame);
		tracker.addImage(sourceImage, 1);
		try {
			tracker.waitForAll();
		} catch (Exception e) {
			converter.logMessage("Read error.");
			System.out.println("Read error.");
			// After an interrupted wait the width check still runs and can reset the state.
			converter.imageLoaded = false;
		}
		// A width of -1 means the image could not be decoded
		if (sourceImage.getWidth(null) == -1) {
			converter.logMessage("Unsupported or corrupted file.");
			System.out.println("Unsupported or corrupted file.");
			converter.imageLoaded = false;
			converter.pathField.setText("");
			return;
		}
		converter.pathField.setText(filePath);
		converter.imageLoaded = true;
		// The directory is remembered only after the image decodes.
		converter.lastDirectory = chooser.getCurrentDirectory().getAbsolutePath();
		System.out.println(converter.lastDirectory);
	}
}

    public static void main(String[] args) {
        // Startup is posted to the Swing event dispatch thread instead of running on the main
        // thread, because Swing components are meant to be built and touched only on that thread.
        EventQueue.invokeLater(new StartupTask());
    }
}
