package app;

import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class HAM_convert
implements Runnable
{
JFrame frame;

JTextField pathField;

JTextField pathField2;

static String filePath;
static String palettePath;
boolean imageLoaded;
boolean paletteLoaded;

static boolean errorDiffusion2;
static boolean paletteMode;
static boolean batchRunning;
static boolean fivePlanes;
static boolean alphaMode;
static boolean orderedMode;
static boolean reducedMode;
static boolean brightMode;
static boolean optionFlag;
static boolean previewMode;

short colorIndex;

private int[] pixelBuffer = new int[14520];

private int[] combinationTable = new int[1365];

String lastDirectory = null;
static Image sourceImage;
private static long[] rowCache;

static DefaultListModel fileListModel;

// Three entries (red, green, blue) per palette index
private static int[] palette;

private int[] paletteRed = new int[256];
private int[] paletteGreen = new int[256];
private int[] paletteBlue = new int[256];
private int[] paletteTable = new int[12288];
private final int[] grayPalette;

JLabel paletteFileLabel;

JButton paletteButton;
static JButton[] colorButtons;

public static void setPaletteColor(int red, int green, int blue, int index)
{
	// Each palette index owns three consecutive slots in palette, so index 2 writes slots 6, 7 and
	// 8. Components outside 0..255 make the Color constructor throw after the array is already
	// written.
	palette[(3 * index)] = red;
	palette[(3 * index + 1)] = green;
	palette[(3 * index + 2)] = blue;
	colorButtons[index].setBackground(new Color(red, green, blue));
}

public static Color paletteColor(int index)
{
	// Every lookup also prints the index and its three components to standard output.
	System.out.println(index + ":" + palette[(3 * index)] + "," + palette[(3 * index + 1)] + "," + palette[(3 * index + 2)]);
	return new Color(palette[(3 * index)], palette[(3 * index + 1)], palette[(3 * index + 2)]);
}

public static boolean isAnyOptionSet()
{
	if ((errorDiffusion2) || (alphaMode) || (orderedMode) || (batchRunning) || (fivePlanes) || (previewMode)) {
		return true;
	}
	return false;
}

public static boolean isPreviewMode()
{
	return previewMode;
}

public static boolean isAlphaMode()
{
	return alphaMode;
}

public static boolean isOrderedMode()
{
	return orderedMode;
}

public static boolean isDithering()
{
	if ((batchRunning) || (errorDiffusion2)) {
		return true;
	}
	return false;
}

public static boolean isGrayOrPreview()
{
	if ((fivePlanes) || (previewMode)) {
		return true;
	}
	return false;
}

public static boolean isGrayOnly()
{
	if ((fivePlanes) && (!previewMode)) {
		return true;
	}
	return false;
}

public static boolean isPaletteOrReduced()
{
	if ((paletteMode) || (reducedMode)) {
		return true;
	}
	return false;
}

public static boolean isBrightMode()
{
	return brightMode;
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
static void setControlsEnabled(HAM_convert converter, Boolean enabled)
{
	converter.paletteFileLabel.setEnabled(enabled);
	converter.pathField2.setEnabled(enabled);
	converter.paletteButton.setEnabled(enabled);
}

static void choosePaletteFile(HAM_convert converter)
{
	JFileChooser chooser = new JFileChooser();
	chooser.setCurrentDirectory(new File("."));
	chooser.setFileFilter(new PaletteFileFilter(converter));
	if (chooser.showOpenDialog(converter.frame) == JFileChooser.APPROVE_OPTION) {
		palettePath = chooser.getSelectedFile().getPath();
	}
	if (palettePath.length() > 0) {
		try {
			converter.loadPalette(palettePath);
			// The path field shows the path only when loadPalette set paletteLoaded. Otherwise the
			// field is cleared.
			if (converter.paletteLoaded) {
				converter.pathField2.setText(palettePath);
				return;
			}
			converter.pathField2.setText("");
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
			converter.showMessage("Read error.");
			System.out.println("Read error.");
			// After an interrupted wait the width check still runs and can reset the state.
			converter.imageLoaded = false;
		}
		// A width of -1 means the image could not be decoded
		if (sourceImage.getWidth(null) == -1) {
			converter.showMessage("Unsupported or corrupted file.");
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

}
