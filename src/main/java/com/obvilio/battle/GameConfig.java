package com.obvilio.battle;

import com.obvilio.common.Resources;
import com.obvilio.engine.Engine;

/**
 * An enemy (pools 3..11); typeId 0 soldier, 1 officer, 2 boss. The statics are the game-wide
 * switches and the speeds GameStage reads from param.bin (fixed point).
 */
public final class GameConfig extends Unit {
	public static boolean storyMode, aiEnabled;
	public static int playerSpeed, playerDashSpeed, soldierSpeed, soldierDashSpeed, bossSpeedX, bossSpeedY,
			bossChargeSpeed, bossDashSpeed;

	public int hpLag, shieldWidth, stance, speed;
	/** Pickup rewards (ItemEffect typeId) per enemy type: small gold and life, potions and buffs, gear. */
	private static final int[][] DROPS = {{12, 13, 12, 4, 4, 10}, {4, 5, 8, 9, 3, 11}, {3, 3, 3, 7, 6, 1}};
	/** Has seen the hero (or been hit) and now chases it. */
	private boolean engaged;

	public GameConfig(int id, Engine owner) {
		super(id, owner);
	}

	/** Enemy i of a wave event: beside the event point on the side away from the hero. */
	public final void initWave(byte[] event, int i) {
		int ex = Resources.readInt(event, 2, 2);
		int side = (hero.x >> 10) < ex ? 1 : -1;
		typeId = Resources.readInt(event, 24, 1);
		init(ex + side * 30 * i, Resources.readInt(event, 4, 2) + 12 * i, side > 0 ? Integer.MIN_VALUE : 0, 0);
		engaged = true;
		active = true;
	}

	public final void init(int x, int y, int action, int param) {
		super.init(x, y, action, param);
		int grow = hero == null ? 0 : hero.level - 1;
		typeId = typeId > 2 ? 2 : typeId;
		maxHp = hp = (typeId == 0 ? 30 : typeId == 1 ? 80 : 300) + grow * (typeId == 0 ? 4 : typeId == 1 ? 8 : 25);
		attack = (typeId == 0 ? 8 : typeId == 1 ? 14 : 22) + grow;
		defense = typeId == 0 ? 2 : typeId == 1 ? 5 : 8;
		speed = typeId == 0 ? soldierSpeed : typeId == 1 ? soldierDashSpeed : bossSpeedX;
		speed = speed > 0 ? speed : (2 + typeId % 2) << 10;
		hpLag = hp * 202 / 300;
		shieldWidth = defense * 6;
		stance = 0;
		waitTimer = 15;
		engaged = false;
	}

	public final void act() {
		waitTimer -= waitTimer > 0 ? 1 : 0;
		if(busy()) {
			return;
		}
		Unit h = hero;
		int range = Fighter.attackRanges[typeId];
		if(phase >= 2 && phase <= 5) {
			if(readyToStrike() && h.hp > 0 && reaches(h, range + 10, false)) {
				h.hurt(attack > h.defense ? attack - h.defense : 1, this, phase == 4 ? 2 : 1);
			}
			if(isFinished()) {
				velocityX = 0;
				waitTimer = typeId == 0 ? 30 : typeId == 1 ? 22 : 16;
				changeAction(0, idleAction, facing);
			}
			return;
		}
		int dx = (h.x - x) >> 10;
		// each enemy keeps its own lane beside the hero's depth, so a crowd does not stack up
		int dy = ((h.baseY - baseY) >> 10) + (slot % 3 - 1) * 6;
		int adx = Math.abs(dx);
		engaged |= adx < 180 || hp < maxHp;
		velocityX = velocityY = 0;
		if(h.hp <= 0 || !h.active || !engaged) {
			play(0);
			return;
		}
		facing = dx < 0 ? Integer.MIN_VALUE : 0;
		if(adx <= range && dy <= Fighter.attackRanges[3] && dy >= -Fighter.attackRanges[3]) {
			if(waitTimer > 0) {
				play(0);
				return;
			}
			setAction((2 + (typeId == 2 ? random(3) : typeId)) | facing);
			struck = false;
			if(phase == 4 && typeId == 2) {
				// the boss lunges with its heaviest blow
				velocityX = (dx < 0 ? -1 : 1) * (bossChargeSpeed > 0 ? bossChargeSpeed : speed * 2);
			}
			return;
		}
		int sp = typeId == 2 && adx > 100 && bossDashSpeed > 0 ? bossDashSpeed : speed;
		int depthSpeed = typeId == 2 && bossSpeedY > 0 ? bossSpeedY : speed * 2 / 3;
		if(adx > range - 6) {
			velocityX = dx < 0 ? -sp : sp;
		}
		if(dy > 2 || dy < -2) {
			velocityY = (dy < 0 ? -1 : 1) * Math.min(depthSpeed, Math.abs(dy) << 10);
		}
		play(velocityX != 0 || velocityY != 0 ? 1 : 0);
	}

	/** Targeted by the boss bar; a death pays the hero and may drop a pickup. */
	public final void hurt(int damage, Sprite source, int kind) {
		int before = hp;
		super.hurt(damage, source, kind);
		if(hp < before) {
			engaged = true;
			Scene.targetMonster = this;
		}
		if(hp > 0 || before <= 0) {
			return;
		}
		int reward = typeId == 0 ? 10 : typeId == 1 ? 30 : 100;
		hero.gold[0] += reward / 2;
		hero.stats[3] += reward / 10;
		hero.stats[4]++;
		hero.gainExp(reward);
		if(random(100) < (typeId == 0 ? 25 : typeId == 1 ? 60 : 100)) {
			ItemEffect item = (ItemEffect) Scene.current.spawnActor(25, -1);
			if(item != null) {
				item.init(x >> 10, y >> 10, 0, random(22));
				item.typeId = DROPS[typeId][random(6)];
				item.active = true;
			}
		}
	}

	/** hpLag (the boss bar's trailing part) moves 2 px per call toward width. */
	public final void updateHpLag(int width) {
		hpLag += Math.max(-2, Math.min(2, width - hpLag));
		shieldWidth = Math.min(defense * 6, 190);
	}

	public final void onPlayerLevelUp() {
		attack++;
	}

	public final boolean isAlive() {
		return active && hp > 0;
	}

	public final boolean isEnemy() {
		return true;
	}
}
