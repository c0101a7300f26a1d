/*
 * Checks what survives a restart. The first test saves a selected cycle as one.wav, picks a MIDI
 * port, runs the main window's closing handler, then relaunches in the same home to find both
 * restored and the file's dump sent. The second writes a state listing 61 sample files and checks
 * that the MicroWave XT export keeps 60 waves plus the wavetable.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.swing.JList;

import org.junit.Test;

public class StateTest {
	/**
	 * Index 0 is the list of sample files and index 1 the list of MIDI ports, as the assertions
	 * after the relaunch read them.
	 */
	static JList<?> list(int index) {
		return Program.find(ShruthiWaveGen.mainFrame.getContentPane(), JList.class).get(index);
	}

	@Test
	public void closingSavesTheFilesAndPortThatTheNextStartRestores() throws Exception {
		WaveEditorFrame editor = Program.start();
		Program.click(ShruthiWaveGen.mainFrame, "export Shruthi .syx");
		// With no sample files yet, the export only shows a message, and answering 0 dismisses it.
		assertTrue(Program.answer(0).startsWith("There are no sample files"));
		int[] signal = Program.sine(1000, 100, 20000);
		Program.press(KeyEvent.VK_O, 4);
		Program.choose(Program.wav("signal.wav", 16, signal));
		// Drags from x 100 to x 199 so that Alt+S has a selection to save as one.wav.
		Program.mouse(Program.find(editor.getContentPane(), WaveformView.class).get(0), 0, 100, 199);
		Program.press(KeyEvent.VK_S, 4);
		Program.choose(Program.file("one.wav"));
		Program.onEdt(() -> { list(1).setSelectedValue(MainWindowTest.PORT, false); return null; });
		// windowClosing is called directly on each ExitWindowAdapter, so the state and the log are
		// written without a real close of the window.
		Program.onEdt(() -> {
			for (WindowListener listener : ShruthiWaveGen.mainFrame.getWindowListeners()) {
				if (listener instanceof ExitWindowAdapter) {
					listener.windowClosing(new WindowEvent(ShruthiWaveGen.mainFrame, WindowEvent.WINDOW_CLOSING));
				}
			}
			return null;
		});
		assertTrue(Program.file("ShruthiWaveGen.log").length() > 0);
		Program.launch();
		assertEquals("one.wav", Program.onEdt(() -> list(0).getModel().getElementAt(0)));
		assertEquals(MainWindowTest.PORT, Program.onEdt(() -> list(1).getSelectedValue()));
		Program.click(ShruthiWaveGen.mainFrame, "send to Shruthi");
		// The expected dump is built from the saved file as read back, so it matches whatever
		// samples Alt+S wrote.
		byte[] expected = MainWindowTest.shruthi(new byte[][] { MainWindowTest.wave(Program.read(Program.file("one.wav"))) });
		assertArrayEquals(expected, MainWindowTest.sent(expected.length));
	}

	@Test
	public void moreThanSixtyFilesGiveTheMicroWaveItsSixtyWaves() throws Exception {
		Program.start();
		File cycle = Program.wav("cycle.wav", 16, Program.sine(100, 100, 20000));
		Properties state = new Properties();
		state.setProperty("numberOfSampleFiles", "61");
		for (int i = 0; i < 61; i++) {
			state.setProperty("sampleFile." + i + ".path", cycle.getPath());
		}
		// Overwrites the state that Program.start wrote. The relaunch then loads 61 entries, all
		// pointing to the same one-period file.
		try (OutputStream os = new FileOutputStream(Program.file("ShruthiWaveGen.xml"))) {
			state.storeToXML(os, null);
		}
		Program.launch();
		Program.onEdt(() -> { Program.find(ShruthiWaveGen.mainFrame.getContentPane(), LabeledSlider.class).get(1).setValue(1); return null; });
		Program.click(ShruthiWaveGen.mainFrame, "export MicroWave XT .syx");
		Program.choose(Program.file("sixty.syx"));
		List<Integer> lengths = MainWindowTest.messageLengths(Files.readAllBytes(Program.file("sixty.syx").toPath()));
		// 60 wave messages come out, so one of the 61 files is left out.
		assertEquals("60 waves and the wavetable", 61, lengths.size());
		assertEquals(265, (int) lengths.get(60));
	}
}
