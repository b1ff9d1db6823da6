/*
 * From play, opens and closes the menu bar, spends a stat point and equips a bag item on the hero
 * screens, then pauses and resumes. Each step is checked through GameStage.state, Scene.state and
 * the hero's fields.
 */
package com.obvilio.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.obvilio.engine.Phone;

/** Issue 6: the menu bar, the hero screens and the pause, reached from play. */
public class MenusTest {
	@Test
	public void menuBarHeroScreensAndPause() throws Exception {
		Phone.play(0);
		Phone.skipStory();
		Phone.press(Phone.SOFT_LEFT);
		// The left soft key in play opens the bar, Scene.state 4. The right soft key on the bar
		// closes it and leaves GameStage in play.
		assertEquals("menu bar", 4, Scene.state);
		Phone.frame(1);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Scene.state);
		assertEquals(5, GameStage.state);

		Unit hero = Sprite.hero;
		// One point lets exactly one FIRE raise strength, stats[0], and attack by one each. The
		// second FIRE must change nothing.
		hero.statPoints = 1;
		int strength = hero.stats[0], attack = hero.attack;
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("hero screens", 17, GameStage.state);
		Phone.press(Phone.FIRE);
		Phone.frame(1);
		assertEquals(strength + 1, hero.stats[0]);
		assertEquals("attack follows", attack + 1, hero.attack);
		assertEquals(0, hero.statPoints);
		Phone.press(Phone.FIRE);
		Phone.frame(1);
		assertEquals("refused at 0 points", strength + 1, hero.stats[0]);

		GeneralEntry sword = hero.items[3];
		// Item slot 3 is given a kind and an attribute of 7. Two FIREs on the left-soft-key screen
		// move it into slot 0 and add the 7 to attack.
		sword.kind = 1;
		sword.attributes[0] = 7;
		sword.owned = true;
		Phone.press(Phone.SOFT_LEFT);
		Phone.frame(1);
		Phone.press(Phone.FIRE);
		Phone.frame(1);
		Phone.press(Phone.FIRE);
		Phone.frame(1);
		assertSame("装备: worn as the weapon", sword, hero.items[0]);
		assertFalse(hero.items[3].owned);
		assertEquals(attack + 1 + 7, hero.attack);

		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(5, GameStage.state);
		// Hiding the phone pauses into state 33, and the right soft key returns to play.
		Phone.hide();
		assertEquals("游戏暂停中", 33, GameStage.state);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(5, GameStage.state);
	}
}
