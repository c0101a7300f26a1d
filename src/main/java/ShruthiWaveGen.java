/*
 * Runs the main window: at start it reads saved settings from an XML properties file in the home
 * directory, builds the wave editor, routes key presses to it through a shortcut manager, and
 * restores the sample file list and the chosen MIDI output port. The export buttons lead through
 * actionPerformed to exportWaves, which has makeWaves load each chosen sample file, resample it to
 * 128 samples and keep the high byte of each, then hands the waves to MidiManager to write a .mid
 * or .syx file or to send them. saveState writes the directories, delay, list and port back.
 * Static members let other classes reach the window, its file dialogs, status line and log.
 */
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * The main window and the start of the program. It owns the wave editor, the DelayTimer, the
 * keyboard shortcuts and the MidiManager; it lists the sample files that the editor saves, turns
 * them into wavetables for the Shruthi and the MicroWave XT, and keeps its state in an XML
 * properties file in the user's home directory.
 */
public final class ShruthiWaveGen extends JFrame implements ActionListener, ChangeListener, ListSelectionListener {
	/**
	 * Set by the constructor; showMessage, showStatus and the file dialogs use it as their owner
	 * window.
	 */
	static ShruthiWaveGen mainFrame = null;
	/**
	 * BButtonUI measures and draws every label in this font, not in the button's own font.
	 */
	static Font buttonFont = new Font("SansSerif", Font.PLAIN, 10);
	/**
	 * Loaded from the saved state, with the home directory as default; the export dialog suggests
	 * its file name inside it.
	 */
	static String waveDirectory = null;
	static String markerDirectory = null;
	/**
	 * Read from the saved state and written back by saveState; nothing in this class changes it.
	 */
	private static int playbackDelay = 0;
	/**
	 * Created in main before the window is built.
	 */
	private static DelayTimer delayTimer = null;
	/**
	 * Installed by the constructor; showFileDialog switches it off while a dialog is open.
	 */
	private static ShortcutFocusManager focusManager = null;
	private JLabel statusLine = new JLabel(" ");
	private BButtonUI buttonUI = new BButtonUI();
	private RoundedBorder buttonBorder = new RoundedBorder();
	private WaveEditorFrame editor = null;
	private MidiManager midiManager = new MidiManager();
	/**
	 * Kept in step with sampleListModel: entry i of both describes the same file, so makeWaves can
	 * map a selected row to its path and saveState can write path and name in pairs.
	 */
	private ArrayList<String> samplePaths = new ArrayList<String>();
	private DefaultListModel<String> sampleListModel = new DefaultListModel<String>();
	private JList<String> sampleList = new JList<String>(sampleListModel);
	private DefaultListModel<String> portListModel = new DefaultListModel<String>();
	private JList<String> portList = new JList<String>(portListModel);
	private LabeledSlider deviceSlider = new LabeledSlider("MicroWave XT device", JSlider.HORIZONTAL, 0, 127, 0);
	private LabeledSlider bankSlider = new LabeledSlider("bank", JSlider.HORIZONTAL, 0, 2, 0);
	/**
	 * The starting maximum fits bank 0, the bank slider's starting value; stateChanged changes it
	 * when the bank changes.
	 */
	private LabeledSlider offsetSlider = new LabeledSlider("first wave in bank", JSlider.HORIZONTAL, 0, MidiManager.blockSizes[0] - 1, 0);
	private LabeledSlider wavetableSlider = new LabeledSlider("wavetable", JSlider.HORIZONTAL, 0, 127, 0);
	/**
	 * Each button is made by createButton, so all share one UI and border and report to
	 * actionPerformed, which tells them apart by identity.
	 */
	private JButton editorButton = createButton("wave editor");
	private JButton shruthiMidButton = createButton("export Shruthi .mid");
	private JButton shruthiSyxButton = createButton("export Shruthi .syx");
	private JButton shruthiSendButton = createButton("send to Shruthi");
	private JButton microWaveMidButton = createButton("export MicroWave XT .mid");
	private JButton microWaveSyxButton = createButton("export MicroWave XT .syx");
	private JButton microWaveSendButton = createButton("send to MicroWave XT");

