/*
 * SysexMessage that keeps the caller's byte array and length in the inherited fields, so
 * getMessage returns that same array.
 */
import javax.sound.midi.SysexMessage;

public final class SysexBuffer extends javax.sound.midi.SysexMessage {

    public SysexBuffer() {
        super(null);
    }

    public SysexBuffer(byte[] data) {
        super(data);
        // The inherited fields are set directly to this array.
        this.data = data;
        this.length = data.length;
    }

    @Override
    public final Object clone() {
        // The clone gets the same array reference.
        return new SysexBuffer(this.data);
    }

    @Override
    public final int getLength() {
        return this.length;
    }

    @Override
    public final byte[] getMessage() {
        return this.data;
    }

    @Override
    public final int getStatus() {
        // Empty or null data logs a message and returns 0; otherwise the first byte is read
        // unsigned, so 0xF0 gives 240.
        if (this.length <= 0 || this.data == null || this.data.length <= 0) {
            DebugUtil.log(new StringBuffer("RLS_MIDIMessage: getStatus failure! ").append(this.length).append(" / ").append(this.data).toString());
            return 0;
        }
        return this.data[0] & 0xFF;
    }

    @Override
    public final void setMessage(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }
}
