/*
 * Checks the audio helpers and views alone, without the main window: zero-crossing search, loading
 * by channel and bit depth, marker extraction, file saving and closing, the streamer's restart,
 * unique ids, file writing, and a WaveformView and ShortcutFocusManager painted and driven off
 * screen. WAV files are written by Program helpers into a temporary home directory made once
 * before all tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the editor and the main window rest on. */
public class AudioRulesTest {
	/**
	 * The two channels differ so that a swapped or mixed channel shows; amplitudes of 3000000 and
	 * -2000000 fit 24 bits (below 8388608), and shifting right by 8 turns them into 16-bit values.
	 */
	static int[] left = Program.sine(400, 100, 3000000), right = Program.sine(400, 40, -2000000);

	@BeforeClass
	public static void home() throws Exception {
		Program.home = Files.createTempDirectory("rules").toFile();
	}

	static int[] load(File file, boolean autoTrim, int channel, boolean is24Bit) {
		return AudioWaveUtil.bytesToInts(AudioWaveUtil.loadAudioFile(file.getPath(), autoTrim, channel), is24Bit);
	}

	/**
	 * A null b counts as zeros, so the function sees only a.
	 */
	static int[] map(int[] a, int[] b, java.util.function.IntBinaryOperator f) {
		int[] out = new int[a.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = f.applyAsInt(a[i], b == null ? 0 : b[i]);
		}
		return out;
	}

	@Test
	public void zeroCrossingSearch() {
		int[] data = Program.sine(400, 100, 1000);
		// A search from 10 runs forward, one from 150 runs back; start positions -1 and 400 come
		// back unchanged.
		assertEquals("last sample at or below 0 before a rise", 99, AudioWaveUtil.findZeroCrossing(data, 10, false));
		assertEquals("first sample at or above 0 after a rise", 100, AudioWaveUtil.findZeroCrossing(data, 150, true));
		assertEquals(-1, AudioWaveUtil.findZeroCrossing(data, -1, true));
		assertEquals(400, AudioWaveUtil.findZeroCrossing(data, 400, false));
		int[] positive = { 3, 5, 7, 5, 3 };
		// With no sign change the result is the end the search ran to: 5 going forward, 0 going
		// back.
		assertEquals("no crossing: where the search stopped", 5, AudioWaveUtil.findZeroCrossing(positive, 1, false));
		assertEquals(0, AudioWaveUtil.findZeroCrossing(positive, 3, true));
	}

	@Test
	public void loadingKeepsTheChannelAndBitDepthOrTrimsTo16BitMono() throws Exception {
		File stereo24 = Program.wav("stereo24.wav", 24, left, right), mono24 = Program.wav("mono24.wav", 24, left);
		int[] left16 = map(left, null, (l, r) -> l >> 8), right16 = map(right, null, (l, r) -> l >> 8);
		// Without auto-trim the 24-bit values and the chosen channel are kept; channel 2 is the
		// average of left and right.
		assertArrayEquals(left, load(stereo24, false, 0, true));
		assertArrayEquals(right, load(stereo24, false, 1, true));
		assertArrayEquals(map(left, right, (l, r) -> (l + r) >> 1), load(stereo24, false, 2, true));
		assertArrayEquals(left16, load(mono24, true, 0, false));
		assertArrayEquals(left16, load(stereo24, true, 0, false));
		assertArrayEquals(right16, load(stereo24, true, 1, false));
		assertArrayEquals(map(left16, right16, (l, r) -> (l + r) >> 1), load(stereo24, true, 2, false));
		File stereo16 = Program.wav("stereo16.wav", 16, left16, right16);
		assertArrayEquals(right16, load(stereo16, true, 1, false));
		assertArrayEquals(map(left16, right16, (l, r) -> (l + r) >> 1), load(stereo16, true, 2, false));
		int[] twenty = Arrays.copyOf(left16, 20), sixty = new int[60];
		for (int i = 0; i < 60; i++) {
			sixty[i] = twenty[i % 20];
		}
		// 20 samples of 2 bytes fill 40 bytes; three copies make 120, and a fourth would pass 128.
		assertArrayEquals("a short wave repeats to just under 128 bytes", sixty, load(Program.wav("short.wav", 16, twenty), true, 0, false));
		assertNull(AudioWaveUtil.loadAudioFile(Program.file("missing.wav").getPath(), true, 0));
	}

	@Test
	public void extractSamplesCopiesMarkersInclusiveAndInOrder() {
		WaveformView view = new WaveformView(null, true, false);
		int[] data = Program.sine(400, 100, 1000);
		view.setSamples(data);
		// Markers are added out of order, yet index 0 means the marker at 100 to 149, all 50
		// samples inclusive.
		view.addMarker(300, 349);
		view.addMarker(100, 149);
		assertArrayEquals(Arrays.copyOfRange(data, 100, 150), view.extractSamples(0, 0));
		int[] repeated = new int[200];
		for (int i = 0; i < 100; i++) {
			repeated[i] = data[100 + i % 50];
			repeated[100 + i] = data[300 + i % 50];
		}
		// Index -1 takes every marker in position order, each repeated twice: 100 samples apiece.
		assertArrayEquals(repeated, view.extractSamples(-1, 2));
		assertNull(view.extractSamples(2, 0));
		view.addMarker(390, 420);
		assertNull("a marker past the end", view.extractSamples(2, 0));
		assertArrayEquals("a marker past the end is left out of all markers", repeated, view.extractSamples(-1, 2));
	}

