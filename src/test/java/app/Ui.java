package app;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

/** Drives the program's real windows as a user does: real mouse clicks, real dialogs. */
final class Ui {

	static Robot robot;

	/** Starts the program the way main does and returns its main window. */
	static JFrame start() throws Exception {
		for (Window w : Window.getWindows()) w.dispose();
		robot = new Robot();
		robot.setAutoDelay(30);
		EventQueue.invokeAndWait(new StartupTask());
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f instanceof JFrame) {
				robot.waitForIdle();
				return (JFrame) f;
			}
		throw new AssertionError("main window is not showing");
	}

	static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> p) {
		List<T> out = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && p.test(type.cast(c))) out.add(type.cast(c));
			if (c instanceof Container) out.addAll(all((Container) c, type, p));
		}
		return out;
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
		List<T> l = all(root, type, p);
		if (l.isEmpty()) throw new AssertionError("no " + type.getSimpleName() + " found");
		return l.get(0);
	}

	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** A real left click in the middle of c, which must be showing. */
	static void click(Component c) throws Exception {
		robot.waitForIdle();
		Point p = c.getLocationOnScreen();
		robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	static void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	/** Waits for a showing dialog of the program's that holds a component passing p. */
	static JDialog dialog(Predicate<Component> p, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !all((Container) w, Component.class, p).isEmpty())
					return (JDialog) w;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog came up");
	}

	/** Clicks the button that opens a file chooser, picks the files and approves, as a user does. */
	static void choose(AbstractButton opener, java.io.File... files) throws Exception {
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
			fc.setCurrentDirectory(files[0].getParentFile());
			if (fc.isMultiSelectionEnabled()) fc.setSelectedFiles(files);
			else fc.setSelectedFile(files[0]);
			fc.approveSelection();
		});
		t.join(20000);
		robot.waitForIdle();
	}

	/** Waits for the message dialog with this text and presses its OK button. */
	static void dismiss(String message, long millis) throws Exception {
		JDialog d = dialog(c -> c instanceof javax.swing.JLabel && message.equals(((javax.swing.JLabel) c).getText()), millis);
		click(find(d, JButton.class, b -> true));
	}
}
