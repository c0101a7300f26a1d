/*
 * Drives every job of one wave editor, opened once for the class, through buttons, Alt key presses
 * and mouse drags. It compares view.samples, the selection, markers, the written files and the
 * played bytes with values worked out here from the same sines. open resets channel, position and
 * zoom, so each test starts from the same view. Press flags are 4 for Alt and 6 for Alt+Shift.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JList;
import javax.swing.JSlider;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every wave editor job, from the program's start. Files are 48 kHz; the sine's period is 100 samples. */
public class WaveEditorTest {
	static WaveEditorFrame editor;
	static WaveformView view;
	static List<LabeledSlider> sliders;
	/**
	 * The left channel has period 100 and the right period 50, so the mix at channel index 2
	 * matches neither.
	 */
	static int[] left = Program.sine(2000, 100, 10000), right = Program.sine(2000, 50, 6000);
	/**
	 * Amplitude 3000000 needs 24 bits. The view and playback keep only the top 16 (left24 >> 8),
	 * while a 24-bit save keeps all of them.
	 */
	static int[] left24 = Program.sine(2000, 100, 3000000);
	static File mono, stereo, mono24;

	@BeforeClass
	public static void start() throws Exception {
		editor = Program.start();
		view = Program.find(editor.getContentPane(), WaveformView.class).get(0);
		sliders = Program.find(editor.getContentPane(), LabeledSlider.class);
		mono = Program.wav("mono.wav", 16, left);
		stereo = Program.wav("stereo.wav", 16, left, right);
		mono24 = Program.wav("mono24.wav", 24, left24);
		// Turns normalize off before any test, since the tests expect view.samples to equal the
		// file's samples. The first test turns it on with Alt+N and clicks it off again.
		Program.click(editor, "(n)ormalize");
		Program.idle();
	}

	/** Opens the file with Alt+O, its first channel, the view at position 0 and one sample a pixel. */
	static void open(File file) throws Exception {
		// These are set before Alt+O, so the file is shown this way whatever the previous test
		// left. At these values x in pixels equals the sample index, which select relies on.
		Program.onEdt(() -> {
			Program.find(editor.getContentPane(), JList.class).get(0).setSelectedIndex(0);
			sliders.get(0).setValue(0);
			sliders.get(1).setValue(1000);
			return null;
		});
		Program.press(KeyEvent.VK_O, 4);
		Program.choose(file);
	}

	static void select(int from, int to) throws Exception {
		Program.mouse(view, 0, from, to);
	}

	static void press(int key, int flags) throws Exception {
		Program.press(key, flags);
		Program.idle();
	}

	static void assertSelection(int from, int to) {
		assertArrayEquals(new int[] { from, to }, Arrays.copyOf(view.getSelection(), 2));
	}

	static void removeAllMarkers() throws Exception {
		Program.press(KeyEvent.VK_R, 4);
		// Only this answer clears the markers; removeAllMarkersClearsOnlyOnYes checks the other
		// answer.
		Program.answer("Yes, wipe 'em out");
	}

	static void markTwoCycles() throws Exception {
		removeAllMarkers();
		// Rising zero crossings lie between 99 and 100, between 199 and 200, and so on. So
		// 100..199 and 300..399 are each one whole period, which Alt+T accepts as a marker.
		select(100, 199);
		press(KeyEvent.VK_T, 4);
		select(300, 399);
		press(KeyEvent.VK_T, 4);
	}

