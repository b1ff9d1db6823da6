package com.obvilio.battle;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.AnimationData;
import com.obvilio.engine.Engine;
import com.obvilio.engine.Renderable;
import com.obvilio.engine.TileMap;

/**
 * Anything drawn from an animation. Positions are fixed point (1024 = 1 px) and the anchor is the
 * foot point. `phase` is the action row, `facing` 0 (right) or Integer.MIN_VALUE (left).
 */
public class Sprite implements Renderable {
	public static Unit hero;
	public static int baseSpeed = 3 << 10;

	public int mode, typeId;
	public AnimationData animation;
	/** Frame count per action, taken from the animation (acquired again after a level dispose). */
	public int[] animationFrames;
	public Engine engine;
	public int slot, layer, motionState;
	public boolean active, paused;
	public int x, y, baseY, velocityX, velocityY, refX, refY;
	public int phase, facing, frame, frameCount, timer, waitTimer, attached;
	/** Attack box in px around the foot point. */
	public int hitX0, hitY0, hitX1, hitY1;

	public Sprite(int id, Engine owner) {
		mode = id;
		engine = owner;
	}

	/**
	 * The class follows the pool type: 0 the hero, 3..11 enemies, 25 pickups, the effect pools
	 * Fighter, everything else a plain sprite.
	 */
	public static Sprite create(int type, AnimationData anim) {
		Sprite s;
		switch(type) {
		case 0:
			s = hero = new Unit(type, null);
			break;
		case 25:
			s = new ItemEffect(type, null);
			break;
		case 12: case 18: case 19: case 21: case 22: case 23: case 24: case 31: case 34: case 44:
			s = new Fighter(type, null);
			break;
		default:
			s = type >= 3 && type <= 11 ? new GameConfig(type, null) : new Sprite(type, null);
		}
		s.animation = anim;
		s.setAction(0);
		if(type == 0) {
			hero.restore();
		}
		return s;
	}

	public final Sprite spawn(Scene scene, int slot) {
		engine = scene;
		this.slot = slot;
		return this;
	}

	public void init() {
		setAction(0);
		velocityX = velocityY = layer = motionState = 0;
		paused = active = false;
	}

	public void init(int x, int y, int action, int param) {
		placeAt(action, x, y);
	}

	/** s: [0] pool, [1..2] x, [3..4] y, [5] facing (1 left), [6] typeId, [7] param. */
	public final void initFromScript(byte[] s) {
		typeId = s[6] & 0xFF;
		init(((s[1] & 0xFF) << 8) | (s[2] & 0xFF), ((s[3] & 0xFF) << 8) | (s[4] & 0xFF),
				s[5] != 0 ? Integer.MIN_VALUE : 0, s.length > 7 ? s[7] & 0xFF : 0);
		active = true;
	}

	private int framesOf(int action) {
		if(animation == null) {
			animation = AnimationData.get(mode);
		}
		if(animationFrames == null && animation != null) {
			animationFrames = new int[animation.actionCount()];
			for(int i = 0; i < animationFrames.length; i++) {
				animationFrames[i] = animation.frameCount(i);
			}
		}
		return animationFrames != null && action < animationFrames.length ? animationFrames[action] : 1;
	}

	/** The action may carry the facing in its top bit. Also sets the hit box to the frame size. */
	public final void setAction(int action) {
		phase = action & 0x0FFFFFFF;
		facing = action & 0x80000000;
		frame = 0;
		frameCount = framesOf(phase);
		hitX1 = animation != null ? animation.getWidth() / 2 : 0;
		hitX0 = -hitX1;
		hitY0 = animation != null ? -animation.getHeight() : 0;
		hitY1 = 0;
	}

	public final void placeAt(int action, int px, int py) {
		setAction(action);
		refX = x = px << 10;
		refY = y = baseY = py << 10;
	}

	public final boolean isFinished() {
		return frame >= frameCount - 1;
	}

