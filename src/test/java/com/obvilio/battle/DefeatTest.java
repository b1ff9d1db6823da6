/*
 * Saves with 77 gold, changes the gold to 5 and lets the hero fall. The retry must reload the save
 * and resume the same Scene at its script's level-pass command, without loading it again.
 */
package com.obvilio.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obvilio.engine.Phone;
import com.obvilio.story.Script;

/** Issue 8: the hero falls, the defeat screen, and the retry from the save. */
public class DefeatTest {
	@Test
	public void heroFallsThenFiveRetriesTheSameLevelFromTheSave() throws Exception {
		Phone.play(0);
		Phone.skipStory();
		Unit hero = Sprite.hero;
		hero.gold[0] = 77;
		Phone.stage.saveData.save();
		hero.gold[0] = 5;
		Scene loaded = Scene.current;
		// Damage equal to the hero's whole hp makes the fall certain in one hit.
		hero.hurt(hero.hp, (Unit) Scene.actors[1], 1);
		// Waits up to 100 frames for state 19.
		assertTrue("the fall, then 战败", Phone.runUntil(19, 100, false));
		Phone.press(Phone.FIRE);
		Phone.frame(2);
		// Gold of 77 rather than 5 proves that load ran on the retry.
		assertEquals("the save is read again", 77, hero.gold[0]);
		assertTrue("the same level is re-entered", GameStage.bInitFinished);
		assertTrue(Phone.runUntil(5, 20, false));
		// The retry sets bInitFinished, and it is cleared once play, state 5, resumes.
		assertFalse("resetActors consumed it", GameStage.bInitFinished);
		Script story = (Script) Phone.field(loaded, "story");
		int at = ((Integer) Phone.field(loaded, "storyIndex")).intValue();
		assertEquals("the script resumes at its level-pass command", "passLevelCaptor", story.get(at).getName());
		assertSame("no reload", loaded, Scene.current);
		assertEquals(0, Scene.level);
		assertSame(hero, Scene.actors[0]);
		assertTrue(hero.hp > 0);
	}
}
