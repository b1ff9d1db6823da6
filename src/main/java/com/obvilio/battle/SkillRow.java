/*
 * Draws panel.items as rows of name, price and icon, then below the list either the retry alert or
 * the selected entry's description. The alert shows while GameStage's retry timer is positive, and
 * each paint counts it down; the description is skipped while panel.showTopScreen is set.
 */
package com.obvilio.battle;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameEngine;
import com.obvilio.ui.ListPanel;
import com.obvilio.ui.TextBox;


/**
 * Rows come from panel.items as GeneralEntry. Each row shows a name, a right-aligned value and
 * an icon.
 */
final class SkillRow extends ListPanel {
	private final GameStage panel;
	private final int textIndent;
	private final int iconSize;

	
	SkillRow(GameStage panel, int textIndent, int iconSize) {
		this.panel = panel;
		this.textIndent = textIndent;
		this.iconSize = iconSize;
	}

	public final void drawEntry(Graphics g, int x, int y, int index) {
		g.setClip(listX, listY, listWidth + 1, listHeight + 1);
		if(index == selectedIndex) {
			g.setColor(0x590022);
			g.fillRect(x, y, rowWidth, rowHeight);
			
			g.setColor(0xFEFFCB);
		} else {
			g.setColor(0xBE7A51);
		}

		GeneralEntry entry = (GeneralEntry)panel.items.elementAt(index);
		// The name starts past textIndent plus the width of one character of the current font and
		// 5 more, leaving room for the icon drawn at x.
		g.drawString(GeneralEntry.names[entry.kind], x + textIndent + g.getFont().charWidth('\u6c49') + 5, y + rowHeight / 2 - 
				GameEngine.fontHeight / 2, Graphics.LEFT | Graphics.TOP);
		// A right edge of 240 - x - 1 mirrors the row's left inset on the 240-wide screen.
		g.drawString(String.valueOf(GeneralEntry.prices[entry.kind]), 240 - x - 1, y + rowHeight / 2 - 
				GameEngine.fontHeight / 2, Graphics.RIGHT | Graphics.TOP);
		entry.drawIcon(g, x, y + rowHeight / 2 - iconSize / 2, Graphics.LEFT | Graphics.TOP, listX, listY, listWidth, listHeight);
	}

	public final void paint(Graphics g) {
		super.paint(g);

		
		g.setClip(0, 0, 240, 320);
		//draw divider
		g.setColor(0x5A3322);
		g.drawLine(listX, listY - 1, listX + listWidth, listY - 1);
		g.drawLine(listX, listY + listHeight, listX + listWidth, listY + listHeight);
		
		if(GameStage.getRetryTimer(panel) > 0) {
			TextBox.draw(g, 202, 16, GameStage.getAlertText(panel), 4352, 2054720, 4705684);
			GameStage.countDownRetry(panel);
		} else if(!panel.showTopScreen) {
			// Needs an entry at selectedIndex in panel.items.
			TextBox.draw(g, 192, 16, ((GeneralEntry)panel.items.elementAt(selectedIndex)).getDescription(), 4352, 2054720, 12145768);
		}
	}
}
