/*
 * A pickup that, on any act() with the hero in range and alive, grants the reward chosen by
 * typeId: gold, a randomized gear entry in a free slot, life, power, or a 300-tick attack or
 * defense boost. Each granted reward calls stop(), and every reward except gear floats a message
 * above the hero.
 */
package com.obvilio.battle;

import com.obvilio.engine.GameEngine;
import com.obvilio.engine.Engine;

public final class ItemEffect extends Sprite {
	/**
	 * act() reads only indices 2 to 7; gold messages are built from the amount.
	 */
	private static String[] itemNames = new String[]{"金钱＋100", "金钱＋500",
		"生命＋30", "生命＋60", "生命＋200", 
		"无双＋200",
		"增加攻击30秒", "增加防御30秒",
		"金钱＋250"};
	
	private int itemId;
	
	public ItemEffect(int id, Engine owner) {
		super(id, owner);
	}
	
	private void showMessage(String txt) {
		FloatingText popup = Sprite.hero.getPopup();
		if(popup != null) {
			GameEngine c = engine.getCamera();
			// Hero and camera positions are shifted by 10 to whole units, so the popup sits in
			// screen coordinates 2 right of and 5 above the hero. With no popup the reward still
			// applies.
			popup.show(txt, (Sprite.hero.x >> 10) - (c.x >> 10) + 2, (Sprite.hero.y >> 10) - (c.y >> 10) - 5);
		}

	}
	
	private void addGold(int amount) {
		Sprite.hero.gold[0] += amount;
		showMessage("金钱+" + amount);
		stop();
	}
	
	public final void act() {
		if(inRange(Sprite.hero, 0) && Sprite.hero.hp > 0) {
			// playEffect runs before the reward, even when the reward is then refused.
			playEffect(1, 31, Sprite.hero);
			switch(typeId) {
			case 0:
				addGold(100);
				break;
			case 1:
				addGold(500);
				break;
			case 2:
				addGold(250);
				break;
			case 3: {
				int slot = Sprite.hero.findSlot(itemId);
				// A full gear bar leaves the pickup alive, so the toast repeats on every act()
				// while the hero stays in range.
				if(slot < 0) {
					Scene.showToast("装备栏已满", 10);
				} else {
					GeneralEntry item = new GeneralEntry();
					item.kind = itemId;
					item.randomize();
					item.owned = true;
					Sprite.hero.items[slot].put(item);
					stop();
					Scene.showToast(GeneralEntry.names[item.kind], 10);
				}
				}
				break;
			case 4:
				Sprite.hero.addLife(30);
				showMessage(itemNames[2]);
				stop();
				break;
			case 5:
				Sprite.hero.addLife(60);
				showMessage(itemNames[3]);
				stop();
				break;
			case 6:
				Sprite.hero.addLife(200);
				showMessage(itemNames[4]);
				stop();
				break;
			case 7:
				Sprite.hero.addPower(200);
				showMessage(itemNames[5]);
				stop();
				break;
			case 8:
				// Another boost pickup resets the time to 300 rather than adding to it.
				Sprite.hero.powerUp = true;
				Sprite.hero.powerUpTime = 300;
				showMessage(itemNames[6]);
				stop();
				break;
			case 9:
				Sprite.hero.guardUp = true;
				Sprite.hero.guardUpTime = 300;
				showMessage(itemNames[7]);
				stop();
				break;
			case 10:
				addGold(10);
				break;
			case 11:
				addGold(150);
				break;
			case 12:
				addGold(5);
				break;
			case 13:
				addGold(50);
				break;
			case 14:
				addGold(5000);
				break;
			case 15:
				addGold(120);
				break;
			case 16:
				addGold(200);
				break;
			case 17:
				addGold(160);
				break;
			case 18:
				addGold(300);
				break;
			case 19:
				addGold(600);
				break;
			case 20:
				addGold(3000);
				break;
			case 21:
				addGold(1500);
				break;
			case 22:
				addGold(750);
				break;
			case 23:
				addGold(2500);
				break;
			}
		}
	}

	
	/**
	 * action becomes the first argument of placeAt. kind is the kind given to gear in case
	 * 3.
	 */
	public final void init(int x, int y, int action, int kind) {
		placeAt(action, x, y);
		itemId = kind;
	}
}
