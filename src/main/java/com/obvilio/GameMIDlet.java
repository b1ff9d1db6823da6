package com.obvilio;

import javax.microedition.midlet.MIDlet;

import com.obvilio.engine.GameEngine;
import com.obvilio.splash.SplashCanvas;

/**
 * The start: builds the game canvas with its game stage, shows the splash, which hands over to
 * the canvas when it ends, and runs the game loop.
 */
public final class GameMIDlet extends MIDlet {
	private GameEngine engine;

	protected final void startApp() {
		if (engine == null) {
			engine = new GameEngine(this);
			engine.splash = SplashCanvas.getInstance(this, engine, engine, 4, 240, 320);
			engine.start();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		engine.stop();
	}
}