	/**
	 * Starts the timer, then builds and shows the window on the event dispatch thread;
	 * invokeAndWait holds the main thread until that is done.
	 */
	public static void main(String[] args) throws Exception {
		delayTimer = new DelayTimer(100000000L);
		delayTimer.start(Thread.NORM_PRIORITY);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				new ShruthiWaveGen("ShruthiWaveGen").setVisible(true);
			}
		});
	}

	private ShruthiWaveGen(String title) {
		super(title);
		mainFrame = this;
		Properties state = new Properties();
		// On a first run the file is missing: the error is only logged, the Properties stay empty
		// and each getter below falls back to its default.
		try {
			InputStream is = new FileInputStream(stateFile("xml"));
			state.loadFromXML(is);
			is.close();
		} catch (IOException ex) {
			log("no saved state: " + ex);
		}
		String home = System.getProperty("user.home");
		waveDirectory = getStringProperty(state, "waveDirectory", home);
		markerDirectory = getStringProperty(state, "markerDirectory", home);
		playbackDelay = getIntProperty(state, "playbackDelay", 0);
		// The editor is initialized before it is given this window; addSampleFile is how saved
		// files join the list.
		this.editor = new WaveEditorFrame("ShruthiWaveGen wave editor");
		this.editor.initialize();
		this.editor.setWaveGen(mainFrame);
		// From here on key presses go through the shortcut manager, which hands them to the editor
		// with group 0.
		focusManager = new ShortcutFocusManager(this.editor, 0);
		KeyboardFocusManager.setCurrentKeyboardFocusManager(focusManager);
		// The list comes back from sampleFile.0.path, sampleFile.0.name and so on up to the saved
		// count; a missing entry becomes an empty string, and a non-numeric count gives 0.
		int files = getIntProperty(state, "numberOfSampleFiles", 0);
		for (int i = 0; i < files; ++i) {
			this.addSampleFile(getStringProperty(state, "sampleFile." + i + ".path", ""), getStringProperty(state, "sampleFile." + i + ".name", ""));
		}
		this.midiManager.scanPorts(false);
		this.midiManager.fillListModel(this.portListModel);
		this.portList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The listener is added before the saved port name is selected, so restoring the selection
		// calls valueChanged and opens that port; when the name is not listed no row is selected
		// and no port is opened.
		this.portList.addListSelectionListener(this);
		this.portList.setSelectedValue(getStringProperty(state, "midiOutputPort", ""), false);
		this.bankSlider.addChangeListener(this);
		JPanel lists = new JPanel(new GridLayout(1, 2));
		lists.add(new JScrollPane(this.sampleList));
		lists.add(new JScrollPane(this.portList));
		// Four columns give three rows: the Shruthi buttons with an empty filler panel, the four
		// sliders, then the MicroWave XT buttons.
		JPanel controls = new JPanel(new GridLayout(0, 4));
		controls.add(this.shruthiMidButton);
		controls.add(this.shruthiSyxButton);
		controls.add(this.shruthiSendButton);
		controls.add(new JPanel());
		controls.add(this.deviceSlider);
		controls.add(this.bankSlider);
		controls.add(this.offsetSlider);
		controls.add(this.wavetableSlider);
		controls.add(this.microWaveMidButton);
		controls.add(this.microWaveSyxButton);
		controls.add(this.microWaveSendButton);
		JPanel center = new JPanel(new GridLayout(2, 1));
		center.add(lists);
		center.add(controls);
		// A FixedSizePanel takes its size from PanelSizes.size, and pack sizes the window around
		// it.
		FixedSizePanel content = new FixedSizePanel(new BorderLayout());
		content.add(this.editorButton, BorderLayout.NORTH);
		content.add(center, BorderLayout.CENTER);
		content.add(this.statusLine, BorderLayout.SOUTH);
		this.setContentPane(content);
		this.addWindowListener(new ExitWindowAdapter(this));
		// The listener above saves the state first, then the program ends.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.pack();
	}

	/**
	 * Called from the field initializers, which run in text order, so buttonUI and buttonBorder
	 * must stay declared above the button fields or the buttons would get null.
	 */
	private JButton createButton(String label) {
		JButton button = new JButton(label);
		button.setUI(this.buttonUI);
		button.setBorder(this.buttonBorder);
		button.addActionListener(this);
		return button;
	}

	public final void actionPerformed(ActionEvent ae) {
		Object source = ae.getSource();
		if (source == this.editorButton) {
			this.editor.setVisible(true);
			this.editor.toFront();
		} else {
			// Example: microWaveSyxButton gives mode 1 with microWave true; any button that is
			// neither a .mid nor a .syx button, that is a send button, gives mode 2.
			int mode = (source == this.shruthiMidButton || source == this.microWaveMidButton) ? 0
				: (source == this.shruthiSyxButton || source == this.microWaveSyxButton) ? 1 : 2;
			this.exportWaves(source == this.microWaveMidButton || source == this.microWaveSyxButton || source == this.microWaveSendButton, mode);
		}
	}

	/**
	 * Writes the waves as a .mid (mode 0) or .syx file (mode 1), or sends them (mode 2).
	 */
	private void exportWaves(boolean microWave, int mode) {
		byte[][] waves = this.makeWaves();
		// makeWaves has already shown a message when it returns null.
		if (waves == null) {
			return;
		}
		String path = null, name = "";
		// Only the file modes ask for a path; a send keeps path null and name empty. The
		// suggestion is wavetable.mid or wavetable.syx in waveDirectory, and cancelling ends the
		// export.
		if (mode != 2) {
			String extension = mode == 0 ? "mid" : "syx";
			String[] fileInfo = saveFileDialog("export wavetable", waveDirectory + FileUtils.fileSeparator + "wavetable." + extension, extension);
			if (fileInfo == null) {
				return;
			}
			path = fileInfo[0];
			name = FileUtils.getBaseName(path);
		}
		byte[] data;
		if (microWave) {
			// MidiManager takes 1 to 60 waves, and no more than fit into the bank behind the offset.
			data = this.midiManager.exportMicroWaveXMidi(Arrays.copyOf(waves, Math.min(waves.length, 60)), path, name, this.deviceSlider.getValue(),
				this.bankSlider.getValue(), this.offsetSlider.getValue(), this.wavetableSlider.getValue(), mode);
		} else {
			// The Shruthi export gets every wave; how many end up in the dump is decided by
			// MidiManager.
			data = this.midiManager.exportShruthiXMidi(waves, path, name, mode);
		}
		// Both exports return the data in every mode, but only mode 2 sends it out.
		if (mode == 2) {
			this.midiManager.sendMidiData(data);
		}
	}

	/**
	 * @return one 128-sample signed 8-bit wave for each selected sample file, or for all of them
	 *         when none is selected; null when there is none or one can't be read
	 */
	private byte[][] makeWaves() {
		// With no row selected every listed file is used, in list order.
		int[] indices = this.sampleList.getSelectedIndices();
		if (indices.length == 0) {
			indices = new int[this.samplePaths.size()];
			for (int i = 0; i < indices.length; ++i) {
				indices[i] = i;
			}
		}
		// Only reached when the list itself is empty.
		if (indices.length == 0) {
			showMessage("There are no sample files yet: save wave cycles in the wave editor first.");
			return null;
		}
		byte[][] waves = new byte[indices.length][128];
		for (int w = 0; w < indices.length; ++w) {
			String path = this.samplePaths.get(indices[w]);
			// Loaded with auto-trim on channel 0 and read as 16-bit samples; the tests show this
			// trims to 16-bit mono and repeats a short wave.
			int[] samples = AudioWaveUtil.bytesToInts(AudioWaveUtil.loadAudioFile(path, true, 0), false);
			if (samples == null) {
				showMessage("Can't read the sample file " + path);
				return null;
			}
			// Dividing by 32767 maps the 16-bit range to about -1 to 1; -32768 lands just below
			// -1.
			double[] scaled = new double[samples.length];
			for (int i = 0; i < samples.length; ++i) {
				scaled[i] = samples[i] / 32767d;
			}
			int[] wave = AudioWaveUtil.doubleToInt16(AudioWaveUtil.resample128(scaled, 0));
			for (int i = 0; i < 128; ++i) {
				// The arithmetic shift keeps the signed high byte: 12000 becomes 46, -1 stays -1.
				waves[w][i] = (byte) (wave[i] >> 8);
			}
		}
		return waves;
	}

	/**
	 * The chosen MIDI output port is opened; its first entry closes the port.
	 */
	public final void valueChanged(ListSelectionEvent lse) {
		// Intermediate events while the selection moves are skipped, as is a cleared selection.
		if (!lse.getValueIsAdjusting() && this.portList.getSelectedValue() != null) {
			this.midiManager.openPort(this.portList.getSelectedValue());
		}
	}

	/**
	 * The offset of the first wave stays below the chosen bank's block size.
	 */
	public final void stateChanged(ChangeEvent e) {
		// Only bankSlider has this listener, so the offset range follows the chosen bank's block
		// size.
		this.offsetSlider.setMaximum(MidiManager.blockSizes[this.bankSlider.getValue()] - 1);
	}

	/**
	 * Takes a sample file saved by the wave editor.
	 */
	public final void addSampleFile(String path, String name) {
		// No check for duplicates: saving the same file twice lists it twice.
		this.samplePaths.add(path);
		this.sampleListModel.addElement(name);
	}

	/**
	 * Writes the same keys the constructor reads, so the next start restores this list, port and
	 * settings.
	 */
	public final void saveState() {
		Properties state = new Properties();
		state.setProperty("waveDirectory", waveDirectory);
		state.setProperty("markerDirectory", markerDirectory);
		state.setProperty("playbackDelay", Integer.toString(playbackDelay));
		state.setProperty("numberOfSampleFiles", Integer.toString(this.samplePaths.size()));
		for (int i = 0; i < this.samplePaths.size(); ++i) {
			state.setProperty("sampleFile." + i + ".path", this.samplePaths.get(i));
			state.setProperty("sampleFile." + i + ".name", this.sampleListModel.get(i));
		}
		state.setProperty("midiOutputPort", this.midiManager.getCurrentPortName());
		try {
			// Overwrites the previous state file; a write error is only logged.
			OutputStream os = new FileOutputStream(stateFile("xml"));
			state.storeToXML(os, "ShruthiWaveGen state", "UTF-8");
			os.close();
		} catch (IOException ex) {
			log("saveState: " + ex);
		}
		DebugUtil.saveLog(stateFile("log"), true);
	}

	/**
	 * For example "xml" gives ShruthiWaveGen.xml in the user's home directory, next to its .log
	 * file.
	 */
	private static String stateFile(String extension) {
		return System.getProperty("user.home") + FileUtils.fileSeparator + "ShruthiWaveGen." + extension;
	}

	static String getStringProperty(Properties props, String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	/**
	 * A missing key parses the default's own text; surrounding spaces are trimmed, so " 12 " gives
	 * 12, while text that is not a number gives the default.
	 */
	static int getIntProperty(Properties props, String key, int defaultValue) {
		try {
			return Integer.parseInt(props.getProperty(key, Integer.toString(defaultValue)).trim());
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * @return ticks of the DelayTimer (100 ms each) after which playback stops; 0 means never
	 */
	static int getPlaybackDelay() {
		return playbackDelay;
	}

	static DelayTimer getDelayTimer() {
		return delayTimer;
	}

	/**
	 * @return the chosen file's path, or null when the dialog is cancelled
	 */
	static String openFileDialog(String title, String directory, String name, String extension) {
		JFileChooser chooser = new JFileChooser(directory);
		if (name != null && name.length() > 0) {
			chooser.setSelectedFile(new File(directory, name));
		}
		File file = showFileDialog(chooser, title, extension, false);
		return file != null ? file.getPath() : null;
	}

	/**
	 * @return the chosen path with the extension, its directory and its file name, or null when
	 *         the dialog is cancelled
	 */
	static String[] saveFileDialog(String title, String suggestedPath, String extension) {
		// Returns three parts, of which exportWaves uses only the path.
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(new File(suggestedPath));
		File file = showFileDialog(chooser, title, extension, true);
		if (file == null) {
			return null;
		}
		// The extension is added to the chosen path, so exporting as "shruthi" writes shruthi.mid.
		String path = FileUtils.withExtension(file.getPath(), extension);
		return new String[] { path, FileUtils.getParentDirectory(path), FileUtils.getFileName(path) };
	}

	private static File showFileDialog(JFileChooser chooser, String title, String extension, boolean save) {
		chooser.setDialogTitle(title);
		chooser.setFileFilter(new ExtensionFileFilter(extension));
		// The shortcut manager swallows every key press, so it is off while the dialog is open.
		focusManager.setDisabled(true);
		// The dialog is modal, so this blocks until it closes and the manager is switched on
		// again.
		int answer = save ? chooser.showSaveDialog(mainFrame) : chooser.showOpenDialog(mainFrame);
		focusManager.setDisabled(false);
		return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	static void showMessage(String message) {
		// Modal: the caller waits until the message is dismissed.
		JOptionPane.showMessageDialog(mainFrame, message);
	}

	/**
	 * Sets the main window's status line; safe to call from any thread.
	 */
	static void showStatus(final String status) {
		// The text changes later on the event dispatch thread, so the caller sees no change right
		// after this returns.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				mainFrame.statusLine.setText(status);
			}
		});
	}

	/**
	 * log, logMessage, logError and debug all write to the same debug log in the same way.
	 */
	static void log(String message) {
		DebugUtil.log(message);
	}

	static void logMessage(String message) {
		DebugUtil.log(message);
	}

	static void logError(String message) {
		DebugUtil.log(message);
	}

	static void debug(String message) {
		DebugUtil.log(message);
	}

	/**
	 * Paints buttons as filled rounded rectangles with partly transparent colours and a centred
	 * label.
	 */
	public static class BButtonUI
		extends BasicButtonUI {
		private Color normalColor, selectedColor, pressedColor, textColor;
		private int cornerRadius;

		public BButtonUI() {
			normalColor = new Color(220,220,220,180);
			selectedColor = new Color(180,240,220,150);
			pressedColor = new Color(240,240,200,150);
			textColor = new Color(30,30,30,250);
			cornerRadius = 8;
		}

		@Override
		public void paint(Graphics g, JComponent c) {
			AbstractButton button = (AbstractButton)c;
			ButtonModel model = button.getModel();
			int width = button.getWidth();
			int height = button.getHeight();
			String label = button.getText();
		
			// Paints on a copy so the rendering hints and the half-transparent composite do not
			// leak to the caller's Graphics; the copy is disposed at the end.
			Graphics g2d = g.create();
			((Graphics2D)g2d).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D)g2d).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
			g2d.setPaintMode();
			// A disabled button is drawn at half opacity, the label included.
			if (!model.isEnabled())
				((Graphics2D)g2d).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

			Color bgColor = normalColor;

			// A selected button keeps its selected colour even while pressed.
			if (button.isSelected())
				bgColor = selectedColor;
			else if (model.isPressed())
				bgColor = pressedColor;
		
			// Leaves a 2-pixel margin on each side: a 100 by 30 button is filled from (2, 2) as 96
			// by 26.
			width -= 4; height -= 4;
			g2d.setColor(bgColor);
			g2d.fillRoundRect(2, 2, width, height, cornerRadius, cornerRadius);

			width -= 2; height -= 2;
			// Centres the label across the remaining width, or starts it at the left when it is as
			// wide or wider: width 100 becomes 94, and a 40-pixel label gives x = 27, drawn at 30.
			int x = width, offset = TextMetrics.stringWidth(g2d, ShruthiWaveGen.buttonFont, label);
			if (offset < x)
				x = (x - offset) >> 1;
			else
				x = 0;
			// Puts the baseline so the text sits centred vertically: height 30 becomes 24, and
			// with ascent 10 and descent 3 the baseline is 24 - 7 - 3 = 14, drawn at 17.
			offset = height - ((height - TextMetrics.ascent(g2d, ShruthiWaveGen.buttonFont)) >> 1) - TextMetrics.descent(g2d, ShruthiWaveGen.buttonFont);
			if (label != null) {
				g2d.setColor(textColor);
				g2d.setFont(ShruthiWaveGen.buttonFont);
				g2d.drawString(label, x+3, offset+3);
			}
			g2d.dispose();
		}
	}
}
