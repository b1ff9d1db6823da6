package com.obvilio.battle;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.FrameSet;
import com.obvilio.ui.TextBox;

/**
 * An item of the hero's bag or the shop. Kinds 0..6 are weapons (attack), 7..13 treasures (hp),
 * 14..21 armours (defence) and 22..24 scrolls that raise a stat once used.
 */
public final class GeneralEntry {
	public static final String[] names = { "短刀", "铁剑", "长枪", "钢刀", "画戟", "蛇矛", "龙吟剑",
			"木符", "玉佩", "铜镜", "锦囊", "虎符", "明珠", "玉玺",
			"布衣", "皮甲", "藤甲", "锁子甲", "铁甲", "鱼鳞甲", "明光铠", "龙鳞铠",
			"智力卷轴", "体力卷轴", "武力卷轴" };
	public static final int[] prices = { 150, 300, 500, 800, 1200, 1800, 2600,
			100, 250, 450, 700, 1100, 1600, 2400,
			120, 280, 480, 750, 1000, 1500, 2200, 3000,
			1500, 1500, 1500 };
	private static final String[] labels = { "攻击", "防御", "生命", "智力", "体力", "武力" };

	public int kind;
	/** Bonuses: attack, defense, hp. */
	public byte[] attributes = new byte[3];
	public boolean owned;

	/** Rolls the bonus of the kind; higher kinds of a group give more. */
	public final void randomize() {
		attributes[0] = attributes[1] = attributes[2] = 0;
		int roll = Unit.random(3);
		if (kind < 7) {
			attributes[0] = (byte) (3 + 4 * kind + roll);
		} else if (kind < 14) {
			attributes[2] = (byte) (10 + 12 * (kind - 7) + 2 * roll);
		} else if (kind < 22) {
			attributes[1] = (byte) (2 + 3 * (kind - 14) + roll);
		}
	}

	public final void put(GeneralEntry other) {
		kind = other.kind;
		System.arraycopy(other.attributes, 0, attributes, 0, 3);
		owned = other.owned;
	}

	/** The worn slot: 0 weapon, 1 treasure, 2 armour; -1 for scrolls. */
	public final int slotOf() {
		return kind < 7 ? 0 : kind < 14 ? 1 : kind < 22 ? 2 : -1;
	}

	public final String getName() {
		return names[kind];
	}

	public final String getDescription() {
		StringBuffer s = new StringBuffer(getName());
		if (kind >= 22) {
			s.append(' ').append(labels[kind - 19]).append("+5");
		}
		for (int i = 0; i < 3; i++) {
			if (attributes[i] != 0) {
				s.append(' ').append(labels[i]).append('+').append(attributes[i]);
			}
		}
		return s.toString();
	}

	public final void paintIcon(Graphics g, int x, int y, int anchor) {
		drawIcon(g, x, y, anchor, 0, 0, 240, 320);
	}

	/** A 22x22 slot with the icon; the selected slot moves GameStage's cursor there. */
	public final void paintSlot(Graphics g, int x, int y, int anchor, boolean selected) {
		x -= align(anchor, Graphics.HCENTER, Graphics.RIGHT, 22);
		y -= align(anchor, Graphics.VCENTER, Graphics.BOTTOM, 22);
		g.setClip(0, 0, 240, 320);
		g.setColor(4352);
		g.fillRect(x, y, 22, 22);
		g.setColor(5911330);
		g.drawRect(x, y, 21, 21);
		drawIcon(g, x + 11, y + 11, Graphics.HCENTER | Graphics.VCENTER, x + 1, y + 1, 20, 20);
		if (selected) {
			GameStage.m_nCharPosX = x;
			GameStage.m_nCharPosY = y;
		}
	}

	public final void paintInfo(Graphics g, int y) {
		TextBox.draw(g, y, 16, getDescription(), 4352, 2054720, 12145768);
	}

	/** The icon (frame 6 + kind of Scene.frameSets[3]) when owned, drawn inside the clip rectangle. */
	public final void drawIcon(Graphics g, int x, int y, int anchor, int clipX, int clipY, int clipW, int clipH) {
		if (owned) {
			FrameSet s = Scene.frameSets[3];
			int f = 6 + kind;
			s.drawClipped(g, x - align(anchor, Graphics.HCENTER, Graphics.RIGHT, s.getWidth(f)), y - align(anchor, Graphics.VCENTER, Graphics.BOTTOM, s.getHeight(f)), f, clipX, clipY,
					clipW, clipH);
		}
	}

	private static int align(int anchor, int centre, int far, int size) {
		return (anchor & centre) != 0 ? size / 2 : (anchor & far) != 0 ? size : 0;
	}
}
