/*
 * Takes over keyboard dispatch while enabled with a listener set. Each key press goes to
 * listener.accepts with the fixed keyGroup, the key code and a modifier mask, and is reported as
 * dispatched. Key releases, typed events and everything else while disabled go to the default
 * manager.
 */
import java.awt.DefaultKeyboardFocusManager;
import java.awt.event.KeyEvent;

public final class ShortcutFocusManager extends DefaultKeyboardFocusManager
{
	private IntTripleFilter listener;
	private int keyGroup;
	private boolean disabled = false;
	
 	public ShortcutFocusManager(IntTripleFilter _listener, int _keyGroup)
	{
		listener = _listener;
		keyGroup = _keyGroup;
	}
	
	@Override
	public final boolean dispatchKeyEvent(KeyEvent e)
	{
		if (!disabled && listener != null && e.getID() == KeyEvent.KEY_PRESSED)
		{
			// The modifier bits are Ctrl 1, Shift 2, Alt 4 and Meta 8, so Ctrl+Shift gives 3.
			int mod = (e.isControlDown() ? 1 : 0) + 
						(e.isShiftDown() ? 2 : 0) + 
						(e.isAltDown() ? 4 : 0) +
						(e.isMetaDown() ? 8 : 0);
			listener.accepts(keyGroup, e.getKeyCode(), mod);
			return true; // event has been dispatched
		}
		else return super.dispatchKeyEvent(e);
	}
	
	public final void setDisabled(boolean _disabled)
	{
		disabled = _disabled;
	}
	
}
