package com.obvilio.common;

import javax.microedition.lcdui.Image;

/**
 * The box a tip or toast was last drawn in.
 */
public final class TipInfo {
	public String text;
	public Image image;
	public int x, y, width, height;
}
