package com.obvilio.splash;

/**
 * Turns the device's key codes into the game's key bits: 1 left, 2 right, 4 up, 8 down, 16 fire,
 * 65536 left soft key, 131072 right soft key. It also holds the bits of the keys held down now.
 */
public final class KeyMapper {
	/** Bits of the keys held down, kept by the game canvas. */
	public static int held;

	public static int mapKey(int keyCode) {
		switch (keyCode) {
		case -1:
		case '2':
			return 4;
		case -2:
		case '8':
			return 8;
		case -3:
		case '4':
			return 1;
		case -4:
		case '6':
			return 2;
		case -5:
		case '5':
			return 16;
		case -6:
			return 65536;
		case -7:
			return 131072;
		default:
			return 0;
		}
	}

	/**
	 * A hidden screen gets no key releases, so nothing stays held once it is hidden.
	 */
	public static void onHide() {
		held = 0;
	}
}
