package com.obvilio.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.obvilio.common.TipInfo;
import com.obvilio.util.DrawUtil;

/**
 * A full-width text box with centred, wrapped text.
 */
public final class TextBox {
	/** The box is h high at y, taller when the text needs more lines; DrawUtil.tip records it. */
	public static void draw(Graphics g, int y, int h, String text, int bg, int border, int fg) {
		if (text == null) {
			return;
		}
		Font f = g.getFont();
		Vector lines = DrawUtil.wrap(text, f, 224);
		int fh = f.getHeight();
		int boxH = Math.max(h, lines.size() * fh + 4);
		g.setClip(0, 0, 240, 320);
		g.setColor(bg);
		g.fillRect(0, y, 240, boxH);
		g.setColor(border);
		g.drawLine(0, y, 240, y);
		g.drawLine(0, y + boxH, 240, y + boxH);
		g.setColor(fg);
		int ty = y + (boxH - lines.size() * fh) / 2 + 1;
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), 120, ty + i * fh, Graphics.TOP | Graphics.HCENTER);
		}
		TipInfo tip = DrawUtil.tip;
		tip.text = text;
		tip.image = null;
		tip.x = 0;
		tip.y = y;
		tip.width = 240;
		tip.height = boxH + 1;
	}
}
