/*
 * Turns resource-pack entries, read through Resources.readEntry, into images, raw bytes or text,
 * and pulls numbers out of loaded text. A message entry starts with five big-endian shorts that go
 * into the caller's array, and its text follows them. Failures never throw: a missing or
 * undecodable image gives null, and missing or bad text gives "".
 */
package com.obvilio.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import com.obvilio.common.Resources;

/**
 * Images, raw bytes and texts taken from the resource packs.
 */
public final class ImageLoader {
	public static Image loadImage(String path, int index) {
		byte[] data = Resources.readEntry(path, index);
		if (data == null) {
			return null;
		}
		try {
			// createImage throws on bytes it cannot decode, and the catch turns that into the same
			// null as a missing entry.
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] loadBytes(String path, int index) {
		return Resources.readEntry(path, index);
	}

	public static int readInt(byte[] data, int offset) {
		return Resources.readInt(data, offset, 4);
	}

	public static String loadText(String path, int index) {
		byte[] data = Resources.readEntry(path, index);
		return data == null ? "" : toText(data, 0);
	}

	/**
	 * Values are separated by anything that is not a digit or a minus sign; a line starting with
	 * '#' is a comment.
	 */
	public static int readValue(String text, int n) {
		int length = text.length();
		int i = 0;
		while (i < length) {
			char c = text.charAt(i);
			// '#' starts a comment only at the very start of the text or right after a '\r' or
			// '\n'. The skip stops on the '\n', and the next pass steps over it as a separator.
			if (c == '#' && (i == 0 || text.charAt(i - 1) == '\n' || text.charAt(i - 1) == '\r')) {
				while (i < length && text.charAt(i) != '\n') {
					i++;
				}
			} else if (c == '-' || (c >= '0' && c <= '9')) {
				int start = i++;
				while (i < length && text.charAt(i) >= '0' && text.charAt(i) <= '9') {
					i++;
				}
				// A '-' with no digits after it is passed over and not counted. For "a -5 - 7"
				// with n 1: "-5" uses up n, the lone '-' is skipped, and "7" is returned.
				if (i - start > 1 || c != '-') {
					if (n-- == 0) {
						return Integer.parseInt(text.substring(start, i));
					}
				}
			} else {
				i++;
			}
		}
		// Fewer than n + 1 values gives 0, the same as a real 0 in the text.
		return 0;
	}

	public static String loadMessage(String path, int index, int[] info) {
		byte[] data = Resources.readEntry(path, index);
		if (data == null) {
			return "";
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			for (int i = 0; i < 5; i++) {
				// The five shorts take bytes 0..9, which is why the text starts at 10. Data under
				// 10 bytes, or an info array shorter than 5, ends in the catch and gives "".
				info[i] = in.readShort();
			}
		} catch (Exception e) {
			return "";
		}
		return toText(data, 10);
	}

	private static String toText(byte[] data, int offset) {
		try {
			return new String(data, offset, data.length - offset, "UTF-8");
		} catch (Exception e) {
			// This runs only if UTF-8 is unsupported, and then the platform's default charset
			// decodes the bytes.
			return new String(data, offset, data.length - offset);
		}
	}
}
