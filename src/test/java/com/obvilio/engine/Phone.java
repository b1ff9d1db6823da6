package com.obvilio.engine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import com.obvilio.battle.GameConfig;
import com.obvilio.battle.GameStage;
import com.obvilio.battle.Scene;
import com.obvilio.battle.Sprite;
import com.obvilio.splash.SplashCanvas;
import com.obvilio.util.RecordFile;
import com.obvilio.util.SaveData;

/**
 * Test harness: boots the emulator's device once per JVM through the real start (no window),
 * stops the game's own loop and lets the test thread draw frames and press keys.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static GameEngine engine;
	public static GameStage stage;
	/** What the boot saw: the game states in order, the frames drawn in state 1, the sound answer. */
	public static String bootStates = "";
	public static int loadingFrames;
	public static boolean soundAfterBoot;

	private static Graphics g;

	public static synchronized void boot() throws Exception {
		if (engine != null) {
			return;
		}
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "--propertiesjad",
				"src/main/jad/game.jad", "--appclassloader", "system", "com.obvilio.GameMIDlet" });
		GameEngine e = null;
		for (long end = System.currentTimeMillis() + 15000; e == null || e.splash == null; Thread.sleep(20)) {
			Object midlet = MIDletBridge.getCurrentMIDlet();
			e = midlet == null ? null : (GameEngine) field(midlet, "engine");
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the MIDlet did not start");
			}
		}
		e.stop();
		stage = (GameStage) field(e, "stage");
		// the splash asks for sound after its 2 s logo: the left soft key answers yes
		Method key = SplashCanvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
		key.setAccessible(true);
		key.invoke(e.splash, new Object[] { Integer.valueOf(SOFT_LEFT) });
		for (long end = System.currentTimeMillis() + 15000; !SplashCanvas.finished && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		// the emulator may paint the canvas once when the splash hands over; let that settle
		Thread.sleep(500);
		engine = e;
		g = Image.createImage(240, 320).getGraphics();
		bootStates = "," + GameStage.state;
		for (int i = 0; i < 100 && GameStage.state != 2; i++) {
			if (GameStage.state == 1) {
				loadingFrames++;
			}
			frame(1);
			if (!bootStates.endsWith("," + GameStage.state)) {
				bootStates += "," + GameStage.state;
			}
		}
		soundAfterBoot = GameStage.bSoundOn;
	}

	public static void frame(int n) {
		for (int i = 0; i < n; i++) {
			engine.paint(g);
		}
	}

	public static void press(int code) {
		engine.keyPressed(code);
		engine.keyReleased(code);
	}

	/** Holds the key down while frames are drawn (what reads the held keys). */
	public static void hold(int code, int frames) {
		engine.keyPressed(code);
		frame(frames);
		engine.keyReleased(code);
	}

	public static void hide() {
		engine.hideNotify();
	}

	/**
	 * One frame, answering a dialog with 5 (map dialogs read the held key, play dialogs the
	 * pressed one); with pace it also waits 20 ms, for the map's timed steps.
	 */
	public static void step(boolean pace) throws InterruptedException {
		if (GameStage.state == 20) {
			hold(FIRE, 1);
		} else {
			if (GameStage.state == 5 && Scene.state == 5) {
				press(FIRE);
			}
			frame(1);
		}
		if (pace) {
			Thread.sleep(20);
		}
	}

	/** Steps until the state is reached (at most maxFrames); true when it was. */
	public static boolean runUntil(int state, int maxFrames, boolean pace) throws InterruptedException {
		for (int i = 0; i < maxFrames && GameStage.state != state; i++) {
			step(pace);
		}
		return GameStage.state == state;
	}

	/** The title screen waiting for keys, with no stores, sound off and a fresh hero. */
	public static void title() throws Exception {
		boot();
		clearStores();
		stage.saveData = SaveData.open("REDCLIFF1.0", 150);
		GameStage.bSoundOn = false;
		Sprite.hero.restore();
		engine.flushKeys();
		stage.restartGame();
		idleTitle();
	}

	private static void idleTitle() {
		for (int i = 0; i < 100 && (GameStage.state != 2 || Scene.m_nStage < 31); i++) {
			frame(1);
		}
	}

	/** Moves the title cursor to the slot, chooses it with 5 and frames until the slot has acted. */
	public static void choose(int slot) throws Exception {
		idleTitle();
		while (((Integer) field(stage, "cursor")).intValue() != slot) {
			press(RIGHT);
			frame(1);
			idleTitle();
		}
		press(FIRE);
		for (int i = 0; i < 100 && (GameStage.state == 2 || GameStage.state == 25); i++) {
			frame(1);
		}
	}

	/** Loads the level afresh (setup: the level id set before startLoading) and frames it out of state 4. */
	public static void play(int level) throws Exception {
		play(level, false);
	}

	/** As play(level), with the fee record written first when paid. */
	public static void play(int level, boolean paid) throws Exception {
		title();
		if (paid) {
			new RecordFile("fee", 1).write(new byte[] { 1 }, 1);
		}
		Scene.level = -1;
		GameStage.mLevel = level;
		stage.startLoading();
		for (int i = 0; i < 50 && GameStage.state == 4; i++) {
			frame(1);
		}
	}

	/** Frames through the level's opening story, answering its dialogs, until the player has control. */
	public static void skipStory() throws InterruptedException {
		for (int i = 0; i < 600 && GameStage.state == 5 && (GameConfig.storyMode || Scene.state != 0); i++) {
			step(false);
		}
	}

	public static Object field(Object o, String name) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException ex) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static void clearStores() {
		String[] names = { "REDCLIFF1.0", "fee" };
		for (int i = 0; i < names.length; i++) {
			try {
				RecordStore.deleteRecordStore(names[i]);
			} catch (Exception ex) {
			}
		}
	}

	/** Byte i of record 1 of the store, or -1 when there is none. */
	public static int stored(String store, int i) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			try {
				byte[] b = rs.getRecord(1);
				return b == null ? -1 : b[i] & 0xFF;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			return -1;
		}
	}
}
