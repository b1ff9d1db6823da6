/*
 * A sprite run by numeric state and phase fields. update() pins it beside target in mode 31 and
 * stops some states on landing or when far from (refX, refY), then calls Sprite.update(). act()
 * advances each state's phases, ending on a finished animation, a spent timer or a landing, where
 * a phase-3 landing spawns four state-22 pieces. While GameConfig.aiEnabled is false,
 * chooseTarget() and attack() hit-test victims and deal damage set by state and by target's attack
 * against their defense.
 */
package com.obvilio.battle;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.Engine;

public final class Fighter extends Sprite {
	public static final int[][] positions;
	public static final int[] attackRanges;

	public int state;
	public int groundY;
	/**
	 * Must be non-null in mode 31 and in states 23 and 24, which read it; attack() adds to damage
	 * from its attack stat.
	 */
	public Unit target = null;
	private static final int[][] splashOffsets;
	
	public Fighter(int id, Engine owner) {
		super(id, owner);
	}
	
	public final void paint(Graphics g, int offsetX, int offsetY) {
		super.paint(g, offsetX, offsetY);
	}
	
	public final void update() {
		if(mode == 31) {
			// Positions carry 10 fraction bits, so 4096 is 4 units: left of target when its facing
			// is Integer.MIN_VALUE, right otherwise.
			x = target.x + (target.facing == Integer.MIN_VALUE?-4096 : 4096);
			y = target.y;
			attached = 1;
		} else if(state == 21 && y >= groundY) {
			stop();
			Scene.helpers[0] = null;
		}
		
		// Each axis is tested alone, giving a square of 399360 (390 << 10) around refX, refY.
		if((refX - x > 399360)
				|| (refX - x < -399360)
				|| (refY - y > 399360)
				|| (refY - y < -399360)) {
			switch(state) {
			case -1:
			case 7:
			case 8:
			case 15:
			case 16:
			case 19:
			case 25:
				stop();
				break;
			}
		} else {
			switch(state) {
			case -1:
			case 7:
			case 8:
				if(hasTarget() || isBlocked()) {
					stop();
				}
				break;
			}
		}
		super.update();
	}
	
	public final void act() {
		// Modes 18 and 31 only play their animation out; the return skips state logic and
		// targeting.
		if(mode == 18 || mode == 31) {
			if(isFinished()) {
				frame = frameCount - 1;
				stop();
			}
			return;
		}
		
		// States 20, 22 and 24 don't return, so they still reach chooseTarget() at the end.
		if(state == 20) {
			if(isFinished()) {
				frame = frameCount - 1;
				stop();
			}
		} 
		if(state == 24) {
			// Rides one unit below the target until the target's phase leaves 10.
			x = target.x;
			y = target.y + 1024;
			if(target.phase != 10) {
				frame = frameCount - 1;
				stop();
			}
		}
		if(state == 22) {
			timer--;
			if(timer <= 0) {
				stop();
				Scene.helpers[0] = null;
			}
		}
		
		if(state == 23) {
			timer--;
			switch(phase) {
			case 0:
				if(isFinished()) {
					setAction(1 | target.facing);
				}
				break;
			case 1:
				if(timer <= 0 || target.phase != 11) {
					setAction(2 | target.facing);
				}
				break;
			case 2:
				if(isFinished()) {
					frame = frameCount - 1;
					stop();
				}
				break;
			}
			return;
		}
		
		if(state == 1 || state == 9 || state == 10) {
			switch(phase) {
			case 4:
				// Falling ends when y reaches groundY; phase 5 then checks for hits until its
				// animation ends.
				if(y >= groundY) {
					waitTimer = 0;
					setAction(5);
				}
				break;
			case 5:
				if(!GameConfig.aiEnabled) {
					chooseTarget();
				}
				
				if(isFinished()) {
					stop();
					frame = frameCount - 1;
				}
				break;
			}
			
			return;
		}
		
		if(state == 14 || state == 4 || state == 5 || state == 11 || state == 12 || state == 13) {
			switch(phase) {
			case 0:
			case 2:
				if(y >= groundY) {
					waitTimer = 0;
					// State 4 lands into phase 1; the rest land into phase 3, whose end spawns the
					// pieces.
					if(state == 4) {
						setAction(1);
					} else {
						setAction(3);
					}
				}
				break;
			case 1:
				if(!GameConfig.aiEnabled) {
					chooseTarget();
				}
				
				if(isFinished()) {
					stop();
					frame = frameCount - 1;
				}
				break;
			case 3:
				if(!GameConfig.aiEnabled) {
					chooseTarget();
				}
				
				if(isFinished()) {
					// splits into four short-lived pieces around the landing point
					int centerX = x >> 10;
					int centerY = y >> 10;
					// spawner may return null, so fewer than four pieces can appear. Each piece
					// lasts 20 act() ticks in state 22 before clearing Scene.helpers[0].
					for(int i = 0; i < 4; i++) {
						Fighter piece = (Fighter)engine.spawnActor(19, -1);
						if(piece != null) {
							piece.placeAt(0, centerX + splashOffsets[i][0], centerY + splashOffsets[i][1]);
							piece.groundY = piece.y;
							piece.active = true;
							piece.state = 22;
							piece.timer = 20;
							piece.target = target;
						}
					}
					stop();
					frame = frameCount - 1;
				}
			}
			
			return;
		}
		
		if(!GameConfig.aiEnabled) {
			chooseTarget();
		}
	}
	
