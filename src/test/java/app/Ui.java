/*
 * Helpers shared by every UI test. start builds the window and sets the shared robot, so it, or
 * setting robot directly, must come before any click. Lookups search the component tree depth
 * first and take the first match; file choosers and message dialogs are found by polling every
 * window, then driven on the event thread, while clicks are real mouse events that need the
 * component on screen. convert and convertToBlockedOutput chain these into a whole conversion,
 * waiting for the worker to hand the Convert button back.
 */
package app;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

/** Drives the program's real windows as a user does: real mouse clicks, real dialogs. */
final class Ui {

	/**
	 * Used by every helper that clicks or waits for idle; null until start, or a test, sets it.
	 */
	static Robot robot;

	/** Starts the program the way main does and returns its main window. */
	static JFrame start() throws Exception {
		// Windows from earlier tests in the same JVM are disposed so the search below can only
		// find the new frame.
		for (Window w : Window.getWindows()) w.dispose();
		robot = new Robot();
		// 30 ms between robot events gives the toolkit time to deliver each one.
		robot.setAutoDelay(30);
		// invokeAndWait returns only after the window is built and shown on the event thread.
		EventQueue.invokeAndWait(new StartupTask());
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f instanceof JFrame) {
				// Waits for pending layout and painting so positions are final before any click.
				robot.waitForIdle();
				return (JFrame) f;
			}
		throw new AssertionError("main window is not showing");
	}

	static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> p) {
		List<T> out = new ArrayList<>();
		// Depth first, a parent before its children; the root itself is never tested.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && p.test(type.cast(c))) out.add(type.cast(c));
			if (c instanceof Container) out.addAll(all((Container) c, type, p));
		}
		return out;
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
		List<T> l = all(root, type, p);
		// Fails at once instead of returning null, so a missing component names its type in the
		// failure.
		if (l.isEmpty()) throw new AssertionError("no " + type.getSimpleName() + " found");
		return l.get(0);
	}

	static AbstractButton button(Container root, String text) {
		// Any AbstractButton counts, so toggles and check boxes are found by label too.
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** A real left click in the middle of c, which must be showing. */
	static void click(Component c) throws Exception {
		// Waiting first lets layout settle before the location is read; getLocationOnScreen throws
		// if c is not showing.
		robot.waitForIdle();
		Point p = c.getLocationOnScreen();
		robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Waits until the click's events, and any they post, have been handled.
		robot.waitForIdle();
	}

	static void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	/** Waits for a showing dialog of the program's that holds a component passing p. */
	static JDialog dialog(Predicate<Component> p, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 100 ms until the deadline, then fails.
		while (System.currentTimeMillis() < end) {
			JDialog d = showing(p);
			if (d != null) return d;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog came up");
	}

	/** A showing dialog of the program's that holds a component passing p, or null. */
	static JDialog showing(Predicate<Component> p) {
		// Only the first matching dialog is returned.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && !all((Container) w, Component.class, p).isEmpty())
				return (JDialog) w;
		return null;
	}

	/** Clicks the button that opens a file chooser, picks the files and approves, as a user does. */
	static void choose(AbstractButton opener, java.io.File... files) throws Exception {
		// The click runs on its own thread, so this thread stays free to find and drive the
		// chooser that the click opens.
		Thread t = new Thread(() -> {
			try {
				click(opener);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		JDialog d = dialog(c -> c instanceof JFileChooser, 10000);
		JFileChooser fc = find(d, JFileChooser.class, c -> true);
		onEdt(() -> {
			// The folder is set first so the chooser looks where the files are.
			fc.setCurrentDirectory(files[0].getParentFile());
			// A multi-select chooser takes all files; a single one only the first.
			if (fc.isMultiSelectionEnabled()) fc.setSelectedFiles(files);
			else fc.setSelectedFile(files[0]);
			// Same as pressing the approve button: the chooser closes and the program's handler
			// runs.
			fc.approveSelection();
		});
		// Waits up to 20 seconds for the clicking thread to come back after the chooser closes.
		t.join(20000);
		robot.waitForIdle();
	}

	/** Waits for the message dialog with this text and presses its OK button. */
	static void dismiss(String message, long millis) throws Exception {
		JDialog d = dialog(c -> c instanceof javax.swing.JLabel && message.equals(((javax.swing.JLabel) c).getText()), millis);
		// Pressed through the button itself: under Xvfb a robot click on a dialog that another
		// thread opened can leave that thread blocked.
		JButton ok = find(d, JButton.class, b -> true);
		onEdt(ok::doClick);
	}

	/** The combo box that lists this item. */
	static JComboBox<?> combo(Container root, String item) {
		// The first combo box, depth first, with an item equal to this text; its current selection
		// does not matter.
		return find(root, JComboBox.class, c -> {
			for (int i = 0; i < c.getItemCount(); i++)
				if (item.equals(c.getItemAt(i))) return true;
			return false;
		});
	}

	/** Picks entry i of a list, as a user does; its action listeners run. */
	static void select(JComboBox<?> c, int i) throws Exception {
		// Set on the event thread; the wait lets work the listeners posted finish too.
		onEdt(() -> c.setSelectedIndex(i));
		robot.waitForIdle();
	}

	static void tab(JFrame f, String title) throws Exception {
		JTabbedPane t = find(f, JTabbedPane.class, c -> true);
		// indexOfTab needs the exact title.
		onEdt(() -> t.setSelectedIndex(t.indexOfTab(title)));
		robot.waitForIdle();
	}

	/** The "..." button of the source file, beside the source path field. */
	static AbstractButton sourceButton(JFrame f) {
		// Only the source ... button is a direct child of the content pane; the palette file's
		// lies deeper.
		return find(f.getContentPane(), AbstractButton.class, b -> "...".equals(b.getText()) && b.getParent() == f.getContentPane());
	}

	static JTextField sourcePath(JFrame f) {
		// The source path is the only text field placed directly on the content pane.
		return find(f.getContentPane(), JTextField.class, t -> t.getParent() == f.getContentPane());
	}

	static String log(JFrame f) {
		// The log is the first text area in the window.
		return find(f, JTextArea.class, c -> true).getText();
	}

	/** A w x h picture of colour gradients, written as a PNG. */
	static File picture(File dir, String name, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | ((x + y) * 255 / (w + h)));
		File f = new File(dir, name);
		ImageIO.write(img, "png", f);
		return f;
	}

	/** Chooses the picture as the source, presses Convert and dismisses the completion dialog. */
	static void convert(JFrame f, File picture) throws Exception {
		choose(sourceButton(f), picture);
		AbstractButton convert = button(f, "Convert");
		click(convert);
		// Waits up to two minutes for the completion dialog, the worker's time.
		dismiss("Conversion completed", 120000);
		// Then for the button to come back, so the next step starts on an idle window.
		waitUntil(() -> convert.isEnabled() && "Convert".equals(convert.getText()));
	}

	/**
	 * Presses Convert with the output's name taken by a folder that holds a file, so that the
	 * output cannot be written: the log must say so and no completion dialog may come up.
	 */
	static void convertToBlockedOutput(JFrame f, File picture, String suffix) throws Exception {
		// The output path is the picture's with ".png" replaced by suffix.
		File out = new File(picture.getPath().replace(".png", suffix));
		out.delete();
		// A folder takes the output's name, and the file inside keeps it from being removed as an
		// empty one, so the write must fail.
		out.mkdir();
		new File(out, "taken").createNewFile();
		AbstractButton convert = button(f, "Convert");
		click(convert);
		String error = "Unable to write " + out.getPath();
		long end = System.currentTimeMillis() + 120000;
		// Polls the log for up to two minutes, failing at once if a completion dialog shows.
		while (!log(f).contains(error) && System.currentTimeMillis() < end) {
			if (showing(c -> c instanceof javax.swing.JLabel && "Conversion completed".equals(((javax.swing.JLabel) c).getText())) != null)
				throw new AssertionError("an unwritten output is reported as done");
			Thread.sleep(100);
		}
		if (!log(f).contains(error)) throw new AssertionError("the failed write is not reported");
		waitUntil(() -> convert.isEnabled() && "Convert".equals(convert.getText()));
		// The file goes first, since a folder is deleted only when empty.
		new File(out, "taken").delete();
		out.delete();
	}

	/** Waits, at most ten seconds, for the worker to hand the window back. */
	static void waitUntil(java.util.function.BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Returns quietly on timeout; the caller's next assertion shows the failure.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(50);
	}

	static BufferedImage output(File picture, String suffix) throws Exception {
		// Read from beside the picture with ".png" replaced by the suffix, e.g. m5.png gives
		// m5_output.png.
		return ImageIO.read(new File(picture.getPath().replace(".png", suffix)));
	}

	static Set<Integer> colours(BufferedImage img, int x0, int y0, int w, int h) {
		Set<Integer> s = new HashSet<>();
		// The block is clipped to the picture, so edge blocks may be smaller; alpha is masked off.
		for (int y = y0; y < Math.min(img.getHeight(), y0 + h); y++)
			for (int x = x0; x < Math.min(img.getWidth(), x0 + w); x++)
				s.add(img.getRGB(x, y) & 0xffffff);
		return s;
	}

	static Set<Integer> colours(BufferedImage img) {
		return colours(img, 0, 0, img.getWidth(), img.getHeight());
	}

	/** The most colours any bw x bh block of the picture holds. */
	static int maxPerBlock(BufferedImage img, int bw, int bh) {
		int most = 0;
		// Blocks start at multiples of bw and bh from the top left; 64 x 48 in 8 x 8 blocks gives
		// 48 of them.
		for (int y = 0; y < img.getHeight(); y += bh)
			for (int x = 0; x < img.getWidth(); x += bw)
				most = Math.max(most, colours(img, x, y, bw, bh).size());
		return most;
	}

	static int[] pixels(BufferedImage img) {
		// Packed ARGB values, row by row.
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}
}
