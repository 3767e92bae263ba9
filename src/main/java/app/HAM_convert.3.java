package app;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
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
 * Main window of the converter. Conversion settings live in static fields, so every instance
 * shares them. Listeners receive this instance to reach the controls.
 */
public class HAM_convert implements Runnable {
        JFrame frame;
        JTextField pathField;
        JTextField pathField2;
        static boolean ciedeEnabled;
        static boolean customPalette;
        static boolean calculatePalette;
        static boolean ditherEnabled;
        static boolean ditherAll;
        static boolean errorDiffusion;
        static boolean errorDiffusion2;
        static boolean flagJ;
        static boolean flagK;
        static boolean batchRunning;
        static boolean fivePlanes;
        static boolean alphaMode;
        static boolean flagO;
        static boolean flagP;
        static boolean flagT;
        static boolean flagU;
        static boolean flagV;
        static boolean flagW;
        static boolean orderedDither;
        static boolean flagY;
        static boolean flagZ;
        static DefaultListModel fileListModel;
        private static int[] palette;
        private int[] paletteRed = new int[256];
        private int[] paletteGreen = new int[256];
        private int[] paletteBlue = new int[256];
        static int paletteSize;
        JLabel paletteFileLabel;
        JButton browseButton;
        private JLabel progressLabel;
        JCheckBox ciedeCheckBox;
        JCheckBox ditherCheckBox;
        JLabel modeLabel;
        JComboBox modeCombo;
        JLabel sizeLabel;
        JComboBox modeCombo2;
        JComboBox ditherCombo;
        JSpinner firstSpinner;
        JSpinner greenLevelSpinner;
        JSpinner blueLevelSpinner;
        JLabel redLabel;
        JLabel greenLabel;
        JLabel blueLabel;
        JCheckBox ditherCheck;
        JToggleButton octTreeToggle;
        JToggleButton greenToggle;
        JToggleButton blueToggle;
        JToggleButton alphaToggle;
        JSpinner colorLimitSpinner;
        JToggleButton lockToggle;
        JLabel colorLimitLabel;
        JCheckBox hamMapCheckBox;
        JCheckBox iffCheckBox;
        JComboBox algorithmBox;
        JButton convertButton;
        private JButton saveButton;
        JComboBox colorCountBox;
        private JTabbedPane tabPane;
        private JTextArea logArea;
        private JComboBox modeCombo3;
        static JButton[] colorButtons;
        private JPanel extraOptionsPanel;
        JCheckBox stretchCheckBox;
        JCheckBox diffuseCheckBox;
        JCheckBox loopCheck;
        JButton batchButton;
        JList batchList;
        JButton addButton;
        JButton loadPaletteButton;
        JButton addFileButton;
        JCheckBox paletteOptimizeCheckBox;
        JComboBox optimizeCombo;
        JCheckBox dualCheck;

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
                saveButton = new JButton("Exit");
                saveButton.addMouseListener(new ExitListener(HAM_convert.this));
                saveButton.setBounds(222, 437, 89, 23);
                frame.getContentPane().add(saveButton);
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
                modeLabel = new JLabel("Palette");
                modeLabel.setBounds(10, 115, 90, 14);
                optionsPanel.add(modeLabel);
                modeCombo = new JComboBox();
                modeCombo.setModel(new DefaultComboBoxModel<>(new String[]{"4-bit grayscale (OCS)/4-5-3 level RGB (AGA)", "Internal NeuQuant-based palette generator", "Custom from JASC pal file", "Palette editor"}));
                modeCombo.setBounds(112, 112, 272, 20);
                // The selection is set before the listener is attached, so choosing the default
                // palette mode triggers no event.
                modeCombo.setSelectedIndex(1);
                modeCombo.addActionListener(new ModeComboListener3(HAM_convert.this));
                optionsPanel.add(modeCombo);
                paletteFileLabel = new JLabel("Palette file:");
                paletteFileLabel.setEnabled(false);
                paletteFileLabel.setBounds(10, 143, 90, 14);
                optionsPanel.add(paletteFileLabel);
                pathField2 = new JTextField();
                pathField2.setEnabled(false);
                pathField2.setEditable(false);
                pathField2.setColumns(10);
                pathField2.setBounds(112, 140, 220, 20);
                optionsPanel.add(pathField2);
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
                sizeLabel = new JLabel("ZX palette");
                sizeLabel.setBounds(10, 174, 90, 14);
                optionsPanel.add(sizeLabel);
                redLabel = new JLabel("R:");
                redLabel.setBounds(112, 11, 20, 14);
                optionsPanel.add(redLabel);
                // The three level spinners allow 1..8 and start at 4. DefaultEditor shows a
                // non-editable text field, so values change only through the arrows and stay
                // within range.
                firstSpinner = new JSpinner();
                firstSpinner.setModel(new SpinnerNumberModel(4, 1, 8, 1));
                firstSpinner.setBounds(132, 7, 38, 22);
                firstSpinner.setEditor(new JSpinner.DefaultEditor(firstSpinner));
                optionsPanel.add(firstSpinner);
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
                modeCombo2 = new JComboBox();
                modeCombo2.addActionListener(new ModeComboListener(HAM_convert.this));
                modeCombo2.setModel(new DefaultComboBoxModel<>(new String[]{"bright0+bright1", "bright0 only", "bright1 only"}));
                modeCombo2.setBounds(112, 171, 272, 20);
                optionsPanel.add(modeCombo2);
                // This checkbox and the OCT/MCT/NQT/RND/RPT toggles use the same row as the
                // CIEDE-row controls and the R/G/B spinners. These groups overlap on screen and
                // must not be visible together.
                ditherCheck = new JCheckBox("Sliced");
                ditherCheck.setEnabled(false);
                ditherCheck.setToolTipText("Different palette every line (only internal palette generator is supported, use with caution)");
                ditherCheck.addMouseListener(new ModeToggleListener(HAM_convert.this));
                ditherCheck.setBounds(108, 7, 68, 23);
                optionsPanel.add(ditherCheck);
                octTreeToggle = new JToggleButton("OCT");
                octTreeToggle.setToolTipText("Enable the Oct-Tree algorithm");
                octTreeToggle.setEnabled(false);
                octTreeToggle.setBounds(112, 8, 54, 20);
                optionsPanel.add(octTreeToggle);
                greenToggle = new JToggleButton("MCT");
                greenToggle.setToolTipText("Enable the median-cut algorithm");
                greenToggle.setEnabled(false);
                greenToggle.setBounds(166, 8, 54, 20);
                optionsPanel.add(greenToggle);
                blueToggle = new JToggleButton("NQT");
                blueToggle.setToolTipText("Enable the NeuQuant algorithm");
                blueToggle.setSelected(true);
                blueToggle.setEnabled(false);
                blueToggle.setBounds(220, 8, 54, 20);
                optionsPanel.add(blueToggle);
                alphaToggle = new JToggleButton("RND");
                alphaToggle.setToolTipText("Enable the pseudo-random algorithm (warning: slow!)");
                alphaToggle.setEnabled(false);
                alphaToggle.setBounds(274, 8, 55, 20);
                optionsPanel.add(alphaToggle);
                lockToggle = new JToggleButton("RPT");
                lockToggle.setToolTipText("Allow using the same palette in up to 4 consecutive lines to reduce artefacting");
                lockToggle.setBounds(329, 8, 55, 20);
                optionsPanel.add(lockToggle);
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
                hamMapCheckBox.addMouseListener(new PFlagListener(HAM_convert.this));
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
                loopCheck = new JCheckBox("IFF RLE compression");
                loopCheck.setSelected(true);
                loopCheck.setToolTipText("Lossless IFF compression");
		loopCheck.addMouseListener(new HFlagListener(HAM_convert.this));
                loopCheck.setBounds(6, 59, 384, 23);
                extraOptionsPanel.add(loopCheck);
                paletteOptimizeCheckBox = new JCheckBox("Extra HAM6 palette optimization");
                paletteOptimizeCheckBox.setToolTipText("<html>Attempts to minimize average error by inserting colors from the source image (converted to RGB444).<br>" +
"Unlike previous methods this one performs HAM6 conversion each time to measure how palette modification affects average error.<br>" +
"Calculation is performed in 4 simultaneous threads.</html>");
                paletteOptimizeCheckBox.setFont(new Font("Tahoma", Font.PLAIN, 11));
                paletteOptimizeCheckBox.addMouseListener(new TFlagListener(HAM_convert.this));
                paletteOptimizeCheckBox.setBounds(6, 85, 230, 23);
                extraOptionsPanel.add(paletteOptimizeCheckBox);
                optimizeCombo = new JComboBox();
                optimizeCombo.setToolTipText("Number of optimization cycles");
                optimizeCombo.setModel(new DefaultComboBoxModel(new String[] {"Safe - 1 cycle", "Safe - 2 cycles", "Safe - 4 cycles", "Safe - 8 cycles", "Safe - 16 cycles", "Aggressive - 1 cycle", "Aggressive - 2 cycles", "Aggressive - 4 cycles", "Aggressive - 8 cycles", "Aggressive - 16 cycles"}));
                optimizeCombo.setSelectedIndex(0);
                optimizeCombo.setBounds(242, 86, 143, 20);
                extraOptionsPanel.add(optimizeCombo);
                dualCheck = new JCheckBox("Turbo mode");
								dualCheck.addMouseListener(new UFlagListener(HAM_convert.this));
                dualCheck.setToolTipText("Reduce source palette to 256 colors for a big speed boost (and still good quality).");
                dualCheck.setBounds(25, 110, 360, 23);
                extraOptionsPanel.add(dualCheck);
                JPanel batchPanel = new JPanel();
                tabPane.addTab("Batch conversion", null, batchPanel, null);
                batchPanel.setLayout(null);
                addFileButton = new JButton("+");
                addFileButton.setFont(new Font("Tahoma", Font.BOLD, 11));
                addFileButton.setToolTipText("Add files");
                addFileButton.addMouseListener(new RunActionListener(HAM_convert.this));
                addFileButton.setBounds(10, 293, 50, 23);
                batchPanel.add(addFileButton);
                loadPaletteButton = new JButton("–");
                loadPaletteButton.setFont(new Font("Tahoma", Font.BOLD, 11));
                loadPaletteButton.setToolTipText("Remove from list");
                loadPaletteButton.addMouseListener(new RemoveFileListener(HAM_convert.this));
                loadPaletteButton.setBounds(60, 293, 50, 23);
                batchPanel.add(loadPaletteButton);
                addButton = new JButton("X");
                addButton.setFont(new Font("Tahoma", Font.BOLD, 11));
                addButton.setToolTipText("Clear list");
                addButton.addMouseListener(new ClearFilesListener(HAM_convert.this));
                addButton.setBounds(110, 293, 50, 23);
                batchPanel.add(addButton);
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
                modeCombo3 = new JComboBox();
                modeCombo3.setToolTipText("Non-Amiga modes are mostly incomplete. There were implemented just for fun and were not intended for practical use.");
                modeCombo3.setBounds(112, 42, 297, 20);
                frame.getContentPane().add(modeCombo3);
                modeCombo3.addActionListener(new OModeComboListener2(HAM_convert.this));
                modeCombo3.setModel(new DefaultComboBoxModel<>(new String[]{"Amiga OCS HAM6", "Amiga AGA HAM8", "Amiga AAA HAM10", "Amiga OCS 4-color indexed", "Amiga OCS 8-color indexed", "Amiga OCS 16-color indexed", "Amiga OCS 32-color indexed", "Amiga OCS 64-color EHB", "Amiga AGA 64-color indexed", "Amiga AGA 128-color indexed", "Amiga AGA 256-color indexed", "ZX Spectrum 8x8", "ZX Spectrum 8x1", "ZX Spectrum 8x2", "C64 - 2 colors per 8x8 block", "C64 - 2 colors per 8x1 block", "C64 - 2 colors per 8x2 block", "C64 - 4 colors per 4x8 block", "C64 - 4 colors per 4x1 block", "C64 - 4 colors per 4x2 block", "VGA fakemode (fake 18-bit mode)", "Color bit depth reducer", "Dynamic HiRes software mode (Amiga OCS/ECS)", "Custom mode", "Commodore Plus/4 - 2 colors per 8x8 block", "Commodore Plus/4 - 2 colors per 8x2 block", "Commodore Plus/4 - 4 colors per 4x8 block", "Commodore Plus/4 - 4 colors per 4x2 block", "MSX screen2 - 2 colors per 8x1 block", "Interlaced - split to odd and even lines"}));
                modeCombo3.setSelectedIndex(0);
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
         * Snaps c to the nearest of m evenly spaced gray levels. Levels are truncated, so m = 3
         * gives 0, 127, 255 and m = 4 gives 0, 85, 170, 255. On a tie the lower level wins: with m
         * = 3, c = 191 is 64 away from both 127 and 255, and 127 is returned. m = 1 returns 0, and
         * m = 0 fails on z[0].
         */
        private static int nearestGrayLevel(int c, int m) {
		int[] z = new int[m];
		double k = 255d / (((double) m) - 1d);
		for (int i = 0; i < m; i++) { //grayscale conversion template
			z[i] = (int) (k * i);
		}
		int[] x = new int[z.length];
		for (int i = 0; i < z.length; i++) { //absolute difference to every color in palette
			x[i] = Math.abs(c - z[i]);
		}
		int index = 0;
		for (int i = 0; i < x.length; i++) {
			if (x[i] < x[index]) {
				index = i;
			}
		}
		return z[index];
	}
        
        /**
         * pal holds packed R,G,B triples, so it needs at least 3 * paletteSize entries. The loop
         * bound is the static paletteSize, not pal.length. Ties keep the lower index. With
         * paletteSize 0 nothing is compared and 0 is returned.
         */
        private static int nearestPaletteIndex(int r, int g, int b, int[] pal) {
                double[] x = new double[paletteSize];
                for (int i = 0; i < paletteSize; i++) {
                        x[i] = colorDistance(r, g, b, pal[3 * i], pal[3 * i + 1], pal[3 * i + 2]);
                }
                int index = 0;
                for (int i = 0; i < paletteSize; i++) {
                        if (x[i] < x[index]) {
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

}
