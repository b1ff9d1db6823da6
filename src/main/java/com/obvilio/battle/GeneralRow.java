/*
 * Lists the hero's entries by name, highlighting the selected row and marking the one whose slot
 * is the hero's current skill. Below the list it draws a TextBox from
 * Sprite.hero.getIconId(selectedIndex). Key 16 on the entry already in use only shows a toast; on
 * any other entry it opens GameStage's yes/no prompt for the selected index.
 */
package com.obvilio.battle;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameEngine;
import com.obvilio.ui.ListPanel;
import com.obvilio.ui.TextBox;

final class GeneralRow extends ListPanel {	
	final private GameStage panel;
	
	GeneralRow(GameStage battlePanel) {
		this.panel = battlePanel;
	}

	public final void paint(Graphics g) {
		g.setColor(0x5A3322);		
		g.drawLine(listX, listY - 1, listX + listWidth, listY - 1);
		g.drawLine(listX, listY + listHeight + 1, listX + listWidth, listY + listHeight + 1);
		super.paint(g);

		
		// drawEntry leaves the clip at the list area, so it is widened to the full 240×320 screen
		// before the box is drawn.
		g.setClip(0, 0, 240, 320);
		TextBox.draw(g, 51, 16, Sprite.hero.getIconId(selectedIndex), 4352, 2054720, 4705684);
	}

	public final void drawEntry(Graphics graphics, int x, int y, int index) {
		if(index == selectedIndex) {
			graphics.setColor(0x590022);
			graphics.fillRect(x, y, rowWidth, rowHeight);
			
			graphics.setColor(0xFEFFCB);
		} else {
			graphics.setColor(0xBE7A51);
		}
		graphics.drawString(Sprite.hero.getName(index), listX + listWidth/2, y + rowHeight / 2 - 
				GameEngine.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
		if(Sprite.hero.skill == Sprite.hero.getSlotOf(index)) {
			Scene.frameSets[3].drawClipped(graphics, listX, y + rowHeight / 2 - Scene.frameSets[3].getHeight(Scene.itemFrame) / 2, Scene.itemFrame, listX, listY, listWidth, listHeight);
			// Restores the list clip after the marker is drawn.
			graphics.setClip(listX, listY, listWidth, listHeight);
		}
	}
	
	
	public final void handleKey(int key) {
		super.handleKey(key);
		switch(key) {
		case 16:
			if(Sprite.hero.getSlotOf(selectedIndex) == Sprite.hero.skill) {
				Scene.showToast("您正在使用该武将", 6);
			} else {
				GameStage.openYesNo(panel, selectedIndex);
			}
			break;
		} 
	}

}
