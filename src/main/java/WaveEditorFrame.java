/*
 * Hosts a window for loading a wave file, showing one channel or a mix of both, marking cycle
 * ranges on the waveform, and playing or exporting them. Every button and check box reaches
 * actionPerformed, which looks up the key and modifier pair stored under the control's label and
 * hands it to accepts. accepts is the single dispatcher, where each command reads the view's
 * selection and markers together with the samples array. reloadSamples rebuilds samples from
 * audioFilePath, channelIndex and the two check boxes, then gives the view a 16-bit copy. The
 * sliders and the mouse wheel drive the view's scroll and zoom, and the layout exists only once
 * initialize has run.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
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

/**
 * Implements the key filter, timer expiry, action, wheel, slider, list and click callbacks itself,
 * so every callback works on the same fields below without separate listener objects.
 */
public final class WaveEditorFrame extends JFrame implements IntTripleFilter, ExpiryListener, ActionListener, MouseWheelListener,
ChangeListener, ListSelectionListener, ClickListener {
	private static Font labelFont = new Font("SansSerif", Font.PLAIN, 9);
	private static Color backgroundColor = new Color(240, 240, 240);
	/**
	 * Null until a wave file is picked or a loaded marker file names one; reloadSamples does
	 * nothing while it is null.
	 */
	private String audioFilePath = null;
	// UI classes
	private NamedIntPairTable keyCommands = new NamedIntPairTable();
	/**
	 * keyCommands, the field just above, maps each control's label to its key and modifier pair,
	 * and createButton stores into it.
	 */
	private ShruthiWaveGen.BButtonUI buttonUI = new ShruthiWaveGen.BButtonUI();
	// outer class
	private ShruthiWaveGen waveGen = null;
	// audio states
	private AudioStreamer audioPlayer = new AudioStreamer();
	/**
	 * Shared by every button through createButton, so it and buttonUI must exist before the first
	 * button field is initialised.
	 */
	private RoundedBorder buttonBorder = new RoundedBorder();
	// UI components
	private WaveformView waveView = new WaveformView(null, true, false);
	/**
	 * Each entry's list index becomes channelIndex and is passed straight to the file loader.
	 */
	private DefaultListModel channelListModel = new DefaultListModel();
	/**
	 * Range 0..9999; stateChanged turns each step into one ten-thousandth of the view's scroll
	 * range.
	 */
	private LabeledSlider positionSlider = createSlider("Position", 0, 9999, 0);
	/**
	 * Range 1..1000; stateChanged maps it to (1001 - value) * 0.001, so 1000 gives zoom 0.001 and
	 * 1 gives 1.0.
	 */
	private LabeledSlider zoomSlider = createSlider("Zoom", 1, 1000, 1000);
	/**
	 * Created by a field initialiser, which runs in textual order, so keyCommands, buttonUI and
	 * buttonBorder must all be declared above this line; createButton would otherwise get null
	 * fields.
	 */
	private JButton openButton = createButton("open file (o)", KeyEvent.VK_O, 4);
	private JList channelList;
	private JCheckBox normalizeBox;
	private JCheckBox invertBox;
	private JButton extendZeroCrossingsButton;
	private JButton shrinkZeroCrossingsButton;
	private JButton markButton;
	private JButton previousCycleButton;
	private JButton nextCycleButton;
	private JButton removeMarkersButton;
	private JButton playAllButton;
	private JButton playSelectionButton;
	private JButton playCyclesButton;
	private JButton muteButton;
	private JButton saveMarkersButton;
	private JButton loadMarkersButton;
	private JButton saveSelectionButton;
	private JButton exportCycleSequenceButton;
	private JButton exportWaveFilesButton;
	// audio values
	private int channelIndex = 0;
	/**
	 * Set per loaded file; selects the full-scale value used for normalising and the byte packing
	 * used for playback and saving.
	 */
	private boolean is24Bit = false;
	/**
	 * Channel data after invert and normalise, at the file's bit depth; selection and marker
	 * positions index into it, and it is null until the first load.
	 */
	private int[] samples = null;
	/**
	 * Bytes last prepared by a play command, kept so that onExpired can queue them again.
	 */
	private byte[] copiedBytes = null;
	///////////////////////////////////////////////////////////////////////
	// constructor
	///////////////////////////////////////////////////////////////////////
	public WaveEditorFrame(String title) {
		this.channelList = new JList(this.channelListModel);
		this.channelList.setFont(labelFont);
		this.channelList.addListSelectionListener(this);
		// Check boxes toggle themselves on click, so createCheckBox stores extra flags that keep
		// accepts from toggling them a second time.
		this.normalizeBox = createCheckBox("(n)ormalize", KeyEvent.VK_N, 2052);
		this.invertBox = createCheckBox("(i)nvert", KeyEvent.VK_I, 2052);
		this.extendZeroCrossingsButton = createButton("extend to zero crossings (z)", KeyEvent.VK_Z, 4);
		this.shrinkZeroCrossingsButton = createButton("shrink to zero crossings (u)", KeyEvent.VK_U, 4);
		this.markButton = createButton("mark from selection (t)", KeyEvent.VK_T, 4);
		this.previousCycleButton = createButton("previous cycle (LEFT)", KeyEvent.VK_LEFT, 4);
		this.nextCycleButton = createButton("next cycle (RIGHT)", KeyEvent.VK_RIGHT, 4);
		this.removeMarkersButton = createButton("remove ALL markers (r)", KeyEvent.VK_R, 4);
		this.playAllButton = createButton("play all (*)", KeyEvent.VK_MULTIPLY, 4);
		this.playSelectionButton = createButton("play selection (,)", KeyEvent.VK_COMMA, 4);
		this.playCyclesButton = createButton("play cycles (p)", KeyEvent.VK_P, 4);
		this.muteButton = createButton("mute (m)", KeyEvent.VK_M, 4);
		this.saveMarkersButton = createButton("save markers (f)", KeyEvent.VK_F, 4);
		this.loadMarkersButton = createButton("load markers (g)", KeyEvent.VK_G, 4);
		this.saveSelectionButton = createButton("save selection (s)", KeyEvent.VK_S, 4);
		this.exportCycleSequenceButton = createButton("export cycle sequence (y)", KeyEvent.VK_Y, 4);
		this.exportWaveFilesButton = createButton("export wave cycle file(s) (e)", KeyEvent.VK_E, 4);
		this.setTitle(title);
		this.setLocation(0, 0);
		this.setSize(1800, 900);
		this.setBackground(backgroundColor);
	}
	///////////////////////////////////////////////////////////////////////
	// initialize
	///////////////////////////////////////////////////////////////////////
	public final void initialize() {
		this.addMouseWheelListener(this);
		this.waveView.addMouseWheelListener(this);
		// A two-sample placeholder gives the view something to draw before any file is loaded.
		this.waveView.setSamples(new int[2]);
		this.waveView.enableInteractive(true);
		this.waveView.setClickListener(this, 1);
		this.waveView.setZoom(0.000001);
		this.channelList.setVisibleRowCount(2);
		this.channelList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.channelListModel.addElement("left channel");
		this.channelListModel.addElement("right channel");
		this.channelListModel.addElement("mix channels");
		// Selecting index 0 fires valueChanged, but audioFilePath is still null here, so no file
		// is read.
		this.channelList.setSelectedIndex(0);
		/////////////////////////////////////////////////////////////////
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		GridBagLayout gridBagLayout = new GridBagLayout();
		this.setLayout(gridBagLayout);
		JPanel topFlow1 = new JPanel(new GridLayout(0, 2));
		JPanel topFlow2 = new JPanel(new GridLayout(0, 2));
		JPanel topFlow3 = new JPanel(new GridLayout(0, 2));
		JPanel topFlow4 = new JPanel(new GridLayout(0, 2));
		JPanel topFlow5 = new JPanel(new GridLayout(0, 8));
		JPanel topFlow6 = new JPanel(new GridLayout(0, 8));
		topFlow4.add(this.positionSlider);
		topFlow4.add(this.zoomSlider);
		topFlow1.add(this.openButton);
		topFlow1.add(new JScrollPane(this.channelList));
		topFlow2.add(this.normalizeBox);
		topFlow2.add(this.invertBox);
		topFlow3.add(this.playAllButton);
		topFlow3.add(this.muteButton);
		topFlow5.add(topFlow1);
		topFlow5.add(topFlow2);
		topFlow5.add(this.extendZeroCrossingsButton);
		topFlow5.add(this.shrinkZeroCrossingsButton);
		topFlow5.add(this.markButton);
		topFlow5.add(this.previousCycleButton);
		topFlow5.add(this.nextCycleButton);
		topFlow5.add(this.removeMarkersButton);
		topFlow6.add(this.playSelectionButton);
		topFlow6.add(this.playCyclesButton);
		topFlow6.add(topFlow3);
		topFlow6.add(this.saveMarkersButton);
		topFlow6.add(this.loadMarkersButton);
		topFlow6.add(this.saveSelectionButton);
		topFlow6.add(this.exportCycleSequenceButton);
		topFlow6.add(this.exportWaveFilesButton);
		int border = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(border, border, border, border);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1.0d;
		// Weights of 115/120, 1/120, 2/120 and 4/120 give the waveform almost all of the spare
		// height, leaving the three control rows close to their preferred size.
		gridBagConstraints.weighty = 0.9583333333333334d;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// The view spans grid rows 0 through 115, and the control rows sit below it at 117, 118
		// and 119.
		gridBagConstraints.gridheight = 116;
		gridBagLayout.setConstraints(this.waveView, gridBagConstraints);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 117;
		gridBagConstraints.weighty = 0.008333333333333333d;
		gridBagConstraints.gridheight = 1;
		gridBagLayout.setConstraints(topFlow4, gridBagConstraints);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 118;
		gridBagConstraints.weighty = 0.016666666666666666d;
		gridBagConstraints.gridheight = 1;
		gridBagLayout.setConstraints(topFlow5, gridBagConstraints);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 119;
		gridBagConstraints.weighty = 0.03333333333333333d;
		gridBagConstraints.gridheight = 1;
		gridBagLayout.setConstraints(topFlow6, gridBagConstraints);
		this.getContentPane().add(this.waveView);
		this.getContentPane().add(topFlow4);
		this.getContentPane().add(topFlow5);
		this.getContentPane().add(topFlow6);
		// setSelected fires no ActionEvent, so these defaults (normalise on, invert off) only take
		// effect at the first load.
		this.normalizeBox.setSelected(true);
		this.invertBox.setSelected(false);
	}
	///////////////////////////////////////////////
	// cleanup
	///////////////////////////////////////////////
	public final void cleanup() {
		this.stopPlayback();
		this.audioPlayer.stop();
		this.setVisible(false);
	}
	///////////////////////////////////////////////
	// set outer application that receives saved sample files
	///////////////////////////////////////////////
	public final void setWaveGen(ShruthiWaveGen waveGen) {
		this.waveGen = waveGen;
	}
	///////////////////////////////////////////////////////////////////////
	// audio playback
	///////////////////////////////////////////////////////////////////////
	private void startPlayback() {
		// Nothing plays until a play command has filled copiedBytes.
		if (this.copiedBytes != null) {
			this.audioPlayer.enqueue(this.copiedBytes);
			this.audioPlayer.start();
			// A nonzero delay arms the shared timer with this frame and id 0, and onExpired maps
			// id 0 to stopPlayback.
			if (ShruthiWaveGen.getPlaybackDelay() != 0) {
				ShruthiWaveGen.getDelayTimer().setCountdown(ShruthiWaveGen.getPlaybackDelay(), this, 0);
			}
		}
	}
	private void stopPlayback() {
		this.audioPlayer.start();
		this.audioPlayer.reset();
	}
	/**
	 * Id 0 comes from the countdown set in startPlayback; id 1 queues copiedBytes again while the
	 * player reports it is not drained; any other id is ignored.
	 */
	public final void onExpired(int id) {
		if (id == 0) {
			this.stopPlayback();
		} else if (id == 1) {
			if (!this.audioPlayer.isDrained()) {
				this.startPlayback();
			}
		} else {
			// nothing to do here
		}
	}
	///////////////////////////////////////////////////////////////////////
	// create UI components
	///////////////////////////////////////////////////////////////////////
	private JCheckBox createCheckBox(final String label, final int key, final int mods) {
		JCheckBox cb = new JCheckBox(label);
		cb.setFont(labelFont);
		cb.addActionListener(this);
		this.keyCommands.store(label, key, 2052);
		return cb;
	}
	private LabeledSlider createSlider(final String label, final int min, final int max, final int init) {
		LabeledSlider slider = new LabeledSlider(label, JSlider.HORIZONTAL, min, max, init);
		slider.setFont(labelFont);
		slider.addChangeListener(this);
		return slider;
	}
	/**
	 * The label doubles as the lookup key, because a JButton's action command defaults to its
	 * text, so actionPerformed finds the pair under the same string.
	 */
	private JButton createButton(final String label, final int key, final int mods) {
		JButton button = new JButton(label);
		button.setUI(this.buttonUI);
		button.setBorder(this.buttonBorder);
		button.setFont(labelFont);
		button.addActionListener(this);
		// Buttons store only bit 4, which is the bit accepts requires for any command to run.
		this.keyCommands.store(label, key, 4);
		return button;
	}
	///////////////////////////////////////////////////////////////////////
	// load and process wave file
	///////////////////////////////////////////////////////////////////////
	private void reloadSamples() {
		// The file is reread from disk on every call, so turning invert on and then off returns
		// the original data instead of piling up changes.
		if (this.audioFilePath != null) {
			this.is24Bit = AudioWaveUtil.is24BitFile(this.audioFilePath);
			this.samples = AudioWaveUtil.bytesToInts(AudioWaveUtil.loadAudioFile(this.audioFilePath, false, this.channelIndex), this.is24Bit);
			if (this.invertBox.isSelected()) {
				for (int i = 0; i < this.samples.length; ++i) {
					this.samples[i] = -this.samples[i];
				}
			}
			if (this.normalizeBox.isSelected()) {
				int[] ints = this.samples;
				int peak = 0;
				double scale = 0;
				for (int i = 0; i < ints.length; ++i) {
					peak = WaveformView.maxAbs(ints[i], peak);
				}
				// Scales the peak to full scale. For example, a 16-bit peak of 16384 gives a scale
				// of 32767 / 16384, about 1.99994. An all-zero file gives an infinite scale, 0 times
				// that is NaN, and Math.round turns that into 0, so the output stays all zeros.
				scale = (this.is24Bit ? 8388607d : 32767d) / (peak < 0 ? -peak : peak);
				int[] rounded = new int[ints.length];
				for (int i = 0; i < ints.length; ++i) {
					rounded[i] = (int) Math.round(ints[i] * scale);
				}
				this.samples = rounded;
			}
			// At 16 bits the view receives the samples array itself, not a copy.
			if (!this.is24Bit) {
				this.waveView.setSamples(this.samples);
			} else {
				// the view shows 24 bit samples reduced to 16 bit
				int[] s24 = new int[this.samples.length];
				for (int i = 0; i < this.samples.length; ++i) {
					// Arithmetic shift keeps the sign: 8388607 >> 8 is 32767 and -8388608 >> 8 is
					// -32768.
					s24[i] = this.samples[i] >> 8;
				}
				this.waveView.setSamples(s24);
			}
		}
	}
	///////////////////////////////////////////////////////////////////////
	// waveform clicks: the view is interactive, so its presses edit the selection and none
	// arrive here
	///////////////////////////////////////////////////////////////////////
	public final void onClick(int id, int eventType, WaveformView source) {
	}
	///////////////////////////////////////////////////////////////////////
	// change channel selection
	///////////////////////////////////////////////////////////////////////
	public final void valueChanged(ListSelectionEvent lse) {
		// Skipping adjusting events means a selection drag reloads the file once, when it settles,
		// rather than at every step.
		if (lse.getValueIsAdjusting()) {
			return;
		}
		if (lse.getSource() == this.channelList) {
			int idx = this.channelList.getSelectedIndex();
			// An index of -1, meaning nothing is selected, leaves the channel and the samples as
			// they are.
			if (idx >= 0 && idx <= 2) {
				this.channelIndex = idx;
				this.reloadSamples();
			}
		}
	}
	///////////////////////////////////////////////////////////////////////
	// change component state
	///////////////////////////////////////////////////////////////////////
	public final void stateChanged(ChangeEvent e) {
		// Only the two sliders register this listener, so the cast always succeeds.
		JSlider source = (JSlider) e.getSource();
		boolean ok = false;
		if (source == this.positionSlider) {
			int value = source.getValue();
			// Steps 0..9999 become scroll fractions 0.0..0.9999.
			this.waveView.setScrollPosition(value * 0.0001d);
			ok = true;
		} else if (source == this.zoomSlider) {
			int value = source.getValue();
			// For example, a value of 900 gives (1001 - 900) * 0.001 = 0.101.
			this.waveView.setZoom((1001 - value) * 0.001d);
			ok = true;
		}
		if (ok) {
			this.invalidate();
			this.repaint();
		}
	}
	///////////////////////////////////////////////////////////////////////
	// button messages
	///////////////////////////////////////////////////////////////////////
	public final void actionPerformed(ActionEvent ae) {
		IntPair ip = null;
		// Controls always send id 0 with the pair stored under their label; a label with no entry
		// ends in the error message instead.
		if ((ip = this.keyCommands.fetch(ae.getActionCommand())) != null) {
			this.accepts(0, ip.first, ip.second);
		} else {
			ShruthiWaveGen.showMessage(new StringBuffer("illegal / missing key command: ").append(ae.getActionCommand()).toString());
		}
	}
	///////////////////////////////////////////////////////////////////////
	// key state notifications
	// mods holds the modifier flags as stored with the key commands
	///////////////////////////////////////////////////////////////////////
	public final boolean accepts(int id, int key, int mods) {
		boolean ok = true;
		// A command runs only for id 0 with bit 4 set, which every stored pair carries; any other
		// call returns false without acting.
		if (id == 0 && ((mods & 4) == 4)) {
			switch (key) {
				case KeyEvent.VK_O: {
					// If the dialog yields null, audioFilePath becomes null and reloadSamples
					// leaves the old samples in place.
					this.audioFilePath = ShruthiWaveGen.openFileDialog("load wave file to edit", ShruthiWaveGen.waveDirectory, "", "wav");
					this.reloadSamples();
					break;
				}
				// No control stores W, so only direct accepts calls reach this case; with bit 2
				// set the command is declined.
				case KeyEvent.VK_W: {
					if ((mods & 2) != 2) {
						this.setVisible(false);
					} else {
						ok = false;
					}
					break;
				}
				// Needs a two-entry selection, loaded samples and bit 1 clear. With bit 2 set,
				// both ends are searched from two samples earlier. Otherwise the window moves back
				// by its length: for a selection of 1000..1099, rangeLen is 99 and the searches
				// start at 904 and 1003.
				case KeyEvent.VK_LEFT: {
					int[] selection = this.waveView.getSelection();
					if (selection != null && selection.length > 1 && this.samples != null && (mods & 1) != 1) {
						if ((mods & 2) == 2) {
							int start = AudioWaveUtil.findZeroCrossing(this.samples, selection[0] - 2, true);
							int end = AudioWaveUtil.findZeroCrossing(this.samples, selection[1] - 2, true);
							// A result that fails the range check leaves the selection as it was,
							// yet the scroll position is still brought in line.
							if (isValidRange(start, end, this.samples.length)) {
								this.waveView.setSelection(start, end);
							}
						} else {
							int rangeLen = selection[1] - selection[0];
							int start = AudioWaveUtil.findZeroCrossing(this.samples, selection[0] - rangeLen + 3, true);
							int end = AudioWaveUtil.findZeroCrossing(this.samples, selection[1] - rangeLen + 3, true);
							if (isValidRange(start, end, this.samples.length)) {
								this.waveView.setSelection(start, end);
							}
						}
						this.updateScrollPosition();
					} else {
						ok = false;
					}
					break;
				}
				// With bit 2 set, the selection shifts back by its length plus one: 100..199 gives
				// a shift of 100 and becomes 0..99. Otherwise it scans back from one sample before
				// the start, down to 0, for a position where findMarker reports a marker, and
				// selects that marker.
				case KeyEvent.VK_UP: {
					int[] selection = this.waveView.getSelection();
					if (selection != null && selection.length > 1 && this.samples != null && (mods & 1) != 1) {
						if ((mods & 2) == 2) {
							int shift = selection[1] - selection[0] + 1;
							int start = selection[0] - shift;
							int end = selection[1] - shift;
							if (isValidRange(start, end, this.samples.length)) {
								this.waveView.setSelection(start, end);
							}
						} else {
							int position = selection[0];
							int markerIndex = this.waveView.findMarker(--position);
							while (markerIndex < 0 && position > 0) {
								markerIndex = this.waveView.findMarker(--position);
							}
							if (markerIndex >= 0) {
								Point markerPoint = this.waveView.getMarker(markerIndex);
								this.waveView.setSelection(markerPoint.x, markerPoint.y);
							}
						}
						this.updateScrollPosition();
					} else {
						ok = false;
					}
					break;
				}
				// Mirror of LEFT using the false search flag. With bit 2 set, searches start two
				// samples later; otherwise, for 1000..1099, they start at 1096 and 1195.
				case KeyEvent.VK_RIGHT: {
					int[] selection = this.waveView.getSelection();
					if (selection != null && selection.length > 1 && this.samples != null && (mods & 1) != 1) {
						if ((mods & 2) == 2) {
							int start = AudioWaveUtil.findZeroCrossing(this.samples, selection[0] + 2, false);
							int end = AudioWaveUtil.findZeroCrossing(this.samples, selection[1] + 2, false);
							if (isValidRange(start, end, this.samples.length)) {
								this.waveView.setSelection(start, end);
							}
						} else {
							int rangeLen = selection[1] - selection[0];
							int start = AudioWaveUtil.findZeroCrossing(this.samples, selection[0] + rangeLen - 3, false);
							int end = AudioWaveUtil.findZeroCrossing(this.samples, selection[1] + rangeLen - 3, false);
							if (isValidRange(start, end, this.samples.length)) {
								this.waveView.setSelection(start, end);
							}
						}
						this.updateScrollPosition();
					} else {
						ok = false;
					}
					break;
				}
				// With bit 2 set, the start reduces to selection[1] + 1 and the end to 2 *
				// selection[1] - selection[0] + 1, so 100..199 becomes 200..299.
				case KeyEvent.VK_DOWN: {
					int[] selection = this.waveView.getSelection();
					if (selection != null && selection.length > 1 && this.samples != null && (mods & 1) != 1) {
						if ((mods & 2) == 2) {
							int start = selection[0] + selection[1] - selection[0] + 1;
							int end = selection[1] + selection[1] - selection[0] + 1;
							if (isValidRange(start, end, this.samples.length)) {
								this.waveView.setSelection(start, end);
							}
						} else {
							// Scans forward from one past the selection end, stopping at
							// samples.length, for the next marker.
							int position = selection[1];
							int markerIndex = this.waveView.findMarker(++position);
							while (markerIndex < 0 && position < this.samples.length) {
								markerIndex = this.waveView.findMarker(++position);
							}
							if (markerIndex >= 0) {
								Point markerPoint = this.waveView.getMarker(markerIndex);
								this.waveView.setSelection(markerPoint.x, markerPoint.y);
							}
						}
						this.updateScrollPosition();
					} else {
						ok = false;
					}
					break;
				}
				case KeyEvent.VK_COMMA: {
					if ((mods & 2) != 2) {
						int[] selection = this.waveView.getSelection();
						// copyOfRange excludes its end index, hence the + 1: a selection of
						// 100..199 copies 100 samples. With bit 2 set, the command is declined.
						this.copiedBytes = AudioWaveUtil.intsToBytes(Arrays.copyOfRange(this.samples, selection[0], selection[1] + 1), this.is24Bit, true);
						this.startPlayback();
					} else {
						ok = false;
					}
					break;
				}
				case KeyEvent.VK_MULTIPLY: {
					this.copiedBytes = AudioWaveUtil.intsToBytes(this.samples, this.is24Bit, true);
					this.startPlayback();
					break;
				}
				case KeyEvent.VK_I: {
					// When 0x800 is set the check box has already toggled itself, so only the
					// reload happens; a key press arrives without that flag and flips the box
					// here.
					if ((mods & 0x800) != 0x800) {
						this.invertBox.setSelected(!this.invertBox.isSelected());
					}
					this.reloadSamples();
					break;
				}
				case KeyEvent.VK_M: {
					// Playback is stopped, yet the command still reports false.
					this.stopPlayback();
					ok = false;
					break;
				}
				case KeyEvent.VK_N: {
					if ((mods & 0x800) != 0x800) {
						this.normalizeBox.setSelected(!this.normalizeBox.isSelected());
					}
					this.reloadSamples();
					break;
				}
				case KeyEvent.VK_R: {
					// Declined if bit 2, 1 or 8 is set. The dialog's default button is the keep
					// option, and only the first option, whose index 0 equals YES_OPTION, clears
					// the markers.
					if ((mods & 2) != 2 &&
						(mods & 1) != 1 &&
						(mods & 8) != 8) {
						String title = "Remove ALL markers";
						String question = new StringBuffer("Are you sure, you want to delete all markers (").append(this.waveView.getMarkerCount()).append(")?").toString();
						String b1 = "Yes, wipe 'em out";
						String b2 = "Oh, no, keep 'em";
						boolean clear = JOptionPane.showOptionDialog(ShruthiWaveGen.mainFrame, question, title, JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, new String[] {b1, b2}, b2) == JOptionPane.YES_OPTION;
						if (clear) {
							this.waveView.clearMarkers();
						}
					} else {
						ok = false;
					}
					break;
				}
				case KeyEvent.VK_S: {
					// The suggested name is the source's base name plus "_", a unique id and
					// ".wav", placed in the source's directory.
					String path = FileUtils.getParentDirectory(this.audioFilePath);
					String name = FileUtils.getBaseName(this.audioFilePath);
					String[] fileInfo = ShruthiWaveGen.saveFileDialog("save selection to wav", path + FileUtils.fileSeparator +
						name + "_" + DebugUtil.uniqueId() + ".wav", "wav");
					if (fileInfo != null) {
						int[] selection = this.waveView.getSelection();
						// Inclusive copy as in the comma case, saved at the file's own bit depth.
						int[] selected = Arrays.copyOfRange(this.samples, selection[0], selection[1] + 1);
						AudioWaveUtil.saveAudioFile(fileInfo[0], selected, true, this.is24Bit);
						// Bit 2 saves the file without registering it, and so does the case where
						// no outer application has been set.
						if ((mods & 2) != 2 && this.waveGen != null) {
							this.waveGen.addSampleFile(fileInfo[0], fileInfo[2]);
						}
					}
					break;
				}
				case KeyEvent.VK_P: {
					// Unlike the comma and star cases, these bytes are packed with both flags
					// false whatever is24Bit says.
					this.copiedBytes = AudioWaveUtil.intsToBytes(this.waveView.extractSamples(-1, 24), false, false);
					this.startPlayback();
					break;
				}
				case KeyEvent.VK_T: {
					int[] selection = this.waveView.getSelection();
					if (selection != null && selection.length > 1 && this.samples != null) {
						if ((mods & 2) != 2) {
							// A selection of 100..132 spans 32 and is not marked, while 100..133
							// is.
							if ((selection[1] - selection[0]) > 32) {
								this.waveView.addMarker(selection[0], selection[1]);
							}
						} else {
							// With bit 2 set, the selection snaps to the marker found at its
							// start, or failing that at its end; if neither exists, nothing
							// changes.
							int startMarkerIndex = this.waveView.findMarker(selection[0]);
							int endMarkerIndex = this.waveView.findMarker(selection[1]);
							if (startMarkerIndex >= 0) {
								Point markerPoint = this.waveView.getMarker(startMarkerIndex);
								this.waveView.setSelection(markerPoint.x, markerPoint.y);
							} else if (endMarkerIndex >= 0) {
								Point markerPoint = this.waveView.getMarker(endMarkerIndex);
								this.waveView.setSelection(markerPoint.x, markerPoint.y);
							}
						}
					}
					break;
				}
				case KeyEvent.VK_U: {
					int[] selection = this.waveView.getSelection();
					if (selection != null && selection.length > 1 && this.samples != null) {
						// Shrinks the selection inward to zero crossings. Without bit 2, only the
						// end moves and the start stays at selection[0].
						int searchOffset = 2;
						int start = (((mods & 2) == 2) ?
							AudioWaveUtil.findZeroCrossing(this.samples, selection[0], false) : selection[0]);
						int end = AudioWaveUtil.findZeroCrossing(this.samples, selection[1], true);
						// Retries only while the first search moved neither end, which happens
						// when the ends already sit on crossings. The offset grows from 2 to 32,
						// so there are at most 31 retries.
						while (start == selection[0] && end == selection[1] && isValidRange(start, end, this.samples.length)) {
							// The start search point is capped at samples.length and the end
							// search point at 0.
							start = ((mods & 2) == 2) ? (((selection[0] + searchOffset) < this.samples.length) ? (selection[0] + searchOffset) : this.samples.length) : selection[0];
							end = ((selection[1] - searchOffset) >= 0) ? (selection[1] - searchOffset) : 0;
							start = AudioWaveUtil.findZeroCrossing(this.samples, start, false);
							end = AudioWaveUtil.findZeroCrossing(this.samples, end, true);
							searchOffset = searchOffset + 1;
							if (searchOffset > 32) {
								break;
							}
						}
						// If every attempt fails the range check, the original selection is set
						// again.
						if (isValidRange(start, end, this.samples.length)) {
							this.waveView.setSelection(start, end);
						} else {
							this.waveView.setSelection(selection[0], selection[1]);
						}
						this.updateScrollPosition();
					}
					break;
				}
				// Widens the selection outward to zero crossings, mirroring U: the start moves
				// only with bit 2, and search points are capped at 0 and samples.length.
				case KeyEvent.VK_Z: {
					int[] selection = this.waveView.getSelection();
					if (selection != null && selection.length > 1 && this.samples != null) {
						int searchOffset = 2;
						int start = (((mods & 2) == 2) ?
							AudioWaveUtil.findZeroCrossing(this.samples, selection[0], true) : selection[0]);
						int end = AudioWaveUtil.findZeroCrossing(this.samples, selection[1], false);
						while (start == selection[0] && end == selection[1] && isValidRange(start, end, this.samples.length)) {
							start = ((mods & 2) == 2) ? (((selection[0] - searchOffset) >= 0) ? (selection[0] - searchOffset) : 0) : selection[0];
							end = ((selection[1] + searchOffset) < this.samples.length) ? (selection[1] + searchOffset) : this.samples.length;
							start = AudioWaveUtil.findZeroCrossing(this.samples, start, true);
							end = AudioWaveUtil.findZeroCrossing(this.samples, end, false);
							searchOffset = searchOffset + 1;
							if (searchOffset > 32) {
								break;
							}
						}
						if (isValidRange(start, end, this.samples.length)) {
							this.waveView.setSelection(start, end);
						} else {
							this.waveView.setSelection(selection[0], selection[1]);
						}
						this.updateScrollPosition();
					}
					break;
				}
				// The marked sequence is always saved with the 16-bit flag, and bit 2 skips
				// registering it.
				case KeyEvent.VK_Y: {
					String path = FileUtils.getParentDirectory(this.audioFilePath);
					String name = FileUtils.getBaseName(this.audioFilePath);
					String[] fileInfo = ShruthiWaveGen.saveFileDialog("save marked samples as sequence to wav",
						path + FileUtils.fileSeparator + name + "_cycleSeq.wav", "wav");
					if (fileInfo != null) {
						int[] sequence = this.waveView.extractSamples(-1, 0);
						AudioWaveUtil.saveAudioFile(fileInfo[0], sequence, true, false);
						if ((mods & 2) != 2 && this.waveGen != null) {
							this.waveGen.addSampleFile(fileInfo[0], fileInfo[2]);
						}
					}
					break;
				}
				// With bit 2 set, nothing happens. Otherwise each marked cycle goes to its own
				// file, named base-0.wav, base-1.wav and so on, in the chosen directory
				// fileInfo[1], until extractSamples returns null.
				case KeyEvent.VK_E: {
					if ((mods & 2) != 2) {
						String path = FileUtils.getParentDirectory(this.audioFilePath);
						String name = FileUtils.getBaseName(this.audioFilePath);
						String[] fileInfo = ShruthiWaveGen.saveFileDialog("save marked samples as sequence to wav", path + FileUtils.fileSeparator +
							name + "_wave.wav", "wav");
						if (fileInfo != null) {
							String cycleFileName = FileUtils.getBaseName(fileInfo[0]);
							int i = 0;
							// This local samples hides the field of the same name inside the loop.
							int[] samples = this.waveView.extractSamples(i, 0);
							while (samples != null) {
								String saveName = cycleFileName + "-" + Integer.toString(i) + ".wav";
								String savePath = fileInfo[1] + FileUtils.fileSeparator + saveName;
								AudioWaveUtil.saveAudioFile(savePath, samples, true, false);
								if ((mods & 2) != 2 && this.waveGen != null) {
									this.waveGen.addSampleFile(savePath, saveName);
								}
								++i;
								samples = this.waveView.extractSamples(i, 0);
							}
						}
					}
					break;
				}
				case KeyEvent.VK_F: {
					this.saveMarkers();
					break;
				}
				case KeyEvent.VK_G: {
					this.loadMarkers(null);
					break;
				}
				default: {
					ok = false;
				}
			}
		} else {
			ok = false;
		}
		return ok;
	}
	/**
	 * Both ends must lie in 0..top-1 with start before end: with top 100, (10, 99) passes, while
	 * (10, 100) and (50, 50) fail.
	 */
	private static boolean isValidRange(int start, int end, int top) {
		return start < end && start >= 0 && start < top && end >= 0 && end < top;
	}
	private void updateScrollPosition() {
		int[] selection = this.waveView.getSelection();
		if (selection != null && selection.length > 1 && this.samples != null) {
			// For a selection of 40000..40200, the middle is 40100.
			int middleSample = (selection[0] + selection[1]) >> 1;
			// Long arithmetic avoids overflow, since 9999 times a sample index passes the int
			// limit beyond about 214,000 samples. With 100000 samples and a 1000-pixel view, 9999
			// * 39600 / 100000 gives 3959.
			int currentSamplePosition = (int) ((9999L * (middleSample - (this.waveView.getPixelWidth() / 2))) / this.samples.length);
			int pos = 0;
			if (currentSamplePosition < 0) {
				pos = 0;
			} else if (currentSamplePosition > 9999) {
				pos = 9999;
			} else {
				pos = currentSamplePosition;
			}
			this.positionSlider.setValue(pos);
		}
	}
	private void saveMarkers() {
		String[] path = ShruthiWaveGen.saveFileDialog("save marker definition file", ShruthiWaveGen.markerDirectory + FileUtils.fileSeparator +
			"shruthiWGenWaveEdMarkers_" + DebugUtil.uniqueId() + ".swgm", "swgm");
		if (path != null) {
			// The marker file stores the source path, numberOfMarkers, and marker.N.start and
			// marker.N.end for each marker N, as an XML properties file.
			Properties properties = new Properties();
			int markerCount = this.waveView.getMarkerCount();
			// With no file open the key is left out, and loadMarkers reads it back as null.
			if (this.audioFilePath != null) {
				properties.setProperty("audioFile", this.audioFilePath);
			}
			properties.setProperty("numberOfMarkers", Integer.toString(markerCount));
			for (int i = 0; i < markerCount; ++i) {
				Point markerPoint = this.waveView.getMarker(i);
				// A null marker is skipped but still counted in numberOfMarkers, so on loading its
				// keys are missing, read as -1, and reported as illegal.
				if (markerPoint != null) {
					properties.setProperty(new StringBuffer().append("marker.").append(Integer.toString(i)).append(".start").toString(), Integer.toString(markerPoint.x));
					properties.setProperty(new StringBuffer().append("marker.").append(Integer.toString(i)).append(".end").toString(), Integer.toString(markerPoint.y));
				}
			}
			try (OutputStream os = new FileOutputStream(path[0])) {
				String comment = new StringBuffer().append("ShruthiWaveGen [2015.01.06] by wavesmith : wave editor markers [")
					.append(DebugUtil.timestamp())
					.append("]").toString();
				properties.storeToXML(os, comment, "UTF-8");
			} catch (IOException ex) {
				ShruthiWaveGen.showMessage(new StringBuffer().append("saveMarkers:\n").append(ex).toString());
			}
		}
	}
	private boolean loadMarkers(String path) {
		boolean ok = false;
		Properties props = new Properties();
		// The dialog result decides the file; if it is null, nothing changes and false is
		// returned.
		path = ShruthiWaveGen.openFileDialog("load marker definition file", ShruthiWaveGen.markerDirectory, "", "swgm");
		if (path != null) {
			// When reading fails, the steps below still run with empty properties: the path
			// becomes null, the count becomes 0, and all markers are cleared.
			try (InputStream is = new FileInputStream(path)) {
				props.loadFromXML(is);
				ok = true;
			} catch (IOException ex) {
				ShruthiWaveGen.showMessage(new StringBuffer().append("loadFileList:\n").append(ex).toString());
			}
			this.audioFilePath = ShruthiWaveGen.getStringProperty(props, "audioFile", null);
			int markerCount = ShruthiWaveGen.getIntProperty(props, "numberOfMarkers", 0);
			int i = 0;
			// Markers are cleared and samples reloaded first, so each stored range is checked
			// against the length of the file it was saved for.
			this.waveView.clearMarkers();
			this.reloadSamples();
			while (i < markerCount) {
				int startValue = ShruthiWaveGen.getIntProperty(props, new StringBuffer().append("marker.").append(Integer.toString(i)).append(".start").toString(), -1);
				int endValue = ShruthiWaveGen.getIntProperty(props, new StringBuffer().append("marker.").append(Integer.toString(i)).append(".end").toString(), -1);
				if (isValidRange(startValue, endValue, this.samples.length)) {
					this.waveView.addMarker(startValue, endValue);
				} else {
					ShruthiWaveGen.showMessage(new StringBuffer().append("illegal marker[").append(i).append("] found: ")
						.append(startValue).append(", ").append(endValue).append(" of ").append(this.samples.length).toString());
				}
				++i;
			}
			// Markers were added directly to the view, so it is repainted here to show them.
			this.waveView.invalidate();
			this.waveView.repaint();
		}
		return ok;
	}
	///////////////////////////////////////////////////////////////////////
	// mouse wheel input
	///////////////////////////////////////////////////////////////////////
	public final void mouseWheelMoved(MouseWheelEvent mwe) {
		// One wheel notch moves the position slider one step out of 10000; with Shift held it
		// moves the zoom slider instead. Negative rotations step down.
		int wr = mwe.getWheelRotation();
		int pos = 0;
		if (!mwe.isShiftDown()) {
			int curValue = this.positionSlider.getValue();
			pos = curValue + wr;
			if (pos < 0) {
				pos = 0;
			} else if (pos > 9999) {
				pos = 9999;
			} else {
				// leave new value in variable
			}
			// setValue fires stateChanged when the value changes, and that applies the new scroll
			// to the view.
			this.positionSlider.setValue(pos);
		} else {
			int curValue = this.zoomSlider.getValue();
			pos = curValue + wr;
			// Zoom is clamped to the slider's 1..1000 range, so a value of 0 or less becomes 1.
			if (pos <= 0) {
				pos = 1;
			} else if (pos > 1000) {
				pos = 1000;
			} else {
				// leave new value in variable
			}
			this.zoomSlider.setValue(pos);
		}
	}
}
