/*
 * Builds wave-upload SysEx data for two synthesizer layouts and drives one MIDI output port
 * through javax.sound.midi. Each export method first adds up the track length and then writes one
 * of three forms: a .mid file with header and meta events around the SysEx (mode 0), a raw .syx
 * file (mode 1), or a memory buffer whose bytes it returns (mode 2). scanPorts must run before
 * openPort, findPortInfo or fillListModel, because they read the port arrays it builds.
 * sendMidiData sends through the receiver that openPort opened, and it passes SysEx data to a
 * SysexSender thread through pendingSysex.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.swing.DefaultListModel;

public final class MidiManager
{
	private static String ignoredPortNames[] = { "Real Time Sequencer", "Java Sound Synthesizer" };
	
	/**
	 * These are parallel per-bank tables indexed by the clamped bank number 0 to 2: the channel
	 * byte, the first wave slot, the first wavetable index and the number of slots. For example,
	 * bank 0 holds 24 waves from slot 104, so its top slot is 127.
	 */
	private static byte midiChannels[] = { 7, 8, 9 };
	private static byte bankOffsets[] = { 104, 0, 0 };
	private static int pageOffsets[] = { 2000 / 2, 2048 / 2, 2304 / 2 };
	public static final int blockSizes[] = { 24, 128, 98 };
	/**
	 * This is the pause after each SysEx piece in SysexSender, 200 ms. It is public and static, so
	 * one change affects every sender.
	 */
	public static int sendDelayMillis = 2000 / 10;
	
	private static byte sysexStart = (byte) 0xf0;
	private static byte reserved = 0;
	/**
	 * Delta times in a MIDI file: one tick before most meta events, 120 ticks before each SysEx event.
	 */
	private static byte metaEventDelta = 1;
	private static byte sysexDelta = 0x78;
	
	private static byte midiHeaderChunk[] = { 0x4d, 0x54, 0x68, 0x64, 
				0x00, 0x00, 0x00, 0x06, // Header length
				0x00, 0x00, 0x00, 0x01, // format 0, one track
				0x01, (byte)0xe0 }; // 480 ticks per quarter note

	private static byte trackHeader[] = { 0x4d, 0x54, 0x72, 0x6b }; // track header chunk
	private static byte endOfTrack[] = { 0x00, (byte) 0xff, 0x2f, 0x00 };
	private static byte sysexEnd[] = { (byte)0xf7 };
	
	/**
	 * Holds the prompt text while no port is open. closePort restores it, and openPort compares
	 * against it so it does not reopen the same port.
	 */
	private String currentPortName = "Select MIDI Output Port:";
	private Receiver receiver;
	private MidiDevice device;
	
	private MidiDevice.Info portInfos[]; // ports that accept receivers
	private String portNames[]; // only matching - plus message for default

	/**
	 * sendMidiData sets this before it starts each sender thread, and the thread reads the field
	 * again on every pass.
	 */
	public byte pendingSysex[]; // consumed by SysexSender
	
	/**
	 * Returns bytes only in mode 2. Modes 0 and 1 write to path and return null, and a logged
	 * IOException also yields null.
	 */
	public final byte[] exportShruthiXMidi(byte[][] waves, String path, String waveName, int mode)
	{
		// The SysEx payload always holds 8 waves, and missing ones are padded below. So waves
		// needs at least one entry, and each wave needs at least 128 samples.
		int count = 8;
		if (waves.length <= 8) count = waves.length;
		
		String modName = "wavesmithsShruthiXTWaveGenerator_" + waveName;
		String presetName = modName + "_" + DebugUtil.uniqueId();
		
		byte result[] = null;
		int length = 0;

		byte nameBytes[] = stringToBytes(presetName);
		length += nameBytes.length;
		byte nameTypeBytes[] = { 0, (byte) 0xff, 3, (byte) nameBytes.length };
		length += nameTypeBytes.length;

		byte modNameBytes[] = stringToBytes(modName);
		length += modNameBytes.length;
		byte modTypeBytes[] = { metaEventDelta, (byte) 0xff, 4, (byte) modNameBytes.length };
		length += modTypeBytes.length;

		byte copyrightBytes[] = stringToBytes("(c) 2014 Jane Doe aka wavesmith");
		length += copyrightBytes.length;
		byte copyrightTypeBytes[] = { metaEventDelta, (byte) 0xff, 2, (byte) copyrightBytes.length };
		length += copyrightTypeBytes.length;
	
		// Holds two meta events, each led by metaEventDelta, 14 bytes in all.
		byte timeSigBytes[] = { metaEventDelta, (byte) 0xff, 88, 4, 4, 2, 24, 8, metaEventDelta, (byte) 0xff, 89, 2, 0, 0 }; // 4/4
		length += timeSigBytes.length;
		
		byte tempoBytes[] = { metaEventDelta, (byte) 0xff, 81, 3, 7, (byte) 0xa1, 32 };
		length += tempoBytes.length;

		// These 7 bytes are part of the 2074 that trackLength1 counts: 7 + 8 waves × 129 samples ×
		// 2 nibbles (2064) + 2 checksum nibbles + 0xf7.
		byte startBytes[] = { 0, 0x21, 2, 0, 2, 3, 0 };

		final int waveByteCount = 128;
		// The mode 0 track length must count every byte after the length field, so write changes
		// below need matching sums: the SysEx event is a delta time, 0xf0, its length and the
		// 2074 bytes that length counts.
		byte trackLength1[] = variableLength(2074);
		// variableLength(2074) is 2 bytes, so this line adds 1 + 1 + 2 + 2074 = 2078.
		length += 1 + 1 + trackLength1.length + 2074;
		length += endOfTrack.length;

		// withExtension keeps a name whose lower-cased extension already equals the one given. In
		// mode 2 the path is never used.
		if (mode == 0) path = FileUtils.withExtension(path, "mid");
		else if (mode == 1) path = FileUtils.withExtension(path, "syx");

		try
		{
			OutputStream os;
			// Any mode other than 0 and 2 writes the mode 1 layout to path, unchanged.
			if (mode == 2) os = new ByteArrayOutputStream();
			else os = new FileOutputStream(path); 

			if (mode == 0)
			{
				os.write(midiHeaderChunk);

				os.write(trackHeader);
				// The length field comes before the events it counts, which is why every size was
				// summed in advance.
				os.write(int32ToBytes(length));
				
				os.write(copyrightTypeBytes);
				os.write(copyrightBytes);
				
				os.write(nameTypeBytes);
				os.write(nameBytes);

				os.write(modTypeBytes);
				os.write(modNameBytes);
				
				os.write(timeSigBytes);
	
				os.write(tempoBytes);

				// A delta time and an event length exist only inside a MIDI track. The .syx and
				// buffer forms start directly with 0xf0.
				os.write(sysexDelta);
			}
			
			os.write(sysexStart);
			if (mode == 0) os.write(trackLength1);
				
			os.write(startBytes);

			int checksum = 0;
			
			for (int i = 0; i < count; i++)
			{
				// Each wave gives 129 samples, and j % 128 makes the last one repeat sample 0.
				for (int j = 0; j < waveByteCount + 1; j++)
				{
					// XOR with 0x80 moves a signed sample into offset form: 0 becomes 0x80, -128
					// becomes 0x00 and 127 becomes 0xff.
					byte sample = (byte) (waves[i][j % waveByteCount] ^ 0x80);
					// The high nibble is written first, so 0xa3 gives 0x0a then 0x03. The & 0xf
					// drops the sign bits that >> copies in.
					byte n1 = (byte)((sample >> 4) & 0xf);
					byte n2 = (byte)((sample >> 0) & 0xf);
					os.write(n1);
					os.write(n2);
					// This sums signed byte values, and only the low 8 bits of the sum reach the
					// output.
					checksum += sample;
				}
			}

			// fill rest -- the last wave, cut shorter each time
			int step = 128 / (8 - count + 1);
			int max = 128 - step; 
			for (int i = count; i < 8; i++)
			{
				for (int j = 0; j < waveByteCount + 1; j++)
				{
					byte sample = 0;
					// Samples past max are stored as 0x80 without the XOR, which gives nibbles 8
					// and 0.
					if (j <= max) sample = (byte) (waves[count - 1][j % waveByteCount] ^ 0x80);
					else sample = (byte) 0x80;
					byte n1 = (byte)((sample >> 4) & 0xf);
					byte n2 = (byte)((sample >> 0) & 0xf);
					os.write(n1);
					os.write(n2);
					checksum += sample;
				}
				max -= step;
			}
			
			// Writes the low byte of the checksum as two nibbles. For example, a sum of -3
			// (0x...fd) gives 0x0f and 0x0d.
			byte n1 = (byte)((checksum >> 4) & 0xf);
			byte n2 = (byte)((checksum >> 0) & 0xf);
			os.write(n1);
			os.write(n2);
			
			os.write(sysexEnd);
			
			if (mode == 0) os.write(endOfTrack);
				
			os.close();
			
			// result is set only here, so modes 0 and 1 return null.
			if (mode == 2) result = ((ByteArrayOutputStream) os).toByteArray();
		}
		catch (IOException ex)
		{
			ShruthiWaveGen.logMessage("ShruthiXTmidiFileExport failed: " + ex);
		}
		
		return result;
	}

	/**
	 * Writes one SysEx message per wave into consecutive slots of the chosen bank, then one
	 * wavetable message that places those waves. Like exportShruthiXMidi, it returns bytes only in
	 * mode 2.
	 */
	public final byte[] exportMicroWaveXMidi(byte[][] waves, String path, String waveName, int midiChannel, int bankNumber, int waveOffset, int waveIndex, int mode)
	{
		midiChannel &= 0x7f;

		int bank = 0;
		// A bank number outside 0 to 2 falls back to bank 0 instead of failing.
		if (bankNumber >= 0 && bankNumber < midiChannels.length) bank = bankNumber;

		// A waveIndex outside 0..127 becomes 127, because it goes into a 7-bit data byte.
		if (waveIndex < 0 || waveIndex >= 0x80) waveIndex = 0x7f;
		
		// This is the number of waves that fit from waveOffset to the end of the bank, capped by
		// the waves supplied. For example, bank 1 with waveOffset 120 and 16 waves gives 8. The
		// later 60 / count needs count between 1 and 60.
		int count = blockSizes[bank] - waveOffset;
		if (count >= waves.length) count = waves.length;

		String modName = "wavesmithsMicroWaveXTWaveGenerator_" + waveName;
		String presetName = modName + "_" + DebugUtil.uniqueId();

		byte result[] = null;
		int length = 0;
		
		byte nameBytes[] = stringToBytes(presetName);
		length += nameBytes.length;
		byte nameTypeBytes[] = { 0, (byte) 0xff, 3, (byte) nameBytes.length };
		length += nameTypeBytes.length;

		byte modNameBytes[] = stringToBytes(modName);
		length += modNameBytes.length;
		byte modTypeBytes[] = { metaEventDelta, (byte) 0xff, 4, (byte) modNameBytes.length };
		length += modTypeBytes.length;

		byte copyrightBytes[] = stringToBytes("(c) 2014 Jane Doe aka wavesmith");
		length += copyrightBytes.length;
		byte copyrightTypeBytes[] = { metaEventDelta, (byte) 0xff, 2, (byte) copyrightBytes.length };
		length += copyrightTypeBytes.length;
	
		byte timeSigBytes[] = { metaEventDelta, (byte) 0xff, 88, 4, 4, 2, 24, 8, metaEventDelta, (byte) 0xff, 89, 2, 0, 0 }; // 4/4
		length += timeSigBytes.length;
		
		// The wavetable event waits 240 ticks, where each wave event waits 120.
		// variableLength(240) takes 2 bytes, and the length sum counts them.
		byte wavetableDelta[] = variableLength(240);
		byte tempoBytes[] = { metaEventDelta, (byte) 0xff, 81, 3, 7, (byte) 0xa1, 32 };
		length += tempoBytes.length;

		byte startBytes1[] = { 0x3e, 0x0e, 0, 0x12, 0, 0 };
		byte startBytes2[] = { 0x3e, 0x0e, (byte) midiChannel, 0x13, 0, 0 };
		
		// A SysEx event's length counts the bytes after it: 6 header bytes, 128 nibbles, checksum
		// and 0xf7 for a wave; 6 header bytes, 64 entries of 4 nibbles, checksum and 0xf7 for the
		// wavetable.
		byte trackLength1[] = variableLength(6 + 16*8 + 1 + 1);
		byte trackLength2[] = variableLength(6 + 64 * 4 + 1 + 1);
		// trackLength1 takes 2 bytes, because 136 is at least 128. So each wave event costs 2 + 2
		// + 6 + 1 + 1 = 12 bytes here, plus 128 nibble bytes on the next line, 140 in all.
		length += count * (2 + trackLength1.length + 6 + 1 + 1);
		length += count * 128;
		// The wavetable event takes 2 + 1 + 2 + 6 + 256 + 1 + 1 = 269 bytes.
		length += wavetableDelta.length + 1 + trackLength2.length + 6 + 64 * 4 + 1 + 1;
		length += endOfTrack.length;
	
		// endsWith("mid") accepts any name ending in those letters, such as "xmid", without adding
		// ".mid".
		if (mode == 0) { if (!path.endsWith("mid")) path = FileUtils.withExtension(path, "mid"); }
		else if (mode == 1) { if (!path.endsWith("syx")) path = FileUtils.withExtension(path, "syx"); }
		
		try
		{
			OutputStream os;
			
			if (mode == 2) os = new ByteArrayOutputStream();
			else os = new FileOutputStream(path); 
	
			if (mode == 0)
			{
				os.write(midiHeaderChunk);

				os.write(trackHeader);
				os.write(int32ToBytes(length));
				
				os.write(copyrightTypeBytes);
				os.write(copyrightBytes);
				
				os.write(nameTypeBytes);
				os.write(nameBytes);

				os.write(modTypeBytes);
				os.write(modNameBytes);
				
				os.write(timeSigBytes);
	
				os.write(tempoBytes);
			}
			
			int checksum = 0; // feedback response message only!
			
			// Bytes 2, 4 and 5 are filled for each call. Byte 5 is the slot and rises by one per
			// wave, so bank 0 with waveOffset 0 writes slots 104 to 127.
			startBytes1[2] = (byte) midiChannel;
			startBytes1[4] = midiChannels[bank];
			startBytes1[5] = (byte) (bankOffsets[bank] + waveOffset);
			// i is the slot number in the bank, and j is the index into waves.
			for (int i = waveOffset, j = 0; i < waveOffset + count; i++, j++)
			{
				// The sum starts with the values of header bytes 4 and 5, which are
				// midiChannels[bank] and bankOffsets[bank] + i.
				int waveChecksum = midiChannels[bank] + bankOffsets[bank] + i;
				if (mode == 0) os.write(sysexDelta);
				os.write(sysexStart);
				if (mode == 0) os.write(trackLength1);
				os.write(startBytes1);
				// Only the first 64 samples of each wave are sent, as 128 nibbles.
				for (int k = 0; k < 64; k++)
				{
					byte sample = (byte) (waves[j][k] ^ 0x80);
					byte n1 = (byte)((sample >> 4) & 0xf);
					byte n2 = (byte)((sample >> 0) & 0xf);
					os.write(n1);
					waveChecksum += n1;
					os.write(n2);
					waveChecksum += n2;
				}
				// 7-bit sum of the location bytes (midiChannels[bank], bankOffsets[bank] + i) and the
				// 128 nibbles.
				os.write((byte) (waveChecksum & 0x7f));
				os.write(sysexEnd);
				startBytes1[5]++;
			}
			
			// -- "response" data part
			if (mode == 0) os.write(wavetableDelta);
			os.write(sysexStart);
			if (mode == 0) os.write(trackLength2);
			startBytes2[2] = (byte) midiChannel;
			// waveIndex goes into header byte 5 and is the first term of the wavetable checksum.
			startBytes2[5] = (byte) waveIndex;
			os.write(startBytes2);
			checksum += waveIndex;
			
			// 0xffff gives the nibbles 15, 15, 15, 15.
			byte filler[] = toNibbles(0xffff);
			// This is the first wavetable index. Bank 0 with waveOffset 0 starts at 1000, written
			// as the nibbles 0, 3, 14, 8.
			int ix = pageOffsets[bank] + waveOffset;
			int limit1 = 60; // len1
			int limit2 = 64; // len1+len2
			// Every indexStep-th entry carries the next index from pageOffsets[bank] + waveOffset, one
			// for each of the count waves; the rest are 0xffff fillers. Count 4 gives indexStep 15, so
			// entries 0, 15, 30 and 45 hold indices; count 8 gives indexStep 7, so entries 0, 7, ..., 49 do.
			int indexStep = 60/count;
			int stepPosition = 0; // + skip if > 0
			int written = 0;
			while (written++ < limit1)
			{
				byte[] entry;
				// A filler is written between steps and after all count indices are out.
				if (stepPosition != 0 || ix >= pageOffsets[bank] + waveOffset + count) entry = filler;
				else entry = toNibbles(ix++);
				os.write(entry);
				checksum += entry[0];
				checksum += entry[1];
				checksum += entry[2];
				checksum += entry[3];
				// stepPosition cycles from 0 to indexStep - 1, and an index is written only when
				// it is 0.
				stepPosition++; stepPosition %= indexStep;
			}
			
			// The failed test above moved written past limit1; 4 fillers follow, 64 entries in all.
			written = limit1;
			while (written++ < limit2)
			{
				os.write(filler);
				checksum += filler[0];
				checksum += filler[1];
				checksum += filler[2];
				checksum += filler[3];
			}
			
			// SysEx data bytes must stay below 0x80, so only 7 bits of the sum are kept, and
			// write(int) then writes that low byte.
			checksum &= 0x7f;
			os.write(checksum);
			
			os.write(sysexEnd);
			// -- end of data part
			
			if (mode == 0) os.write(endOfTrack);
				
			os.close();
			
			if (mode == 2) result = ((ByteArrayOutputStream) os).toByteArray();
		}
		catch (IOException ex)
		{
			ShruthiWaveGen.logMessage("MicroWaveXTmidiFileExport failed: " + ex);
		}
		
		return result;
	}

	// **** midi device / sysex stuff
	
	private static byte[] variableLength(int n)
	{
		// Encodes n as a MIDI variable-length quantity: 7 bits per byte, most significant group
		// first, with the high bit set on every byte but the last. For example, 2074 = 16 × 128 +
		// 26 gives 0x90, 0x1a. Values from 2^28 up lose their top bits.
		byte result[];
		if (n < 128)
		{
			result = new byte[1];
			result[0] = (byte) (n & 0x7f);
		}
		else if (n < 128 * 128)
		{
			result = new byte[2];
			result[0] = (byte) (128 + ((n >> 7) & 0x7f));
			result[1] = (byte) (n & 0x7f);
		}
		else if (n < 128 * 128 * 128)
		{
			result = new byte[3];
			result[0] = (byte) (128 + ((n >> 14) & 0x7f));
			result[1] = (byte) (128 + ((n >> 7) & 0x7f));
			result[2] = (byte) (n & 0x7f);
		}
		else
		{
			result = new byte[4];
			result[0] = (byte) (128 + ((n >> 21) & 0x7f));
			result[1] = (byte) (128 + ((n >> 14) & 0x7f));
			result[2] = (byte) (128 + ((n >> 7) & 0x7f));
			result[3] = (byte) (n & 0x7f);
		}
		return result;
	}

	/**
	 * Returns a big-endian 4-byte value, as the track length field needs. Each byte cast keeps 8
	 * bits.
	 */
	private static byte[] int32ToBytes(int value)
	{
		byte[] b = new byte[4];
		b[3] = (byte)(value >> 0);
		b[2] = (byte)(value >> 8);
		b[1] = (byte)(value >> 16);
		b[0] = (byte)(value >>> 24);
		return b;
	}
	
	/**
	 * Returns the low 16 bits of n as 4 nibbles, most significant first. Higher bits are dropped.
	 */
	private static byte[] toNibbles(int n)
	{
		byte result[] = new byte[4];
		result[3] = (byte) (n & 0xf); n >>= 4;
		result[2] = (byte) (n & 0xf); n >>= 4;
		result[1] = (byte) (n & 0xf); n >>= 4;
		result[0] = (byte) (n & 0xf);
		return result;
	}
	
	/**
	 * Makes one byte per char, keeping only the low 8 bits of each char.
	 */
	private static byte[] stringToBytes(String s)
	{
		byte result[] = new byte[s.length()];
		for (int i = 0; i < s.length(); i++) result[i] = (byte) s.charAt(i);
		return result;
	}
	
	/**
	 * Chooses how to send from the high nibble of the first byte. Nothing is sent unless a port
	 * has been opened.
	 */
	public final void sendMidiData(byte[] data)
	{
		if (data == null || data.length == 0)
		{
			ShruthiWaveGen.logMessage("sendMidiData: no data error!");
			return;
		}
		if (receiver == null)
		{
			ShruthiWaveGen.logMessage("Can't send MIDI message due to midiReceiver = null!");
			return;
		}

		try
		{
			int b1 = data[0] & 0xf0;
			boolean isNoteMessage = (b1 == 0x90) || (b1 == 0x80);
			boolean isSysex = b1 == 0xf0;
			SysexBuffer m;
			
			// If the length is not divisible by 3, the last copyOfRange runs past the end and pads
			// with zeros.
			if (isNoteMessage && data.length > 3)
			{
				// send as separate 3-byte messages
				for (int p = 0; p < data.length; p += 3)
				{
					m = new SysexBuffer(Arrays.copyOfRange(data, p, p+3));
					// A timestamp of -1 sends without a time stamp.
					receiver.send(m, -1);
				}
			}
			else if(isSysex)
			{
				// split into several SysEx messages, each ending with 0xf7
				pendingSysex = data;
				// The thread sends in the background, so this method returns before the SysEx is
				// out.
				new SysexSender(this).start();
			}
			else
			{
				m = new SysexBuffer(data);
				receiver.send(m, -1);
			}
		}
		catch (Exception e)
		{
			ShruthiWaveGen.logMessage("sendMidiData:Exception " + e.getMessage());
		}
	}
	
	/**
	 * Matches the trimmed display text of each scanned port info against portName. It returns null
	 * when nothing matches.
	 */
	private MidiDevice.Info findPortInfo(String portName)
	{
		for (int i = 0; i < portInfos.length; i++)
		{
			if (portInfos[i] != null && portInfos[i].toString().trim().equals(portName)) return portInfos[i];
		}
		return null;
	}

	/**
	 * Keeps every device whose getMaxReceivers is not 0, which includes -1 for unlimited
	 * receivers.
	 */
	public final void scanPorts(boolean verbose)
	{				
		MidiDevice.Info info[] = MidiSystem.getMidiDeviceInfo();

		int numPorts = 0;
		for (int i = 0; i < info.length; i++)
		{
			String _info = info[i] + " : " + info[i].getClass();
			ShruthiWaveGen.logMessage("MIDI Port Scan: " + _info);
			try
			{
				MidiDevice device = MidiSystem.getMidiDevice(info[i]);
				if (device.getMaxReceivers() != 0 && MidiSystem.getMidiDeviceInfo()[i] != null) numPorts++;
			}
			catch (Exception e)
			{
				ShruthiWaveGen.logMessage(e.getMessage());
			}
		
			// This rebuild runs once per outer pass, and the last pass, after every device is
			// counted, leaves the final array. The y < numPorts test keeps the fill within the
			// counted size.
			portInfos = new MidiDevice.Info[numPorts];
			int y = 0;
			for (int k = 0; k < info.length; k++)
			{
				try
				{
					MidiDevice device = MidiSystem.getMidiDevice(info[k]);
					if (device.getMaxReceivers() != 0 && y < numPorts) portInfos[y++] = MidiSystem.getMidiDeviceInfo()[k];
				}
				catch (Exception e)
				{
					ShruthiWaveGen.logMessage(e.getMessage());
				}
			}
		}
		
		portNames = DebugUtil.prependUnmatched(portInfos, ignoredPortNames, "Select MIDI Output Port:"); 
	}

	public final void openPort(String portName)
	{
		// portName must be one of the names from the last scan. Any other name only produces a log
		// entry.
		int portIx = DebugUtil.indexOf(portNames, portName);
		if (portIx < 0)
		{
			ShruthiWaveGen.logMessage("Can not open MidiOutput for: " + portName);
		}
		else
		{
			// Index 0 in portNames is treated as a request to close the port.
			if (portIx == 0)
			{
				closePort();
			}
			else if (!DebugUtil.equalsSafe(portName, currentPortName))
			{
				// Choosing the port that is already open does nothing, while a different port
				// first closes the current one.
				closePort();
				if (!DebugUtil.equalsSafe(portName, "Select MIDI Output Port:"))
				{
					try
					{
						ShruthiWaveGen.logMessage("Opening " + portNames[portIx]);
						// findPortInfo turns the display name back into the device info.
						device = MidiSystem.getMidiDevice(findPortInfo(portNames[portIx]));
						device.open();
						receiver = device.getReceiver();
						// currentPortName changes only after both open and getReceiver succeed.
						currentPortName = portNames[portIx];
					}
					catch (MidiUnavailableException ex)
					{
						ShruthiWaveGen.logMessage("can't open MidiOut : " + ex.toString());
						DebugUtil.askOption("MidiOutput Selection", "Can not open MidiOutput:\n" + ex.getCause(), "ok");
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						/* ignore */
					}
				}
			}
		}
	}

	public final String getCurrentPortName()
	{
		return currentPortName != null ? currentPortName : "";
	}
	
	/**
	 * Needs scanPorts to have run first. It replaces the list contents with portNames, in order.
	 */
	public final void fillListModel(DefaultListModel listModel)
	{
		listModel.removeAllElements();
		
		for (int i = 0; i < portNames.length; i++) listModel.addElement(portNames[i]);
	}
	
	/**
	 * Does nothing when no device is open. Otherwise it closes the device and resets the receiver
	 * and the port name.
	 */
	private void closePort()
	{
		if (device != null)
		{
			device.close();
			device = null;
			receiver = null;
			currentPortName = "Select MIDI Output Port:";
		}
	}

	/**
	 * SysexSender calls this package-private accessor for each message it sends.
	 */
	Receiver getReceiver()
	{
		return receiver;
	}
	
}
