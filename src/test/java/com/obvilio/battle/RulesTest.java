/*
 * Checks the save's round trip of the hero, bag, guards and level, the music track chosen for each
 * level bracket, the rank reached at each merit step and the texts of three guard skills. Most
 * checks go straight to the code under check rather than through play.
 */
package com.obvilio.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obvilio.engine.Phone;

/** Rules the jobs rest on: the save's round trip, music brackets, ranks, guard texts. */
public class RulesTest {
	@Test
	public void saveKeepsHeroBagAndLevel() throws Exception {
		Phone.title();
		Unit h = Sprite.hero;
		h.level = 3;
		h.exp = 260;
		h.expBase = 250;
		h.expNext = 450;
		h.gold[0] = 70000;
		h.stats[0] = 14;
		h.stats[4] = 300;
		h.stats[5] = 2;
		h.statPoints = 2;
		h.skill = 8;
		h.learnMagic(8);
		h.items[0].kind = 2;
		h.items[0].attributes[0] = 11;
		h.items[0].owned = true;
		h.items[9].kind = 15;
		h.items[9].attributes[1] = 5;
		h.items[9].owned = true;
		// hp is taken after updateStats, so it is 9 below the recomputed maximum.
		h.updateStats(true);
		int hp = h.hp - 9;
		h.hp = hp;
		GameStage.mLevel = 12;
		Phone.stage.saveData.save();
		// restore and the reset of mLevel mean that every value asserted after load must come from
		// the record.
		h.restore();
		GameStage.mLevel = 0;
		Phone.stage.saveData.load();
		assertEquals(12, GameStage.mLevel);
		assertEquals(3, h.level);
		assertEquals(hp, h.hp);
		assertEquals(260, h.exp);
		assertEquals(250, h.expBase);
		assertEquals(450, h.expNext);
		assertEquals(70000, h.gold[0]);
		assertEquals(14, h.stats[0]);
		assertEquals(300, h.stats[4]);
		assertEquals("武威将军", h.rankName);
		assertEquals(2, h.statPoints);
		assertEquals(8, h.skill);
		assertEquals(2, h.guardCount());
		// learnMagic(8) next to skill 8 gives two guards after load, with guard 8 in slot 1.
		assertEquals(8, h.getSlotOf(1));
		assertTrue(h.items[0].owned);
		assertEquals(2, h.items[0].kind);
		assertEquals(11, h.items[0].attributes[0]);
		assertEquals(15, h.items[9].kind);
		assertEquals(5, h.items[9].attributes[1]);
		assertFalse(h.items[10].owned);
		// Strength 14 and the worn weapon's attribute 11 are two of the four terms that make up
		// attack.
		assertEquals("worn weapon counts", 5 + 6 + 14 + 11, h.attack);
	}

	@Test
	public void musicFollowsTheCampaignStageBrackets() {
		// Each pair is a level and its expected track, taken at both ends of every bracket.
		// musicForLevel also sets GameStage.m_nSound to the same track.
		int[][] levelTrack = { { -2, 1 }, { -1, 2 }, { 0, 3 }, { 4, 3 }, { 5, 4 }, { 10, 4 }, { 11, 3 }, { 15, 3 },
				{ 16, 6 }, { 21, 6 }, { 22, 5 }, { 29, 5 }, { 30, 3 }, { 36, 3 }, { 37, 5 }, { 43, 5 }, { 44, 4 },
				{ 48, 4 }, { 49, 6 }, { 53, 6 } };
		for (int i = 0; i < levelTrack.length; i++) {
			assertEquals("level " + levelTrack[i][0], levelTrack[i][1], Scene.musicForLevel(levelTrack[i][0]));
			assertEquals(levelTrack[i][1], GameStage.m_nSound);
		}
		// Level 54 still returns track 3 but leaves m_nSound at -1.
		assertEquals("past the last level: track 3, nothing to resume", 3, Scene.musicForLevel(54));
		assertEquals(-1, GameStage.m_nSound);
	}

	@Test
	public void rankStepsEvery500MeritFrom1000To4000() throws Exception {
		Phone.boot();
		// {hp, kills, rank}: merit = hp * 5 + kills * 10
		int[][] cases = { { 1, 99, 0 }, { 0, 100, 1 }, { 1, 149, 1 }, { 0, 150, 2 }, { 1, 399, 6 }, { 0, 400, 7 } };
		for (int i = 0; i < cases.length; i++) {
			Sprite.hero.hp = cases[i][0];
			Sprite.hero.stats[4] = cases[i][1];
			Phone.stage.computeRank();
			assertEquals("merit " + (cases[i][0] * 5 + cases[i][1] * 10), cases[i][2], Sprite.hero.stats[5]);
			assertEquals(GameStage.rankNames[cases[i][2]], Sprite.hero.rankName);
		}
	}

	@Test
	public void guardTextsOfHealIceBallAndFireColumn() {
		SkillInfo s = new SkillInfo();
		// Skills 3, 19 and 20 must each describe themselves by a name followed by a comma. Skills
		// 19 and 20 must also have different names.
		s.setSkill(3);
		assertTrue(s.description, s.description.startsWith("治疗,"));
		s.setSkill(19);
		assertTrue(s.description, s.description.startsWith("冰球,"));
		String ice = s.name;
		s.setSkill(20);
		assertTrue(s.description, s.description.startsWith("火焰,"));
		assertEquals("as the stage-8 map story names it", "黄忠", s.name);
		assertFalse(ice.equals(s.name));
	}
}
