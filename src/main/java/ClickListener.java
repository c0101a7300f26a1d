/**
 * Receives presses from a waveform view with the registered id, a modifier-dependent event code
 * and the source view.
 */
public interface ClickListener 
{
    public abstract void onClick(int id, int eventType, WaveformView source);
}
