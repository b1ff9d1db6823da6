/*
 * Checks the play rules in level 2: level-ups, a combo blow that levels up, healing and buff and
 * gear pickups, the rage and guard-skill gauges, a spawn wave, an enemy's fire stone and the
 * colour of the target bar's shield. Each check starts from Phone.play(2) with the story skipped.
 */
package com.obvilio.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.obvilio.engine.Phone;
import com.obvilio.util.DrawUtil;

/** Issue 5: the rules play rests on: level-up, pickups, rage and the guard's skill, waves. */
public class PlayRulesTest {
	/**
	 * Spawns actor type 25 at the hero with reward as its typeId and gear as init's last argument,
	 * then runs one frame so the hero can collect it. The caller checks active afterwards, which
	 * is false once the item has been taken.
	 */
	private static ItemEffect pickup(int reward, int gear) {
		Unit hero = Sprite.hero;
		ItemEffect item = (ItemEffect) Scene.current.spawnActor(25, -1);
		item.init(hero.x >> 10, hero.y >> 10, 0, gear);
		item.typeId = reward;
		item.active = true;
		Phone.frame(1);
		return item;
	}

	@Test
	public void aKillPastTheNextLevelLevelsUpAndShowsTheTipFromLevelThree() throws Exception {
		Phone.play(2);
		Phone.skipStory();
		Unit hero = Sprite.hero;
		hero.level = 2;
		// Starting one exp below expNext, a single kill crosses the threshold. The result is level
		// 3 with three more stat points.
		hero.exp = hero.expNext - 1;
		int points = hero.statPoints;
		GameConfig enemy = (GameConfig) Scene.actors[1];
		enemy.hurt(enemy.hp, hero, 2);
		// Frames until the level-up starts, then until it ends, with 100 frames at most for each
		// wait.
		for (int i = 0; i < 100 && !hero.levelingUp; i++) {
			Phone.frame(1);
		}
		assertEquals(3, hero.level);
		assertEquals(points + 3, hero.statPoints);
		for (int i = 0; i < 100 && hero.levelingUp; i++) {
			Phone.frame(1);
		}
		assertFalse("the level-up ends and play goes on", GameConfig.storyMode);
		Phone.frame(1);
		assertEquals(Tips.levelUp[0], DrawUtil.tip.text);
	}

	@Test
	public void aComboBlowThatLevelsUpStillStrikesTheNextEnemyInReach() throws Exception {
		Phone.play(2);
		Phone.skipStory();
		Unit hero = Sprite.hero;
		hero.exp = hero.expNext - 1;
		hero.rage = hero.facing = 0;
		GameConfig first = (GameConfig) Scene.actors[1], second = (GameConfig) Scene.actors[2];
		// The first enemy stands at +20 with 1 hp and the second at +30. One FIRE kills the first,
		// which levels the hero up, and the same blow must still lower the second's hp.
		first.placeAt(0, (hero.x >> 10) + 20, hero.y >> 10);
		second.placeAt(0, (hero.x >> 10) + 30, hero.y >> 10);
		first.hp = 1;
		int hp = second.hp;
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 20 && !hero.levelingUp; i++) {
			Phone.frame(1);
		}
		assertEquals("the level-up plays", 7, hero.phase);
		assertTrue("the same blow reaches the second enemy", second.hp < hp);
		assertEquals("two hits give rage", 8, hero.rage);
	}

	@Test
	public void pickupsHealUpToTheMaximumBuffAndFillTheBagUntilItIsFull() throws Exception {
		Phone.play(2);
		Phone.skipStory();
		Unit hero = Sprite.hero;
		// 10 below the maximum is less than the 30 this pickup heals, so hp stops at maxHp.
		hero.hp = hero.maxHp - 10;
		assertFalse(pickup(4, 0).active);
		assertEquals("生命＋30 stops at the maximum", hero.maxHp, hero.hp);

		pickup(8, 0);
		assertTrue(hero.powerUp);
		assertTrue("the red bar runs for about 300 frames", hero.powerUpTime > 290);

		// Reward 3 with gear 2 goes into bag slot 3. Once slots 4 and up are marked owned, the bag
		// is full, and the same pickup stays active on the ground.
		pickup(3, 2);
		assertTrue(hero.items[3].owned);
		assertEquals(2, hero.items[3].kind);
		for (int i = 4; i < hero.items.length; i++) {
			hero.items[i].owned = true;
		}
		assertTrue("a full bag leaves the gear on the ground", pickup(3, 2).active);
	}

	@Test
	public void fullRageStartsRagingAndAFullGaugeCastsTheGuardsSkill() throws Exception {
		Phone.play(2);
		Phone.skipStory();
		Unit hero = Sprite.hero;
		// Full rage plus FIRE starts raging within two frames, and ten more frames must drain the
		// rage.
		hero.rage = 100;
		Phone.press(Phone.FIRE);
		Phone.frame(2);
		assertTrue(hero.raging);
		Phone.frame(10);
		assertTrue("rage drains while raging", hero.rage < 100);

		hero.raging = hero.invincible = false;
		hero.rage = 0;
		hero.setAction(0);
		// A full skillCharge is spent within one frame, which leaves 0 and launches at least one
		// Fighter whose state is -1.
		hero.skillCharge = hero.getSkillMax(hero.skill);
		Phone.frame(1);
		assertEquals(0, hero.skillCharge);
		int waves = 0;
		for (int i = 0; i < Scene.actors.length; i++) {
			waves += Scene.actors[i] instanceof Fighter && ((Fighter) Scene.actors[i]).state == -1 ? 1 : 0;
		}
		assertTrue("the blade wave of skill -1 flies", waves > 0);
	}

	@Test
	public void enteringTheWaveEventSpawnsEnemiesOnceFewAreLeft() throws Exception {
		Phone.play(2);
		Phone.skipStory();
		// Removes every enemy so the wave's trigger at x 480 finds few left. Exactly two enemies
		// must stand three frames later.
		for (int i = 1; i < Scene.actors.length; i++) {
			if (Scene.actors[i] != null && Scene.actors[i].isEnemy()) {
				Scene.actors[i].deactivate();
			}
		}
		Sprite.hero.placeAt(0, 480, 200);
		Phone.frame(3);
		int enemies = 0;
		for (int i = 0; i < Scene.actors.length; i++) {
			enemies += Scene.actors[i] != null && Scene.actors[i].isEnemy() ? 1 : 0;
		}
		assertEquals("a wave of two", 2, enemies);
	}

	@Test
	public void aFireStoneAnEnemyCallsDownHurtsTheLivingHero() throws Exception {
		Phone.play(2);
		Phone.skipStory();
		int hp = Sprite.hero.hp;
		((GameConfig) Scene.actors[1]).castMagic(4);
		Phone.frame(15);
		assertTrue(Sprite.hero.hp < hp);
	}

	@Test
	public void theTargetsBarShowsItsShieldAsAnOrangeBar() throws Exception {
		Phone.play(2);
		Phone.skipStory();
		GameConfig enemy = (GameConfig) Scene.actors[1];
		// One point of damage makes this enemy the target whose bar is drawn. The sampled pixel is
		// the last column of its shield at row 302 on a 240x320 screen, and alpha is masked off
		// before the colour is compared.
		enemy.hurt(1, Sprite.hero, 1);
		Image screen = Image.createImage(240, 320);
		Scene.current.render(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 23 + enemy.shieldWidth - 1, 302, 1, 1);
		assertEquals(16748124, pixel[0] & 0xFFFFFF);
	}
}
