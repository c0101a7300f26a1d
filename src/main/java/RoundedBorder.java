import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * A border drawn as rounded rectangles, with an inner outline that is painted
 * brighter while the mouse pointer is over the component.
 */

public final class RoundedBorder extends AbstractBorder {

    private Color borderColor;
    private Color hoverColor;
    private static Color disabledColor;

    private Insets insets;
    private int arc;

    static {
        disabledColor = new Color(150, 150, 150, 60);
    }

    RoundedBorder() {
        this.borderColor = new Color(150, 150, 150, 120);
        this.hoverColor = new Color(200, 200, 200, 100);

        this.insets = new Insets(0, 0, 0, 0);
        this.arc = 8;
    }

    /**
     * Paints the border.
     */
    @Override
    public final void paintBorder(Component component, Graphics graphics, int x, int y, int width,
                                  int height) {
        Color color = this.borderColor;
        if (component.isEnabled() == false) {
            color = disabledColor;
        }
        graphics = graphics.create();
        ((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setPaintMode();
        // Shrinks the size by one so the outline at x + width stays inside the component; for a
        // 100 by 30 component the outer outline spans 97 by 27 pixels from (1, 1).
        --width;
        --height;
        // hover color
        if (this.hoverColor != null) {
            // The inner outline uses the hover color, brightened only while the pointer is within
            // the component's screen bounds.
            graphics.setColor(hover(component) == false ? this.hoverColor : this.hoverColor.brighter());
            graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, this.arc, this.arc);
        }
        // border color
        graphics.setColor(color);
        graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, this.arc, this.arc);
        graphics.dispose();
    }

    @Override
    public final Insets getBorderInsets(Component component) {
        // Both overloads return the shared zero insets, so the border takes no layout space and
        // the passed insets are left unchanged.
        return this.insets;
    }

    @Override
    public final Insets getBorderInsets(Component component, Insets insets) {
        return this.insets;
    }

    /**
     * Reads the pointer and component positions in screen coordinates; the edges count as inside.
     * A component that is not showing, or a screen without a pointer, is not hovered.
     */
    private static boolean hover(Component component) {
        PointerInfo pointer = MouseInfo.getPointerInfo();
        if (!component.isShowing() || pointer == null) return false;
        int mouseX = pointer.getLocation().x;
        int mouseY = pointer.getLocation().y;
        int left = component.getLocationOnScreen().x;
        int top = component.getLocationOnScreen().y;
        int width = component.getWidth();
        return mouseX >= left && mouseX <= left + width && mouseY >= top && mouseY <= top + component.getHeight();
    }
}
