package com.obvilio.util;

/**
 * Where DrawUtil.drawConfirm last drew the confirm popup.
 */
public final class MenuBox {
	public int x, y, width, height;
}
