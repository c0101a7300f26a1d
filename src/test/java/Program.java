import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Starts the program through ShruthiWaveGen.main, in a fresh home directory, and drives it the way
 * a user does: buttons, key presses through the installed focus manager, and answers to dialogs.
 */
final class Program {
	static File home;

	/**
	 * Closes what an earlier start left open, starts the program with the given saved state
	 * (key, value, ...) and opens the wave editor with the main window's button.
	 */
	static WaveEditorFrame start(String... state) throws Exception {
		for (Window window : Window.getWindows()) {
			onEdt(() -> { window.dispose(); return null; });
		}
		home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		System.setProperty("standin.soundcard.file", file("played.raw").getPath());
		Properties props = new Properties();
		for (int i = 0; i < state.length; i += 2) {
			props.setProperty(state[i], state[i + 1]);
		}
		try (OutputStream os = new FileOutputStream(file("ShruthiWaveGen.xml"))) {
			props.storeToXML(os, null);
		}
		ShruthiWaveGen.main(new String[0]);
		onEdt(() -> { button(ShruthiWaveGen.mainFrame, "wave editor").doClick(); return null; });
		return editor();
	}

	static File file(String name) {
		return new File(home, name);
	}

	static WaveEditorFrame editor() throws Exception {
		return onEdt(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof WaveEditorFrame && window.isDisplayable()) {
					return (WaveEditorFrame) window;
				}
			}
			return null;
		});
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		EventQueue.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception ex) {
				failure.set(ex);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	static AbstractButton button(Container root, String label) {
		for (AbstractButton b : find(root, AbstractButton.class)) {
			if (label.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** Clicks a button later on the event thread, since it may open a modal dialog. */
	static void click(Container root, String label) throws Exception {
		AbstractButton b = onEdt(() -> button(root, label));
		EventQueue.invokeLater(b::doClick);
	}

	/** Presses a key with the ShortcutFocusManager's modifier flags (1 Ctrl, 2 Shift, 4 Alt). */
	static void press(int keyCode, int flags) {
		int mask = ((flags & 1) != 0 ? KeyEvent.CTRL_DOWN_MASK : 0) | ((flags & 2) != 0 ? KeyEvent.SHIFT_DOWN_MASK : 0)
			| ((flags & 4) != 0 ? KeyEvent.ALT_DOWN_MASK : 0) | ((flags & 8) != 0 ? KeyEvent.META_DOWN_MASK : 0);
		EventQueue.invokeLater(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(
			new KeyEvent(ShruthiWaveGen.mainFrame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mask, keyCode, KeyEvent.CHAR_UNDEFINED)));
	}

	/** Waits for the modal dialog holding a component of the given type. */
	static <T extends Component> T dialog(Class<T> type) throws Exception {
		for (int tries = 0; tries < 200; tries++) {
			T found = onEdt(() -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						List<T> inside = find((JDialog) window, type);
						if (!inside.isEmpty()) {
							return inside.get(0);
						}
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with " + type.getSimpleName());
	}

	/** Chooses the file in the open file dialog, or cancels it for null. */
	static void choose(File file) throws Exception {
		JFileChooser chooser = dialog(JFileChooser.class);
		onEdt(() -> {
			if (file == null) {
				chooser.cancelSelection();
			} else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
			return null;
		});
		idle();
	}

	/** Answers the open option or message dialog and returns its message. */
	static String answer(Object value) throws Exception {
		JOptionPane pane = dialog(JOptionPane.class);
		String message = onEdt(() -> String.valueOf(pane.getMessage()));
		onEdt(() -> { pane.setValue(value); return null; });
		idle();
		return message;
	}

	/** Waits until no modal dialog is open and the event queue has run what was posted. */
	static void idle() throws Exception {
		for (int tries = 0; tries < 200; tries++) {
			boolean open = onEdt(() -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						return true;
					}
				}
				return false;
			});
			if (!open) {
				onEdt(() -> null);
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("a dialog stays open");
	}
}
