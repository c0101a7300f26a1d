import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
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
	 * Starts the program in a fresh home directory with the given saved state (key, value, ...).
	 */
	static WaveEditorFrame start(String... state) throws Exception {
		home = Files.createTempDirectory("home").toFile();
		// Set before launch, so the saved state written below is where the program looks for it.
		System.setProperty("user.home", home.getPath());
		// The stub sound card reads this when a line is opened, so it must be set before anything
		// plays.
		System.setProperty("standin.soundcard.file", file("played.raw").getPath());
		System.setProperty("standin.midi.file", file("sent.syx").getPath());
		Properties props = new Properties();
		// Arguments come in key and value pairs; an odd count throws on the missing value.
		for (int i = 0; i < state.length; i += 2) {
			props.setProperty(state[i], state[i + 1]);
		}
		try (OutputStream os = new FileOutputStream(file("ShruthiWaveGen.xml"))) {
			props.storeToXML(os, null);
		}
		return launch();
	}

	/**
	 * Closes what an earlier start left open, starts the program again in the same home directory
	 * and opens the wave editor with the main window's button.
	 */
	static WaveEditorFrame launch() throws Exception {
		// Disposed windows are no longer displayable, so editor() cannot return a frame from an
		// earlier start in the same JVM.
		for (Window window : Window.getWindows()) {
			onEdt(() -> { window.dispose(); return null; });
		}
		ShruthiWaveGen.main(new String[0]);
		// Runs after the windows main showed are set up, since invokeAndWait runs tasks in posting
		// order.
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

	/**
	 * Must not be called on the event thread, where invokeAndWait throws. Exceptions from the task
	 * are rethrown here; an Error such as button's AssertionError comes back wrapped in an
	 * InvocationTargetException.
	 */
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

	/**
	 * Depth first in component order, so the indexes callers use, such as get(1), follow the
	 * layout's order.
	 */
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
		// Flag 8 adds Meta, beyond the three listed above. The event goes straight to the focus
		// manager, so it does not depend on which window has focus.
		int mask = ((flags & 1) != 0 ? KeyEvent.CTRL_DOWN_MASK : 0) | ((flags & 2) != 0 ? KeyEvent.SHIFT_DOWN_MASK : 0)
			| ((flags & 4) != 0 ? KeyEvent.ALT_DOWN_MASK : 0) | ((flags & 8) != 0 ? KeyEvent.META_DOWN_MASK : 0);
		EventQueue.invokeLater(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(
			new KeyEvent(ShruthiWaveGen.mainFrame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mask, keyCode, KeyEvent.CHAR_UNDEFINED)));
	}

	/** Presses (and drags to the further x values) on the waveform view with the given modifier mask. */
	static void mouse(WaveformView view, int mask, int x, int... dragTo) throws Exception {
		onEdt(() -> {
			view.paintImmediately(0, 0, view.getWidth(), view.getHeight());
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_ENTERED, 0, 0, x, 50, 0, false));
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, mask, x, 50, 1, false, MouseEvent.BUTTON1));
			for (int to : dragTo) {
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, mask, to, 50, 1, false, MouseEvent.BUTTON1));
			}
			// Released where the last drag ended, or where it was pressed when there is no drag.
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, mask, dragTo.length > 0 ? dragTo[dragTo.length - 1] : x, 50, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	/** A sine of the given period, shifted by half a sample so that no sample is 0: rising zero crossings lie between samples k*period-1 and k*period. */
	static int[] sine(int length, int period, int amplitude) {
		int[] samples = new int[length];
		for (int i = 0; i < length; i++) {
			// With period 100, sample 99 is sin(2π·99.5/100) < 0 and sample 100 is
			// sin(2π·100.5/100) > 0.
			samples[i] = (int) Math.round(amplitude * Math.sin(2 * Math.PI * (i + 0.5) / period));
		}
		return samples;
	}

	/** Writes a 48 kHz little-endian PCM WAV file in the home directory, one array per channel. */
	static File wav(String name, int bits, int[]... channels) throws Exception {
		int bytes = bits / 8, frame = bytes * channels.length, length = channels[0].length;
		byte[] data = new byte[length * frame];
		for (int i = 0; i < length; i++) {
			for (int c = 0; c < channels.length; c++) {
				for (int b = 0; b < bytes; b++) {
					// Byte b takes bits 8b to 8b+7, low byte first; -1 at 16 bits gives 0xff 0xff.
					data[i * frame + c * bytes + b] = (byte) (channels[c][i] >> (8 * b));
				}
			}
		}
		AudioFormat format = new AudioFormat(48000, bits, channels.length, true, false);
		File file = file(name);
		// The length is in frames, not bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, length), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/** The samples of a 16-bit or 24-bit mono WAV file. */
	static int[] read(File file) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		int bytes = in.getFormat().getSampleSizeInBits() / 8;
		byte[] data = in.readAllBytes();
		in.close();
		// Reads the data as one channel; a stereo file would give its samples interleaved.
		int[] samples = new int[data.length / bytes];
		for (int i = 0; i < samples.length; i++) {
			for (int b = 0; b < bytes; b++) {
				// Only the top byte keeps its sign, which sign-extends the value: 0x00 0x80 at 16
				// bits gives -32768.
				samples[i] |= (b == bytes - 1 ? data[i * bytes + b] : data[i * bytes + b] & 0xff) << (8 * b);
			}
		}
		return samples;
	}

	/** Waits for the modal dialog holding a component of the given type. */
	static <T extends Component> T dialog(Class<T> type) throws Exception {
		// At most 200 tries 50 ms apart, so about 10 s.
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
		closed(chooser);
	}

	/** Answers the open option or message dialog and returns its message. */
	static String answer(Object value) throws Exception {
		JOptionPane pane = dialog(JOptionPane.class);
		String message = onEdt(() -> String.valueOf(pane.getMessage()));
		onEdt(() -> { pane.setValue(value); return null; });
		closed(pane);
		return message;
	}

	/** Waits until the dialog holding the component is closed and what its caller went on to do is done. */
	static void closed(Component inDialog) throws Exception {
		// The same 10 s limit; idle then lets work posted after the dialog closed finish.
		for (int tries = 0; tries < 200 && onEdt(inDialog::isShowing); tries++) {
			Thread.sleep(50);
		}
		idle();
	}

	/** Waits until the event queue has run what was posted before. */
	static void idle() throws Exception {
		onEdt(() -> null);
	}
}
