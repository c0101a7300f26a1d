/*
 * Turns mouse presses on a waveform view into either selection edits or click events, writing
 * straight into the view's package-level state. Enter and exit set the hovered flag, and presses
 * outside that state are ignored. In interactive mode a press saves the selection as a drag
 * anchor, sets dragging, and then starts, extends or moves the selection. Otherwise the press is
 * reported to the click listener with code 0 for a plain press, 1 with Alt, 2 with Meta and 3 with
 * Meta plus Shift. Release ends any drag.
 */
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

final class WaveformMouseAdapter extends MouseInputAdapter
{
    private final WaveformView waveform;
    
    
    WaveformMouseAdapter(WaveformView parent)
    {
        this.waveform = parent;
    }
    
            
    public final void mouseClicked(MouseEvent e)
    {
        
    }
    
        
    public final void mouseEntered(MouseEvent e)
    {
        this.waveform.hovered = true;
        
        if (this.waveform.highlightEnabled)
            this.waveform.repaint();
    }
    
        
    public final void mouseExited(MouseEvent e)
    {
        this.waveform.hovered = false;
        
        if (this.waveform.highlightEnabled)
            this.waveform.repaint();
    }
    
        
    public final void mousePressed(MouseEvent e)
    {
        // Hovered is set only between mouseEntered and mouseExited, so presses that arrive without
        // an enter event are dropped.
        if (!this.waveform.hovered) return;
        
        // check first for interactive mode; should not switch into snapping or click event mode
        if (this.waveform.interactive)
        {
            this.waveform.dragging = true;
            // The copy in selection[2..3] is the anchor that later updateSelection calls measure
            // against.
            this.waveform.saveSelection(); // save current selection

            // Alt moves the selection to the pressed sample and keeps its length, a plain press
            // collapses it to the pressed sample, and Meta extends it from the saved anchor.
            if (e.isAltDown())
            {
                WaveformView.updateSelection(waveform, e.getX(), false, true, false);

                // if alt single click was done, check for snapping to zero crossing
                if (!e.isShiftDown())
                {
                    int[] selection = this.waveform.getSelection();

                    // Snapping needs a selection array and samples; each bound is replaced by the
                    // index findZeroCrossing returns for it, which also fires the selection
                    // listener.
                    if ((selection != null) && (selection.length > 1) && (this.waveform.samples != null))
                    {
                        int start = AudioWaveUtil.findZeroCrossing(this.waveform.samples, selection[0], true);
                        int end   = AudioWaveUtil.findZeroCrossing(this.waveform.samples, selection[1], true);                                
                        this.waveform.setSelection(start, end);
                    }
                }
            }
            else if (!e.isMetaDown())
                WaveformView.updateSelection(waveform, e.getX(), true, false, false);
            else
                WaveformView.updateSelection(waveform, e.getX(), false, false, false);

            // updateSelection changes the selection array without repainting, so the repaint is
            // done here.
            this.waveform.repaint();
        }
        else if (!e.isMetaDown() && !e.isAltDown())
        {
            // An armed view switches on snapping on a plain press, which repaints with the focus
            // border and notifies the snap listener.
            if (this.waveform.armed)
                this.waveform.setSnapping(true);

            if (this.waveform.clickListener != null)
                this.waveform.clickListener.onClick(this.waveform.clickMode, 0, this.waveform);

            this.waveform.repaint();
        }
        else if (e.isMetaDown() && !e.isAltDown())
        {   
            // A press with both Meta and Alt held matches none of these branches and sends no
            // event.
            if (this.waveform.clickListener != null)
                this.waveform.clickListener.onClick(this.waveform.clickMode, e.isShiftDown() ? 3 : 2, this.waveform);
        }
        else if (!e.isMetaDown() && e.isAltDown())
        {   
            if (this.waveform.clickListener != null)
                this.waveform.clickListener.onClick(this.waveform.clickMode, 1, this.waveform);
        }
    }
    
        
    public final void mouseReleased(MouseEvent e)
    {
        // Clearing the flag stops the motion adapter from changing the selection on further drags.
        this.waveform.dragging = false;
    }
    
    
}
