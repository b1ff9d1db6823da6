package com.obvilio.input.touch;

import com.obvilio.splash.KeyMapper;

/**
 * Touches on the 240x320 screen: the bottom-left and bottom-right 50x50 corners stand for the
 * left and right soft keys.
 */
public final class TouchDispatcher {
	private static TouchDispatcher instance;

	public static TouchDispatcher getInstance() {
		if (instance == null) {
			instance = new TouchDispatcher();
		}
		return instance;
	}

	/**
	 * Lifting the finger from a soft-key corner releases that key.
	 */
	public final void onPointerReleased(int x, int y) {
		if (y > 270 && y < 320) {
			if (x > 0 && x < 50) {
				KeyMapper.held &= ~65536;
			} else if (x > 190 && x < 240) {
				KeyMapper.held &= ~131072;
			}
		}
	}
}