	private void chooseTarget() {
		if(target == Sprite.hero) {
			for(int i = 0; i < Scene.actors.length; ++i) {
				if(Scene.actors[i] != null && Scene.actors[i].isAlive()) {
					attack((Unit)Scene.actors[i]);
				}
			}
		} else if(Sprite.hero.alive) {
			attack(Sprite.hero);
		}
	}
	
	/**
	 * self is the victim. Example: state 7 gives 20, and a mode-0 target with attack 40 against
	 * defense 25 adds 3 × 15, so hurt() gets 65.
	 */
	private void attack(Unit self) {
		if(self.phase >= 9) {
			return;
		}
		
		boolean hurtOther = false;
		// A hit box with zero width or height never hits; its offsets are whole units added to x
		// >> 10 and y >> 10.
		if(hitX0 != hitX1 && hitY0 != hitY1) {
			int left = hitX0 + (x >> 10);
			int right = hitX1 + (x >> 10);
			int top = hitY0 + (y >> 10);
			int bottom = hitY1 + (y >> 10);
			if(mode == 24) {	// mode 24 compares depth by groundY instead of baseY
				if(groundY - self.baseY > 20480 || groundY - self.baseY < -20480) {
					return;
				}
				
				hurtOther = self.hitTest(left, top, right, bottom);
			} else {
				// Victims more than 20480 (20 units) away in depth, either way, are skipped.
				if(baseY - self.baseY > 20480 || baseY - self.baseY < -20480) {
					return;
				}
				
				hurtOther = self.hitTest(left, top, right, bottom);
			}
		}
		
		if(hurtOther) {
			// Unlisted states deal 5; states 15, 16, 21 and 25 also deal 5 but end this sprite on
			// the hit.
			int damage = 5;
			switch(state) {
			case 1:
			case 9:
			case 10:
				damage = 10;
				break;
			case 7:
				damage = 20;
				break;
			case 8:
				damage = 30;
				break;
			case 22:
				damage = 3;
				break;
			case -1:
				damage = 10;
				break;
			case 15:
			case 16:
			case 21:
			case 25:
				frame = frameCount - 1;
				stop();
				break;
			}
			
			if(target != null) {
				if(target.mode == 0) {
					damage += target.attack > self.defense?(3 * (target.attack - self.defense)):10;
				} else {
					damage += target.attack > self.defense?5:0;
				}
			}
			
			self.hurt(damage, this, 3);
		}
	}

	static {
		positions = new int[][] {{0, -40, -40}, {-30, -20, -20}, 
				{-50, 0, 0}, {-30, 20, 20}, {0, 40, 40},
				{30, 20, 60}, {50, 0, 80},
				{30, -20, 100}};
		splashOffsets = new int[][] {{-20, 0}, {20, 0}, {0, -15}, {0, 15}};
		attackRanges = new int[]{30, 40, 50, 15};
	}
	
	
}
