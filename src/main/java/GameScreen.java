import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and loop: every tick of 100 ms the keys drive the player, the world moves on,
 * and the frame is drawn.
 */
final class GameScreen extends Canvas implements Runnable
{
	GameScreen() {
		this.setFullScreenMode(true);
	}

	public final void run() {
		try {
			GameUtil.load();
			while(true) {
				long start = System.currentTimeMillis();
				// The tick runs under the screen's lock, as do paint and the key handlers, so the
				// key bits cannot change partway through a tick.
				synchronized(this) {
					tick();
				}

				this.repaint();
				this.serviceRepaints();
				// Sleeps what is left of the 100 ms tick, but at least 10 ms even when the tick
				// overran.
				Thread.sleep(Math.max(10, 100 - (System.currentTimeMillis() - start)));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	protected final synchronized void paint(Graphics g) {
		if(GameUtil.player != null) {
			GameUtil.draw(g);
		}
	}

	protected final synchronized void keyPressed(int keyCode) {
		int key = this.keyBit(keyCode);
		GameUtil.keysHeld |= key;
		pressed |= key;
	}

	protected final synchronized void keyReleased(int keyCode) {
		int key = this.keyBit(keyCode);
		GameUtil.keysHeld &= ~key;
		released |= key;
	}

	// Number keys first, then the game actions of the other keys.
	private int keyBit(int keyCode) {
		for(int index = 0; index < KEY_CODES.length; ++index) {
			if(KEY_CODES[index] == keyCode) {
				return 1 << index;
			}
		}

		switch(this.getGameAction(keyCode)) {
		case UP:
			return KEY_UP;
		case DOWN:
			return KEY_DOWN;
		case LEFT:
			return KEY_LEFT;
		case RIGHT:
			return KEY_RIGHT;
		case FIRE:
			return KEY_FIRE;
		default:
			return 0;
		}
	}

	// One tick: the keys of this tick, the player's controls, the world, then a stage exit, a
	// stage change, or the restart a moment after death or arrest.
	static final void tick() {
		// Presses and releases collected between ticks are handed over and cleared, so a tap
		// shorter than a tick is still seen once.
		GameUtil.keysPressed = pressed;
		GameUtil.keysReleased = released;
		pressed = 0;
		released = 0;
		if(!GameUtil.playerDead && !GameUtil.playerCaught) {
			control();
		}

		GameUtil.update();
		int[] exits = GameUtil.stageData[GameUtil.stageSet];
		for(int exit = 0; !GameUtil.playerDead && !GameUtil.playerCaught && exit < exits.length; exit += 5) {
			// Exit boxes are in pixels and are shifted by 8 into world units. Each exit takes 5
			// numbers, so exit / 5 is its index, and only the first exit the player overlaps
			// counts.
			if(GameUtil.player.overlapsBox(exits[exit] << 8, exits[exit + 1] << 8, exits[exit] + exits[exit + 3] << 8, exits[exit + 1] + exits[exit + 4] << 8)) {
				GameUtil.stageIndex = exit / 5;
				GameUtil.player.handleMessage(8, null);
				break;
			}
		}

		if(GameUtil.gameState == 6) {
			GameUtil.gameState = 0;
			GameUtil.loadStage(GameUtil.nextStage, true);
		}

		// endTicks counts only while the player is dead or caught: after 31 ticks, about 3.1 s,
		// the stage reloads without arrival.
		if((GameUtil.playerDead || GameUtil.playerCaught) && ++endTicks > 30) {
			endTicks = 0;
			GameUtil.playerDead = false;
			GameUtil.playerCaught = false;
			// Reset before loadStage, which copies walkerHealth into the on-foot actor.
			GameUtil.walkerHealth = 100;
			GameUtil.alertLevel = 0;
			GameUtil.loadStage(GameUtil.stageSet, false);
		}
	}

	// On foot the keys walk in eight facings, get in and switch the weapon; in a car they
	// accelerate, brake, steer and get out. Fire picks the aim target and shoots at it in both; the
	// target stays marked when fire is released.
	static final void control() {
		int held = GameUtil.keysHeld;
		int pressedKeys = GameUtil.keysPressed;
		// Toggles and one-shot actions read the pressed bits; movement reads the held bits.
		if((pressedKeys & KEY_LABELS) != 0) {
			GameUtil.labelView = !GameUtil.labelView;
		}

		if(GameUtil.onFoot) {
			if((pressedKeys & KEY_CAR) != 0) {
				GameUtil.approachTarget = nearestCar(GameUtil.player);
			}

			if(GameUtil.approachTarget != null) {
				GameUtil.player.handleMessage(1, GameUtil.approachTarget);
			}
		}

		Actor player = GameUtil.player;
		if(GameUtil.onFoot) {
			// the step past a car ends beyond it, and the keys walk again
			if((player.flags & 0x100) != 0 && player.isBeyondTarget()) {
				player.flags &= ~0x100;
				player.setSpeed(0);
				GameUtil.manualControl = true;
			}

			int facing = -1;
			for(int index = 0; index < 8; ++index) {
				if((held & WALK_KEYS[index]) != 0) {
					// The last held key in the list wins. Facings are doubled because WALK_KEYS
					// covers every other one of 16: index 2 (KEY_UP) gives facing 4.
					facing = index * 2;
				}
			}

			if(GameUtil.manualControl && facing >= 0) {
				player.setDirection(facing);
				player.accelerate(player.stats[6]);
			} else if(GameUtil.manualControl) {
				player.decelerate(700);
			}

			if((pressedKeys & KEY_WEAPON) != 0) {
				// Cycles 0 to 5, skipping weapons with no rounds, loaded or spare. Weapon 1 is
				// never skipped, so the loop always ends.
				do {
					player.states[3] = (byte)((player.states[3] + 1) % 6);
				} while(player.states[3] != 1 && GameUtil.ammo[player.states[3]] <= 0);

				if(player.states[3] == 5) {
					GameUtil.onSpecialWeapon();
				}

				player.updateFrame();
				GameUtil.dirtyFlags |= 4;
			}
		} else {
			GameUtil.approachTarget = null;
			Actor.accelerating = (held & KEY_UP) != 0;
			Actor.braking = (held & KEY_DOWN) != 0;
			if(Actor.accelerating) {
				player.adjustSpeed(1);
			} else if(Actor.braking) {
				player.adjustSpeed(-1);
				// down is the reverse throttle
				Actor.accelerating = player.states[17] == -1;
			} else if(player.states[17] == -1) {
				// released, reverse brakes to a stop
				player.adjustSpeed(1);
			}

			if((held & KEY_LEFT) != 0) {
				player.steer(-1);
			} else if((held & KEY_RIGHT) != 0) {
				player.steer(1);
			} else if((GameUtil.keysReleased & (KEY_LEFT | KEY_RIGHT)) != 0) {
				player.steer(0);
			}
		}

		if((held & KEY_FIRE) != 0) {
			aim(player);
			player.handleMessage(4, GameUtil.aimTarget);
		}

		if(!GameUtil.onFoot && (pressedKeys & KEY_CAR) != 0) {
			player.handleMessage(2, null);
		}
	}

	// The nearest car within reach of the player on foot.
	static final Actor nearestCar(Actor player) {
		Actor nearest = null;
		int best = 33750;
		for(Actor car = GameUtil.actorLists[3]; car != null; car = car.next) {
			int distance = player.distanceSqTo(car);
			// Only cars in state 5 or 6 that have health left count; 33750 is the largest squared
			// distance allowed.
			if((car.states[0] == 5 || car.states[0] == 6) && car.stats[0] > 0 && distance < best) {
				best = distance;
				nearest = car;
			}
		}

		return nearest;
	}

	// The aim target, picked while fire is held, is the nearest live pedestrian or car ahead of
	// the player in range, other than the followers.
	static final void aim(Actor player) {
		Actor target = null;
		int best = 15000;
		for(int list = 2; list < 4; ++list) {
			for(Actor actor = GameUtil.actorLists[list]; actor != null; actor = actor.next) {
				// Shifted to pixels before squaring so the products stay in int range; 15000 is
				// about 122 pixels.
				int dx = actor.posX - player.posX >> 8;
				int dy = actor.posY - player.posY >> 8;
				int distance = dx * dx + dy * dy;
				// The dot product with the facing vector keeps only actors in the half-plane in
				// front of the player.
				if(actor != player && !GameUtil.isFollower(actor) && actor.stats[0] > 0 && (actor.states[0] == 8 || actor.states[0] == 5 || actor.states[0] == 6) && distance < best
						&& dx * Actor.dirVectors[player.states[1] * 2] + dy * Actor.dirVectors[player.states[1] * 2 + 1] > 0) {
					best = distance;
					target = actor;
				}
			}
		}

		// aimTicks counts how long the same target has stayed picked; a new target or none
		// restarts it at 0.
		GameUtil.aimTicks = target == GameUtil.aimTarget ? GameUtil.aimTicks + 1 : 0;
		GameUtil.aimTarget = target;
	}

	// keys 0-9, * and # by bit; 2, 8, 4, 6 and 5 are also the arrows and fire
	private static final int[] KEY_CODES = {KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_STAR, KEY_POUND};
	static final int KEY_CAR = 1;
	static final int KEY_UP = 1 << 2;
	static final int KEY_LEFT = 1 << 4;
	static final int KEY_FIRE = 1 << 5;
	static final int KEY_RIGHT = 1 << 6;
	static final int KEY_DOWN = 1 << 8;
	static final int KEY_LABELS = 1 << 10;
	static final int KEY_WEAPON = 1 << 11;
	// the keys of facings 0, 2, 4 ... 14: east, north-east, north, north-west, west, south-west,
	// south, south-east
	private static final int[] WALK_KEYS = {KEY_RIGHT, 1 << 3, KEY_UP, 1 << 1, KEY_LEFT, 1 << 7, KEY_DOWN, 1 << 9};
	private static int pressed;
	private static int released;
	private static int endTicks;
}
