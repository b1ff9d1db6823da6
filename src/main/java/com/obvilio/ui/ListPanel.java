package com.obvilio.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of rows drawn by drawEntry, scrolled so the selected row stays in view.
 */
public abstract class ListPanel {
	protected int listX, listY, listWidth, listHeight, rowWidth, rowHeight;
	public int selectedIndex;
	private int count, top;

	public void setup(int x, int y, int w, int h, int count, int rowWidth, int rowHeight) {
		listX = x;
		listY = y;
		listWidth = w;
		listHeight = h;
		this.count = count;
		this.rowWidth = rowWidth;
		this.rowHeight = Math.max(1, rowHeight);
		selectedIndex = Math.max(0, Math.min(selectedIndex, count - 1));
		top = 0;
	}

	public void paint(Graphics g) {
		int rows = scroll();
		g.setClip(listX, listY, listWidth, listHeight);
		for (int i = top; i < count && i <= top + rows; i++) {
			drawEntry(g, listX, listY + (i - top) * rowHeight, i);
		}
	}

	public void handleKey(int key) {
		if (key == 4 && selectedIndex > 0) {
			selectedIndex--;
		} else if (key == 8 && selectedIndex < count - 1) {
			selectedIndex++;
		}
	}

	public int selectedY() {
		scroll();
		return listY + (selectedIndex - top) * rowHeight;
	}

	public abstract void drawEntry(Graphics g, int x, int y, int index);

	/** Moves the first shown row so the selection is visible; returns the number of whole rows shown. */
	private int scroll() {
		int rows = Math.max(1, listHeight / rowHeight);
		if (selectedIndex < top) {
			top = Math.max(0, selectedIndex);
		} else if (selectedIndex >= top + rows) {
			top = selectedIndex - rows + 1;
		}
		return rows;
	}
}
