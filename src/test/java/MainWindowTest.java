/*
 * Drives the whole program: start builds it, the editor saves five sample files through its key
 * shortcuts, and the tests read the main window's list and check exported files and sent bytes
 * against dumps built here from the saved files. Each test deletes sent.syx at its end, so the
 * next check waits for fresh bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.SysexMessage;
import javax.swing.JList;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main window's jobs: sample files from the editor, wavetable export and send, checked byte by byte. */
public class MainWindowTest {
	/**
	 * The output port each send test selects by name; what it receives ends up in sent.syx.
	 */
	static final String PORT = "Stand-in MIDI synthesizer";
	/**
	 * The samples of the five listed files, in list order, read back from disk.
	 */
	static int[][] cycles = new int[5][];
	static JList<?> samples, ports;

	@BeforeClass
	public static void start() throws Exception {
		WaveEditorFrame editor = Program.start();
		WaveEditorTest.editor = editor;
		WaveEditorTest.view = Program.find(editor.getContentPane(), WaveformView.class).get(0);
		WaveEditorTest.sliders = Program.find(editor.getContentPane(), LabeledSlider.class);
		Program.click(editor, "(n)ormalize");
		int[] signal = Program.sine(1000, 100, 12000), overtone = Program.sine(1000, 20, 5000);
		for (int i = 0; i < signal.length; i++) {
			signal[i] += overtone[i];
		}
		WaveEditorTest.open(Program.wav("signal.wav", 16, signal));
		WaveEditorTest.removeAllMarkers();
		WaveEditorTest.select(100, 199);
		WaveEditorTest.press(KeyEvent.VK_T, 4);
		WaveEditorTest.select(500, 599);
		WaveEditorTest.press(KeyEvent.VK_T, 4);
		for (String name : new String[] { "a.wav", "b.wav" }) {
			WaveEditorTest.select(100, 199);
			// b.wav is saved with a different modifier mask and, as the first test checks, stays
			// out of the list.
			Program.press(KeyEvent.VK_S, name.equals("b.wav") ? 6 : 4);
			Program.choose(Program.file(name));
		}
		WaveEditorTest.select(300, 449);
		Program.press(KeyEvent.VK_S, 4);
		Program.choose(Program.file("c.wav"));
		Program.press(KeyEvent.VK_Y, 4);
		Program.choose(Program.file("sequence.wav"));
		Program.press(KeyEvent.VK_E, 4);
		// This choice leaves cycle-0.wav and cycle-1.wav, read below.
		Program.choose(Program.file("cycle.wav"));
		// The sample list comes first in the layout, the port list second.
		samples = Program.find(ShruthiWaveGen.mainFrame.getContentPane(), JList.class).get(0);
		ports = Program.find(ShruthiWaveGen.mainFrame.getContentPane(), JList.class).get(1);
		String[] names = { "a.wav", "c.wav", "sequence.wav", "cycle-0.wav", "cycle-1.wav" };
		for (int i = 0; i < names.length; i++) {
			cycles[i] = Program.read(Program.file(names[i]));
		}
	}

	/** The 128-sample signed 8-bit wave made from a file's samples: nearest neighbour, high byte. */
	static byte[] wave(int[] samples) {
		byte[] wave = new byte[128];
		for (int i = 0; i < 128; i++) {
			// Nearest-neighbour index: with 100 samples, i = 64 reads sample 50; past the end
			// gives 0, and -32768 is clamped to -32767 before the high byte is kept.
			int at = (int) Math.round(i * samples.length / 128.0);
			wave[i] = (byte) ((at < samples.length ? Math.max(samples[at], -32767) : 0) >> 8);
		}
		return wave;
	}

	static void nibbles(ByteArrayOutputStream out, int value, int count) {
		// Most significant nibble first: 0xA5 with count 2 gives 0x0A, then 0x05.
		for (int shift = 4 * (count - 1); shift >= 0; shift -= 4) {
			out.write(value >> shift & 0xf);
		}
	}

