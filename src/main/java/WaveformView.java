/*
 * Draws an int sample array as one vertical amplitude line per pixel column, inside a zoom and
 * scroll window, with optional log scaling, a highlighted selection range and colored marker
 * ranges. Each paint fills samplePosCache with the sample index shown in each column, and
 * updateSelection reads that cache to turn a mouse x into a sample index, so mouse selection
 * depends on a prior paint with samples. The selection array holds the current inclusive range in
 * slots 0 and 1, and a saved copy in slots 2 and 3 serves as the drag anchor. Selection and marker
 * changes notify an ExpiryListener with a configured event type, and switching snapping on
 * notifies a SnapListener.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Arrays;

import javax.swing.JPanel;

public final class WaveformView extends JPanel
{       
    private static Font     labelFont           = new Font("SansSerif", Font.PLAIN, 9); 
    /**
     * Chosen so that Short.MAX_VALUE maps back onto itself in log mode: 32767 / log10(32767) is
     * about 7257, and 7257 * 4.515 is about 32767.
     */
    private static double   logScale            = Short.MAX_VALUE / Math.log10(Short.MAX_VALUE);
    private static Color    borderColor         = new Color(200, 200, 200);
    private static Color    highlightColor      = new Color(220, 220, 40);
    private static Color    focusColor          = new Color(124, 242, 124);
    private static Color    fillColor           = new Color(240, 255, 240);
    private static Color    textColor           = new Color(42, 242, 242);
    private static Color    emptyColor          = new Color(240, 240, 240);
    private static Color    markerColor         = new Color(84, 184, 184);
    /**
     * Marker ranges alternate between these two colors by the parity of their index.
     */
    private static Color[]  channelColors       = { new Color(121, 121, 64), new Color(163, 163, 76) };
    private static Color    backgroundColor     = new Color(252, 252, 252);
    
    private Color           waveColor           = Color.black;
    private Color           altWaveColor        = Color.gray;
    /**
     * Package-visible so that the mouse adapter can pass it to zero-crossing search.
     */
    int[]                   samples             = null;
    /**
     * Column-to-sample map written during painting; it is reallocated only when the panel width
     * changes, so entries can hold values from an earlier paint.
     */
    private int[]           samplePosCache      = null;
    /**
     * Slots 0 and 1 hold the current inclusive range, with -1 meaning none; slots 2 and 3 hold the
     * saved anchor used while dragging.
     */
    private int[]           selection           = new int[4];
    /**
     * Each Point holds an inclusive sample range, x = start and y = end; the array is replaced,
     * not resized, on every change.
     */
    private Point[]         markers             = null;
    private String          title               = "";
    private String          info                = "";
    private boolean         showSampleInfo      = true;
    boolean                 armed               = false;
    boolean                 interactive         = false;
    boolean                 highlightEnabled    = false;
    private boolean         fillEnabled         = false;
    private boolean         centered            = true;
    private boolean         logarithmic         = false;
    /**
     * A non-zero value fixes the vertical scale, and 0 makes each paint scale to the peak of the
     * visible samples.
     */
    private int             maxSampleValue      = 0;
    /**
     * Fraction of all samples shown across the width, kept within 0.001 to 1.0 by setZoom.
     */
    private double          zoom                = 1.0;
    /**
     * Fraction of the sample count at which the visible window starts, kept within 0.0 to 1.0.
     */
    private double          scrollPosition      = 0.0;
    boolean                 hovered             = false;
    boolean                 dragging            = false;
    private boolean         snapping            = false;
    private SnapListener    snapListener        = null;
    private ExpiryListener  selectionListener   = null;
    /**
     * Passed unchanged to the selection listener so one listener can tell several views apart.
     */
    private int             selectionEventType  = -1;
    ClickListener           clickListener       = null;
    /**
     * Passed as the first argument of every ClickListener call.
     */
    int                     clickMode           = -1;
    
        
    public WaveformView(String title, boolean centered, boolean logarithmic)
    {
        // Defaults to a fixed 16-bit scale, so quiet material is not blown up to full height.
        this(title, centered, logarithmic, Short.MAX_VALUE);
    }
    
        
    public WaveformView(String title, boolean centered, boolean logarithmic, int maxValue)
    {
        this.title          = title;
        this.centered       = centered;
        this.logarithmic    = logarithmic;
        this.maxSampleValue = maxValue;
        
        // reset selection
        this.setSelection(-1, -1);
        
        // init gfx components
        this.setBackground(backgroundColor);
        
        // init mouse adapters
        this.addMouseListener(new WaveformMouseAdapter(this));
        this.addMouseMotionListener(new WaveformMotionAdapter(this));
    }
    
    
    /**
     * Paints the border, the wave columns, selection lines and marker colors, and then the text
     * labels, and refreshes samplePosCache along the way.
     */
    protected final void paintComponent(Graphics g)
    {     
        super.paintComponent(g);
        
        int         actW    = getWidth(),
                    actH    = getHeight();
        int         sX = -1, 
                    lastSX = 0, 
                    maxVal = 0,
                    sampleIdx,
                    sY;
        double      accum = 0.0;
        double      sampleStep, pixelStep;
        
    
        if (samples == null)
        {
            // draw empty waveform box
            g.setColor(emptyColor);
            g.fillRect(0,0,actW,actH);
            g.setColor(borderColor);
            g.drawRect(0,0,actW-2,actH-2);
        }
        else
        {
            // Sized to the full width before the 2 px border is subtracted below.
            if ((samplePosCache == null) || (samplePosCache.length != actW))
                samplePosCache = new int[actW]; // must be reset
            
            // Keeps the last two pixels free for the outer border rectangle.
            actW -= 2;
            actH -= 2;
            
            // draw signal
            sX = (int) Math.round(zoom * samples.length);
            
            // When zoomed in, at least one sample per column is shown: 1000 samples at zoom 0.1
            // give 100, which a 400 px width raises to 400, so pixelStep becomes 1.0.
            if ((zoom < 1.0) && (sX < actW)) sX = actW;            
            // Pixels per visible sample; with 100 samples at zoom 1.0 over 400 px it is 4.0, which
            // selects the many-pixels branch.
            pixelStep   = (double) actW / sX;
            sampleIdx   = (int) Math.round(scrollPosition * samples.length);
            // From here sX is the exclusive end index of the visible window.
            sX          += sampleIdx;
            
            if (maxSampleValue != 0)
                maxVal = maxSampleValue;
            
            if (sX > samples.length) sX = samples.length;
            // Keeps the peak scan below from being empty when the scroll position reaches the end
            // of the data.
            if (sampleIdx >= sX) sampleIdx = sX - 1;
            
            // Auto scaling takes the largest magnitude within the visible window only, so
            // scrolling can change the vertical scale.
            if (maxVal == 0)
            {
                // trial run to get absolute peak amplitude
                for (int i=sampleIdx; i<sX; i++)
                    maxVal = maxAbs(samples[i], maxVal);
            }
            
            sX      = 0;
            // The baseline is mid-height for centered views and the bottom edge otherwise.
            sY      = (centered ? (actH >> 1) : actH);
            // Pixels per amplitude unit; for a centered view 200 px high with maxVal 32767 it is
            // 100 / 32767, so a full-scale sample reaches the top.
            sampleStep = (double) (centered ? sY : actH) / (maxVal >= 0 ? maxVal : -maxVal);
            
            if (fillEnabled) // fill background
            {
                g.setColor(fillColor);
                g.fillRect(2, 2, actW - 4, actH - 4);
            }
            
            // The double green frame replaces the normal border while snapping is on.
            if (snapping) // snap mode, draw focus border
            {
                g.setColor(focusColor);
                g.drawRect(1, 1, actW - 2, actH - 2);
                g.drawRect(0, 0, actW, actH);
            }
            else // draw (highlightable) box
            {
                g.setColor(!highlightEnabled ? borderColor : (hovered ? highlightColor : borderColor));
                g.drawRect(0,0,actW,actH);
            }
            
            g.setColor(centered ? waveColor : altWaveColor);
            
            // Here several samples share one column, and each column draws the signed peak of its
            // samples.
            if (pixelStep < 1.0)
            {
                // multiple samples per pixel
                int i = sampleIdx;
                
                while ((i < samples.length) && (sX < actW))
                {
                    // maxVal is reused as the running peak of the current column, after having
                    // served as the scale above.
                    maxVal    = 0;
                    sampleIdx = i;
                    
                    // find peak value for this pixel
                    while ((sX == lastSX) && (i < samples.length))
                    {
                        // Adds pixelStep per sample until the truncated sum moves to a new column;
                        // at 0.25, four samples are read and the first peak lands on column 1, so
                        // column 0 is left undrawn.
                        sX = (int) (accum += pixelStep);
                        maxVal = maxAbs(samples[i++], maxVal);
                    }
                    
                    // paint line
                    lastSX = sX;
                    // Signed peaks draw upward when positive and downward when negative in
                    // centered mode.
                    sY     = (centered ? (actH >> 1) : actH)
                             - (int) Math.round(toDisplayValue(maxVal) * sampleStep);
                    
                    // i already points past the last sample of this column, to the first
                    // sample of the column at sX + 1.
                    if (isSelected(i))
                    {
                        g.setColor(markerColor);
                        g.drawLine(sX + 1, 0, sX + 1, actH);
                    }
                    
                    // marker support
                    int marker;
                    
                    // The color comes from the first sample of the column, so a marker that starts
                    // mid-column colors only from the next column on.
                    if ((marker = findMarker(sampleIdx)) < 0)
                        g.setColor(centered ? waveColor : altWaveColor);
                    else
                        g.setColor(channelColors[marker & 0x1]);
                        
                    g.drawLine(sX, centered ? (actH >> 1) : actH, sX, sY); 
                    
                    // Records the first sample of this column for mouse lookups.
                    if (sX < samplePosCache.length)
                        samplePosCache[sX] = sampleIdx;
                    else
                        System.out.println("drawWaveform(" + title + "): index error: (actX) " + sX + " >= " + samplePosCache.length + " (samplePosCacheA.length)");
                }           
            }
            else
            {
                // multiple pixels per sample
                double  samplesPerPixel = 1.0 / pixelStep;
                // limit is the column count that must be reached once the current sample is drawn.
                int     limit   = 1,
                        x       = 0,
                        i       = sampleIdx;
                
                while ((i < samples.length) && (x < actW))
                {
                    sY = (centered ? (actH >> 1) : actH) 
                            - (int) Math.round(toDisplayValue(samples[i++]) * sampleStep);
                    
                    // Repeats the sample across columns until the accumulated fractional index
                    // passes limit; at pixelStep 4, accum rises by 0.25 per column, so each sample
                    // fills 4 columns.
                    while (sX < limit)
                    {   
                        // i has already been advanced past the sample being drawn, hence i - 1.
                        if (isSelected(i - 1))            
                        {
                            g.setColor(markerColor);
                            g.drawLine(x, 0, x, actH);
                        }
                        
                        // marker support
                        int marker;
                        
                        if ((marker = findMarker(i - 1)) < 0)
                            g.setColor(centered ? waveColor : altWaveColor);
                        else
                            g.setColor(channelColors[marker & 0x1]);
                        
                        g.drawLine(x, centered ? (actH >> 1) : actH,  x, sY);
                        
                        if (sX < samplePosCache.length)
                            samplePosCache[x] = i - 1;
                        else
                            System.out.println("drawWaveform(" + title + "): index error: (x) " + x + " >= " + samplePosCache.length + " (samplePosCacheA.length)");
                        
                        sX = (int) (accum += samplesPerPixel);
                        x++;
                    }
                    
                    limit++;
                } // while samples
            } // if else
        } // if else
        
        g.setFont(labelFont);
        g.setColor(textColor);
        
        if (samples != null)
        {
            // Bottom-left label: sample count plus info text, or info alone when sample info is
            // hidden.
            if (showSampleInfo)
                g.drawString(new StringBuffer().append(Integer.toString(samples.length)).append(" samples ").append((info != null) ? info : "").toString(), 8, getHeight() - 8);
            else if (info != null)
                g.drawString(info, 8, getHeight() - 8);
        }
            
        // A title takes the top-left slot; without one, marker and selection counts are shown
        // there.
        if (title != null)
            g.drawString(title, 8, 15);
        else if (markers != null)
        {
            String markerStr = "";
            
            if (showSampleInfo && hasSelection())
            {
                // Bounds are inclusive, so a selection of 10..19 reports 10 samples.
                sX = selection[1] - selection[0] + 1;
                markerStr = new StringBuffer().append(Integer.toString(sX)).append(sX > 1 ? " selected samples | " : " selected sample | ").toString();
            }
            
            g.drawString(markerStr + new StringBuffer().append(Integer.toString(markers.length)).append(markers.length > 1 ? " markers" : " marker").toString(), 8, 15);
        }
        else if (showSampleInfo && hasSelection())
        {
            sX = selection[1] - selection[0] + 1;
            g.drawString(new StringBuffer().append(Integer.toString(sX)).append(sX > 1 ? " selected samples" : " selected sample").toString(), 8, 15);
        }        
    }
    
           
    public final void setSnapListener(SnapListener listener)
    {
        snapListener = listener;
    }
    
            
    public final void setSamples(int[] samples)
    {
        this.samples = samples;
        repaint();
    }
    
        
    /**
     * Set waveform content from raw unsigned 8-bit byte data. Each byte
     * becomes one signed sample scaled up to the 16-bit range.
     * 
     * @param samples the new sample stream
     * @param simMode not used
    */
    public final void setSamplesFromBytes(byte[] samples, boolean simMode)
    {            
        if (samples != null)
        {   
            this.samples = new int[samples.length];            
        
            // XOR with 0xFFFFFF80 turns an offset byte into a signed value, and the shift by 8
            // scales it: 0x80 gives 0, 0xFF gives 32512 and 0x00 gives -32768.
            for (int i = 0; i<this.samples.length; i++)
                this.samples[i] = (samples[i] ^ 0xFFFFFF80) << 8;
        }
        else
            this.samples = null;
        
        repaint();
    }
    
        
    public final void hideSampleInfo(boolean hide)
    {
        showSampleInfo = !hide;
        repaint();
    }
    
        
    public final void setInfo(String info)
    {
        this.info = info;
        repaint();
    }
    
        
    public final void enableInteractive(boolean enable)
    {
        interactive = enable;
        repaint();
    }
    
        
    public final void enableHighlight(boolean enable)
    {
        highlightEnabled = enable;
        repaint();
    }
    
        
    public final void setArmed(boolean armed)
    {
        this.armed = armed;
    }
    
        
    public final void setSnapping(boolean snapping)
    {
        this.snapping = snapping;
        
        // The listener is called every time snapping is set on, even if it was already on, and
        // never when it is set off.
        if (this.snapping && (snapListener != null))
            snapListener.onSnap(this);
        
        repaint();
    }
    
        
    public final boolean isSnapping()
    {
        return(snapping);
    }
    
        
    public final void setFillEnabled(boolean enabled)
    {
        fillEnabled = enabled;
        repaint();
    }
    
        
    public final void setLogarithmic(boolean log)
    {
        logarithmic = log;
        repaint();
    }
        
    
    /**
     * Sets the current zoom value;
     * automatically calls repaint();
     * 
     * @param zoom new zoom value (clamped to 0.001 .. 1.0)
     */
    public final void setZoom(double zoom)
    {
        this.zoom = zoom >= 0.001 ? zoom : 0.001;
        if (this.zoom > 1.0) this.zoom = 1.0;
        repaint();
    }
    
    
    /**
     * Sets the current scroll position;
     * automatically calls repaint();
     * 
     * @param scroll new scroll position (clamped to 0.0 .. 1.0)
     */
    public final void setScrollPosition(double scroll)
    {
        scrollPosition = scroll >= 0.0 ? scroll : 0.0;
        if (scrollPosition > 1.0) scrollPosition = 1.0;
        repaint();
    }
        
    
    /**
     * Sets the lines to paint wave forms. Foreground is the current 
     * color and background the alternative color. This method does
     * NOT call repaint();
     * 
     * @param currForeground the selected waves color
     * @param currBackground the "non selected" waves color
     */
    public final void setWaveColors(Color currForeground, Color currBackground)
    {
        waveColor    = currForeground;
        altWaveColor = currBackground;
    }
        
    
    /**
     * @return the current pixel based width of the audio wave (depending on panel size etc.)
     */
    public final int getPixelWidth()
    {
        int actW, sX;
        
        actW = getWidth() - 2;
        // Uses the same column-count rule as paintComponent; without samples it returns the inner
        // panel width.
        sX   = (samples != null ? (int) Math.round(zoom * samples.length) : actW);
        if ((zoom < 1.0) && (sX < actW)) sX = actW;
        
        return(sX);
    }

    
    /**
     * Removes all markers (does NOT clear the selection)
     */
    public final void clearMarkers()
    {
        // Fires the selection listener even though the selection is unchanged, so listeners also
        // see marker changes.
        markers = null;
        this.repaint();
        this.fireSelectionChanged();
    }
        
    
    /**
     * Adds (and paints) an new marker
     * 
     * @param startSampleIdx index of start sample
     * @param endSampleIdx index of end sample
     * 
     */
    public final synchronized void addMarker(int startSampleIdx, int endSampleIdx)
    {
        Point[]     newMarkers;
        int         idx     = 0,
                    added   = 0;
        
        // Builds a new array one larger, so readers holding the old array see a consistent set.
        newMarkers = new Point[markers != null ? markers.length + 1 : 1];
        
        // The default slot is the end, which appends the new marker when no existing one starts at
        // or past its end.
        idx = newMarkers.length - 1;
        
        if (markers != null)
        {
            for (int i=0; i<markers.length; i++)
            {
                // Inserts before the first marker whose start is at or past the new end: adding
                // (20,29) to (0,9),(50,59) gives (0,9),(20,29),(50,59).
                if ((markers[i].x >= endSampleIdx) && (added == 0)) 
                {
                    added = 1;
                    idx = i;
                }

                // After the insertion point is found, the remaining markers shift one slot up,
                // leaving slot idx free.
                newMarkers[i + added] = markers[i];
            }
        }
        
        newMarkers[idx] = new Point(startSampleIdx, endSampleIdx);
        markers = newMarkers;
        
        this.repaint();
        this.fireSelectionChanged();
    }
    
    
    /**
     * Removes a marker
     * 
     * @param markerIdx index of marker between 0 and markers.length - 1
     * @return found marker (x, y = start, end position) (null if not found or markerIdx is invalid)
     */
    public final synchronized Point removeMarker(int markerIdx)
    {
        if ((markers != null) && (markerIdx >= 0) && (markerIdx < markers.length))
        {
            Point[] newMarkers  = new Point[markers.length - 1];
            Point   marker      = markers[markerIdx];
            
            // Copies every marker except the removed one, shifting later entries down by one.
            for (int i=0; i<newMarkers.length; i++)
            {
                if (i < markerIdx)
                    newMarkers[i] = markers[i];
                else
                    newMarkers[i] = markers[i + 1];
            }
            
            markers = newMarkers;
            
            this.repaint();
            this.fireSelectionChanged();
            
            return(marker);
        }
        
        return(null);
    }
    
        
    public final int findMarker(int sampleIdx)
    {
        Point   m;
        
        if (markers != null)
        {
            // Returns the first marker whose inclusive range contains the index; with overlapping
            // markers, the lower index wins.
            for (int i=0; i<markers.length; i++)
            {
                if ((m = markers[i]) != null)
                    if ((sampleIdx >= m.x) && (sampleIdx <= m.y)) // matching
                        return(i);
            }
        }
        
        return(-1);
    }
    
    
    /**
     * @return The current number of markers (or 0 if not available)
     */
    public final int getMarkerCount()
    {
        if (markers != null)
            return(markers.length);
       
        return(0);
    }
    
        
    /**
     * Get marker information.
     * 
     * @param markerIdx index of marker between 0 and markers.length - 1
     * @return found marker (x, y = start, end position)
     */
    public final Point getMarker(int markerIdx)
    {
        if ((markers != null) && (markerIdx >= 0) && (markerIdx < markers.length))
            return(markers[markerIdx]);

        return(null);
    }
        
    
    /**
     * Copies a piece of sample material from the currently set
     * wave data (based on the set markers). The wave data itself is not changed.
     * 
     * @param markerIdx index of marker between 0 and markers.length - 1 or -1 to process all marker groups
     * @param timesToRepeat how often to repeat the found data in the resulting sample stream (all marker groups only)
     * @return The extracted sample data, null if not available
     */
    public final int[] extractSamples(int markerIdx, int timesToRepeat)
    {
        int     markedCount, 
                resultIdx, 
                resultLen;
        int[]   result = null;
                
        // Any negative markerIdx selects all markers; an index past the end yields null.
        if ((samples != null) && (markers != null) && (markerIdx < markers.length))
        {
            // A repeat count of 0 is treated as 1; a negative count makes resultLen negative, so
            // the all-markers result stays null.
            if (timesToRepeat == 0)
                timesToRepeat = 1;
            
            // total number of samples covered by all markers
            if (markers != null)
            {
                markedCount = 0;
                
                for (int idx=0; idx<markers.length; idx++)
                {
                    Point   m = markers[idx];
                    
                    // Counts the markers that the copy loop below takes.
                    if ((m != null) && (m.x >= 0) && (m.y < samples.length) && (m.x < m.y))
                        markedCount += m.y - m.x + 1;
                }
            }
            else
                markedCount = -1;
            
            // Markers (0,3) and (10,11) with timesToRepeat 2 give (4 + 2) * 2 = 12 samples.
            resultLen   = markedCount * timesToRepeat;
         
            // A single marker is copied once; timesToRepeat does not apply here.
            if (markerIdx >= 0 && markerIdx < markers.length)
            {
                Point   m = markers[markerIdx];
                        
                if (    (m != null)
                        &&
                        (m.x >= 0) && (m.x < samples.length) 
                        &&
                        (m.y >= 0) && (m.y < samples.length) 
                        && 
                        (m.x < m.y)
                )
                    result = Arrays.copyOfRange(samples, m.x, m.y + 1);
            }
            else if (resultLen > 0)
            {
                Point   m;
                result  = new int[resultLen];
                resultIdx  = 0;

                for (int idx=0; idx<markers.length; idx++)
                {
                    m       = markers[idx];

                    if (    (m != null)
                            &&
                            (m.x >= 0) && (m.x < samples.length) 
                            &&
                            (m.y >= 0) && (m.y < samples.length) 
                            && 
                            (m.x < m.y)
                    )
                    {
                        // Each marker is repeated in full before the next one starts, giving A A B
                        // B rather than A B A B, and markers with x >= y contribute nothing.
                        for (int rep=0; rep<timesToRepeat; rep++)
                            for (int idx2=m.x; idx2<=m.y; idx2++)
                                result[resultIdx++] = samples[idx2];
                    }
                }
            }
        }
        
        return(result);
    }
    
                
    private boolean hasSelection()
    {
        // Both bounds must be non-negative; setSelection(-1, -1) therefore means no selection.
        if ((selection[0] >= 0) && (selection[1] >= 0))
            return(true);
        else
            return(false);
    }
    
        
    private boolean isSelected(int sampIdx)
    {
        if (hasSelection())
            return((sampIdx >= selection[0]) && (sampIdx <= selection[1]));
        else
            return(false);
    }
    
        
    void saveSelection()
    {
        // Stores the current range as the anchor that updateSelection measures drags from.
        selection[2] = selection[0];
        selection[3] = selection[1];
    }
    
    
    public final int[] getSelection()
    {
        // Returns the live array, not a copy, so writes by callers change the view's selection
        // directly.
        return(selection);
    }
    
    
    public final void setSelection(int selStart, int selEnd)
    {
        // Bounds are stored in ascending order, whatever order they are given in.
        if (selStart <= selEnd)
        {
            this.selection[0] = selStart;
            this.selection[1] = selEnd;
        }
        else
        {
            this.selection[0] = selEnd;
            this.selection[1] = selStart;
        }
        
        this.repaint();
        this.fireSelectionChanged();
    }
    
    
    private void fireSelectionChanged()
    {
        // Without a registered listener, changes are not reported.
        if (selectionListener != null)
            selectionListener.onExpired(selectionEventType);  
    }
    
    public final void setSelectionListener(ExpiryListener listener, int eventType)
    {
        selectionListener = listener;
        selectionEventType = eventType;
    }
    
          
    public final void setClickListener(ClickListener listener, int id)
    {
        clickListener = listener;
        clickMode = id;
    }
    
    
    private double toDisplayValue(int value)
    {                        
        // The linear mode returns the value unchanged, sign included.
        if (!logarithmic) return(value);
        
        // Non-positive values map to 0, so negative peaks sit on the baseline in log mode; 1000
        // maps to about 3 * 7257 = 21770.
        return(value > 0 ? logScale * Math.log10(Math.abs(value)) : 0.0);        
    }
    
    
    public static final int maxAbs(int a, int b)
    {
        // Keeps the sign of whichever argument has the larger magnitude, with ties going to b:
        // maxAbs(-5, 3) is -5.
        if ((a >= 0 ? a : -a) > (b >= 0 ? b : -b)) b = a;
        
        return(b);
    }
        
    
    static void updateSelection(WaveformView destView, int mouseX, boolean autoSelect, boolean movePlaybackPosition, boolean useStartPos)
    {        
        int     sampPosIdx;
        
        if (destView.samplePosCache != null)
        {
            // A mouse x outside the cache gives -1, which leaves the selection unchanged.
            sampPosIdx = mouseX >= 0 && mouseX < destView.samplePosCache.length ? destView.samplePosCache[mouseX] : -1;

            if (sampPosIdx >= 0)
            {
                if (!movePlaybackPosition)
                {
                    if (!autoSelect)
                    {
                        // Dragging right of the anchor start gives anchor..pointer: with a saved
                        // 100..120, a drag to 130 gives 100..130.
                        if (sampPosIdx >= destView.selection[2])
                        {
                            destView.selection[0] = destView.selection[2];
                            destView.selection[1] = sampPosIdx;
                        }
                        else
                        {
                            destView.selection[0] = sampPosIdx;
                            // A drag to 90 gives 90..120 normally, or 90..100 when useStartPos
                            // keeps the anchor start as the upper bound.
                            destView.selection[1] = (useStartPos ? destView.selection[2] : destView.selection[3]);
                        }
                    }
                    else
                    {
                        destView.selection[1] = destView.selection[0] = sampPosIdx;
                        destView.saveSelection();
                    }
                }
                else
                {
                    // Moving keeps the current length and saves the result as the new anchor; the
                    // end is not clamped to the sample count.
                    int delta = destView.selection[1] - destView.selection[0];
                    destView.selection[0] = sampPosIdx;
                    destView.selection[1] = sampPosIdx + delta;                    
                    destView.saveSelection();
                }   
            }
            else
                ShruthiWaveGen.log("WFP.updateSel(" + mouseX + ") failed: samPCacheA.length = " + destView.samplePosCache.length);

            // The listener fires even when the lookup failed, and no repaint happens here, so
            // callers must repaint.
            destView.fireSelectionChanged();
        }
    }
}
