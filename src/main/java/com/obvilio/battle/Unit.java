package com.obvilio.battle;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.Engine;
import com.obvilio.engine.GameEngine;
import com.obvilio.engine.TileMap;
import com.obvilio.util.DrawUtil;

/**
 * A fighting unit: the hero (pool 0) and, through GameConfig, the enemies. Actions: 0 idle, 1 walk,
 * 2..4 combo attacks, 5 rage attack, 6 cast, 7 level up, 9 hurt, 10 frozen, 11 stunned, 12 fall.
 */
public class Unit extends Sprite {
	public int hp, maxHp, attack, defense, level, exp, expBase, expNext, statPoints, skill, skillCharge, rage;
	public int[] gold = new int[1];
	/** 0 strength, 1 vitality, 2 intellect, 3 merit, 4 kills, 5 rank index. */
	public int[] stats = new int[6];
	public int[] guards = new int[12];
	public int guardTotal;
	/** 0 weapon, 1 treasure, 2 armour worn, 3..14 bag. */
	public GeneralEntry[] items = new GeneralEntry[15];
	public String rankName;
	public boolean raging, powerUp, guardUp, levelingUp, showEffect, hurt, invincible, alive, levelCleared;
	public int powerUpTime, guardUpTime;
	public int comboCount, comboTimer, pushX, pushY, idleAction, moveMode;
	public FloatingText[] floatingTexts = new FloatingText[5];
	public Sprite[] effects = new Sprite[4];

	private static final SkillInfo skillInfo = new SkillInfo();
	/** The scripted walk target (moveTo). */
	private int moveX, moveY;
	/** The current attack has dealt its blow. */
	boolean struck;

	public Unit(int id, Engine owner) {
		super(id, owner);
	}

	public void init(int x, int y, int action, int param) {
		placeAt(action, x, y);
		velocityX = velocityY = pushX = pushY = moveMode = motionState = comboCount = comboTimer = 0;
		hurt = levelingUp = raging = showEffect = invincible = false;
		if(mode == 0 && hp <= 0) {
			updateStats(true);
		}
		alive = true;
	}

	/** The hero: arrows walk, 5 attacks (combo A, B, C; the rage attack once rage is full). */
	public void act() {
		if(levelingUp) {
			return;
		}
		GameEngine keys = engine.getCamera();
		boolean fire = (keys.getKeyPressed() & 16) != 0;
		if(raging && --rage <= 0) {
			rage = 0;
			raging = showEffect = invincible = false;
		}
		if(comboTimer > 0) {
			comboTimer--;
		}
		if(busy()) {
			return;
		}
		if(phase >= 2 && phase <= 5) {
			if(readyToStrike()) {
				int hits = 0, strike = phase;
				for(int i = 0; i < Scene.actors.length; i++) {
					Sprite a = Scene.actors[i];
					if(a != null && a.isAlive() && reaches((Unit) a, strike == 5 ? 60 : Fighter.attackRanges[strike - 2], strike == 5)) {
						int damage = attack > ((Unit) a).defense ? attack - ((Unit) a).defense : 1;
						((Unit) a).hurt(damage * (powerUp ? 2 : 1) * (raging ? 3 : 1), this, strike >= 4 ? 2 : 1);
						hits++;
					}
				}
				skillCharge += hits * (5 + stats[2] / 2);
				addPower(raging ? 0 : hits * 4);
				if(hits > 0 && strike >= 4) {
					Scene.setSlowMotion(3, 1);
				}
			}
			if(fire && phase < 4 && frame * 2 >= frameCount - 1) {
				attack(true);
			} else if(isFinished()) {
				comboTimer = 8;
				changeAction(0, idleAction, facing);
			}
		} else if(!GameConfig.storyMode && skillCharge >= getSkillMax(skill)) {
			skillCharge = 0;
			castMagic(skill);
		} else if(fire) {
			attack(false);
		} else {
			int held = keys.getKeyState();
			int dx = (held >> 1 & 1) - (held & 1);
			int dy = (held >> 3 & 1) - (held >> 2 & 1);
			int speed = raging && GameConfig.playerDashSpeed > 0 ? GameConfig.playerDashSpeed : GameConfig.playerSpeed;
			speed = speed > 0 ? speed : 4 << 10;
			velocityX = dx * speed;
			velocityY = dy * speed * 2 / 3;
			facing = dx < 0 ? Integer.MIN_VALUE : dx > 0 ? 0 : facing;
			play(dx != 0 || dy != 0 ? 1 : idleAction);
		}
	}

