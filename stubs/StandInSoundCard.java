/*
 * Stand-in sound card for tests and runs on a machine without one; never part of the product.
 * A Java Sound MixerProvider (registered in META-INF/services) with one mixer that hands out
 * SourceDataLines. A line takes bytes no faster than its format's real rate, through a buffer of
 * a tenth of a second, and appends them to the file named by the system property
 * "standin.soundcard.file" (read when the line is opened); without the property it keeps nothing.
 * Only the members that Java Sound and AudioStreamer call are answered; any other call throws.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class StandInSoundCard extends MixerProvider {
	private static final Mixer.Info info = new Mixer.Info("Stand-in sound card", "tests", "a file sink", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { info };
	}

	public Mixer getMixer(Mixer.Info mixerInfo) {
		if (mixerInfo != info) {
			throw new IllegalArgumentException("not this provider's mixer: " + mixerInfo);
		}
		return (Mixer) proxy(Mixer.class, new MixerHandler());
	}

	private static Object proxy(Class<?> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(StandInSoundCard.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static UnsupportedOperationException unsupported(Method method) {
		return new UnsupportedOperationException("stand-in sound card: " + method.getName());
	}

	private static final class MixerHandler implements InvocationHandler {
		public Object invoke(Object self, Method method, Object[] args) {
			switch (method.getName()) {
				case "isLineSupported": return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
				case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
				case "getLine": return proxy(SourceDataLine.class, new LineHandler());
				case "toString": return info.getName();
				case "hashCode": return System.identityHashCode(self);
				case "equals": return self == args[0];
				default: throw unsupported(method);
			}
		}
	}

	private static final class LineHandler implements InvocationHandler {
		private AudioFormat format = null;
		private OutputStream sink = null;
		private boolean running = false;
		private long bytesPerSecond = 0, bufferBytes = 0;
		/** The System.nanoTime at which everything written so far has been played. */
		private long playedOutAt = 0;

		public synchronized Object invoke(Object self, Method method, Object[] args) throws Exception {
			switch (method.getName()) {
				case "open": open((AudioFormat) args[0]); return null;
				case "start": running = true; return null;
				case "stop": running = false; return null;
				case "available": return available();
				case "write": return write((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
				case "toString": return "stand-in line " + format;
				case "hashCode": return System.identityHashCode(self);
				case "equals": return self == args[0];
				default: throw unsupported(method);
			}
		}

		private void open(AudioFormat format) throws IOException {
			this.format = format;
			bytesPerSecond = (long) (format.getFrameRate() * format.getFrameSize());
			bufferBytes = bytesPerSecond / 10;
			String path = System.getProperty("standin.soundcard.file");
			sink = path != null ? new FileOutputStream(path, true) : null;
		}

		/** Free room in the buffer: what is still queued takes (playedOutAt - now) to play. */
		private int available() {
			if (!running) {
				return 0;
			}
			long queued = Math.max(0, playedOutAt - System.nanoTime()) * bytesPerSecond / 1000000000L;
			long room = Math.max(0, bufferBytes - queued);
			return (int) (room - room % format.getFrameSize());
		}

		/** Blocks, as a real line does, until every byte has gone into the buffer. */
		private int write(byte[] data, int offset, int length) throws IOException, InterruptedException {
			if (length % format.getFrameSize() != 0) {
				throw new IllegalArgumentException("not a whole number of frames: " + length);
			}
			int done = 0;
			// A write on a stopped line waits here until start is called again; Java Sound's write
			// instead returns the bytes written so far once the line is stopped.
			while (done < length) {
				int n = Math.min(length - done, available());
				if (n <= 0) {
					wait(1);
					continue;
				}
				if (sink != null) {
					sink.write(data, offset + done, n);
					sink.flush();
				}
				playedOutAt = Math.max(playedOutAt, System.nanoTime()) + n * 1000000000L / bytesPerSecond;
				done += n;
			}
			return done;
		}
	}
}
