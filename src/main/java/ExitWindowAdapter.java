/*
 * Handles the main window's close request by first disposing the window and then asking it to save
 * its state.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExitWindowAdapter extends WindowAdapter
{
    private final ShruthiWaveGen parent;
    
    ExitWindowAdapter(ShruthiWaveGen parent)
    {
        this.parent = parent;
    }
    
        
    public final void windowClosing(WindowEvent e) 
    {
        parent.dispose();
        parent.saveState();
    }
}