	private void attack(boolean chained) {
		velocityX = velocityY = 0;
		if(rage >= 100 && !raging) {
			raging = showEffect = invincible = true;
			Scene.setFlash(4, 0xFFFFFF);
		}
		comboCount = raging ? 0 : chained || comboTimer > 0 ? (comboCount + 1) % 3 : 0;
		setAction((raging ? 5 : 2 + comboCount) | facing);
		struck = false;
	}

	/** True once per attack, at its middle frame. */
	final boolean readyToStrike() {
		boolean now = !struck && frame * 2 >= frameCount - 1;
		struck |= now;
		return now;
	}

	/** u stands within range px in front (or on either side) and within 20 px of depth. */
	final boolean reaches(Unit u, int range, boolean around) {
		int dx = (u.x - x) >> 10;
		dx = facing != 0 || around && dx < 0 ? -dx : dx;
		return u.phase < 9 && dx >= -10 && dx <= range && u.baseY - baseY <= 20480 && baseY - u.baseY <= 20480;
	}

	/** Sets the action only when it changes, so loops keep running. */
	final void play(int action) {
		if(phase != action) {
			setAction(action | facing);
		}
	}

	static int random(int n) {
		return (DrawUtil.random.nextInt() >>> 1) % n;
	}

	/**
	 * Knockback, scripted walks and the actions that cannot be steered (cast, level up, hurt,
	 * frozen, stunned, fall). True while the unit is not free to act.
	 */
	final boolean busy() {
		x += pushX;
		y += pushY;
		pushX -= pushX > 0 ? Math.min(pushX, 1024) : Math.max(pushX, -1024);
		pushY -= pushY > 0 ? Math.min(pushY, 1024) : Math.max(pushY, -1024);
		if(moveMode == 1) {
			x = timer <= 1 ? moveX : approach(x, moveX, velocityX);
			baseY = y = timer <= 1 ? moveY : approach(y, moveY, velocityY);
			return true;
		}
		if(phase < 6 || phase == 8 || phase > 12) {
			return false;
		}
		velocityX = velocityY = 0;
		if(phase == 10 || phase == 11 ? --timer <= 0 : isFinished() && (phase != 12 || hp > 0)) {
			changeAction(0, idleAction, facing);
		} else if(phase == 12 && isFinished()) {
			if(mode != 0) {
				if(++timer > 8) {
					stop();
				}
			} else if(motionState == 0) {
				// the hero is down: once, the defeat screen with its countdown
				motionState = 1;
				GameStage.state = 19;
				Scene.current.getGame().startCountdown();
			}
		}
		return true;
	}

	private static int approach(int v, int target, int step) {
		step = step < 0 ? -step : step;
		return v < target ? (target - v < step ? target : v + step) : (v - target < step ? target : v - step);
	}

	/** Moves, then keeps the foot point on the map and inside the walkable band y 120..250. */
	public void update() {
		if(levelingUp) {
			return;
		}
		if(moveMode == 1) {
			animate();
			return;
		}
		super.update();
		TileMap map = Scene.current.getMap();
		if(map != null) {
			int maxX = map.getWidth() - 8 << 10;
			int maxY = Math.min(map.getHeight(), 250) << 10;
			x = x < 8192 ? 8192 : x > maxX ? maxX : x;
			baseY = y = y < 122880 ? 122880 : y > maxY ? maxY : y;
		}
	}

