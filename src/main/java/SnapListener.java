/**
 * Implemented by whoever must react when a WaveformView switches into snapping mode.
 */
public interface SnapListener
{
	/**
	 * Receives the view that has just been switched into snapping mode.
	 */
	void onSnap(WaveformView view);
}
