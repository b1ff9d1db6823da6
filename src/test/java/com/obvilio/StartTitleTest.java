/*
 * Drives the game from boot to the title menu through the Phone helper, then picks title slots and
 * soft keys and checks GameStage.state after each one. The sound slot's answer is also checked in
 * the stored save at offset 149.
 */
package com.obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obvilio.battle.GameStage;
import com.obvilio.battle.Scene;
import com.obvilio.engine.Phone;
import com.obvilio.splash.SplashCanvas;

/** Issues 2 and 3: the start through the splash and loading bar, then the title menu's slots. */
public class StartTitleTest {
	@Test
	public void startTakesTheSoundAnswerLoadsAndShowsTheTitle() throws Exception {
		Phone.boot();
		assertTrue(SplashCanvas.finished);
		assertTrue("left soft key at the sound question: sound on", Phone.soundAfterBoot);
		// bootStates records each state passed at boot, so the start must end by passing through 1
		// and then 2.
		assertTrue(Phone.bootStates, Phone.bootStates.endsWith(",1,2"));
		// The twenty loading steps, 0..19, take exactly one frame each.
		assertEquals("loading steps 0..19, one a frame", 20, Phone.loadingFrames);
		assertNotNull("step 13: the music", GameStage.soundPlayer);
		assertNotNull("step 18: the overlay", Scene.overlayImage);
	}

	@Test
	public void continueWithoutSaveAndExitSlots() throws Exception {
		Phone.title();
		// With no save, slot 1 leads to state 27, the one its assertion message names, and the
		// right soft key returns to the title, state 2.
		Phone.choose(1);
		assertEquals("暂无存档", 27, GameStage.state);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, GameStage.state);
		Phone.choose(6);
		// Slot 6 asks first, and the left soft key confirms into state 30.
		assertEquals("确认退出", 31, GameStage.state);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("more games page", 30, GameStage.state);
	}

	@Test
	public void soundSlotKeepsTheAnswerInSaveSlot149() throws Exception {
		Phone.title();
		Phone.choose(3);
		assertEquals(14, GameStage.state);
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(GameStage.bSoundOn);
		// The left soft key turns sound on and stores 1. The right soft key on the same question
		// turns it off, stores 0 and returns to the title.
		assertEquals(1, Phone.stored("REDCLIFF1.0", 149));
		Phone.choose(3);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, GameStage.state);
		assertFalse(GameStage.bSoundOn);
		assertEquals(0, Phone.stored("REDCLIFF1.0", 149));
	}

	@Test
	public void helpTurnsPagesWithTheLeftSoftKeyAndWrapsAfterTheLast() throws Exception {
		Phone.title();
		Phone.choose(4);
		assertEquals(10, GameStage.state);
		Phone.frame(1);
		Phone.press(Phone.SOFT_LEFT);
		Phone.frame(1);
		// mesgStatus is read by reflection, and a value of 0 means the first page is shown.
		int second = ((Integer) Phone.field(Phone.stage, "mesgStatus")).intValue();
		assertTrue("second page starts further down", second > 0);
		int pages = 1;
		// The cap of 20 presses makes a help that never wraps fail instead of looping forever.
		for (; pages < 20 && ((Integer) Phone.field(Phone.stage, "mesgStatus")).intValue() != 0; pages++) {
			Phone.press(Phone.SOFT_LEFT);
			Phone.frame(1);
		}
		assertTrue("back to the first page after the last", pages < 20);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, GameStage.state);
	}
}