	@Test
	public void openShowsTheChosenChannelAndNormalizeAndInvertRebuildIt() throws Exception {
		open(stereo);
		assertArrayEquals(left, view.samples);
		JList<?> channels = Program.find(editor.getContentPane(), JList.class).get(0);
		Program.onEdt(() -> { channels.setSelectedIndex(1); return null; });
		assertArrayEquals(right, view.samples);
		Program.onEdt(() -> { channels.setSelectedIndex(2); return null; });
		int[] mix = new int[left.length], inverted = new int[left.length], normalized = new int[left.length];
		int peak = 0;
		for (int i = 0; i < mix.length; i++) {
			// The shift rounds down, so a sum of -3 gives -2.
			mix[i] = (left[i] + right[i]) >> 1;
			inverted[i] = -mix[i];
			peak = Math.max(peak, Math.abs(mix[i]));
		}
		for (int i = 0; i < mix.length; i++) {
			normalized[i] = (int) Math.round(mix[i] * 32767.0 / peak);
		}
		assertArrayEquals(mix, view.samples);
		Program.click(editor, "(i)nvert");
		Program.idle();
		assertArrayEquals(inverted, view.samples);
		Program.press(KeyEvent.VK_I, 4);
		Program.press(KeyEvent.VK_N, 4);
		Program.idle();
		assertArrayEquals(normalized, view.samples);
		Program.click(editor, "(n)ormalize");
		open(mono24);
		int[] shown = new int[left24.length];
		for (int i = 0; i < shown.length; i++) {
			// 3000000 >> 8 is 11718.
			shown[i] = left24[i] >> 8;
		}
		assertArrayEquals(shown, view.samples);
	}

