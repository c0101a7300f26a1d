/*
 * Sends MidiManager.pendingSysex as separate SysEx messages through the manager's receiver, each
 * piece ending at an 0xf7 byte. It shows the bytes still to send and pauses sendDelayMillis after
 * each piece.
 */
import java.util.Arrays;

final class SysexSender extends Thread
{
	private final MidiManager midiManager;
	
	SysexSender(MidiManager _midiManager)
	{
		midiManager = _midiManager;
	}
		
	@Override
	public final void run()
	{
		int trailIx = 0;
		int ix = 0;
		
		while (ix < midiManager.pendingSysex.length)
		{
			while (ix < midiManager.pendingSysex.length && midiManager.pendingSysex[ix] != (byte) 0xf7) ix++;
			// ++ix takes the 0xf7 into the piece. Trailing bytes without an 0xf7 form a last
			// piece, which copyOfRange pads with one zero.
			byte[] syx = Arrays.copyOfRange(midiManager.pendingSysex, trailIx, ++ix);
			SysexBuffer m = new SysexBuffer(syx);
			midiManager.getReceiver().send(m, -1);
			int remainingBytes = midiManager.pendingSysex.length - ix;
			ShruthiWaveGen.showStatus("sysEx bytes to transmit: " + Integer.toString(remainingBytes));
			trailIx = ix;
			try
			{
				sleep(MidiManager.sendDelayMillis);
			}
			catch (InterruptedException e) { }
		}
		
		// Clears the status once all bytes are sent.
		ShruthiWaveGen.showStatus(" ");
	}

}
