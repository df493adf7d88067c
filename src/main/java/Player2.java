/*
 * Controls the player ship of a BattleCanvas: it places the ship, moves it from held keys, fires
 * bullet patterns chosen by ship type and power level, drops a bomb, and handles death and
 * respawn. The canvas is expected to call handleInput once per tick. That call counts the hit
 * timer, fires on every third frame of a 32-step cycle, advances the animation, then either reads
 * keys or respawns once the death animation ends, and finally steps the bomb. die swaps in a
 * non-looping death animation whose end leads to respawn, while paint draws a shadow, the blinking
 * ship and the rising bomb.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Player2 {
	public BattleCanvas game;
	
	// animations
	public Animation body; //动画
	public Animation bombSprite;
	
	/**
	 * Top-left x and y of the ship in pixels; fire() converts them to the bullet scale with a left
	 * shift of 4.
	 */
	public int[] position;
	public int speed; // 速度
	/**
	 * Ranges 0 to 3 and selects a case in fire(); any other value matches no case, so ship 1 then
	 * fires nothing.
	 */
	public int powerLevel;
	public int[][] bounds;
	
	/**
	 * Runs 0 to 31 and then wraps in handleInput; fire() reads it before it is incremented.
	 */
	public int frameCounter;
	/**
	 * False while the death animation plays, which blocks firing, key input and further hits.
	 */
	public boolean active;
	
	// player status
	public int lives; // 生命
	public int bombs; // 弹药
	
	/**
	 * hitTimer counts ticks since spawn; below 30 the ship blinks in paint() and die() ignores
	 * hits.
	 */
	public int hitTimer, score;
	
	public int[] bombPos = new int[2];
	/**
	 * Ticks left in the bomb animation, set to 14 at launch; a new bomb can start only at 0.
	 */
	public int bombTimer;
	
	/**
	 * game.selected must be 1 or 2, otherwise body stays null and reading its tile width below
	 * throws NullPointerException.
	 */
	public Player2(BattleCanvas battleCanvas) {
		game = battleCanvas;
		position = new int[2];
		bounds = new int[2][2];
		
		lives = 9;
		bombs = 3;
		speed = 4;
		
		powerLevel = 0;
		
		score = 0;
		
		hitTimer = 0;
		
		if (game.selected == 1) {
			body = game.player1;
		} else if (game.selected == 2) {
			body = game.player2;
		}
		bombSprite = battleCanvas.owner.getAnimation("boom");
		

		active = true;
		
		// Centres the sprite on x 88; for example, a tile width of 32 gives x 72.
		position[0] = 88 - body.tileSet.tileWidth / 2;
		position[1] = 178;
		
		bounds[0][0] = 11;
		bounds[0][1] = 11;
		
		bounds[1][0] = 9;
		bounds[1][1] = 9;
	}
	
	/**
	 * Uses the width of the current body, which is the death animation when called from
	 * handleInput, because body is reselected only afterwards.
	 */
	public final void respawn() {
		if (lives > 0) {
			lives--;
			
			powerLevel = 0;
			
			hitTimer = 0;
			
			active = true;
			
			bombs = 3;
			
			position[0] = 88 - body.tileSet.tileWidth / 2;
			position[1] = 178;
			
			if (game.selected == 1) {
				body = game.player1;
			} else if (game.selected == 2) {
				body = game.player2;
			}
			body.play(0, true);
			
			frameCounter = 0;
			
			// Clears the shots left over from the previous life.
			game.playerBullets.removeAllElements();
		} else {
			// With no lives left the ship stays inactive, so handleInput calls this again on every
			// tick and keeps setting stageCleared to 2.
			game.stageCleared = 2;
		}
	}
	
	public final void handleInput() {
		if (hitTimer < 100) {
			hitTimer++;
		}
		
		// Frames 0, 3, up to 30 qualify, which gives 11 volleys per 32-tick cycle.
		if (frameCounter % 3 == 0 && active) {
			fire();
		}
		
		body.advance(); // 动画播放
		
		if (active) {
			handleKeys();
		} else if (body.finished) {
			respawn();
		}
		
		if (frameCounter > 30) {
			frameCounter = 0;
		} else {
			frameCounter++;
		}
		
		if (bombTimer > 0) {
			bombSprite.advance();
			bombTimer--;
		}
	}
	
	/**
	 * heldAction holds one value, so at most one direction applies per tick. Sequence 0 is level,
	 * 1 banks left and 2 banks right, and a reversal passes through 0: one tick moves from 2 to 0
	 * and the next from 0 to 1.
	 */
	public final void handleKeys(){
		int action;
		if ((action = game.owner.heldAction) == Canvas.UP) {
			if (body.sequenceIndex != 0) {
				body.play(0, true);
			}
			position[1] -= speed;
		}
		if (action == Canvas.DOWN) {
			if (body.sequenceIndex != 0) {
				body.play(0, true);
			}
			position[1] += speed;
		}
		if (action == Canvas.LEFT) {
			if (body.sequenceIndex == 0) {
				body.play(1, true);
			} else if (body.sequenceIndex == 2) {
				body.play(0, true);
			}
			position[0] -= speed;
		}
		if (action == Canvas.RIGHT) {
			if (body.sequenceIndex == 1) {
				body.play(0, true);
			} else if (body.sequenceIndex == 0) {
				body.play(2, true);
			}
			position[0] += speed;
		}
		int key;
		if ((key = game.owner.pressedAction) == 1024 || key == 1025) {
			game.paused = true;
		}
		// The bomb clears all player bullets, spends one bomb and anchors the sprite 8 px right of
		// the ship.
		if (key == Canvas.FIRE && bombs > 0 && bombTimer == 0) {
			game.playerBullets.removeAllElements();
			bombs--;
			bombTimer = 14;
			bombSprite.play(1, true);
			bombPos[0] = position[0] + 8;
			bombPos[1] = position[1];
		}
		// Each out-of-range axis steps back by speed once. With speed 4, x at -2 moving left
		// becomes -6 and is pushed back to -2.
		if (position[0] < -5) {
			position[0] += speed;
		} else if (position[0] > 181 - body.tileSet.tileWidth) {
			position[0] -= speed;
		}
		if (position[1] < -5) {
			position[1] += speed;
		} else if (position[1] > 213 - body.tileSet.tileHeight) {
			position[1] -= speed;
		}
	}

	public final void paint(Graphics g) {
		// The shadow tile is drawn first so the ship covers it.
		game.sharpSprites.drawTile(g, 0, position[0] + 17, position[1] + 24);
		// draw player
		if (hitTimer > 30 || (hitTimer < 30 && hitTimer / 3 % 2 == 0)) {
			// Reached when hitTimer is above 30, or below 30 with hitTimer/3 even, so the ship
			// shows for three ticks and hides for three; at exactly 30 it is skipped for one
			// frame.
			body.draw(g, position[0], position[1]);
		}
		if (bombTimer > 0) {
			// bombTimer * 84 / 7 is 12 per tick, so the bomb sprite rises 12 px each tick.
			// Starting from y 178, it is drawn at y 204 when the cooldown is 14 and at y 48 when
			// it is 1.
			bombSprite.draw(g, bombPos[0], 36 + (bombTimer * 84 / 7) - (178 - bombPos[1]));
		}
	}
	
	/**
	 * + binds tighter than <<, so position[0] + 7 << 4 means (position[0] + 7) << 4. Ship 1 fires
	 * straight volleys that widen with power. Ship 2 fires straight up when level and diagonally
	 * with velocity (-64 or 64, -112) when banked, using bullet type 3, 4 or 5 as power rises.
	 */
	public final void fire() {
		if (game.selected == 1) {
			switch (powerLevel) {
			case 0:
				game.addPlayerBullet(0, position[0] + 7 << 4, position[1] << 4, 0, -128);
				game.addPlayerBullet(0, position[0] + 20 << 4, position[1] << 4, 0, -128);
				break;
			case 1:
				game.addPlayerBullet(0, position[0] + 5 << 4, position[1] << 4, 0, -128);
				game.addPlayerBullet(1, position[0] + 11 << 4, position[1] - 2 << 4, 0, -128);
				game.addPlayerBullet(0, position[0] + 24 << 4, position[1] << 4, 0, -128);
				break;
			case 2:
				game.addPlayerBullet(0, position[0] + 5 << 4, position[1] << 4, 0, -128);
				game.addPlayerBullet(1, position[0] + 11 << 4, position[1] - 2 << 4, 0, -128);
				game.addPlayerBullet(0, position[0] + 24 << 4, position[1] << 4, 0, -128);
				// Of the firing frames, only frame 0 is below 3, so the side shots come once per
				// cycle. At power level 3, frames 0 and 3 qualify.
				if (frameCounter < 3) {
					game.addPlayerBullet(2, position[0] - 8 << 4, position[1] + 12 << 4, -8, -64);
					game.addPlayerBullet(2, position[0] + 31 << 4, position[1] + 12 << 4, 8, -64);
				}
				break;
			case 3:
				game.addPlayerBullet(0, position[0] + 5 << 4, position[1] << 4, 0, -128);
				game.addPlayerBullet(1, position[0] + 11 << 4, position[1] - 2 << 4, 0, -128);
				game.addPlayerBullet(0, position[0] + 24 << 4, position[1] << 4, 0, -128);
				if (frameCounter < 6) {
					game.addPlayerBullet(2, position[0] - 8 << 4, position[1] + 12 << 4, -8, -64);
					game.addPlayerBullet(2, position[0] + 31 << 4, position[1] + 12 << 4, 8, -64);
				}
				break;
			}
			// Returning here means ship 1 never reaches the aimed pair below, even at power level
			// 3.
			return;
		} else {
			if (body.sequenceIndex == 0) {
				switch (powerLevel) {
				case 0:
					game.addPlayerBullet(3, position[0] + 7 << 4, position[1] << 4, 0, -128);
					game.addPlayerBullet(3, position[0] + 19 << 4, position[1] << 4, 0, -128);
					break;
				case 1:
					game.addPlayerBullet(4, position[0] + 7 << 4, position[1] << 4, 0, -128);
					game.addPlayerBullet(4, position[0] + 17 << 4, position[1] << 4, 0, -128);
					break;
				case 2:
					game.addPlayerBullet(5, position[0] + 5 << 4, position[1] << 4, 0, -128);
					game.addPlayerBullet(5, position[0] + 16 << 4, position[1] << 4, 0, -128);
					break;
				case 3:
					game.addPlayerBullet(5, position[0] + 5 << 4, position[1] << 4, 0, -128);
					game.addPlayerBullet(5, position[0] + 16 << 4, position[1] << 4, 0, -128);
					break;
				}
			} else if (body.sequenceIndex == 1) {
				switch (powerLevel) {
				case 0:
					game.addPlayerBullet(3, position[0] << 4, position[1] + 8 << 4, -64, -112);
					game.addPlayerBullet(3, position[0] + 8 << 4,   position[1] << 4, -64, -112);
					break;
				case 1:
					game.addPlayerBullet(4, position[0] << 4, position[1] + 8 << 4, -64, -112);
					game.addPlayerBullet(4, position[0] + 8 << 4, position[1] << 4, -64, -112);
					break;
				case 2:
					game.addPlayerBullet(5, position[0] << 4, position[1] + 8 << 4, -64, -112);
					game.addPlayerBullet(5, position[0] + 8 << 4, position[1] << 4, -64, -112);
					break;
				case 3:
					game.addPlayerBullet(5, position[0] << 4, position[1] + 8 << 4, -64, -112);
					game.addPlayerBullet(5, position[0] + 8 << 4, position[1] << 4, -64, -112);
					break;
				}
			} else if (body.sequenceIndex == 2) {
				switch (powerLevel) {
				case 0:
					game.addPlayerBullet(3, position[0] + 12 << 4, position[1] << 4, 64, -112);
					game.addPlayerBullet(3, position[0] + 20 << 4,   position[1] + 8 << 4, 64, -112);
					break;
				case 1:
					game.addPlayerBullet(4, position[0] + 12 << 4, position[1] << 4, 64, -112);
					game.addPlayerBullet(4, position[0] + 20 << 4,   position[1] + 8 << 4, 64, -112);
					break;
				case 2:
					game.addPlayerBullet(5, position[0] + 12 << 4, position[1] << 4, 64, -112);
					game.addPlayerBullet(5, position[0] + 20 << 4, position[1] + 8 << 4, 64, -112);
					break;
				case 3:
					game.addPlayerBullet(5, position[0] + 12 << 4, position[1] << 4, 64, -112);
					game.addPlayerBullet(5, position[0] + 20 << 4, position[1] + 8 << 4, 64, -112);
					break;
				}
			}
		}
		// at full power, also fire two shots aimed at the first enemy, or else at the boss's first part
		if (powerLevel == 3 && game.enemies.size() != 0) {
			int[] temp;
			// Aims from muzzles at x+0 and x+31, both at y+15, toward the enemy's x and y plus 11.
			// Each velocity component is the difference times 32 divided by the distance. For
			// example, xDiff1 30 and yDiff -40 give dist 50 and a velocity of (19, -25).
			int xDiff1 = (temp = (int[])game.enemies.elementAt(0))[0] + 11 - position[0];
			int xDiff2 = temp[0] + 11 - position[0] - 31;
			int yDiff = temp[1] + 11 - position[1] - 15;
			// The floor of 1 avoids division by zero when the target sits on the muzzle.
			int dist1 = Math.max(1, game.isqrt(xDiff1 * xDiff1 + yDiff * yDiff));
			int dist2 = Math.max(1, game.isqrt(xDiff2 * xDiff2 + yDiff * yDiff));
			game.addPlayerBullet(0, position[0] << 4, position[1] + 15 << 4, (xDiff1 << 5) / dist1, (yDiff << 5) / dist1);
			game.addPlayerBullet(0, position[0] + 31 << 4, position[1] + 15 << 4, (xDiff2 << 5) / dist2, (yDiff << 5) / dist2);
		} else if (powerLevel == 3 && game.boss != null) {
			// Skipped when the first part's fifth field equals 3.
			if (0 < game.boss.parts.length && game.boss.parts[0][4] != 3) {
				int xDiff1 = game.boss.parts[0][1] + 15 - position[0];
				int xDiff2 = game.boss.parts[0][1] + 15 - position[0] - 31;
				int yDiff = game.boss.parts[0][2] + 20 - position[1] - 15;
				int dist1 = Math.max(1, game.isqrt(xDiff1 * xDiff1 + yDiff * yDiff));
				int dist2 = Math.max(1, game.isqrt(xDiff2 * xDiff2 + yDiff * yDiff));
				game.addPlayerBullet(0, position[0] << 4, position[1] + 15 << 4, (xDiff1 << 5) / dist1, (yDiff << 5) / dist1);
				game.addPlayerBullet(0, position[0] + 31 << 4, position[1] + 15 << 4, (xDiff2 << 5) / dist2, (yDiff << 5) / dist2);
			}
		}
	}
	
	/**
	 * The hit is ignored while hitTimer is below 30 or the ship is already inactive.
	 */
	public final void die(){
		// Hits count only after 30 ticks of hitTimer, which caps at 100 in handleInput().
		if (hitTimer >= 30 && active) {
			active = false;
			body = game.player2Dead;
			
			body.play(0, false);
		}
	}
}
