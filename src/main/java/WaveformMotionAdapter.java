/*
 * Extends a waveform view's selection while the mouse is dragged with Alt up, but only during a
 * drag that a press in interactive mode started. Each update maps the pointer x to a sample and
 * repaints.
 */
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class WaveformMotionAdapter extends MouseMotionAdapter
{
    private final WaveformView waveform;
    
    
    WaveformMotionAdapter(WaveformView inParent)
    {
        this.waveform = inParent;
    }
    
                    
    public final void mouseDragged(MouseEvent e)
    {
        if (this.waveform.dragging && !e.isAltDown())
        {
            // Moves one end of the selection relative to the anchor saved at press time; with Meta
            // held, dragging left of the anchor keeps the saved start as the upper bound.
            WaveformView.updateSelection(this.waveform, e.getX(), false, false, e.isMetaDown());
            waveform.repaint();
        }
    }
    
        
    public final void mouseMoved(MouseEvent e)
    {
        
    }
}
