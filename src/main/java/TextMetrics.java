/*
 * Font measurement helpers for drawing text. Each one asks the Graphics for the font's metrics and
 * returns 0 instead of failing when the font is null or no metrics come back. stringWidth also
 * returns 0 for null or empty text.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Hashtable;

public final class TextMetrics
{
    private static final String fontNames[] = { "Monospaced", "Dialog", "SansSerif", "Serif", "Symbol" };
    private static final String styleNames[] = { "plain", "bold", "italic", "bold+italic" };

    private static final Font fontSanb10 = new Font(fontNames[2], Font.PLAIN, 10);
    private static final Font fontSanb12 = new Font(fontNames[2], Font.PLAIN, 12);
    private static final Font fontSanb18 = new Font(fontNames[2], Font.BOLD, 18);

    private static final Hashtable<String, Integer> widthHashtable = new Hashtable<String, Integer>(128);

    public static final int stringWidth(Graphics g, Font font, String text)
    {
        if (font == null || text == null || text.equals("")) return 0;
        FontMetrics metrix = g.getFontMetrics(font);
        if (metrix == null) return 0;
        int result = metrix.stringWidth(text);
        return result;
    }

    public static final int lineHeight(Graphics g, Font font)
    {
        if (font == null) return 0;
        FontMetrics metrix = g.getFontMetrics(font);
        if (metrix == null) return 0;
        // getHeight is ascent plus descent plus leading, the distance between the baselines of
        // adjacent lines.
        int result = metrix.getHeight();
        return result;
    }

    public static final int ascent(Graphics g, Font font)
    {
        if (font == null) return 0;
        FontMetrics metrix = g.getFontMetrics(font);
        if (metrix == null) return 0;
        // Ascent is the distance from the baseline up to the top of most glyphs, and descent
        // measures the part below the baseline.
        return metrix.getAscent();
    }

    public static final int descent(Graphics g, Font font)
    {
        if (font == null) return 0;
        FontMetrics metrix = g.getFontMetrics(font);
        if (metrix == null) return 0;
        int result = metrix.getDescent();
        return result;
    }

}
