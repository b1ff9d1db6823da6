/*
 * Holds one level map in pixel coordinates. load takes the bytes from MapCache, reading the pack
 * only when another map id is asked for, then parses the header and decodes the tileset. setView
 * clamps the view to the map. update redraws the off-screen buffer only when the view has moved or
 * refresh has marked it dirty. draw then copies the buffer to the screen band that begins at y 32.
 * drawTiles is public, so callers can redraw some tiles over sprites.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.common.Resources;

/**
 * A level map of /res/map.bin: u8 tile size, u16 columns, u16 rows, a u8 tile id per cell, then
 * the tileset PNG. The view is kept in an off-screen buffer that is redrawn when it moves.
 */
public final class TileMap {
	/**
	 * The id whose bytes MapCache.data holds; it is static because the cache is shared.
	 */
	private static int cachedId = -1;
	public int viewX;
	public int viewY;
	private int viewWidth;
	private int viewHeight;
	private int tileSize;
	private int columns;
	private int rows;
	private byte[] data;
	private int tileOffset;
	private Image tileset;
	private Image buffer;
	private int bufferX;
	private int bufferY;
	private boolean dirty = true;

	public TileMap(int viewWidth, int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	public final void load(byte mapId) {
		int id = mapId & 0xFF;
		// The pack is read only for a new id, or after MapCache.data has been freed.
		if (MapCache.data == null || cachedId != id) {
			MapCache.data = Resources.readEntry("/res/map.bin", id);
			cachedId = id;
		}
		data = MapCache.data;
		tileSize = data[0] & 0xFF;
		columns = Resources.readInt(data, 1, 2);
		rows = Resources.readInt(data, 3, 2);
		tileOffset = 5;
		int imageOffset = tileOffset + columns * rows;
		// Tile ids are one byte per cell, row by row: a 20x15 map puts the image at 5 + 300 = 305.
		tileset = Image.createImage(data, imageOffset, data.length - imageOffset);
		viewX = 0;
		viewY = 0;
		dirty = true;
	}

	public final int getWidth() {
		return columns * tileSize;
	}

	public final int getHeight() {
		return rows * tileSize;
	}

	public final int getTileSize() {
		return tileSize;
	}

	public final void setView(int x, int y) {
		// The view can move at most to the map size minus the view size; a map smaller than the
		// view pins it at 0.
		viewX = clamp(x, getWidth() - viewWidth);
		viewY = clamp(y, getHeight() - viewHeight);
	}

	/**
	 * Brings the buffer up to the current view.
	 */
	public final void update() {
		// Without a tileset (before load or after dispose) nothing is drawn.
		if (tileset == null || (!dirty && bufferX == viewX && bufferY == viewY)) {
			return;
		}
		if (buffer == null) {
			// The buffer is made once at view size and reused.
			buffer = Image.createImage(viewWidth, viewHeight);
		}
		Graphics g = buffer.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, viewWidth, viewHeight);
		// With 16 px tiles, viewX 10 and a view 240 wide, columns 0..15 are drawn, covering pixels
		// 10..249.
		drawTiles(g, toColumnStart(viewX), toColumnEnd(viewX + viewWidth), toRowStart(viewY), toRowEnd(viewY + viewHeight), viewX, viewY);
		bufferX = viewX;
		bufferY = viewY;
		dirty = false;
	}

	public final void refresh() {
		dirty = true;
	}

	public final void draw(Graphics g) {
		update();
		// The clip is put back to the full 240x320 screen after the copy.
		g.setClip(0, 32, viewWidth, viewHeight);
		if (buffer != null) {
			g.drawImage(buffer, 0, 32, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 240, 320);
	}

	public final void dispose() {
		buffer = null;
		tileset = null;
		data = null;
	}

	public final int toColumnStart(int px) {
		return clamp(px / tileSize, columns - 1);
	}

	public final int toColumnEnd(int px) {
		// px is exclusive: with 16 px tiles, px 32 ends at column 1, and px 33 ends at column 2.
		return clamp((px + tileSize - 1) / tileSize - 1, columns - 1);
	}

	public final int toRowStart(int py) {
		return clamp(py / tileSize, rows - 1);
	}

	public final int toRowEnd(int py) {
		return clamp((py + tileSize - 1) / tileSize - 1, rows - 1);
	}

	/**
	 * Draws the tiles of the given columns and rows with map pixel (viewX, viewY) at g's origin.
	 */
	public final void drawTiles(Graphics g, int colStart, int colEnd, int rowStart, int rowEnd, int viewX, int viewY) {
		int perRow = tileset.getWidth() / tileSize;
		int tileCount = perRow * (tileset.getHeight() / tileSize);
		for (int row = rowStart; row <= rowEnd; row++) {
			for (int col = colStart; col <= colEnd; col++) {
				int tile = data[tileOffset + row * columns + col] & 0xFF;
				// Ids past the tiles the image holds are skipped and stay black in the buffer.
				if (tile < tileCount) {
					// With 8 tiles per row, tile 10 is taken from column 2, row 1 of the tileset.
					g.drawRegion(tileset, (tile % perRow) * tileSize, (tile / perRow) * tileSize, tileSize, tileSize, 0,
							col * tileSize - viewX, row * tileSize - viewY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	private static int clamp(int value, int max) {
		// A negative max, as on a map smaller than the view, yields 0.
		return value > max ? (max < 0 ? 0 : max) : (value < 0 ? 0 : value);
	}
}