	/**
	 * Not while invincible or already in an action >= 9, except the unit's own blow (the
	 * countdown). An ice ball (Fighter state 19) freezes, fire (20) stuns.
	 */
	public void hurt(int damage, Sprite source, int kind) {
		if(hp <= 0 || source != this && (invincible || phase >= 9)) {
			return;
		}
		damage = guardUp && damage > 1 ? damage / 2 : damage;
		hp -= damage;
		hurt = true;
		comboCount = velocityX = velocityY = 0;
		GameEngine camera = engine.getCamera();
		hero.getPopup().show("-" + damage, (x >> 10) - (camera.x >> 10) + 2, (y >> 10) - (camera.y >> 10) - 5);
		if(source != this) {
			facing = source.x > x ? 0 : Integer.MIN_VALUE;
			pushX = (source.x > x ? -1 : 1) * (hp <= 0 ? 6144 : kind == 1 ? 2048 : 5120);
			pushY = source.baseY > baseY ? -1024 : source.baseY < baseY ? 1024 : 0;
		}
		addPower(mode == 0 ? 3 : 0);
		int state = source instanceof Fighter ? ((Fighter) source).state : 0;
		if(hp <= 0) {
			hp = timer = 0;
			alive = raging = showEffect = false;
			setAction(12 | facing);
			if(mode == 0) {
				Scene.setFlash(6, 0xFF0000);
			}
		} else if(state == 19 || state == 20) {
			timer = state == 19 ? 45 : 30;
			pushX = pushY = 0;
			setAction((state == 19 ? 10 : 11) | facing);
		} else {
			setAction(9 | facing);
		}
	}

	public final void addLife(int n) {
		hp = Math.min(hp + n, maxHp);
	}

	public final void addPower(int n) {
		rage = Math.min(rage + n, 100);
	}

	/** A free popup slot; when all five are live the one closest to its end is reused. */
	public final FloatingText getPopup() {
		int pick = 0;
		for(int i = 0; i < floatingTexts.length; i++) {
			if(floatingTexts[i] == null || floatingTexts[i].lifetime <= 0) {
				pick = i;
				break;
			}
			pick = floatingTexts[i].lifetime < floatingTexts[pick].lifetime ? i : pick;
		}
		FloatingText t = new FloatingText();
		t.style = pick;
		return floatingTexts[pick] = t;
	}

	public final int findSlot(int kind) {
		for(int i = 3; i < items.length; i++) {
			if(!items[i].owned) {
				return i;
			}
		}
		return -1;
	}

	/** Wears the bag item (swapping with the worn one); a scroll raises its stat by 5 instead. */
	public final void equip(int slot) {
		GeneralEntry e = items[slot];
		int worn = e.slotOf();
		if(e.owned && worn < 0) {
			stats[24 - e.kind] += 5;
			e.owned = false;
		} else if(e.owned && worn != slot) {
			items[slot] = items[worn];
			items[worn] = e;
		}
		updateStats(false);
	}

	/** Worn items add their attributes: attack, defense, hp. */
	public final void updateStats(boolean full) {
		attack = 5 + 2 * level + stats[0];
		defense = level + stats[1] / 5;
		maxHp = 90 + 10 * level + 5 * (stats[1] - 10);
		for(int i = 0; i < 3; i++) {
			if(items[i] != null && items[i].owned) {
				attack += items[i].attributes[0];
				defense += items[i].attributes[1];
				maxHp += items[i].attributes[2];
			}
		}
		hp = full || hp > maxHp ? maxHp : hp;
	}

	/** A fresh hero for a new game. */
	public final void restore() {
		level = 1;
		exp = expBase = statPoints = skillCharge = rage = gold[0] = 0;
		expNext = 100;
		stats[0] = stats[1] = stats[2] = 10;
		stats[3] = stats[4] = stats[5] = 0;
		for(int i = 0; i < items.length; i++) {
			items[i] = new GeneralEntry();
		}
		guards[0] = skill = -1;
		guardTotal = 1;
		rankName = "偏将军";
		raging = powerUp = guardUp = levelingUp = showEffect = hurt = invincible = levelCleared = false;
		powerUpTime = guardUpTime = comboCount = comboTimer = pushX = pushY = idleAction = moveMode = 0;
		alive = true;
		updateStats(true);
	}

