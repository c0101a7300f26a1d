/*
 * Horizontal slider that draws its own caption, the optional label and current value, in small
 * gray text inside its bounds.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JSlider;

public final class LabeledSlider extends JSlider {
    private String label;
    private static Font font = new Font("SansSerif", Font.PLAIN, 9);
    private static Dimension minimumSize;

    public LabeledSlider(String label, int orientation, int min, int max, int value) {
        // The orientation argument is ignored; the slider is always horizontal.
        super(HORIZONTAL, min, max, value);
        this.label = label;
        // All sliders share one 200 by 20 minimum size, set in the static block.
        setMinimumSize(minimumSize);
    }

    public final void setLabel(String label) {
        this.label = label;
        invalidate();
        repaint();
    }

    @Override
    public final void setValue(int value) {
        super.setValue(value);
        // The drawn caption shows the value, so every change relayouts and repaints.
        invalidate();
        repaint();
    }

    @Override
    protected final void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // With label "Rate" and value 5 this gives "Rate : 5"; a null label gives just "5".
        String str = new StringBuffer().append(this.label != null ? new StringBuffer().append(this.label).append(" : ").toString() : "").append(Integer.toString(getValue())).toString();
        graphics.setFont(font);
        graphics.setColor(Color.GRAY);
        // Baseline sits 3 pixels above the bottom edge, 8 pixels in from the left.
        graphics.drawString(str, 8, getHeight() - 3);
    }

    @Override
    public final Dimension getMinimumSize() {
        return minimumSize;
    }

    static {
        minimumSize = new Dimension(200, 20);
    }
}
