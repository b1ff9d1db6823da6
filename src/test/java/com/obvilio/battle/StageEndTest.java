/*
 * Kills a boss and follows the stage ending through the tally, the campaign map, the shop and the
 * next stage's loading. It also checks that the last stage ends in credits and then the title with
 * the progress reset. killBoss is shared by both checks and expects a level already in play.
 */
package com.obvilio.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obvilio.engine.Phone;

/** Issue 7: the boss level's task ending, the tally, the campaign map and the shop. */
public class StageEndTest {
	/** Fells the boss of the level in play (slot 1), then frames through the task ending. */
	private static void killBoss() throws Exception {
		Phone.skipStory();
		Unit boss = (Unit) Scene.actors[1];
		boss.hurt(boss.hp, Sprite.hero, 2);
		// Frames until play, state 5, ends, with 400 frames at most and a short sleep after each
		// one.
		for (int i = 0; i < 400 && GameStage.state == 5; i++) {
			Phone.frame(1);
			Thread.sleep(10);
		}
	}

	@Test
	public void bossDeathLeadsToTallyMapAndShop() throws Exception {
		Phone.play(4);
		Unit hero = Sprite.hero;
		// The boss adds one kill to these 60, which is the 61 in the merit sum.
		hero.stats[4] = 60;
		killBoss();
		assertNull("the boss fell and left", Scene.actors[1]);
		assertEquals("tally", 21, GameStage.state);
		assertEquals(2, Phone.stage.subState);
		// hp 100 * 5 + 61 kills * 10 = 1110 merit
		assertEquals(1, hero.stats[5]);
		assertEquals("伏波将军", hero.rankName);

		Phone.frame(1);
		Phone.press(Phone.SOFT_LEFT);
		Phone.frame(1);
		assertEquals("the next stage's first level", 5, GameStage.mLevel);
		assertEquals(4, Phone.stage.subState);
		// The left soft key on the tally moves mLevel to 5 and opens the map. Steps run until the
		// shop question, m_nStage 2, and FIRE then enters the shop, subState 3.
		for (int i = 0; i < 600 && Scene.m_nStage != 2; i++) {
			Phone.step(true);
		}
		assertEquals("城已攻陷，是否进入商店补给？", 2, Scene.m_nStage);
		Phone.press(Phone.FIRE);
		Phone.frame(1);
		assertEquals("shop", 3, Phone.stage.subState);

		GeneralEntry offer = (GeneralEntry) Phone.stage.items.elementAt(0);
		int price = GeneralEntry.prices[offer.kind];
		// One gold more than the price means two FIREs buy the first offer and leave 1 gold and 14
		// offers. A third FIRE is refused with an alert and a retry timer.
		hero.gold[0] = price + 1;
		Phone.press(Phone.FIRE);
		Phone.frame(1);
		Phone.press(Phone.FIRE);
		Phone.frame(1);
		assertEquals("购入 takes the price", 1, hero.gold[0]);
		assertEquals(14, Phone.stage.items.size());
		Phone.press(Phone.FIRE);
		Phone.frame(1);
		assertEquals("金钱不足", GameStage.getAlertText(Phone.stage));
		assertEquals(1, hero.gold[0]);
		assertTrue(GameStage.getRetryTimer(Phone.stage) > 0);

		Phone.press(Phone.SOFT_RIGHT);
		Phone.frame(1);
		assertEquals("back on the map", 4, Phone.stage.subState);
		Phone.press(Phone.FIRE);
		Phone.frame(1);
		assertEquals("5 on the map: the next stage loads", 4, GameStage.state);
		// Offset 1 of the record holds the level id, so the save written on entering stage 5
		// stores 5.
		assertEquals("saved at level 5", 5, Phone.stored("REDCLIFF1.0", 1));
	}

	@Test
	public void lastStageEndsWithCreditsThenTheTitleFromTheStart() throws Exception {
		Phone.play(53, true);
		killBoss();
		assertEquals("credits", 9, GameStage.state);
		// From the credits, state 2 must come within 600 frames, with mLevel 0 and Scene.level -1.
		assertTrue(Phone.runUntil(2, 600, false));
		assertEquals("resetProgress", 0, GameStage.mLevel);
		assertEquals(-1, Scene.level);
	}
}