	public final void learnMagic(int id) {
		for(int i = 0; i < guardTotal; i++) {
			if(guards[i] == id) {
				return;
			}
		}
		if(guardTotal < guards.length) {
			guards[guardTotal++] = id;
		}
	}

	public final int guardCount() {
		return guardTotal;
	}

	public final String getName(int i) {
		return info(guards[i]).name;
	}

	public final String getIconId(int i) {
		return info(guards[i]).description;
	}

	public final int getSlotOf(int i) {
		return guards[i];
	}

	public final int guardFrame(int i) {
		return 37 + SkillInfo.getCategory(guards[i]);
	}

	public final int getSkillMax(int skill) {
		return Math.max(10, info(skill).cooldown * 10);
	}

	/** SkillInfo for the id; an id it does not know gets empty texts. */
	private static SkillInfo info(int id) {
		skillInfo.name = skillInfo.description = "";
		skillInfo.cooldown = 1;
		skillInfo.setSkill(id);
		return skillInfo;
	}

	/**
	 * Spawns the skill's effects with target = this (Fighter then hurts the other side): -1/7/8
	 * blade waves, 1/9/10 swords, 4/5/11..14 fire stones, 3/18 heal, 19 ice ball, 20 fire column.
	 */
	public final void castMagic(int magic) {
		int dir = facing != 0 ? -1 : 1;
		int px = x >> 10;
		int py = y >> 10;
		setAction(6 | facing);
		velocityX = velocityY = 0;
		switch(magic) {
		case 3:
		case 18:
			for(int i = 0; i < Scene.actors.length; i++) {
				Sprite a = Scene.actors[i];
				int dx = (a == null ? 0 : a.x - x) >> 10, dy = (a == null ? 0 : a.y - y) >> 10;
				if(a == this || magic == 3 && a instanceof Unit && a.active && a.isEnemy() == isEnemy() && dx * dx + dy * dy <= 2500) {
					((Unit) a).addLife(magic == 18 ? 100 : 60);
					playEffect(1, 31, (Unit) a);
				}
			}
			break;
		case 1:
		case 9:
		case 10:
			for(int i = 0; i < (magic == 1 ? 6 : magic == 9 ? 8 : 7); i++) {
				Sprite foe = magic == 10 ? foe(i) : null;
				int tx = magic == 9 ? px + Fighter.positions[i][0] : foe != null ? foe.x >> 10 : magic == 1 ? px + dir * (30 + 25 * i) : px + random(200) - 100;
				int ty = magic == 9 ? py + Fighter.positions[i][1] : foe != null ? foe.y >> 10 : magic == 1 ? py : py + random(60) - 30;
				int drop = 150 + (magic == 9 ? Fighter.positions[i][2] : 0);
				if(launch(18, 4, tx, ty - drop, ty, 0, drop, magic) && !isEnemy()) {
					// pool 18 only plays its fall (Fighter ignores its state), so the blow lands here
					for(int n = 0; n < Scene.actors.length; n++) {
						Sprite a = Scene.actors[n];
						if(a != null && a.isAlive() && (a.x >> 10) - tx <= 25 && tx - (a.x >> 10) <= 25 && (a.baseY >> 10) - ty <= 20 && ty - (a.baseY >> 10) <= 20) {
							((Unit) a).hurt(10 + (attack > ((Unit) a).defense ? 3 * (attack - ((Unit) a).defense) : 10), this, 2);
						}
					}
				}
			}
			break;
		case 4:
		case 5:
		case 11:
		case 12:
		case 13:
		case 14:
			for(int i = 0; i < (magic == 5 ? 5 : magic == 11 ? 3 : magic == 12 ? 12 : 1); i++) {
				Sprite foe = magic == 12 ? null : foe(i);
				int tx = magic == 12 ? px + random(240) - 120 : foe != null ? foe.x >> 10 : px + dir * (60 + 30 * i);
				int ty = magic == 12 ? py + random(80) - 40 : foe != null ? foe.y >> 10 : py + 10 * (i % 3 - 1);
				launch(34, 0, tx, ty - 160, ty, 0, 160, magic);
			}
			break;
		case 19:
		case 20:
			launch(21, 0, px + dir * 40, py, py, magic == 19 ? dir * 3072 : 0, 0, magic);
			break;
		default:
			for(int i = 0; i < (magic == 8 ? 3 : 1); i++) {
				int ty = py + (magic == 8 ? 16 * (i - 1) : 0);
				launch(22, 0, px + dir * 20, ty, ty, dir * 8192, 0, magic == 7 || magic == 8 ? magic : -1);
			}
		}
	}

