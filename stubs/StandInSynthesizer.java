/*
 * Stand-in MIDI synthesizer for tests and runs on a machine without one; never part of the
 * product. A Java Sound MidiDeviceProvider (registered in META-INF/services) with one MIDI output
 * device whose receiver appends the bytes of every message it gets (getMessage(), getLength())
 * to the file named by the system property "standin.midi.file" (read at each message); without
 * the property it keeps nothing.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.spi.MidiDeviceProvider;

public final class StandInSynthesizer extends MidiDeviceProvider {
	private static final MidiDevice.Info info = new MidiDevice.Info("Stand-in MIDI synthesizer", "tests", "a file sink", "1") {
	};
	private static final Port port = new Port();

	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { info };
	}

	public MidiDevice getDevice(MidiDevice.Info deviceInfo) {
		if (deviceInfo != info) {
			throw new IllegalArgumentException("not this provider's device: " + deviceInfo);
		}
		return port;
	}

	private static final class Port implements MidiDevice, Receiver {
		private boolean open = false;

		public Info getDeviceInfo() {
			return info;
		}

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public long getMicrosecondPosition() {
			return -1;
		}

		public int getMaxReceivers() {
			return -1;
		}

		public int getMaxTransmitters() {
			return 0;
		}

		public Receiver getReceiver() {
			return this;
		}

		public List<Receiver> getReceivers() {
			return Collections.singletonList(this);
		}

		public Transmitter getTransmitter() throws MidiUnavailableException {
			throw new MidiUnavailableException("the stand-in synthesizer only receives");
		}

		public List<Transmitter> getTransmitters() {
			return Collections.emptyList();
		}

		/**
		 * The timestamp is ignored and each message is written as soon as it arrives, unlike the
		 * Java Sound software synthesizer, which schedules messages by their timestamp.
		 */
		public synchronized void send(MidiMessage message, long timeStamp) {
			String path = System.getProperty("standin.midi.file");
			if (!open) {
				throw new IllegalStateException("the stand-in synthesizer is closed");
			}
			if (path != null) {
				try (OutputStream os = new FileOutputStream(path, true)) {
					os.write(message.getMessage(), 0, message.getLength());
				} catch (IOException ex) {
					throw new IllegalStateException(ex);
				}
			}
		}
	}
}