	@Test
	public void slidersWheelAndMouseMoveTheViewAndTheSelection() throws Exception {
		open(Program.wav("long.wav", 16, Program.sine(20000, 100, 10000)));
		Program.onEdt(() -> {
			// A plain wheel turn of 3 moves the position slider to 3. Shift with a turn of -2
			// takes the second slider from 1000 to 998.
			view.dispatchEvent(new MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 3));
			view.dispatchEvent(new MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL, 0, MouseEvent.SHIFT_DOWN_MASK, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -2));
			return null;
		});
		assertEquals(3, sliders.get(0).getValue());
		assertEquals(998, sliders.get(1).getValue());
		select(100, 300);
		// The 6-sample shift fits a position slider counted in ten-thousandths of the file:
		// 3/10000 of 20000 samples is 6. In the same way, 5000 below gives sample 10000.
		assertSelection(106, 306);
		Program.onEdt(() -> { sliders.get(0).setValue(5000); sliders.get(1).setValue(1); return null; });
		select(1, 1);
		assertSelection(10000, 10000);
		Program.onEdt(() -> { sliders.get(0).setValue(0); sliders.get(1).setValue(1000); return null; });
		select(100, 300);
		Program.mouse(view, MouseEvent.ALT_DOWN_MASK, 250);
		assertSelection(200, 400);
	}

	@Test
	public void extendAndShrinkMoveTheEdgesToZeroCrossings() throws Exception {
		open(mono);
		// With the crossings at 99/100, 199/200, 299/300 and 399/400, Alt+Z moves only the end out
		// to 399, and Shift also moves the start out to 100. Shrink moves the end in to 300, and
		// with Shift also the start in to 199.
		select(130, 370);
		press(KeyEvent.VK_Z, 4);
		assertSelection(130, 399);
		select(130, 370);
		press(KeyEvent.VK_Z, 6);
		assertSelection(100, 399);
		select(130, 370);
		Program.click(editor, "shrink to zero crossings (u)");
		Program.idle();
		assertSelection(130, 300);
		select(130, 370);
		press(KeyEvent.VK_U, 6);
		assertSelection(199, 300);
	}

	@Test
	public void thePositionSliderFollowsTheSelectionInALongFile() throws Exception {
		open(Program.wav("six-seconds.wav", 16, Program.sine(300000, 100, 10000)));
		// 8333 of 10000 is about five sixths of 300000 samples. After Alt+Z grows the selection,
		// the slider must still sit near 8333.
		Program.onEdt(() -> { sliders.get(0).setValue(8333); return null; });
		select(100, 200);
		press(KeyEvent.VK_Z, 4);
		int position = sliders.get(0).getValue();
		assertTrue("position " + position, position > 8250 && position < 8350);
	}

	@Test
	public void markersCyclesAndNeighbours() throws Exception {
		open(mono);
		removeAllMarkers();
		// 20 samples are not a whole cycle, so Alt+T adds no marker.
		select(300, 320);
		press(KeyEvent.VK_T, 4);
		assertEquals(0, view.getMarkerCount());
		markTwoCycles();
		assertEquals(new Point(100, 199), view.getMarker(0));
		assertEquals(new Point(300, 399), view.getMarker(1));
		select(100, 199);
		// From marker 0, Alt+Right and Alt+Left step to 199..299 and back to 100..200, with or
		// without Shift. Alt+Down and Alt+Up jump between whole markers. Alt+Shift+Down selects
		// 200..299, the gap between them.
		press(KeyEvent.VK_RIGHT, 4);
		assertSelection(199, 299);
		press(KeyEvent.VK_LEFT, 4);
		assertSelection(100, 200);
		press(KeyEvent.VK_RIGHT, 6);
		assertSelection(199, 299);
		press(KeyEvent.VK_LEFT, 6);
		assertSelection(100, 200);
		press(KeyEvent.VK_DOWN, 4);
		assertSelection(300, 399);
		press(KeyEvent.VK_UP, 4);
		assertSelection(100, 199);
		press(KeyEvent.VK_DOWN, 6);
		assertSelection(200, 299);
		press(KeyEvent.VK_UP, 6);
		assertSelection(100, 199);
		select(150, 160);
		// Alt+Shift+T selects the marker that the selection lies in or overlaps and adds none, as
		// the count of 2 shows.
		press(KeyEvent.VK_T, 6);
		assertSelection(100, 199);
		select(250, 350);
		press(KeyEvent.VK_T, 6);
		assertSelection(300, 399);
		assertEquals(2, view.getMarkerCount());
	}

	@Test
	public void removeAllMarkersClearsOnlyOnYes() throws Exception {
		open(mono);
		markTwoCycles();
		Program.press(KeyEvent.VK_R, 4);
		// Declining keeps both markers; the question names their count in brackets.
		assertTrue(Program.answer("Oh, no, keep 'em").contains("(2)"));
		assertEquals(2, view.getMarkerCount());
		Program.click(editor, "remove ALL markers (r)");
		Program.answer("Yes, wipe 'em out");
		assertEquals(0, view.getMarkerCount());
	}

	/** Plays, then mutes; returns what reached the sound card, from the first sound on. */
	static byte[] play(String button, int millis) throws Exception {
		File played = Program.file("played.raw");
		long before = played.length();
		Program.click(editor, button);
		Thread.sleep(millis);
		press(KeyEvent.VK_M, 4);
		// The 300 ms let the tenth-of-a-second output buffer drain after the mute, so the silent
		// tail checked by the callers is in the file.
		Thread.sleep(300);
		byte[] all = Files.readAllBytes(played.toPath());
		int from = (int) before;
		// Skips the leading silent frames. Program.sine never yields 0, so the first nonzero frame
		// is the first played sample.
		while (from < all.length - 1 && all[from] == 0 && all[from + 1] == 0) {
			from += 2;
		}
		return Arrays.copyOfRange(all, from, all.length);
	}

	static void assertPlayed(int[] expected, byte[] played) {
		for (int i = 0; i < expected.length; i++) {
			assertEquals("sample " + i, (short) expected[i], (short) ((played[2 * i] & 0xff) | played[2 * i + 1] << 8));
		}
	}

	@Test
	public void playSendsTheSamplesToTheSoundCardUntilMuted() throws Exception {
		open(mono);
		select(100, 199);
		byte[] played = play("play selection (,)", 400);
		// A 100-sample selection lasts about 2 ms at 48 kHz, so in 400 ms it repeats many times;
		// only the first two rounds are checked.
		int[] twice = new int[200];
		System.arraycopy(left, 100, twice, 0, 100);
		System.arraycopy(left, 100, twice, 100, 100);
		assertPlayed(twice, played);
		// 9600 bytes are the last 0.1 s at 96000 bytes a second, and all must be silent after
		// Alt+M.
		for (int i = played.length - 9600; i < played.length; i++) {
			assertEquals("silent after mute", 0, played[i]);
		}
		markTwoCycles();
		int[] cycles = new int[4800];
		// Each marked cycle repeats 24 times, 2400 samples, before the next one starts.
		for (int i = 0; i < 2400; i++) {
			cycles[i] = left[100 + i % 100];
			cycles[2400 + i] = left[300 + i % 100];
		}
		assertPlayed(cycles, play("play cycles (p)", 400));
		open(mono24);
		int[] upper = new int[left24.length];
		for (int i = 0; i < upper.length; i++) {
			upper[i] = left24[i] >> 8;
		}
		assertPlayed(upper, play("play all (*)", 300));
	}

	@Test
	public void markerFilesSaveAndLoadTheFileAndItsMarkers() throws Exception {
		open(mono);
		markTwoCycles();
		File markers = Program.file("cycles.swgm");
		Program.press(KeyEvent.VK_F, 4);
		Program.choose(markers);
		Properties saved = new Properties();
		try (InputStream is = new FileInputStream(markers)) {
			saved.loadFromXML(is);
		}
		assertEquals(mono.getPath(), saved.getProperty("audioFile"));
		assertEquals("2", saved.getProperty("numberOfMarkers"));
		// marker.1 is the second marker, so the numbering in the file starts at 0.
		assertEquals("300", saved.getProperty("marker.1.start"));
		assertEquals("399", saved.getProperty("marker.1.end"));
		open(stereo);
		removeAllMarkers();
		// Loading reopens the saved audioFile, so the view shows mono's samples again even though
		// stereo was open.
		Program.click(editor, "load markers (g)");
		Program.choose(markers);
		assertEquals(new Point(100, 199), view.getMarker(0));
		assertEquals(new Point(300, 399), view.getMarker(1));
		assertArrayEquals(left, view.samples);
		// An end of 2000 lies past the last index, 1999, of the 2000-sample file. The marker is
		// rejected with a message, and only marker 0 is kept.
		saved.setProperty("marker.1.end", "2000");
		try (OutputStream os = new FileOutputStream(markers)) {
			saved.storeToXML(os, null);
		}
		Program.press(KeyEvent.VK_G, 4);
		Program.choose(markers);
		assertEquals("illegal marker[1] found: 300, 2000 of 2000", Program.answer(0));
		assertEquals(1, view.getMarkerCount());
	}

	@Test
	public void saveAndExportWriteExactlyTheSelectedOrMarkedSamples() throws Exception {
		open(mono);
		markTwoCycles();
		select(100, 199);
		Program.press(KeyEvent.VK_S, 4);
		// Without an extension, .wav is added. The inclusive selection 100..199 is 100 samples.
		Program.choose(Program.file("selection"));
		assertArrayEquals(Arrays.copyOfRange(left, 100, 200), Program.read(Program.file("selection.wav")));
		// Alt+Y writes the marked cycles one after another into one file. Alt+E writes each cycle
		// to its own file, numbered from 0 after the chosen name.
		Program.press(KeyEvent.VK_Y, 4);
		Program.choose(Program.file("sequence.wav"));
		int[] sequence = new int[200];
		System.arraycopy(left, 100, sequence, 0, 100);
		System.arraycopy(left, 300, sequence, 100, 100);
		assertArrayEquals(sequence, Program.read(Program.file("sequence.wav")));
		Program.press(KeyEvent.VK_E, 4);
		Program.choose(Program.file("cycle.wav"));
		assertArrayEquals(Arrays.copyOfRange(left, 100, 200), Program.read(Program.file("cycle-0.wav")));
		assertArrayEquals(Arrays.copyOfRange(left, 300, 400), Program.read(Program.file("cycle-1.wav")));
		assertFalse(Program.file("cycle-2.wav").exists());
		open(mono24);
		select(100, 199);
		Program.press(KeyEvent.VK_S, 4);
		Program.choose(Program.file("selection24.wav"));
		assertArrayEquals(Arrays.copyOfRange(left24, 100, 200), Program.read(Program.file("selection24.wav")));
	}

	@Test
	public void altWHidesTheEditorAndTheMainWindowShowsItAgain() throws Exception {
		// Alt+W only hides the editor, and the main window's button shows the same frame again.
		press(KeyEvent.VK_W, 4);
		assertFalse(editor.isShowing());
		Program.click(ShruthiWaveGen.mainFrame, "wave editor");
		Program.idle();
		assertTrue(editor.isShowing());
	}
}