	/** The i-th living unit of the other side, or null. */
	private Sprite foe(int i) {
		for(int n = 0; n < Scene.actors.length; n++) {
			Sprite a = Scene.actors[n];
			if(a instanceof Unit && a.active && ((Unit) a).hp > 0 && a.isEnemy() != isEnemy() && i-- == 0) {
				return a;
			}
		}
		return null;
	}

	/** One effect from the pool; with drop > 0 it falls drop px onto ground in about 10 frames. */
	private boolean launch(int pool, int action, int px, int py, int ground, int vx, int drop, int state) {
		Fighter f = (Fighter) Scene.current.spawnActor(pool, -1);
		if(f != null) {
			f.placeAt(action | facing, px, py);
			f.groundY = ground << 10;
			f.velocityX = vx;
			f.velocityY = drop > 0 ? (drop << 10) / 10 + 1 : 0;
			f.state = state;
			f.target = this;
			f.active = true;
		}
		return f != null;
	}

	public final void changeAction(int moveMode, int action, int facing) {
		this.moveMode = moveMode;
		motionState = 0;
		hurt = false;
		setAction((action & 0x0FFFFFFF) | (facing & 0x80000000));
	}

	/** Walks toward the fixed-point point; returns the frames the script should wait. */
	public final int moveTo(int tx, int ty) {
		int speed = this instanceof GameConfig ? ((GameConfig) this).speed : GameConfig.playerSpeed;
		int dx = tx - x;
		int dy = ty - y;
		int steps = Math.max(Math.abs(dx), Math.abs(dy)) / (speed > 0 ? speed : 3 << 10) + 1;
		moveX = tx;
		moveY = ty;
		velocityX = dx / steps;
		velocityY = dy / steps;
		changeAction(1, 1, dx < 0 ? Integer.MIN_VALUE : dx > 0 ? 0 : facing);
		return steps + 1;
	}

	/** The rage aura: a pulsing ring around the hero and one at its feet. */
	public final void drawEffect(Graphics g) {
		GameEngine camera = engine.getCamera();
		int sx = (x >> 10) - (camera.x >> 10);
		int sy = (y >> 10) - (camera.y >> 10) + 32;
		int w = hitX1 + 10;
		int h = 10 - hitY0;
		int pulse = GameStage.counter % 4;
		g.setClip(0, 32, 240, 256);
		g.setColor(pulse % 2 == 0 ? 0xFF6000 : 0xFFD040);
		g.drawArc(sx - w - pulse, sy - h - pulse, 2 * (w + pulse), h + 8 + 2 * pulse, 0, 360);
		g.setColor(0xFF2000);
		g.drawArc(sx - w, sy - 6, 2 * w, 12, 0, 360);
		g.setClip(0, 0, 240, 320);
	}

	/** Exp for the hero; each level reached (max 22) adds 3 stat points and plays action 7. */
	final void gainExp(int n) {
		int before = level;
		exp += hp > 0 ? n : 0;
		while(exp >= expNext && level < 22) {
			level++;
			statPoints += 3;
			expBase = expNext;
			expNext += 50 + 50 * level;
		}
		exp = Math.min(exp, level >= 22 ? expNext : exp);
		if(level > before) {
			updateStats(true);
			if(!levelingUp) {
				levelingUp = GameConfig.storyMode = true;
				velocityX = velocityY = pushX = pushY = 0;
				setAction(7 | facing);
				// Scene.render animates and ends it; motionState 1 keeps the story freeze from doing so too
				motionState = 1;
			}
		}
	}
}
