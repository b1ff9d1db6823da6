package com.obvilio.engine;

import javax.microedition.lcdui.Graphics;

/**
 * What the scene's render list holds: sprites and shelters, drawn in depth order.
 */
public interface Renderable {
	void paint(Graphics g, int viewX, int viewY);

	boolean isHighlighted();
}
