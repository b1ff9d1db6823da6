/*
 * Holds one popup's text and position; show() sets them and resets lifetime to 10.
 */
package com.obvilio.battle;

public final class FloatingText {
	public int lifetime;
	public String text;
	public int x;
	public int y;
	public int style;

	public final void show(String text, int x, int y) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.lifetime = 10;
	}
}
