// A stand-in for the device maker's UI extension API, written for this project: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
	/** Wraps g: drawing goes straight through lcdui, a flip through Graphics.drawRegion. */
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				if (img != null) {
					g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y,
							anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
				}
			}
		};
	}
}