	/** A Shruthi dump: 8 waves of 129 samples, unused slots filled with ever shorter copies of the last wave. */
	static byte[] shruthi(byte[][] waves) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0xf0, 0, 0x21, 2, 0, 2, 3, 0 });
		// For two waves, step = 128 / 7 = 18, so unused slot 2 keeps samples 0 to 110 and slot 7
		// keeps 0 to 20; the rest are 0x80. XOR with 0x80 turns signed samples into offset ones, 0
		// becoming 0x80.
		int count = Math.min(8, waves.length), step = 128 / (8 - count + 1), sum = 0;
		for (int slot = 0; slot < 8; slot++) {
			for (int j = 0; j < 129; j++) {
				int sample = slot < count ? waves[slot][j % 128] ^ 0x80
					: j <= 128 - step * (slot - count + 1) ? waves[count - 1][j % 128] ^ 0x80 : 0x80;
				sum += sample & 0xff;
				nibbles(out, sample, 2);
			}
		}
		// Only the low byte of the sum is written, as two nibbles; the whole dump is 8 + 8 * 129 *
		// 2 + 3 = 2075 bytes.
		nibbles(out, sum, 2);
		out.write(0xf7);
		return out.toByteArray();
	}

	/** MicroWave XT dumps: one per wave (its first 64 samples), then the 64-entry wavetable with an index for each wave. */
	static byte[] microWave(byte[][] waves, int device, int bank, int offset, int table) {
		int[] high = { 7, 8, 9 }, low = { 104, 0, 0 }, page = { 1000, 1024, 1152 }, block = { 24, 128, 98 };
		// Bank 1 with offset 3 leaves room for 128 - 3 = 125 waves, so all five fit.
		int count = Math.min(block[bank] - offset, waves.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int w = 0; w < count; w++) {
			out.writeBytes(new byte[] { (byte) 0xf0, 0x3e, 0x0e, (byte) device, 0x12, (byte) high[bank], (byte) (low[bank] + offset + w) });
			int sum = high[bank] + low[bank] + offset + w;
			for (int k = 0; k < 64; k++) {
				int sample = (waves[w][k] ^ 0x80) & 0xff;
				sum += (sample >> 4) + (sample & 0xf);
				nibbles(out, sample, 2);
			}
			// Each wave message is 7 header bytes, 128 nibbles, a 7-bit checksum and 0xF7: 137
			// bytes.
			out.write(sum & 0x7f);
			out.write(0xf7);
		}
		out.writeBytes(new byte[] { (byte) 0xf0, 0x3e, 0x0e, (byte) device, 0x13, 0, (byte) table });
		// With five waves every = 12, so entries 0, 12, 24, 36 and 48 get indices 1027 to 1031 and
		// all others 0xFFFF; the table message is 7 + 256 + 2 = 265 bytes.
		int sum = table, every = 60 / count, index = page[bank] + offset;
		for (int e = 0; e < 64; e++) {
			int entry = e < 60 && e % every == 0 && index < page[bank] + offset + count ? index++ : 0xffff;
			sum += (entry >> 12 & 0xf) + (entry >> 8 & 0xf) + (entry >> 4 & 0xf) + (entry & 0xf);
			nibbles(out, entry, 4);
		}
		out.write(sum & 0x7f);
		out.write(0xf7);
		return out.toByteArray();
	}

	static byte[][] waves(int... indices) {
		byte[][] waves = new byte[indices.length][];
		for (int i = 0; i < indices.length; i++) {
			waves[i] = wave(cycles[indices[i]]);
		}
		return waves;
	}

	/** The SysEx messages of a .mid file, after checking its one track's length. */
	static byte[] sysexIn(File mid) throws Exception {
		byte[] file = Files.readAllBytes(mid.toPath());
		// Bytes 18 to 21 hold the track chunk's length, after the 14-byte header chunk and the
		// track's tag, so it must equal the file length minus 22.
		assertEquals("track length", file.length - 22, (file[18] & 0xff) << 24 | (file[19] & 0xff) << 16 | (file[20] & 0xff) << 8 | file[21] & 0xff);
		Sequence sequence = MidiSystem.getSequence(mid);
		assertEquals(1, sequence.getTracks().length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < sequence.getTracks()[0].size(); i++) {
			MidiEvent event = sequence.getTracks()[0].get(i);
			if (event.getMessage() instanceof SysexMessage) {
				out.writeBytes(event.getMessage().getMessage());
			}
		}
		return out.toByteArray();
	}

	/** Waits until the stand-in synthesizer has got the given number of bytes, and returns them. */
	static byte[] sent(int length) throws Exception {
		File file = Program.file("sent.syx");
		// Polls for up to about 10 seconds, then waits 300 ms more for late bytes; a short file
		// fails the caller's comparison.
		for (int tries = 0; tries < 100 && file.length() < length; tries++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		return Files.readAllBytes(file.toPath());
	}

	static List<Integer> messageLengths(byte[] data) {
		List<Integer> lengths = new ArrayList<>();
		// Splits at each 0xF7; bytes after the last one are not counted.
		for (int i = 0, start = 0; i < data.length; i++) {
			if (data[i] == (byte) 0xf7) {
				lengths.add(i + 1 - start);
				start = i + 1;
			}
		}
		return lengths;
	}

	static void export(String button, String file) throws Exception {
		Program.click(ShruthiWaveGen.mainFrame, button);
		Program.choose(Program.file(file));
	}

	@Test
	public void savedFilesJoinTheListUnlessShiftIsHeld() throws Exception {
		// The list must hold the saved files in save order, without b.wav.
		List<Object> names = Program.onEdt(() -> {
			List<Object> listed = new ArrayList<>();
			for (int i = 0; i < samples.getModel().getSize(); i++) {
				listed.add(samples.getModel().getElementAt(i));
			}
			return listed;
		});
		assertEquals(Arrays.asList("a.wav", "c.wav", "sequence.wav", "cycle-0.wav", "cycle-1.wav"), names);
	}

	@Test
	public void shruthiExportAndSendCarryTheSelectedWaves() throws Exception {
		// Row 0 closes the port, so the first send has nowhere to go.
		Program.onEdt(() -> { samples.setSelectedIndices(new int[] { 0, 1 }); ports.setSelectedIndex(0); return null; });
		byte[] expected = shruthi(waves(0, 1));
		Program.click(ShruthiWaveGen.mainFrame, "send to Shruthi");
		Thread.sleep(500);
		assertFalse("nothing is sent with no port open", Program.file("sent.syx").exists());
		export("export Shruthi .syx", "shruthi.syx");
		assertArrayEquals(expected, Files.readAllBytes(Program.file("shruthi.syx").toPath()));
		// Typed without an extension; the export adds .mid.
		export("export Shruthi .mid", "shruthi");
		assertArrayEquals(expected, sysexIn(Program.file("shruthi.mid")));
		Program.onEdt(() -> { ports.setSelectedValue(PORT, false); return null; });
		Program.click(ShruthiWaveGen.mainFrame, "send to Shruthi");
		assertArrayEquals(expected, sent(expected.length));
		Files.delete(Program.file("sent.syx").toPath());
	}

	@Test
	public void microWaveExportAndSendCarryAllWavesIntoTheChosenBank() throws Exception {
		Program.onEdt(() -> {
			// With no selection all five files are exported; the sliders are device, bank, offset
			// and wavetable in layout order, the bank set before the offset whose range depends on
			// it.
			samples.clearSelection();
			List<LabeledSlider> sliders = Program.find(ShruthiWaveGen.mainFrame.getContentPane(), LabeledSlider.class);
			sliders.get(0).setValue(5);
			sliders.get(1).setValue(1);
			sliders.get(2).setValue(3);
			sliders.get(3).setValue(9);
			// Selected again here, so this test does not rely on the previous one.
			ports.setSelectedValue(PORT, false);
			return null;
		});
		byte[] expected = microWave(waves(0, 1, 2, 3, 4), 5, 1, 3, 9);
		export("export MicroWave XT .syx", "microwave.syx");
		assertArrayEquals(expected, Files.readAllBytes(Program.file("microwave.syx").toPath()));
		assertEquals(Arrays.asList(137, 137, 137, 137, 137, 265), messageLengths(expected));
		export("export MicroWave XT .mid", "microwave.mid");
		assertArrayEquals(expected, sysexIn(Program.file("microwave.mid")));
		Program.click(ShruthiWaveGen.mainFrame, "send to MicroWave XT");
		assertArrayEquals(expected, sent(expected.length));
		Files.delete(Program.file("sent.syx").toPath());
	}
}
