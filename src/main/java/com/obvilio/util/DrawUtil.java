package com.obvilio.util;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.obvilio.battle.Scene;
import com.obvilio.common.TipInfo;
import com.obvilio.engine.AnimationData;
import com.obvilio.engine.FrameSet;
import com.obvilio.engine.GameEngine;

/**
 * Shared drawing: outlined text, soft keys, popups, paged dialog text, gauges and the fade.
 */
public final class DrawUtil {
	public static int frameTick;
	public static int confirmIndex;
	public static Random random = new Random();
	public static byte softKeyLeft = 20, softKeyRight = 27;
	public static String message, dialogName;
	public static int dialogPortrait;
	public static TipInfo tip = new TipInfo();

	private static Vector lines = new Vector();
	private static Font lineFont;
	private static int page;
	private static boolean measured;
	private static int fadeColor, fadeFrames;

	public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setClip(0, 0, 240, 320);
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
		if (w <= 0 || h <= 0 || argb >>> 24 == 0) {
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		g.setClip(0, 0, 240, 320);
		for (int i = 0; i < h; i++) {
			g.drawRGB(row, 0, w, x, y + i, w, 1, true);
		}
	}

	public static void drawOutlined(Graphics g, String s, int x, int y, int anchor, int outlineRgb, int rgb) {
		if (s == null) {
			return;
		}
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		g.setColor(outlineRgb);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(rgb);
		g.drawString(s, x, y, anchor);
	}

	/** Frames of Scene.frameSets[1] in the bottom corners; -1 leaves a corner empty. */
	public static void drawSoftKeys(Graphics g, int leftFrame, int rightFrame) {
		FrameSet s = Scene.frameSets[1];
		g.setClip(0, 0, 240, 320);
		if (leftFrame >= 0) {
			s.draw(g, 2, 318 - s.getHeight(leftFrame), leftFrame);
		}
		if (rightFrame >= 0) {
			s.draw(g, 238 - s.getWidth(rightFrame), 318 - s.getHeight(rightFrame), rightFrame);
		}
	}

	public static void drawCursor(Graphics g, int x, int y, int w, int h, int rgb, int len) {
		int r = x + w, b = y + h;
		g.setColor(rgb);
		g.drawLine(x, y, x + len, y);
		g.drawLine(x, y, x, y + len);
		g.drawLine(r, y, r - len, y);
		g.drawLine(r, y, r, y + len);
		g.drawLine(x, b, x + len, b);
		g.drawLine(x, b, x, b - len);
		g.drawLine(r, b, r - len, b);
		g.drawLine(r, b, r, b - len);
	}

