/*
 * Loads animations from the pack /res/anim.bin on demand and keeps them in a static table indexed
 * by id, so get and draw can find them later. Each entry starts with a u16 frame width, a u16
 * frame height, a u8 action count and one u8 frame count per action, and the strip image follows.
 * releaseFrames drops non-resident entries entirely. releaseImages keeps the entries but drops
 * their images, and draw decodes the image again from the pack on first use.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.obvilio.common.Resources;

/**
 * One animation of /res/anim.bin: equal frames of w x h in a strip image, a row per action and a
 * column per frame. Residency 1 keeps it across levels, 2 only for the current level.
 */
public final class AnimationData {
	private static final String PATH = "/res/anim.bin";
	private static AnimationData[] table = new AnimationData[70];
	private int id;
	private int residency;
	private int width;
	private int height;
	private byte[] frameCounts;
	private Image image;

	public static void load(int id, int residency) {
		AnimationData data = table[id];
		// A repeat load reads nothing; it can raise residency to 1 but never lowers it.
		if (data != null) {
			if (residency == 1) {
				data.residency = 1;
			}
			return;
		}
		byte[] bytes = Resources.readEntry(PATH, id);
		if (bytes == null) {
			return;
		}
		data = new AnimationData();
		data.id = id;
		data.residency = residency;
		data.width = Resources.readInt(bytes, 0, 2);
		data.height = Resources.readInt(bytes, 2, 2);
		// Byte 4 is the action count; the per-action frame counts follow from byte 5.
		data.frameCounts = new byte[bytes[4] & 0xFF];
		System.arraycopy(bytes, 5, data.frameCounts, 0, data.frameCounts.length);
		data.image = data.createImage(bytes);
		table[id] = data;
	}

	public static AnimationData get(int id) {
		return table[id];
	}

	public static boolean isResident(int id, int residency) {
		return table[id] != null && table[id].residency == residency;
	}

	public static void releaseFrames() {
		for (int i = 0; i < table.length; i++) {
			if (table[i] != null && table[i].residency != 1) {
				table[i] = null;
			}
		}
	}

	/**
	 * Only the image goes, so the entry stays usable and draw rebuilds the image from the pack.
	 */
	public static void releaseImages() {
		for (int i = 0; i < table.length; i++) {
			if (table[i] != null && table[i].residency != 1) {
				table[i].image = null;
			}
		}
	}

	public final int actionCount() {
		return frameCounts.length;
	}

	public final int frameCount(int action) {
		// The top four bits carry flags (0x80000000 mirrors in draw); an action past the table
		// counts as one frame.
		action &= 0x0FFFFFFF;
		return action < frameCounts.length ? frameCounts[action] & 0xFF : 1;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final void draw(Graphics g, int x, int y, int action, int frame, int flags) {
		int row = action & 0x0FFFFFFF;
		if (row >= frameCounts.length || frame < 0) {
			return;
		}
		if (image == null) {
			image = createImage(Resources.readEntry(PATH, id));
			if (image == null) {
				return;
			}
		}
		// A frame past the end shows the last one: with 4 frames, frame 7 draws frame 3.
		if (frame >= frameCounts[row]) {
			frame = frameCounts[row] - 1;
		}
		int transform = ((action | flags) & 0x80000000) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		// (x, y) is the frame's bottom centre: a 32x48 frame at (100, 200) has its top-left at
		// (84, 152).
		g.drawRegion(image, frame * width, row * height, width, height, transform, x - width / 2, y - height, Graphics.TOP | Graphics.LEFT);
	}

	private Image createImage(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		// With 3 actions the header is 8 bytes, so the image starts at byte 8.
		int offset = 5 + frameCounts.length;
		try {
			return Image.createImage(bytes, offset, bytes.length - offset);
		} catch (Exception e) {
			return null;
		}
	}
}
