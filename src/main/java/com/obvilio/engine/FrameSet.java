/*
 * Reads frame sets from /res/frames.bin: a u8 frame count, then four u16 values per frame (x, y,
 * width, height of its region in the image), then the image. Sets loaded with residency 1 are
 * cached in resident and returned on later calls. Any other load reads and decodes the entry
 * again. draw cuts one region out, applies the flip bits, and returns with nothing drawn when the
 * index is past the table.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.obvilio.common.Resources;

/**
 * Frames of different sizes cut from one image of /res/frames.bin. Resident sets (residency 1)
 * are loaded once and shared.
 */
public final class FrameSet {
	/**
	 * Only residency-1 sets are stored here.
	 */
	private static FrameSet[] resident = new FrameSet[70];
	private short[] regions;
	private Image image;

	public static FrameSet load(int id, int residency) {
		if (residency == 1 && resident[id] != null) {
			return resident[id];
		}
		byte[] bytes = Resources.readEntry("/res/frames.bin", id);
		if (bytes == null) {
			return null;
		}
		FrameSet set = new FrameSet();
		int count = bytes[0] & 0xFF;
		set.regions = new short[count << 2];
		for (int i = 0; i < set.regions.length; i++) {
			// The region table takes 8 bytes per frame, so with 3 frames the image begins at byte
			// 1 + 24 = 25.
			set.regions[i] = (short) Resources.readInt(bytes, 1 + (i << 1), 2);
		}
		int offset = 1 + (count << 3);
		try {
			set.image = Image.createImage(bytes, offset, bytes.length - offset);
		} catch (Exception e) {
			return null;
		}
		if (residency == 1) {
			resident[id] = set;
		}
		return set;
	}

	/**
	 * Bit 0x80000000 of frame flips horizontally and 0x40000000 vertically; (x, y) is then the
	 * right and/or bottom edge.
	 */
	public final void draw(Graphics g, int x, int y, int frame) {
		boolean flipH = (frame & 0x80000000) != 0;
		boolean flipV = (frame & 0x40000000) != 0;
		int i = (frame & 0x3FFFFFFF) << 2;
		if (i >= regions.length) {
			return;
		}
		// Flipping on both axes equals a 180° turn; a vertical flip alone is a mirror plus a 180°
		// turn.
		int transform = flipH ? (flipV ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
		int anchor = (flipH ? Graphics.RIGHT : Graphics.LEFT) | (flipV ? Graphics.BOTTOM : Graphics.TOP);
		g.drawRegion(image, regions[i], regions[i + 1], regions[i + 2], regions[i + 3], transform, x, y, anchor);
	}

	public final void drawClipped(Graphics g, int x, int y, int frame, int clipX, int clipY, int clipW, int clipH) {
		// The caller's clip is saved and put back afterwards, so the clip is unchanged once this
		// returns.
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		g.setClip(clipX, clipY, clipW, clipH);
		draw(g, x, y, frame);
		g.setClip(oldX, oldY, oldW, oldH);
	}

	public final int getWidth(int frame) {
		// The flip bits are masked off, so a flipped frame has the same size; an unknown frame
		// measures 0.
		int i = ((frame & 0x3FFFFFFF) << 2) + 2;
		return i < regions.length ? regions[i] : 0;
	}

	public final int getHeight(int frame) {
		int i = ((frame & 0x3FFFFFFF) << 2) + 3;
		return i < regions.length ? regions[i] : 0;
	}
}
