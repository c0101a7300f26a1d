/*
 * Checks three byte-level rules of MidiManager against expected dumps from MainWindowTest's
 * helpers: the Shruthi export keeps at most eight waves and fills the empty slots, the MicroWave
 * XT export limits how many waves go out and clamps its numbers, and sending cuts a buffer into
 * sysex pieces.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that MidiManager's dumps rest on. */
public class MidiRulesTest {
	static byte[][] waves = new byte[9][];

	@BeforeClass
	public static void start() throws Exception {
		Program.start();
		for (int w = 0; w < waves.length; w++) {
			// Wave w is one period of 100 + 10w samples at amplitude 30000 - 2000w, so no two of
			// the nine waves are equal.
			waves[w] = MainWindowTest.wave(Program.sine(100 + 10 * w, 100 + 10 * w, 30000 - 2000 * w));
		}
	}

	@Test
	public void shruthiFillsUnusedSlotsWithEverShorterCopiesAndTakesAtMostEight() {
		MidiManager midi = new MidiManager();
		// Nine waves go in, yet the dump equals the one for the first eight.
		assertArrayEquals(MainWindowTest.shruthi(Arrays.copyOf(waves, 8)), midi.exportShruthiXMidi(waves, null, "", 2));
		byte[] one = midi.exportShruthiXMidi(Arrays.copyOf(waves, 1), null, "", 2);
		// Slots are 258 bytes apart after 8 leading bytes, and each sample takes two bytes, so 8 +
		// 7 * 258 + 2 * 16 = 1846 is sample 16 of slot 7. kept is sample 16 of wave 0 with its top
		// bit flipped, and the sample after it must be 0x80, written as the nibbles 8 and 0.
		int lastSample = 8 + 7 * 258 + 2 * 16, kept = (waves[0][16] ^ 0x80) & 0xff;
		assertArrayEquals("the last of 7 filled slots keeps samples 0 to 128 - 7 * 128 / 8", new byte[] { (byte) (kept >> 4), (byte) (kept & 0xf), 8, 0 },
			Arrays.copyOfRange(one, lastSample, lastSample + 4));
		assertArrayEquals(MainWindowTest.shruthi(Arrays.copyOf(waves, 1)), one);
	}

	@Test
	public void microWaveCountsTheWavesThatFitBehindTheOffsetAndClampsBankAndTable() {
		MidiManager midi = new MidiManager();
		byte[] twoInBankZero = midi.exportMicroWaveXMidi(Arrays.copyOf(waves, 5), null, "", 3, 0, 22, 4, 2);
		assertArrayEquals(MainWindowTest.microWave(Arrays.copyOf(waves, 5), 3, 0, 22, 4), twoInBankZero);
		// Five waves are given, but only two 137-byte wave messages come out, followed by one
		// 265-byte message.
		assertEquals(Arrays.asList(137, 137, 265), MainWindowTest.messageLengths(twoInBankZero));
		// 0x85 masked to 7 bits gives 5, bank 5 becomes 0, and table 200 is held to 0x7f.
		assertArrayEquals(MainWindowTest.microWave(waves, 0x7f & 0x85, 0, 0, 0x7f), midi.exportMicroWaveXMidi(waves, null, "", 0x85, 5, 0, 200, 2));
	}

	@Test
	public void sysexSenderSendsEachPieceUpToItsF7() throws Exception {
		MidiManager midi = new MidiManager();
		// The port must be scanned and opened before anything is sent. Program.start pointed the
		// MIDI output file at sent.syx, which MainWindowTest.sent reads back.
		midi.scanPorts(false);
		midi.openPort(MainWindowTest.PORT);
		midi.sendMidiData(new byte[] { (byte) 0xf0, 1, (byte) 0xf7, (byte) 0xf0, 2, 3, (byte) 0xf7, (byte) 0xf0, 4 });
		assertArrayEquals("a tail without 0xf7 is padded with 0", new byte[] { (byte) 0xf0, 1, (byte) 0xf7, (byte) 0xf0, 2, 3, (byte) 0xf7, (byte) 0xf0, 4, 0 },
			MainWindowTest.sent(10));
		Files.delete(Program.file("sent.syx").toPath());
	}
}
