// A stand-in for the device maker's UI extension API, written for this project: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 1;

	/** Draws img with its anchor at (x, y); manipulation FLIP_HORIZONTAL mirrors it left to right. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
