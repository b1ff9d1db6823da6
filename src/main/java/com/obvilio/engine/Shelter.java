package com.obvilio.engine;

import javax.microedition.lcdui.Graphics;

import com.obvilio.battle.Sprite;

/**
 * A block of map tiles drawn again over the sprites that stand behind it (above its bottom row).
 */
public final class Shelter implements Renderable {
	private TileMap map;
	private int[] bounds;
	private Renderable[] renderList;

	public Shelter(TileMap map, int[] bounds, Renderable[] renderList) {
		this.map = map;
		this.bounds = bounds;
		this.renderList = renderList;
	}

	public final int getDepth() {
		return ((bounds[3] + 1) * map.getTileSize()) << 10;
	}

	/**
	 * Redraws only when a sprite drawn before it stands within the block's columns, widened by 32
	 * px for the sprite's body.
	 */
	public final void paint(Graphics g, int viewX, int viewY) {
		int size = map.getTileSize();
		int left = (bounds[0] * size - 32) << 10;
		int right = ((bounds[1] + 1) * size + 32) << 10;
		boolean covered = false;
		for (int i = 0; i < renderList.length && renderList[i] != this && renderList[i] != null; i++) {
			if (renderList[i] instanceof Sprite) {
				Sprite sprite = (Sprite) renderList[i];
				if (sprite.x > left && sprite.x < right) {
					covered = true;
					break;
				}
			}
		}
		if (covered) {
			g.setClip(0, 32, 240, 256);
			map.drawTiles(g, bounds[0], bounds[1], bounds[2], bounds[3], viewX, viewY - 32);
			g.setClip(0, 0, 240, 320);
		}
	}

	public final boolean isHighlighted() {
		return false;
	}
}