	/** A box centred on the screen: the title line (when not empty), then the options, confirmIndex highlighted. */
	public static void drawConfirm(Graphics g, int rgb, String title, MenuBox box, String[] options, boolean vertical) {
		Font f = g.getFont();
		int fh = f.getHeight() + 4, n = options.length, cell = 0;
		for (int i = 0; i < n; i++) {
			cell = Math.max(cell, f.stringWidth(options[i]) + 12);
		}
		boolean titled = title != null && title.length() > 0;
		int top = titled ? fh + 2 : 0;
		box.width = Math.max(vertical ? cell : n * cell, titled ? f.stringWidth(title) : 0) + 16;
		box.height = top + (vertical ? n : 1) * fh + 12;
		box.x = (240 - box.width) / 2;
		box.y = (320 - box.height) / 2;
		g.setClip(0, 0, 240, 320);
		g.setColor(4352);
		g.fillRect(box.x, box.y, box.width, box.height);
		g.setColor(2054720);
		g.drawRect(box.x, box.y, box.width - 1, box.height - 1);
		g.drawRect(box.x + 2, box.y + 2, box.width - 5, box.height - 5);
		if (titled) {
			g.setColor(rgb);
			g.drawString(title, 120, box.y + 8, Graphics.TOP | Graphics.HCENTER);
		}
		for (int i = 0; i < n; i++) {
			int cw = vertical ? box.width - 16 : cell;
			int cx = vertical ? box.x + 8 : 120 - n * cell / 2 + i * cell;
			int cy = box.y + 6 + top + (vertical ? i * fh : 0);
			if (i == confirmIndex) {
				g.setColor(0x590022);
				g.fillRect(cx, cy, cw, fh);
				g.setColor(0xFEFFCB);
			} else {
				g.setColor(rgb);
			}
			g.drawString(options[i], cx + cw / 2, cy + 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** Draws lines [firstLine, firstLine + pageLines) of the wrapped text; true when its last line is shown. */
	public static boolean drawPage(Graphics g, String text, int firstLine, int pageLines, int x, int y, int width, int lineHeight) {
		Vector v = wrap(text, g.getFont(), width);
		for (int i = firstLine; i < firstLine + pageLines && i < v.size(); i++) {
			g.drawString((String) v.elementAt(i), x, y + (i - firstLine) * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
		return firstLine + pageLines >= v.size();
	}

	public static void layoutMessage() {
		lineFont = GameEngine.textFont;
		lines = wrap(message, lineFont, 224);
		page = 0;
		measured = false;
	}

	/**
	 * The first call after layoutMessage only tells whether a page follows the first one. Later
	 * calls turn to the next page when there is one. Either way the answer is whether a page
	 * follows the one now shown, so false means the last page is up.
	 */
	public static boolean hasNextPage(Font f, int pageLines) {
		if (measured && page + pageLines < lines.size()) {
			page += pageLines;
		}
		measured = true;
		return page + pageLines < lines.size();
	}

	/** The dialog box at the bottom (y 220..288): portrait (a row of animation 42), name and two lines. */
	public static void drawSpeaker(Graphics g, String name, int portrait) {
		drawBox(g, 220, 68);
		AnimationData a = AnimationData.get(42);
		if (a != null && portrait >= 0) {
			a.draw(g, 28, 219, portrait, 0, 0);
			g.setClip(0, 0, 240, 320);
		}
		drawOutlined(g, name, 8, 223, Graphics.TOP | Graphics.LEFT, 0, 16755234);
		drawLines(g, 227 + GameEngine.fontHeight, 2);
	}

	public static void drawMessage(Graphics g, int count) {
		int h = count * (GameEngine.fontHeight + 2) + 8;
		drawBox(g, 288 - h, h);
		drawLines(g, 292 - h, count);
	}

	/** The value as text, right-aligned at x (left-aligned when leftAlign) with its baseline at y. */
	public static void drawNumber(Graphics g, FrameSet digits, int x, int y, int value, boolean leftAlign) {
		drawOutlined(g, String.valueOf(value), x, y, (leftAlign ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BASELINE, 0, 16777215);
	}

	/** Darkens the empty part of a vertical gauge over the skill icon, so fill px from the bottom stay lit. */
	public static void drawGauge(Graphics g, int x, int y, int width, int fill) {
		int h = Scene.frameSets[2].getHeight(0) - 4;
		fillAlpha(g, x, y, width, h - Math.max(0, Math.min(fill, h)), 0x99000000);
	}

	public static void startFade(int argb) {
		fadeColor = argb;
		fadeFrames = 6;
	}

	/** Called after each frame: the fade colour over the screen, clearing over six frames. */
	public static void drawFade(Graphics g) {
		if (fadeFrames > 0) {
			fillAlpha(g, 0, 0, 240, 320, (fadeColor >>> 24) * fadeFrames / 6 << 24 | fadeColor & 0xFFFFFF);
			fadeFrames--;
		}
	}

	private static void drawBox(Graphics g, int y, int h) {
		g.setClip(0, 0, 240, 320);
		g.setColor(4352);
		g.fillRect(0, y, 240, h);
		g.setColor(2054720);
		g.drawLine(0, y, 240, y);
		g.drawLine(0, y + h - 1, 240, y + h - 1);
	}

	private static void drawLines(Graphics g, int y, int count) {
		if (lineFont != null) {
			g.setFont(lineFont);
		}
		g.setColor(12945233);
		for (int i = 0; i < count && page + i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(page + i), 8, y + i * (GameEngine.fontHeight + 2), Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Breaks text into lines no wider than width; '\n' also breaks. */
	public static Vector wrap(String text, Font f, int width) {
		Vector v = new Vector();
		if (text == null) {
			return v;
		}
		if (f == null) {
			f = Font.getDefaultFont();
		}
		int start = 0, w = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				v.addElement(text.substring(start, i));
				start = i + 1;
				w = 0;
			} else if ((w += f.charWidth(c)) > width && i > start) {
				v.addElement(text.substring(start, i));
				start = i;
				w = f.charWidth(c);
			}
		}
		if (start < text.length()) {
			v.addElement(text.substring(start));
		}
		return v;
	}
}
