/*
 * Starts with a saved playbackDelay of 3 and checks that play all falls silent after that many
 * ticks, by counting the nonzero 16-bit frames appended to played.raw.
 */
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.nio.file.Files;

import org.junit.Test;

public class PlaybackDelayTest {
	@Test
	public void aSavedPlaybackDelayStopsPlayAllAfterThatManyTicks() throws Exception {
		WaveEditorFrame editor = Program.start("playbackDelay", "3");
		Program.press(KeyEvent.VK_O, 4);
		// 96000 samples at 48 kHz last two seconds, far longer than three ticks.
		Program.choose(Program.wav("two-seconds.wav", 16, Program.sine(96000, 100, 10000)));
		Program.click(editor, "play all (*)");
		Thread.sleep(1500);
		byte[] played = Files.readAllBytes(Program.file("played.raw").toPath());
		int sounding = 0;
		for (int i = 0; i < played.length; i += 2) {
			sounding += played[i] != 0 || played[i + 1] != 0 ? 2 : 0;
		}
		// 3 ticks of 100 ms are 28800 bytes at 96000 bytes a second; the card's buffer holds 9600 more.
		assertTrue("sounding bytes " + sounding, sounding > 19200 && sounding < 48000);
	}
}