	/** Idle and walk loop; every other action holds its last frame. */
	public final void animate() {
		frameCount = framesOf(phase);
		if(frame < frameCount - 1) {
			frame++;
		} else if(phase <= 1) {
			frame = 0;
		}
	}

	public void act() {
	}

	public void update() {
		x += velocityX;
		y += velocityY;
		if(velocityY > 0 && this instanceof Fighter) {
			// a falling effect lands on its ground line
			int ground = ((Fighter) this).groundY;
			if(y >= ground && y - velocityY < ground) {
				y = ground;
				velocityY = 0;
			}
		}
		baseY = y;
		animate();
	}

	public void paint(Graphics g, int offX, int offY) {
		framesOf(phase);
		if(animation != null) {
			animation.draw(g, (x >> 10) - offX, (y >> 10) - offY + 32, phase | facing, frame, 0);
		}
	}

	public boolean isHighlighted() {
		return this == hero || mode == 31 && ((Fighter) this).target == hero;
	}

	public final void stop() {
		active = false;
		if(Scene.actors != null && slot >= 0 && slot < Scene.actors.length && Scene.actors[slot] == this) {
			Scene.current.releaseActor(slot);
		}
	}

	public boolean isAlive() {
		return false;
	}

	public boolean isEnemy() {
		return false;
	}

	public final boolean canRespawn() {
		return slot >= Scene.actorCount;
	}

	public final void deactivate() {
		active = false;
		if(Scene.actors != null && slot < Scene.actors.length && Scene.actors[slot] == this) {
			Scene.current.removeActor(slot);
		}
	}

	public final void afterDraw() {
		attached = 0;
	}

	public final int getDrawDepth() {
		return baseY;
	}

	public final boolean intersects(int left, int top, int right, int bottom) {
		return x >> 10 >= left && x >> 10 <= right && y >> 10 >= top && y >> 10 <= bottom;
	}

	/** u's foot point inside this frame's width widened by range px, depths within 16 px. */
	public final boolean inRange(Unit u, int range) {
		int dx = Math.abs(u.x - x) >> 10;
		return dx <= hitX1 + range && Math.abs(u.baseY - baseY) <= 16384;
	}

	/** A pool effect on the target: mode 31 then follows it. Nothing when the pool is full. */
	public final void playEffect(int kind, int pool, Unit target) {
		Fighter f = (Fighter) Scene.current.spawnActor(pool, -1);
		if(f != null) {
			f.placeAt(kind | target.facing, target.x >> 10, target.y >> 10);
			f.target = target;
			f.state = 20;
			f.active = true;
			for(int i = 0; i < target.effects.length; i++) {
				if(target.effects[i] == null || !target.effects[i].active) {
					target.effects[i] = f;
					break;
				}
			}
		}
	}

	/** This hit box overlaps an alive enemy standing within 20 px of depth. */
	public final boolean hasTarget() {
		if(hitX0 == hitX1 || Scene.actors == null) {
			return false;
		}
		int px = x >> 10;
		int py = y >> 10;
		for(int i = 0; i < Scene.actors.length; i++) {
			Sprite a = Scene.actors[i];
			if(a != null && a != this && a.isAlive() && a.baseY - baseY <= 20480 && baseY - a.baseY <= 20480
					&& a.hitTest(px + hitX0, py + hitY0, px + hitX1, py + hitY1)) {
				return true;
			}
		}
		return false;
	}

	public final boolean isBlocked() {
		TileMap map = Scene.current.getMap();
		return map != null && (x < 0 || y < 0 || x >> 10 > map.getWidth() || y >> 10 > map.getHeight());
	}

	/** The absolute px rectangle meets this body: a third of the frame width each side, frame height up. */
	public final boolean hitTest(int x0, int y0, int x1, int y1) {
		int w = animation == null ? -1 : animation.getWidth() / 3;
		return w >= 0 && x0 <= (x >> 10) + w && x1 >= (x >> 10) - w && y0 <= y >> 10 && y1 >= (y >> 10) - animation.getHeight();
	}
}
