/*
 * Covers the new-game path from the title through the intro and map into level 0, and the
 * overwrite question that comes first when a save exists. It also plays level 0 through walking,
 * fighting, a pickup and the exit, and loads every level from 0 to 53 to check the hero and each
 * boss level's story ending.
 */
package com.obvilio.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obvilio.engine.Phone;
import com.obvilio.story.Script;
import com.obvilio.util.SaveData;

/** Issues 4 and 5: a new game into level 0, and playing a level. */
public class NewGamePlayTest {
	@Test
	public void newGameRunsIntroAndMapOpeningIntoLevelZero() throws Exception {
		Phone.title();
		Phone.choose(0);
		assertEquals("intro", 26, GameStage.state);
		Phone.press(Phone.FIRE);
		// FIRE on the intro must reach state 21 within 10 frames, with subState 4 and a negative
		// m_nStage.
		assertTrue("5 skips to the fade, then the map", Phone.runUntil(21, 10, false));
		assertEquals(4, Phone.stage.subState);
		assertTrue(Scene.m_nStage < 0);
		assertTrue("the map's story, then level 0 loads", Phone.runUntil(4, 600, true));
		// By the time state 4 is reached, a save has already been written.
		assertTrue(SaveData.exists());
		assertTrue(Phone.runUntil(5, 50, false));
		assertEquals(0, Scene.level);
		assertSame(Sprite.hero, Scene.actors[0]);
	}

	@Test
	public void overwriteQuestionComesFirstWhenASaveExists() throws Exception {
		Phone.title();
		// Saving first makes exists true, so slot 0 asks the overwrite question, state 15. The
		// right soft key declines, and the left soft key accepts into the intro.
		Phone.stage.saveData.save();
		Phone.choose(0);
		assertEquals("是否覆盖存档？", 15, GameStage.state);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, GameStage.state);
		Phone.choose(0);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(26, GameStage.state);
	}

	@Test
	public void heroWalksFightsPicksUpAndLeavesByTheExit() throws Exception {
		Phone.play(0);
		Phone.skipStory();
		Unit hero = Sprite.hero;
		int x = hero.x, cameraX = Phone.engine.x;
		Phone.hold(Phone.RIGHT, 40);
		assertTrue("right moves the hero", hero.x > x);
		assertTrue("the camera follows", Phone.engine.x > cameraX);

		GameConfig enemy = (GameConfig) Scene.actors[1];
		// Positions are shifted right by 10 into the units placeAt and init take. This places the
		// enemy 30 units from the hero on the same row.
		enemy.placeAt(Integer.MIN_VALUE, (hero.x >> 10) + 30, hero.y >> 10);
		int hp = enemy.hp;
		Phone.press(Phone.FIRE);
		Phone.frame(3);
		assertTrue("the blow lowers its hp", enemy.hp < hp);
		// Up to 20 more blows are given until slot 1 is emptied. stats[4] counts kills.
		for (int i = 0; i < 20 && Scene.actors[1] != null; i++) {
			Phone.press(Phone.FIRE);
			Phone.frame(3);
		}
		assertEquals("a kill counts", 1, hero.stats[4]);

		int gold = hero.gold[0];
		// Actor type 25 spawned at the hero's spot with typeId 0 is a coin that adds 100 gold
		// within one frame.
		ItemEffect coin = (ItemEffect) Scene.current.spawnActor(25, -1);
		coin.init(hero.x >> 10, hero.y >> 10, 0, 0);
		coin.typeId = 0;
		coin.active = true;
		Phone.frame(1);
		assertEquals("金钱＋100", gold + 100, hero.gold[0]);

		// The hero stands on the exit, but mLevel stays 0 until every enemy is deactivated. Then
		// it moves to 1, and level 1 loads with the same hero.
		hero.placeAt(0, 930, 200);
		Phone.frame(5);
		assertEquals("the exit stays shut while enemies stand", 0, GameStage.mLevel);
		for (int i = 0; i < Scene.actors.length; i++) {
			if (Scene.actors[i] != null && Scene.actors[i].isEnemy()) {
				Scene.actors[i].deactivate();
			}
		}
		Phone.frame(5);
		assertEquals(1, GameStage.mLevel);
		assertTrue(Phone.runUntil(5, 50, false));
		assertEquals(1, Scene.level);
		assertSame(hero, Scene.actors[0]);
	}

	@Test
	public void everyLevelLoadsWithTheHeroAndEachStageEndsOnABoss() throws Exception {
		// Each entry is the last level of a stage. b points at the next boss level expected, so
		// the list must be in ascending order.
		int[] bossLevels = { 4, 10, 15, 21, 29, 36, 43, 48, 53 };
		for (int level = 0, b = 0; level <= 53; level++) {
			Phone.play(level, true);
			Phone.skipStory();
			assertEquals("level " + level, level, Scene.level);
			assertSame(Sprite.hero, Scene.actors[0]);
			assertFalse("level " + level + ": the player has control", GameConfig.storyMode);
			if (level == bossLevels[b]) {
				// On a boss level, slot 1 holds typeId 2, and the story's last command is "task".
				assertEquals("level " + level + " boss", 2, ((GameConfig) Scene.actors[1]).typeId);
				Script story = (Script) Phone.field(Scene.current, "story");
				assertEquals("level " + level + " ends", "task", story.get(story.size() - 1).getName());
				b++;
			}
		}
	}
}
