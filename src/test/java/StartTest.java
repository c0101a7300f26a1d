import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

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
}
