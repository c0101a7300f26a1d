import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public final class AudioStreamer implements Runnable {
	
	/**
	 * 48 kHz mono 16-bit little-endian signed PCM: 2 bytes per frame, so 96000 bytes per second.
	 */
	private static AudioFormat format = 
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 48000, 16, 1, 2, 48000, false);
	private ByteArrayQueue ringBuffer = new ByteArrayQueue();

	private byte silence[] = new byte[128]; 		// Silence buffer
	private int levels[] = new int[64];

	private byte currentData[] = null;		// Buffer taken from ringBuffer that is currently being written
	private int writeErrorCount = 0;		// Counter of error count for writing
	private int readOffset = 0;
	private volatile boolean running = false;
	private volatile boolean drained = false;
	private boolean needNewBuffer = true;

	private SourceDataLine audioLine;		// The actual audio line
	private Thread audioThread;				// Thread for streaming data

	public AudioStreamer() {
		Arrays.fill(silence, (byte)0);
		Arrays.fill(levels, 0);

		audioLine = openAudioLine();

		audioThread = new Thread(this, "RLS_AudioLoop");
		audioThread.setPriority(Thread.MAX_PRIORITY);
		audioThread.start();
	}

	public final void enqueue(byte[] data) {
		ringBuffer.enqueue(data);
	}
	
	public final void start() {
		audioLine.start();
		running = true;
		drained = false;
	}
	
	/**
	 * Replaces whatever is queued with one 128-byte block of silence and marks the stream drained,
	 * so the loop thread drops the buffer it is writing.
	 */
	public final void reset() {
		synchronized (ringBuffer) {
			ringBuffer.clear();
			enqueue(silence);
		}
		drained = true;
		writeErrorCount = 0;
	}
	
	/**
	 * The loop thread keeps running and only idles; the line itself stays open.
	 */
	public final void stop() {
		running = false;
		audioLine.stop();
		ringBuffer.clear();
	}

	public final void run() {
		try {
			audioLine.open(format);
			audioLine.start();
		} catch (LineUnavailableException e) {
			ShruthiWaveGen.logError("Failed to start RLS_AudioLoop!\n" + e.toString());
			throw new RuntimeException(e.toString());
		}
		int bytesWritten = 0;			// Number of bytes written out
		while (true) {
			// Spins until started and the line has room, so writes never need to block.
			while (!running || audioLine.available() <= 0) {
				try {
					Thread.sleep(0,1000);	// Wait for a microsecond
				} catch (InterruptedException e){
					// nothing
				}
			}

			// Try to get new data from ringBuffer, at once after a reset
			if (needNewBuffer || (drained && currentData != silence)) {
				needNewBuffer = false;
				readOffset = 0;
				currentData = ringBuffer.dequeue();
				// Nothing queued yet: ask again on the next pass.
				if (currentData == null) {
					needNewBuffer = true;
					continue;
				}
			}

			/* Write as many of the remaining bytes of currentData
			 * as the audioLine currently has room for */
			bytesWritten = 0;
			// With no queued buffer the write length stays 0.
			if (currentData != null)
				bytesWritten = audioLine.available();
			
			try {
				int lengthToWrite = currentData.length - readOffset;
				// Writes at most what the line can take now; the rest is written on later passes
				// using readOffset.
				if (lengthToWrite >= bytesWritten)
					lengthToWrite = bytesWritten;
				
				if ((bytesWritten = audioLine.write(currentData, readOffset, lengthToWrite)) == -1)
					ShruthiWaveGen.logError("Failed to write audioData!");
				
				readOffset += bytesWritten;
			} catch (IllegalArgumentException e) {
				// Only the first write failure since the last reset is logged.
				if (writeErrorCount++ <= 0)
					ShruthiWaveGen.logError("Failed to write audioData due to: " + e.toString());
			}
			// A buffer is dequeued again only after every byte of the current one has been
			// written.
			if (readOffset >= currentData.length) {
				readOffset = 0;
				needNewBuffer = true;
			}
		} // End of while
	} // End of run()

	private static SourceDataLine openAudioLine(){
		try {
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
			SourceDataLine line = (SourceDataLine)AudioSystem.getLine(info);
			return line;
		} catch (LineUnavailableException e){
			ShruthiWaveGen.logError("Failed on getAudioOutputLine()!\n" + e.toString());
			throw new RuntimeException("Can't initialize audio output line!");
		}
	}

	public final boolean isDrained() {
		return drained;
	}
}
