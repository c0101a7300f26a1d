import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

public class ShruthiWaveGen$BButtonUI
	extends BasicButtonUI {
	private Color normalColor, selectedColor, pressedColor, textColor;
	private int cornerRadius;

	public ShruthiWaveGen$BButtonUI() {
		normalColor = new Color(220,220,220,180);
		selectedColor = new Color(180,240,220,150);
		pressedColor = new Color(240,240,200,150);
		textColor = new Color(30,30,30,250);
		cornerRadius = 8;
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		AbstractButton button;
		ButtonModel model = (button = (AbstractButton)c).getModel();
		int width = button.getWidth();
		int height = button.getHeight();
		String label = button.getText();
		
		Graphics g2d = g.create();
		((Graphics2D)g2d).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		((Graphics2D)g2d).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		g2d.setPaintMode();
		// Disabled buttons are drawn at half opacity over whatever is behind them.
		if (!model.isEnabled())
			((Graphics2D)g2d).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

		Color bgColor = normalColor;

		// Selected wins over pressed when both hold.
		if (button.isSelected())
			bgColor = selectedColor;
		else if (model.isPressed())
			bgColor = pressedColor;
		
		// A 2-pixel margin on every side: the rounded rectangle starts at 2 and loses 4 from each
		// dimension.
		width -= 4; height -= 4;
		g2d.setColor(bgColor);
		g2d.fillRoundRect(2, 2, width, height, cornerRadius, cornerRadius);

		width -= 2; height -= 2;
		// Text is centred in the inner width; a label wider than the button starts at the left
		// edge instead of going negative.
		int x = width, offset = TextMetrics.stringWidth((Graphics2D)g2d, ShruthiWaveGen.buttonFont, label);
		if (offset < x)
			x = (x - offset) >> 1;
		else
			x = 0;
		// Baseline so the ascent is vertically centred in the inner height, then lifted by the
		// descent.
		offset = height - ((height - TextMetrics.ascent((Graphics2D)g2d, ShruthiWaveGen.buttonFont)) >> 1) - TextMetrics.descent((Graphics2D)g2d, ShruthiWaveGen.buttonFont);
		if (label != null) {
			g2d.setColor(textColor);
			g2d.setFont(ShruthiWaveGen.buttonFont);
			// The extra 3 pixels cover the 2-pixel margin plus the 1 removed from each side above.
			g2d.drawString(label, x+3, offset+3);
		}
		// Only the copy made by create() is disposed, so the caller's graphics state is untouched.
		g2d.dispose();
	}
}