	@Test
	public void savingAWaveFileReportsSuccessAndReadingAndSavingCloseTheirFiles() throws Exception {
		String path = Program.file("saved.wav").getPath();
		// Counts the process's open file descriptors, which works only where /proc exists; 20 save
		// and read rounds must add fewer than 10.
		File descriptors = new File("/proc/self/fd");
		int open = descriptors.list().length;
		for (int i = 0; i < 20; i++) {
			assertTrue(AudioWaveUtil.saveAudioFile(path, left, true, i % 2 == 1));
			assertNotNull(DebugUtil.readFile(path));
		}
		assertTrue("open files", descriptors.list().length < open + 10);
		assertArrayEquals(left, Program.read(new File(path)));
	}

	@Test
	public void theStreamerWaitsForDataAndPlaysAgainAfterStop() throws Exception {
		File played = Program.file("streamer.raw");
		// The property makes the streamer write what it plays to a file, whose growth shows
		// playback; the sleeps give its thread time to run.
		System.setProperty("standin.soundcard.file", played.getPath());
		AudioStreamer streamer = new AudioStreamer();
		streamer.start();
		Thread.sleep(100);
		byte[] sound = new byte[960];
		Arrays.fill(sound, (byte) 7);
		streamer.enqueue(sound);
		Thread.sleep(200);
		assertTrue("played when data came", played.length() > 0);
		streamer.stop();
		Thread.sleep(100);
		long stopped = played.length();
		streamer.enqueue(sound);
		streamer.start();
		Thread.sleep(200);
		assertTrue("played again after start", played.length() > stopped);
	}

	@Test
	public void uniqueIdsStayUniqueWhenTheSecondChanges() throws Exception {
		Set<String> ids = new HashSet<>();
		SimpleDateFormat seconds = new SimpleDateFormat("yyyyMMddHHmmss");
		for (int calls : new int[] { 3, 5 }) {
			String now = seconds.format(new Date());
			// Waits for the seconds field to change before each batch, so the 3 and 5 calls fall
			// in different seconds; all 8 ids must still differ.
			while (now.equals(seconds.format(new Date()))) {
				Thread.sleep(1);
			}
			for (int i = 0; i < calls; i++) {
				ids.add(DebugUtil.uniqueId());
			}
		}
		assertEquals(8, ids.size());
	}

	@Test
	public void writeFileTakesAPlainFileName() {
		// A bare file name with no directory part, written to the working directory and deleted
		// afterwards.
		String name = "written-" + System.nanoTime() + ".bin";
		try {
			assertTrue(FileUtils.writeFile(name, new byte[] { 1, 2, 3 }, 0, 3));
			assertArrayEquals(new byte[] { 1, 2, 3 }, FileUtils.readFile(name));
		} finally {
			new File(name).delete();
		}
	}

	/** Settings switched on and off again, and events routed as asked; painted off screen. */
	@Test
	public void viewBorderAndShortcutsFollowTheirArguments() throws Exception {
		WaveformView view = new WaveformView(null, false, false);
		List<Integer> events = new ArrayList<>();
		view.setSelectionListener(events::add, 5);
		view.setClickListener((id, type, source) -> events.add(10 * id + type), 7);
		view.enableInteractive(true);
		view.enableInteractive(false);
		view.setArmed(true);
		view.setArmed(false);
		view.enableHighlight(true);
		view.enableHighlight(false);
		view.hideSampleInfo(true);
		view.hideSampleInfo(false);
		view.setSamples(Program.sine(400, 100, 1000));
		view.addMarker(100, 199);
		view.setSize(400, 100);
		Program.mouse(view, 0, 50);
		// The selection listener got its type 5, and the click listener 10 * 7 + 0 = 70, that is
		// id 7 with type 0.
		assertEquals("a selection event of type 5, then a click with id 7", Arrays.asList(5, 70), events);
		assertFalse("not armed", view.isSnapping());
		BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
		view.paint(image.getGraphics());
		Set<Integer> colors = new HashSet<>(), bottom = new HashSet<>();
		for (int y = 0; y < 100; y++) {
			for (int x = 0; x < 400; x++) {
				colors.add(image.getRGB(x, y) & 0xffffff);
				if (y >= 80) {
					bottom.add(image.getRGB(x, y) & 0xffffff);
				}
			}
		}
		assertTrue("not centered: drawn in gray", colors.contains(Color.gray.getRGB() & 0xffffff));
		assertFalse("not centered: no black", colors.contains(0));
		assertTrue("sample info at the bottom", bottom.contains(0x2af2f2));
		assertEquals("hovered, not highlighted", 0xc8c8c8, image.getRGB(0, 0) & 0xffffff);
		JButton button = new JButton("off screen");
		button.setBorder(new RoundedBorder());
		button.setSize(100, 30);
		button.paint(image.getGraphics());
		int[] group = { -1 };
		// The handler must receive the group number given to the manager.
		new ShortcutFocusManager((g, key, mods) -> { group[0] = g; return true; }, 3)
			.dispatchKeyEvent(new KeyEvent(button, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
		assertEquals(3, group[0]);
	}
}
