import java.awt.Dimension;

/**
 * The size shared by every FixedSizePanel, the main window's content among them.
 */
public final class PanelSizes {
    /**
     * One shared, mutable instance; whatever changes it changes the size every FixedSizePanel
     * reads.
     */
    public static Dimension size = new Dimension(760, 420);
}
