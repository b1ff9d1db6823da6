package com.obvilio.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.obvilio.battle.GameStage;
import com.obvilio.battle.Sprite;
import com.obvilio.splash.KeyMapper;
import com.obvilio.splash.SplashCanvas;
import com.obvilio.util.DrawUtil;

/**
 * The game canvas: runs the game loop (GameStage.render every frame), keeps the keys and is the
 * camera over the map (x, y: the view's top-left corner, fixed point).
 */
public final class GameEngine extends Canvas implements Runnable {
	public static Image[] images = new Image[3];
	public static Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int fontHeight = textFont.getHeight();

	/** Milliseconds a frame takes at least. */
	private static final int FRAME_TIME = 60;

	public MIDlet midlet;
	public SplashCanvas splash;
	public int x;
	public int y;
	private int targetX;
	private int targetY;
	private boolean locked;
	private int pressed;
	private final GameStage stage;
	private volatile boolean running;

	public GameEngine(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		this.stage = new GameStage(this);
	}

	public final void start() {
		running = true;
		new Thread(this).start();
	}

	public final void stop() {
		running = false;
	}

	public final void run() {
		while (running) {
			long begin = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			long spent = System.currentTimeMillis() - begin;
			try {
				Thread.sleep(spent < FRAME_TIME ? FRAME_TIME - spent : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void paint(Graphics g) {
		g.setFont(textFont);
		stage.render(g);
		DrawUtil.drawFade(g);
	}

	/**
	 * State 0: black until the splash has ended, then the sound answer is taken and the title loads.
	 */
	public final void paintSplash(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (SplashCanvas.finished) {
			stage.loadResources();
			stage.setSoundEnabled(splash.isSoundEnabled());
			stage.openTitle();
		}
	}

	protected final void keyPressed(int keyCode) {
		int key = KeyMapper.mapKey(keyCode);
		if (key == 0) {
			return;
		}
		KeyMapper.held |= key;
		pressed = key;
		// The soft keys act in every state.
		if (key == 65536) {
			stage.updateState();
		} else if (key == 131072) {
			stage.handleInput();
		}
	}

	protected final void keyReleased(int keyCode) {
		KeyMapper.held &= ~KeyMapper.mapKey(keyCode);
	}

	protected final void hideNotify() {
		KeyMapper.onHide();
		stage.handleHudKeys();
	}

	/**
	 * The key pressed since the last call or reset, once.
	 */
	public final int getKeyPressed() {
		int key = pressed;
		pressed = 0;
		return key;
	}

	/** The keys held down now. */
	public final int getKeyState() {
		return KeyMapper.held;
	}

	public final void resetKeys() {
		pressed = 0;
	}

	public final void flushKeys() {
		pressed = 0;
		KeyMapper.held = 0;
	}

	/**
	 * Moves the view a quarter of the way toward the sprite each frame, unless a story command
	 * holds it (setTarget until unlock).
	 */
	public final void follow(Sprite sprite, int mapWidth, int mapHeight) {
		if (!locked) {
			x += (centreX(sprite) - x) / 4;
			y += (centreY(sprite) - y) / 4;
			clamp(mapWidth, mapHeight);
		}
	}

	public final void centerOn(Sprite sprite, int mapWidth, int mapHeight) {
		locked = false;
		x = centreX(sprite);
		y = centreY(sprite);
		clamp(mapWidth, mapHeight);
	}

	public final void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
		locked = true;
	}

	/**
	 * Scrolls up to 8 pixels a frame on each axis toward the target; true once it is reached (or
	 * the map edge stops it).
	 */
	public final boolean scrollToTarget(int mapWidth, int mapHeight) {
		int oldX = x;
		int oldY = y;
		x += step(targetX - x);
		y += step(targetY - y);
		clamp(mapWidth, mapHeight);
		return x == oldX && y == oldY;
	}

	public final void unlock() {
		locked = false;
	}

	private static int step(int distance) {
		int max = 8 << 10;
		return distance > max ? max : (distance < -max ? -max : distance);
	}

	private static int centreX(Sprite sprite) {
		return sprite.x - (120 << 10);
	}

	private static int centreY(Sprite sprite) {
		return sprite.y - (148 << 10);
	}

	private void clamp(int mapWidth, int mapHeight) {
		int maxX = mapWidth - 240 << 10;
		int maxY = mapHeight - 256 << 10;
		x = x > maxX ? maxX : x;
		y = y > maxY ? maxY : y;
		x = x < 0 ? 0 : x;
		y = y < 0 ? 0 : y;
	}
}
