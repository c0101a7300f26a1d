/*
 * Starts the program from an empty state and checks what a user first meets: the main window and a
 * tall editor are the only two showing frames, and saving markers before any file is open still
 * writes a file, one with zero markers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

public class StartTest {
	@Test
	public void mainShowsTheMainWindowWhoseButtonOpensAUsableEditor() throws Exception {
		WaveEditorFrame editor = Program.start();
		assertTrue(ShruthiWaveGen.mainFrame.isShowing());
		assertTrue(editor.isShowing());
		WaveformView view = Program.find(editor.getContentPane(), WaveformView.class).get(0);
		assertTrue("waveform view height " + view.getHeight(), view.getHeight() > 600);
		int showing = 0;
		for (Frame frame : Frame.getFrames()) {
			showing += frame.isShowing() ? 1 : 0;
		}
		assertEquals(2, showing);
	}

	@Test
	public void markersSaveBeforeAnyFileIsOpened() throws Exception {
		Program.start();
		// Alt (flag 4) with F opens the chooser for saving markers.
		Program.press(KeyEvent.VK_F, 4);
		Program.choose(Program.file("none.swgm"));
		Properties saved = new Properties();
		try (InputStream is = new FileInputStream(Program.file("none.swgm"))) {
			saved.loadFromXML(is);
		}
		assertEquals("0", saved.getProperty("numberOfMarkers"));
	}
}
