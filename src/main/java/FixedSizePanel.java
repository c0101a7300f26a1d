/*
 * Panel whose minimum and preferred sizes are both the shared PanelSizes.size, so layouts give it
 * that one size.
 */
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public final class FixedSizePanel extends JPanel {
    public FixedSizePanel(LayoutManager layout) {
        super(layout);
    }

    @Override
    public final Dimension getMinimumSize() {
        return PanelSizes.size;
    }

    @Override
    public final Dimension getPreferredSize() {
        return PanelSizes.size;
    }
}
