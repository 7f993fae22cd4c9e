/*
 * Simulates one game entity (a pedestrian, the player on foot, a vehicle, an item or a trigger
 * marker), chosen by states[0] and the body type flags & 3. Each tick update() dispatches on
 * states[0] to physics, walking, patrol, pursuit, road or script code, which calls moveStep to
 * move and to resolve collisions through computeBodySlots, tryMove and collideWith. These share
 * static scratch fields such as cornerX, prevX and contact, so computeBodySlots must run for the
 * moving actor just before the tests. Messages carry a type in the low byte and damage or a mode
 * above it; handleMessage routes them by state.
 */
import javax.microedition.lcdui.Graphics;

final class Actor {
	// Position, 8 fractional bits
	int posX, posY;
	// Velocity
	int velX, velY;

	/**
	 * Bit set shared by all states. flags & 3 is the body type that updateFrame, rotate and
	 * computeBodySlots switch on: 1 uses the 11- and 5-frame walker blocks, 2 the 30-frame blocks,
	 * and 3 the three collision boxes of a vehicle. Among the higher bits, 0x200000 records a hit
	 * from tryMove or collideWith, 0x400 a knocked-down slide, 0x18 the shooting pose, and 0x40000
	 * and 0x80000 a wall push on x or y.
	 */
	int flags;

	/**
	 * Packs a trigger table index in the low byte, the entry within it in the second byte and a
	 * cell index from bit 16 up; moveStep sets it to -1 once the actor leaves that cell, and -1
	 * means no link.
	 */
	int itemIndex;
	int prevItemIndex;

	// current speed
	int speed;

	/**
	 * Byte slots: [0] primary state, [1] facing 0..15, [2] script or race path index (-1 none),
	 * [3] weapon or, when driving by road, turn sign, [4] and [5] target node and its sheet or
	 * cell, [6] behaviour mode with the previous one in [7], [8] carried item, [9] and [10] tone
	 * handle and tone, [11] effect slot, [12] tier, [13] overlay frame, [14] model, [15] wanted
	 * facing, [16] script or path position, [17] speed level, [18] draw layer (-1 none).
	 */
	final byte[] states = new byte[19];
	/**
	 * Short slots: [0] health and [1] its maximum, [2] and [3] the offset from the position to the
	 * sprite box corner, [4] and [5] that box's size, [6] acceleration per call, [7] top speed,
	 * [8] and [9] the vehicle body length and width. Dropped items reuse [9] as the amount given
	 * on pickup. Offsets and sizes use the same 8 fractional bits as the position.
	 */
	final short[] stats = new short[10];
	/**
	 * Fine angle: heading >> 8 is the 0..255 angle passed to GameUtil.cos and sin. updatePhysics
	 * wraps it into 0..65535, and every facing snap rebuilds it as (256 - 16 * facing) << 8, so
	 * facing 4 gives 49152.
	 */
	int heading;

	/**
	 * Grows by 100 per update; most AI routines act only once it reaches 200, then reset it to 0.
	 * It is also the weapon rate timer in fireAt and the wait accumulator in script step 4.
	 */
	int stateTimer;
	/**
	 * Also grows by 100 per update. It delays turns in turnToward, paces NPC fire in
	 * shootAtTarget, and after health reaches zero counts toward the 4000 at which update destroys
	 * the actor.
	 */
	int idleTimer;
	/**
	 * Point the AI steers toward, in fixed point. Script step 4 reuses targetX as the wait length
	 * and targetY as the time waited, and a corpse in state 9 uses targetX as its lifetime.
	 */
	private int targetX, targetY;
	/**
	 * Intermediate point for detours and turns, -1 when unused. patrol and pursue reuse waypointX
	 * as a pause length (pursue keeps the time paused in waypointY), and update state 3 uses
	 * waypointY as a countdown for flag 4.
	 */
	private int waypointX, waypointY;
	/**
	 * Actor followed or shot at; refreshTarget copies its centre into targetX and targetY.
	 */
	private Actor target;

	/**
	 * Links of the actor lists; collideWith walks next when its all argument is set.
	 */
	Actor previous;
	Actor next;
	/**
	 * Speed table indexed [zone][speedLevel + 1], so level -1 (reverse) reads entry 0 and level 5
	 * reads entry 6; entry 2 also serves as the slide and turn threshold in updatePhysics.
	 */
	static short[][] speedLimits;
	/**
	 * Per-level speed increments matching speedLimits; adjustSpeed divides them by timeScale, and
	 * entry 2 is also the base of the slide bleed.
	 */
	static short[][] speedSteps;
	// index into speedLimits/speedSteps
	static int zone;
	// turning rate
	int drift;
	/**
	 * Driving switches set outside this class: adjustSpeed and updatePhysics read accelerating,
	 * braking and blocked to decide whether the speed level may rise and whether speed decays, and
	 * capped limits the turn per tick to 16.
	 */
	static boolean accelerating;
	static boolean capped;
	static boolean braking;
	static boolean blocked;
	/**
	 * When >= 0 and the player vehicle is in state 3, updatePhysics moves it along angle 128 - 16
	 * * stance instead of running normal physics, until a hit; rotateOpposite and entering a
	 * vehicle set it back to -1.
	 */
	static byte stance = -1;

	/**
	 * Per-actor sprite player; its posX and posY hold world coordinates for bounds and are
	 * overwritten with screen coordinates in drawAt.
	 */
	private final Animator animator = new Animator();

	public Actor() {
		// Puts every field in its idle value, so a fresh actor starts like a recycled one.
		reset();
	}

	// Activation with speed, health and script settings.
	public final void setupFull(
		byte state,
		int gridX,
		int gridY,
		SpriteSheet skeleton,
		int tier,
		byte colorTone,
		int aiFlags,
		int maxSpeed,
		int accel,
		int startHealth,
		int scriptId
	) {
		states[0] = state;
		// The cast through byte keeps only the low 8 bits as a signed value: 100 stays 100, 200
		// becomes -56.
		stats[1] = (short)(byte)startHealth;
		// Grid coordinates become fixed point: gridX 10 gives 2560.
		posX = gridX << 8;
		posY = gridY << 8;
		flags = aiFlags;
		stats[0] = stats[1];
		states[2] = (byte)scriptId;

		// Body type 1 starts at script position -1, so the first advanceScript call lands on step
		// 0; others with a script start at 0.
		if ((aiFlags & 3) == 1) {
			states[16] = -1;
		} else if (states[2] >= 0) {
			states[16] = 0;
		}

		states[12] = (byte)tier;
		setSkeleton(skeleton);
		// acquireTone returns a handle kept in states[9] next to the tone in states[10]; reset,
		// die and the messages that change tone pass both to releaseTone.
		states[9] = GameUtil.acquireTone(colorTone, this);
		states[10] = colorTone;

		// Vehicles size their body from the sprite: the frame of facing 0 in the tier's 16-frame
		// block is measured, the body length takes the sprite width and the body width 70% of its
		// height. A 40 by 20 pixel box gives length 10240 and width 3584, which is 14 pixels.
		if ((flags & 3) == 3) {
			animator.setFrame(states[12] * 16);
			updateBounds();
			stats[8] = stats[4];
			stats[9] = (short)(stats[5] * 7 / 10);
			// -1 means no burning or smoke overlay in draw.
			states[13] = -1;
		}

		stats[7] = (short)maxSpeed;
		stats[6] = (short)accel;
		updateFrame();
		// -1 keeps the animator's own layer in drawAt.
		states[18] = -1;
	}

	// Activation without script, health or speed settings.
	public final void setupBasic(
		byte state,
		int gridX,
		int gridY,
		SpriteSheet skeleton,
		int tier,
		byte colorTone,
		int aiFlags
	) {
		states[0] = state;
		// Health -1 counts as zero or less in updateFrame and drawCross.
		stats[1] = -1;
		posX = gridX << 8;
		posY = gridY << 8;
		flags = aiFlags;
		stats[0] = -1;
		states[2] = -1;
		states[12] = (byte)tier;
		setSkeleton(skeleton);

		// The skeleton may be null here; tone and frame are only set up when there is a sprite.
		if (skeleton != null) {
			states[9] = GameUtil.acquireTone(colorTone, this);
			states[10] = colorTone;
			updateFrame();
		}

		states[18] = -1;
	}

	// Copies position, velocity, direction, speed, flags, health and heading.
	private void copyTo(Actor target) {
		// Only movement, facing and health are copied; the caller sets the target's state,
		// skeleton and tone afterwards.
		target.posX = posX;
		target.posY = posY;
		target.velX = velX;
		target.velY = velY;
		target.states[1] = states[1];
		target.speed = speed;
		target.flags = flags;
		target.stats[0] = stats[0];
		target.stats[1] = stats[1];
		target.heading = heading;
	}

	public final void reset() {
		// The effect bit must be cleared before states[11] is overwritten, or its slot would stay
		// taken in effectMask.
		if (states[11] >= 0) {
			releaseEffect(states[11]);
		}

		states[0] = 0;
		posX = 0;
		posY = 0;
		// -1 means no trigger link.
		itemIndex = -1;
		prevItemIndex = -1;
		states[4] = -1;
		states[12] = 0;
		animator.setSkeleton((SpriteSheet)null);

		// Only a positive handle holds a tone to give back.
		if (states[9] > 0) {
			GameUtil.releaseTone(states[10], states[9]);
		}

		states[9] = 0;
		states[10] = -1;
		// Box sizes and body dimensions default to 1, not 0.
		stats[4] = 1;
		stats[5] = 1;
		stats[8] = 1;
		stats[9] = 1;
		flags = 0;
		stats[7] = 0;
		stats[6] = 0;
		states[2] = -1;
		states[16] = -1;
		previous = null;
		next = null;
		velX = 0;
		velY = 0;
		states[1] = 0;
		speed = 0;
		stateTimer = 0;
		states[6] = 0;
		target = null;
		states[3] = -1;
		waypointX = -1;
		waypointY = -1;
		states[8] = -1;
		states[11] = -1;
		states[13] = -1;
		states[17] = 0;
		drift = 0;
		heading = 0;
		states[18] = -1;
		GameUtil.detach(this);
	}

	// Sets the primary state and restarts the state timer.
	public final void setState(byte newState) {
		states[0] = newState;
		stateTimer = 0;
	}

	public final void setSkeleton(SpriteSheet newSkeleton) {
		// The animator gets the actor's position so bounds computed right after refer to world
		// coordinates.
		animator.setSkeleton(newSkeleton);
		animator.posX = posX;
		animator.posY = posY;
	}

	public final void setLayer(int z) {
		states[18] = (byte)z;
	}

	// Returns the currently assigned skeleton, or null if none.
	public final SpriteSheet getSkeleton() {
		return animator.skeleton;
	}

	// Shifts the speed level up or down by one step.
	public final void adjustSpeed(int delta) {
		// speedLevel is the speedLimits column: state level -1 maps to column 0. It is taken
		// before states[17] changes, so a call from level 0 still uses level 0's rates.
		int speedLevel = states[17] + 1;
		// From rest, the sign of delta picks the direction: +1 starts forward at level 1, -1
		// starts reverse at -1.
		if (states[17] == 0) {
			states[17] = (byte)delta;
		}

		int prevSpeed = speed;
		// Per-call increments: with speedSteps 30 at level 1 and timeScale 100, accelRate is 30
		// and the brake step 2 * decelRate uses entry 2.
		int accelRate = speedSteps[zone][speedLevel] * 100 / GameUtil.timeScale;
		int decelRate = speedSteps[zone][2] * 100 / GameUtil.timeScale;

		if (delta > 0) {
			// Pressing forward while reversing brakes at twice the level-1 step until speed
			// reaches column 1, then the level becomes 0.
			if (states[17] == -1) {
				speed += 2 * decelRate;
				if (speed >= speedLimits[zone][speedLevel + 1]) {
					speed = speedLimits[zone][speedLevel + 1];
					states[17] = 0;
				}
			} else {
				speed += accelRate;
				if (speed >= speedLimits[zone][speedLevel]) {
					// On reaching this level's limit, speed is clamped at level 5 or without the
					// accelerating switch; otherwise the level rises and the next call uses the
					// next column.
					if (states[17] >= 5 || !accelerating) {
						speed = speedLimits[zone][speedLevel];
					} else {
						states[17]++;
					}
				}
			}
		} else if (delta < 0) {
			// Pressing back while reversing adds column 0's step, which moves speed toward the
			// reverse limit in column 0 and clamps there.
			if (states[17] == -1) {
				speed += accelRate;
				if (speed <= speedLimits[zone][speedLevel]) {
					speed = speedLimits[zone][speedLevel];
				}
			} else {
				// Pressing back while going forward brakes at twice the step and drops one level
				// each time speed falls to the previous column's limit.
				speed -= 2 * decelRate;
				if (speedLevel >= 1 && speed <= speedLimits[zone][speedLevel - 1]) {
					speed = speedLimits[zone][speedLevel - 1];
					states[17]--;
				}
			}
		}

		// Bit 2 of dirtyFlags marks the speed display for redraw whenever level or speed changed.
		if (states[17] + 1 != speedLevel || prevSpeed != speed) {
			GameUtil.dirtyFlags |= 2;
		}
	}

	// Steers left or right by adding to drift, limited by current speed. Zero input clears drift.
	public final void steer(int omega) {
		if (omega == 0) {
			this.drift = 0;
			return;
		} else {
			// Speed is scaled only to size the drift step and is restored at the end.
			int prevSpeed = speed;
			// Reverse scales by 1.7, below column 2 by 1.5, below column 3 by 1.25. A negative
			// speed gives a negative step, so steering reverses when backing up.
			if (speed < 0) {
				speed *= 17;
				speed /= 10;
			} else if (speed < speedLimits[zone][2]) {
				speed *= 3;
				speed /= 2;
			} else if (speed < speedLimits[zone][3]) {
				speed *= 5;
				speed /= 4;
			}

			// Drift grows by 60% of the scaled speed while its size stays under two thirds of it.
			// At speed 1000 below column 2 the scaled speed is 1500: drift goes 0, 900, 1800 and
			// then stops growing, since 1800 is past 1000.
			if (omega > 0) {
				if (Math.abs(drift) < Math.abs(speed * 2 / 3)) {
					drift += speed * 60 / 100;
				}
			} else if (Math.abs(drift) < Math.abs(speed * 2 / 3)) {
				drift -= speed * 60 / 100;
			}

			speed = prevSpeed;
			return;
		}
	}

	// Vehicle physics: applies thrust, turning, sliding, tyre tracks and friction.
	private void updatePhysics() {
		// A maximum of 32000 marks an actor whose health is refilled every tick.
		if (stats[1] == 32000) {
			stats[0] = 32000;
		}

		// Stance movement runs at twice the speed along a fixed angle. The hit flag is cleared
		// before moveStep so that afterwards it tells whether this step hit something, which stops
		// the car and ends the stance.
		if (states[0] == 3 && stance >= 0) {
			velX = speed * 2 * GameUtil.cos(128 - 16 * stance) / GameUtil.timeScale;
			velY = speed * 2 * GameUtil.sin(128 - 16 * stance) / GameUtil.timeScale;
			flags &= ~0x200000;
			moveStep();
			if ((flags & 0x200000) != 0) {
				speed = 0;
				states[17] = 0;
				GameUtil.dirtyFlags |= 2;
				stance = -1;
			}
			return;
		}

		// wantX and wantY are the velocity the car would have moving straight along its facing, at
		// angle 256 - 16 * facing.
		int wantX = 0;
		int wantY = 0;
		if (speed != 0) {
			wantX = speed * GameUtil.cos(256 - 16 * states[1]) / GameUtil.timeScale;
			wantY = speed * GameUtil.sin(256 - 16 * states[1]) / GameUtil.timeScale;
			int thrustX = wantX;
			int thrustY = wantY;
			// While the slide flag 0x400000 is set, thrust is quartered.
			if ((flags & 0x400000) != 0) {
				thrustX >>= 2;
				thrustY >>= 2;
			}

			// Thrust pushes only when it opposes the velocity or the velocity is zero (product <=
			// 0), or when it is at least as large with the same sign; the product test also guards
			// the division by zero. Each push adds about 9.8%: thrust 2000 on velocity 1000 adds
			// 195, while on velocity 3000 2000/3000 is 0 and nothing is added.
			if (thrustX != 0 && velX != thrustX && (thrustX * velX <= 0 || thrustX / velX > 0)) {
				velX += thrustX * 100 >> 10;
			}

			if (thrustY != 0 && velY != thrustY && (thrustY * velY <= 0 || thrustY / velY > 0)) {
				velY += thrustY * 100 >> 10;
			}
		}

		// The turn per tick comes from drift scaled by timeScale; capped limits it to plus or
		// minus 16.
		int omega = drift * 100 / GameUtil.timeScale;
		if (capped && Math.abs(omega) > 16) {
			omega = 16 * (omega >= 0 ? 1 : -1);
		}

		// When coasting in the player car, the speed level falls to the highest one whose limit is
		// not above the current speed, and adjustSpeed(1) then re-clamps to it.
		if (!accelerating && omega < 1024 && states[0] == 3 && states[17] > 0) {
			byte speedLevel;
			for (speedLevel = states[17]; speedLevel > 0 && speed < speedLimits[zone][speedLevel]; speedLevel--) {}

			if (states[17] != speedLevel) {
				states[17] = speedLevel;
				adjustSpeed(1);
			}
		}

		// A still car cannot slide.
		if (velX == 0 && velY == 0) {
			flags &= ~0x400000;
		} else {
			moveStep();
			// Below 2 pixels per tick on both axes the car stops, unless it is the player car with
			// accelerating or blocked set.
			if (Math.abs(velX) < 512 && Math.abs(velY) < 512 && (states[0] != 3 || !accelerating && !blocked)) {
				states[17] = 0;
				setSpeed(0);
				GameUtil.dirtyFlags |= 2;
				return;
			}

			if (drift != 0) {
				byte dir = states[1];
				heading += omega;
				if (states[0] == 3) {
					// Turning sheds speed in the player car: speed is scaled by the cosine of the
					// turn, but not below half of column 2 plus one, and only above that half.
					int turnSpeed = speed * GameUtil.cos(omega >> 8) >> 8;
					int limit = speedLimits[zone][2] / 2;
					if (speed > limit) {
						speed = Math.max(turnSpeed, limit + 1);
						GameUtil.dirtyFlags |= 2;
					}
				}

				// Keeps heading in 0..65535 so heading >> 8 stays a 0..255 angle.
				if (heading < 0) {
					heading += 65536;
				} else if (heading >= 65536) {
					heading -= 65536;
				}

				// Converts heading to a 16-step facing: heading 0 gives facing 0, and heading 64
				// << 8 gives (256 - 64 + 263) / 16 & 15 = 12.
				states[1] = (byte)((256 - (heading >> 8) + 256 + 7) / 16 & 0xf);
				if (states[1] != dir) {
					updateFrame();
				}

				// Drift decays by omega / 16 per tick while sliding and by twice that otherwise,
				// and is cleared within 32 of zero. At timeScale 100 a drift of 1000 gives omega
				// 1000 and drops to 875 when not sliding.
				if (Math.abs(drift) > 32) {
					if ((flags & 0x400000) != 0) {
						drift -= omega / 16;
					} else {
						drift -= 2 * omega / 16;
					}
				} else {
					drift = 0;
				}
			}

			// The difference between actual and wanted velocity is the slide that the bleed below
			// removes.
			int dVelX = velX - wantX;
			int dVelY = velY - wantY;
			int aDVelX = Math.abs(dVelX);
			int aDVelY = Math.abs(dVelY);
			if (dVelX == 0 && dVelY == 0) {
				drift = 0;
				flags &= ~0x400000;
			} else {
				// tireSlip is the cross product of the pixel velocity with the facing, the
				// sideways component, scaled by timeScale; sps is forward speed over slip and
				// stays 10 when there is no slip.
				int tireSlip = ((velY >> 8) * GameUtil.cos(256 - states[1] * 16) - (velX >> 8) * GameUtil.sin(256 - states[1] * 16) >> 8) * GameUtil.timeScale;
				int sps = 10;
				if (tireSlip != 0) {
					sps = Math.abs(speed) / Math.abs(tireSlip);
				}

				// Tyre tracks while sliding
				if ((Math.abs(tireSlip) > speedLimits[zone][2] / 2 && sps < 4 || sps <= 1) && Math.abs(tireSlip) < speedLimits[zone][3]) {
					// prevHeading, prevX and prevY were set for this actor by the moveStep call
					// above, so each track runs from last tick's wheel point to this tick's. The
					// four offsets are a third of the body length and width rotated by each
					// heading; the negated ones give the opposite wheels.
					int cosv = GameUtil.cos(prevHeading >> 8);
					int sinv = GameUtil.sin(prevHeading >> 8);
					int dcosv = GameUtil.cos(heading >> 8);
					int dsinv = GameUtil.sin(heading >> 8);
					int sp1wx = (stats[8] * cosv - stats[9] * sinv) / 3 >> 8;
					int sp1wy = (stats[9] * cosv + stats[8] * sinv) / 3 >> 8;
					int sp2wx = (stats[8] * dcosv - stats[9] * dsinv) / 3 >> 8;
					int sp2wy = (stats[9] * dcosv + stats[8] * dsinv) / 3 >> 8;
					int sp3wx = (stats[8] * cosv + stats[9] * sinv) / 3 >> 8;
					int sp3wy = (-stats[9] * cosv + stats[8] * sinv) / 3 >> 8;
					int sp4wx = (stats[8] * dcosv + stats[9] * dsinv) / 3 >> 8;
					int sp4wy = (-stats[9] * dcosv + stats[8] * dsinv) / 3 >> 8;
					// Shade grows with the square of the slip: 153 when slip equals column 3 and
					// about 38 at half of it; the same value in all three channels gives a grey.
					int shade = Math.abs(tireSlip) * (Math.abs(tireSlip) * 153 / speedLimits[zone][3]) / speedLimits[zone][3];
					int color = shade | shade << 8 | shade << 16;
					// Both sp1 and sp3 tracks are drawn only when not turning or when sps is 0;
					// the sign of drift picks which negated track is added.
					if (drift == 0 || sps == 0) {
						GameUtil.addTrack(prevX + sp1wx, prevY + sp1wy, posX + sp2wx, posY + sp2wy, 2, color);
						GameUtil.addTrack(prevX + sp3wx, prevY + sp3wy, posX + sp4wx, posY + sp4wy, 2, color);
					}

					if (drift <= 0 || sps == 0) {
						GameUtil.addTrack(prevX - sp3wx, prevY - sp3wy, posX - sp4wx, posY - sp4wy, 3, color);
					}

					if (drift >= 0 || sps == 0) {
						GameUtil.addTrack(prevX - sp1wx, prevY - sp1wy, posX - sp2wx, posY - sp2wy, 3, color);
					}

					// The player car also starts a rear effect while leaving tracks, if a rear
					// slot is free.
					if (states[0] == 3) {
						spawnEffect(this, true);
					}
				}

				// The bleed rate is split across the axes in proportion to each axis's slide. With
				// dVel (3000, 1000), bleed 100 and timeScale 100, bleedX is 75 and bleedY 25; velX
				// then drops by 150 while velY, under 1024 away, snaps to its wanted value.
				int bleed = speedSteps[zone][2] * 4;
				if ((flags & 0x400000) != 0) {
					bleed = bleed * 2 / 3;
				}

				int bleedX = dVelX * bleed * 100 / (GameUtil.timeScale * (aDVelY + aDVelX));
				int bleedY = dVelY * bleed * 100 / (GameUtil.timeScale * (aDVelY + aDVelX));
				if (aDVelX < 1024) {
					velX = wantX;
				} else {
					velX -= 2 * bleedX;
				}

				if (aDVelY < 1024) {
					velY = wantY;
				} else {
					velY -= 2 * bleedY;
				}

				// Reversing with a large bleed sets the slide flag, which quarters thrust and
				// halves drift decay on the next tick.
				if (speed < 0 && (Math.abs(bleedX) + Math.abs(bleedY)) * 3 / 2 > bleed) {
					flags |= 0x400000;
				} else {
					flags &= ~0x400000;
				}
			}
		}

		if (speed != 0) {
			// Other cars lose speed * 200 / (16 * timeScale) per tick: at timeScale 100, 800 drops
			// to 700, and once the loss rounds to 0 (speed 7) the speed is zeroed. The player car
			// decays only below half of column 2 with no input, for example 400 drops to 200.
			if (states[0] != 3) {
				int loss;
				if ((loss = speed * 100 * 2 / (16 * GameUtil.timeScale)) == 0) {
					speed = 0;
				} else {
					speed -= loss;
				}
			} else if (Math.abs(speed) < speedLimits[zone][2] / 2 && !accelerating && !braking && !blocked) {
				speed -= (speed + 1) * 100 / (GameUtil.timeScale * 2);
				GameUtil.dirtyFlags |= 2;
			}
		}

		// Same facing formula as above (the extra 256 there vanishes in & 0xf): heading >> 8 of
		// 192 gives 71 >> 4 = 4, and the frame is only rebuilt when the facing changes.
		int rounded = 256 - (heading >> 8) + 7;
		int dir = rounded >> 4 & 0xf;
		if (states[1] != dir) {
			states[1] = (byte)dir;
			updateFrame();
		}
	}

	// Per-tick update: advances the timers and runs the logic of the actor's state.
	public final void update() {
		// Each call counts as 100 units, so the thresholds below are in hundredths of a call:
		// 25000 is 250 calls and 4000 is 40.
		stateTimer += 100;
		idleTimer += 100;
		if (this == GameUtil.player) {
			GameUtil.playerTimer += 100;
		}

		switch (states[0]) {
			// A dropped item vanishes after 250 calls unless flag 0x800 is set or it is linked to
			// a trigger.
			case 2:
				if ((flags & 0x800) == 0 && itemIndex == -1 && stateTimer > 25000) {
					GameUtil.despawn(0, this);
					return;
				}
				break;
			case 3:
				// handleState sets 0x2000 on each message 10; waypointY counts the calls since,
				// and on the third call without one flag 4 is cleared. It is also cleared at speed
				// level 3 and above.
				if ((flags & 0x2000) == 0) {
					waypointY += 100;
					if (waypointY > 200) {
						flags &= ~4;
					}
				} else {
					waypointY = 0;
					flags &= ~0x2000;
				}

				if (states[17] >= 3 && (flags & 4) == 4) {
					flags &= ~4;
				}
				// fall through
			case 5:
				// States 3 and 5 share this path: physics, keeping the effect in front of the car,
				// and destruction 40 calls after health reached zero (takeDamage reset idleTimer
				// then).
				updatePhysics();
				if (states[11] >= 0) {
					updateEffect(states[11], this);
				}

				if (stats[0] <= 0 && idleTimer > 4000) {
					releaseEffect(states[11]);
					states[11] = -1;
					states[13] = -1;
					handleMessage(7, null);
					if (states[0] == 3) {
						GameUtil.dirtyFlags |= 2;
						return;
					}
				}
				break;
			case 4:
				// walkerHealth mirrors the health on foot so getting out of a vehicle can restore
				// it.
				updateMoving();
				GameUtil.walkerHealth = stats[0];
				return;
			case 6:
				if (stats[0] > 0) {
					// A mode of 8, or any nonzero mode without a script, goes to attack(). Mode 0
					// police join a chase at alert level 3, cars without a road target drive off
					// in mode 9, and the rest follow the road in seek().
					if (states[6] != 0 && (states[6] == 8 || states[2] < 0)) {
						attack();
					} else {
						if (GameUtil.alertLevel >= 3 && (flags & 0x20) == 32) {
							setMode((byte)6, GameUtil.player);
							return;
						}

						// states[15] or states[4] at -1 means there is no road target.
						if (states[15] == -1 || states[4] == -1) {
							setMode((byte)9, null);
							return;
						}

						seek();
					}
				} else {
					// A dead vehicle keeps its momentum and burns for 40 calls before the message
					// 7 that turns it into a wreck.
					updatePhysics();
					if (idleTimer > 4000) {
						releaseEffect(states[11]);
						states[11] = -1;
						states[13] = -1;
						handleMessage(7, null);
					}
				}

				if (states[11] >= 0) {
					updateEffect(states[11], this);
					return;
				}
				break;
			case 7:
				// A wreck is removed when its animation ends, or after 20 calls off screen, except
				// while it is the approach target.
				if (GameUtil.approachTarget != this && (animator.isFinished() || !GameUtil.isOnScreen(this) && idleTimer > 2000)) {
					GameUtil.onActorEvent(this, 7);
					GameUtil.despawn(3, this);
					return;
				}
				break;
			case 8:
				// Clearing 0x18 ends the shooting pose each tick; fireShot sets it again when
				// firing.
				flags &= ~0x18;
				// The shooting pose is cleared every tick; fireShot sets it again when it fires.
				if ((flags & 0x400) != 0) {
					// velX and velY both 1 mark a finished slide.
					if (velX != 1 && velY != 1) {
						moveStep();
						int signX = velX >= 0 ? 1 : -1;
						int signY = velY >= 0 ? 1 : -1;
						// Friction removes up to about 26% of a pixel per call per unit of
						// direction. At velX 2560 and velY 0, magnitude is 11, velX drops by 26 *
						// 90 to 220, and being under 256 the slide ends with the marker values.
						int magnitude = (signX * velX + signY * velY >> 8) + 1;
						velX -= 26 * ((velX >> 8) * 100 / magnitude);
						velY -= 26 * ((velY >> 8) * 100 / magnitude);
						if (signX * velX < 0) {
							velX = 0;
						}

						if (signY * velY < 0) {
							velY = 0;
						}

						// Blood trails are drawn only for a fatally hit pedestrian sliding slower
						// than 25 pixels per tick (magnitude is in pixels, plus one).
						if (stats[0] <= 0 && magnitude <= 25) {
							GameUtil.addTrack(prevX, prevY, posX, posY, 1, 14483456);
							GameUtil.addTrack(prevX + 768, prevY + 1024, posX + 1024, posY + 768, 1, 16711680);
						}

						if (Math.abs(velX) < 256 && Math.abs(velY) < 256) {
							velX = 1;
							velY = 1;
							stateTimer = 0;
							return;
						}
						break;
					}

					// A slide ends after 10 calls for the living; the dead get message 7 instead
					// of getting up.
					if (stateTimer <= 1000 && stats[0] > 0) {
						break;
					}

					flags &= ~0x400;
					if (stats[0] <= 0) {
						handleMessage(7, null);
					}

					updateFrame();
					return;
				}

				// A script, while present, replaces patrol and pursuit.
				if (states[2] >= 0) {
					runScript();
					return;
				}

				// Mode 0 walks between waypoints. Police join a chase when alertLevel > 0, and
				// flag 0x20000 marks this actor as GameUtil.markedActor within about 55 pixels of
				// the player (3037 is the squared distance).
				if (states[6] == 0) {
					if (GameUtil.alertLevel > 0 && (flags & 0x20) != 0 && !GameUtil.cutscene) {
						setMode((byte)6, GameUtil.player);
					}

					if ((flags & 0x20000) != 0 && distanceSqTo(GameUtil.player) < 3037) {
						GameUtil.markedActor = this;
					}

					patrol();
					return;
				}

				pursue();
				return;
			case 9:
				// Corpse lifetime, 3000 units from die().
				if (stateTimer >= targetX) {
					GameUtil.despawn(2, this);
					return;
				}
				break;
			case 10:
				// Each trigger entry has 6 shorts: [3] kind, [4] the x offset in its low byte and
				// y offset in its high byte, [5] width and height. When the on-foot player
				// overlaps the box and kind is not negative, the low 4 bits of kind become the
				// trigger type and the next 4 its parameter.
				if ((flags & 0x800) == 0 && itemIndex != -1 && GameUtil.onFoot) {
					short[] trigger = GameUtil.triggers[itemIndex & 0xff];
					int offset = (itemIndex >> 8 & 0xff) * 6;
					short kind = trigger[offset + 3];
					int itemX = posX + ((byte)trigger[offset + 4] << 8);
					int itemY = posY + (trigger[offset + 4] >> 8 << 8);
					if ((byte)kind >= 0 && GameUtil.player.overlapsBox(itemX, itemY, itemX + ((trigger[offset + 5] & 0xff) << 8), itemY + (trigger[offset + 5] >>> 8 << 8))) {
						GameUtil.triggerType = kind & 0xf;
						GameUtil.triggerParam = kind >>> 4 & 0xf;
						return;
					}
				}
				break;
			default:
				break;
		}
	}

	// Dispatches a message to the handler of this actor's state.
	public final void handleMessage(int msg, Actor msgData) {
		// States 5 and 6 share the parked or AI vehicle handler; other states ignore all messages.
		switch (states[0]) {
			case 3:
				handleState(msg, msgData);
				return;
			case 4:
				handleAction(msg, msgData);
				return;
			case 5:
			case 6:
				reactToImpact(msg, msgData);
				return;
			case 8:
				reactTo(msg, msgData);
				break;
			default:
				break;
		}
	}

	// Turns a pedestrian into a corpse.
	private void die() {
		// Message 12 drops any carried item before the body changes state; it is skipped in
		// cutscenes.
		GameUtil.postEvent(2, this, 0);
		if (!GameUtil.cutscene) {
			handleMessage(12, null);
		}

		GameUtil.onActorEvent(this, 7);
		GameUtil.releaseTone(states[10], states[9]);
		states[9] = GameUtil.acquireTone((byte)0, this);
		states[10] = 0;
		// State 9 with targetX 3000 keeps the corpse for 30 calls, and flags 1 selects the type-1
		// dead frame.
		states[0] = 9;
		stateTimer = 0;
		targetX = 3000;
		flags = 1;
		stats[0] = 0;
		velX = 0;
		velY = 0;
		speed = 0;
		// Rounds the facing down to an axis (7 becomes 4).
		states[1] = (byte)(states[1] & 0xfc);
		updateFrame();
		if (!GameUtil.cutscene) {
			GameUtil.playAnimation(GameUtil.sheets[19], 0, 0, posX, posY + 2, 0);
		}
	}

	// Turns the actor into a burning wreck and damages everything around it.
	private void respawn() {
		// State 7 is the wreck. Clearing 0x800 stops scripted-event handling for it, and idleTimer
		// 0 starts the timing that update uses to remove it.
		setState((byte)7);
		states[18] = -1;
		flags &= ~0x800;
		setSkeleton(GameUtil.sheets[20]);
		updateFrame();
		if (!GameUtil.cutscene && GameUtil.isOnScreen(this)) {
			GameUtil.shake();
		}

		if (!GameUtil.cutscene) {
			GameUtil.playAnimation(GameUtil.sheets[20], 25, 0, posX, posY, 0);
		}

		speed = 0;
		idleTimer = 0;
		GameUtil.explode(posX, posY, 35, stats[8] * 3, this);
	}

	// Message handler for pedestrians.
	private void reactTo(int msg, Actor msgData) {
		switch (msg & 0xff) {
			// Type 1 releases the tone and starts mode 1, in which pursue keeps the actor on
			// msgData's position.
			case 1:
				GameUtil.releaseTone(states[10], states[9]);
				states[9] = 0;
				states[10] = -1;
				setMode((byte)1, msgData);
				return;
			case 2:
				// Type 2 is handled only in modes 1 and 3.
				if (states[6] != 1 && states[6] != 3) {
					return;
				}

				// tryAdjacent skips side 0 here; the tone switches to 1. A listed follower rejoins
				// the player in mode 2, and other actors take the mode in the message's upper
				// bits.
				if (tryAdjacent(msgData, false)) {
					states[10] = 1;
					states[9] = GameUtil.acquireTone(states[10], this);
					boolean found = false;
					for (int index = 0; index < GameUtil.followerCount; index++) {
						if (this == GameUtil.followers[index]) {
							setMode((byte)2, GameUtil.player);
							waypointX = -1;
							waypointY = -1;
							found = true;
							break;
						}
					}

					if (!found) {
						setMode((byte)(msg >> 8), msgData);
						return;
					}
				}
				break;
			case 6:
				// A shot interrupts a script or a waypoint route: an armed actor below tier 2
				// switches to mode 5, which shoots back in pursue, and others to mode 4, which
				// moves away.
				if (states[2] != -1 || states[4] != -1) {
					setSpeed(0);
					byte mode = states[6];
					if (states[2] >= 0) {
						states[2] = -1;
						if (states[6] == 0) {
							mode = states[3] != 0 && states[12] < 2 ? (byte)5 : (byte)4;
						}
					} else if (states[6] != 6) {
						mode = states[3] != 0 && states[12] < 2 ? (byte)5 : (byte)4;
					}

					setMode(mode, msgData);
				}

				// Damage is the second byte. At zero health the actor is pushed straight away from
				// the shooter and starts a 0x400 slide; applyHit records the hit for the player's
				// statistics.
				if (stats[0] > 0) {
					stats[0] -= msg >> 8 & 0xff;
					if (stats[0] <= 0) {
						stats[0] = 0;
						knockback(msgData, true);
						flags |= 0x400;
						updateFrame();
					}

					applyHit(msgData, msg);
					return;
				}
				break;
			case 7:
				die();
				// Tier 2 and up count as kill 20, lower tiers as 21.
				if (states[12] >= 2) {
					GameUtil.recordKill(20);
					return;
				}

				GameUtil.recordKill(21);
				return;
			case 9:
				// Type 9 deals damage without a push. An unarmed non-police actor in mode 0 moves
				// away from msgData, and targetX and targetY take msgData's position (or its own
				// when null), which mode 4 moves away from.
				stats[0] -= msg >> 8 & 0xff;
				if (stats[0] <= 0) {
					stats[0] = 0;
				}

				applyHit(msgData, msg);
				if (GameUtil.cutscene && states[6] == 0) {
					setMode((byte)4, null);
				} else if ((flags & 0x20) == 0 && states[6] == 0 && states[3] == 0) {
					setMode((byte)4, msgData);
				}

				if (msgData == null) {
					targetX = posX;
					targetY = posY;
					return;
				}

				targetX = msgData.posX;
				targetY = msgData.posY;
				return;
			case 11:
				knockback(msgData, false);
				// A fast hit, over (1000 / timeScale) << 8 of summed speed (2560 at timeScale
				// 100), deals the actor's whole health; a slower one sends 2569, which is type 9
				// with damage 10.
				if (Math.abs(msgData.velX) + Math.abs(msgData.velY) > 1000 / GameUtil.timeScale << 8) {
					reactTo(9 | stats[0] << 8, msgData);
				} else {
					reactTo(2569, msgData);
				}

				if ((flags & 0x400) == 0) {
					// The hit effect appears 8 pixels toward the side facing away from msgData on
					// each axis.
					int offsetX = (posX - msgData.posX >= 0 ? 1 : -1) * 2048;
					int signY = posY - msgData.posY >= 0 ? 1 : -1;
					GameUtil.addEffect(getCenterX() + offsetX, getCenterY() + signY * 2048, 1);
					flags &= ~0x18;
					flags |= 0x400;
					if (states[2] >= 0) {
						states[2] = -1;
						if (states[6] == 0) {
							setMode(states[3] != 0 && states[12] < 2 ? (byte)5 : (byte)4, msgData);
						}
					}
				}

				updateFrame();
				return;
			case 12:
				// Drops the carried item
				if (states[8] >= 0) {
					Actor dropped = GameUtil.spawnActor(0);
					copyTo(dropped);
					dropped.posY += 515;
					dropped.states[0] = 2;
					dropped.flags = 0;
					dropped.stats[9] = 1;
					if (states[8] == 0) {
						states[8] = 6;
					}

					if (states[8] == 6) {
						dropped.stats[9] = (short)GameUtil.random(50, 500);
					} else {
						dropped.stats[9] = (short)GameUtil.random(1, 5);
					}

					dropped.velX = 0;
					dropped.velY = 0;
					dropped.speed = 0;
					dropped.states[1] = 0;
					dropped.setSkeleton(GameUtil.sheets[14]);
					dropped.states[12] = states[8];
					dropped.updateFrame();
					dropped.states[9] = GameUtil.acquireTone((byte)0, dropped);
					dropped.states[10] = 0;
					states[8] = -1;
				}
				break;
			default:
				break;
		}
	}

	// Message handler for vehicles that are parked or driven by the computer.
	private void reactToImpact(int msg, Actor msgData) {
		switch (msg & 0xff) {
			case 2: {
				// A parked vehicle (state 5) ignores further exit requests; in race mode the car
				// just parks.
				if (states[0] == 5) {
					return;
				}

				if (GameUtil.raceMode) {
					states[0] = 5;
					states[6] = 0;
					return;
				}

				// The driver gets out
				Actor driver = GameUtil.spawnActor(2);
				// The driver is a new state 8 walker placed beside the car, with any side allowed.
				driver.states[0] = 8;
				driver.flags = 1;
				GameUtil.initActor(driver, posX, posY, (flags & 0x20) == 32, -1);
				if (!driver.tryAdjacent(this, true)) {
					GameUtil.despawn(2, driver);
					return;
				}

				states[0] = 5;
				states[6] = 0;
				// A non-police driver leaves at top speed with idleTimer -2000, which delays its
				// turns. A police driver stands and shoots, with idleTimer preloaded to the fire
				// delay so the first shot is ready at once.
				if ((flags & 0x20) == 0) {
					if (states[6] == 6) {
						driver.setMode((byte)6, msgData);
					} else {
						driver.setMode((byte)4, msgData);
					}

					driver.speed = driver.stats[7];
					driver.idleTimer = -2000;
				} else {
					driver.setMode((byte)6, msgData);
					driver.speed = 0;
					driver.idleTimer = GameUtil.npcFireDelay[driver.states[3]];
				}

				driver.updateFrame();
				return;
			}
			case 3:
				// Statistics 7 and 8 count the start of a car theft; msgData, the one entering, is
				// marked with 0x100000.
				GameUtil.addStat(7);
				if ((flags & 0x20) != 0 && states[0] != 5) {
					GameUtil.addStat(8);
				}

				msgData.flags |= 0x100000;
				// Mode 7 brakes the car to a halt, and attack() may let it drive off.
				if (states[6] != 7) {
					setMode((byte)7, msgData);
				}
				break;
			case 6:
				// Damage is the second byte. Statistics record hits and kills, and police count
				// separately unless parked.
				takeDamage(msg >> 8 & 0xff);
				GameUtil.addStat(1);
				if ((flags & 0x20) != 0 && states[0] != 5) {
					GameUtil.addStat(4);
				}

				if (stats[0] <= 0 && states[0] == 6) {
					GameUtil.addStat(3);
					if ((flags & 0x20) != 0 && states[0] != 5) {
						GameUtil.addStat(5);
					}
				}

				if ((flags & 0x800) != 0) {
					GameUtil.onActorEvent(this, msg);
					return;
				}
				break;
			case 7:
				if ((flags & 0x800) != 0) {
					GameUtil.onActorEvent(this, msg);
				}

				// Destruction sends the event for flagged actors and turns the car into a wreck.
				respawn();
				return;
			case 9:
				takeDamage(msg >> 8 & 0xff);
				return;
			default:
				break;
		}
	}

	// Pushes this actor away from the other one; unless immediate, also turns it and slows the other down.
	private void knockback(Actor other, boolean immediate) {
		int dx = posX - other.posX;
		int dy = posY - other.posY;
		// The push vector is the offset plus 24 pixels on each axis, so even a zero offset pushes.
		int pushX = dx + (24 * (dx >= 0 ? 1 : -1) << 8);
		int pushY = dy + (24 * (dy >= 0 ? 1 : -1) << 8);
		// Dividing by the pixel Manhattan length normalises the push: offset (0, 10 px) gives
		// pushes 6144 and 8704, distance 59, and velocity (3328, 4704).
		int distance = (Math.abs(pushY) + Math.abs(pushX) >> 8) + 1;
		velX = 32 * (pushX / distance);
		velY = 32 * (pushY / distance);
		if (immediate) {
			return;
		}

		// A non-immediate push also borrows part of the other actor's cross-axis speed.
		velX += Math.abs(other.velY) * ((pushX >> 8) + (pushX >= 0 ? 1 : -1)) / (distance * 2);
		velY += Math.abs(other.velX) * ((pushY >> 8) + (pushY >= 0 ? 1 : -1)) / (distance * 2);
		// The facing snaps to the axis of the resulting velocity: y velocity wins and gives 12 or
		// 4, otherwise x gives 0 or 8.
		states[1] = 0;
		if (velY > 0) {
			states[1] = -4;
		} else if (velY < 0) {
			states[1] = 4;
		} else if (velX > 0) {
			states[1] /= 2;
		} else if (velX < 0) {
			states[1] = (byte)(8 - states[1] / 2);
		}

		if (states[1] < 0) {
			states[1] += 16;
		}

		// The other actor loses 20% of its velocity, and this one moves a step at once.
		other.velX = other.velX * 8 / 10;
		other.velY = other.velY * 8 / 10;
		moveStep();
	}

	// Applies damage; starts a smoke effect at low health and the burning countdown at zero.
	final void takeDamage(int damage) {
		// Cheat 2 makes the player car take no damage.
		if (GameUtil.isCheatOn(2) && states[0] == 3) {
			return;
		}

		stats[0] -= damage;
		if (stats[0] <= 0) {
			stats[0] = 0;
			// The first time health reaches zero, the overlay starts at frame 0 and the countdown
			// at 0; later hits add 50 per damage point, so the 4000 at which update destroys the
			// car comes sooner.
			if (states[13] < 0) {
				states[13] = 0;
				idleTimer = 0;
			} else {
				// For example, a 20-point hit brings destruction 1000 units closer.
				idleTimer += 50 * damage;
			}
		} else if (states[11] < 0 && stats[0] <= 13) {
			states[11] = spawnEffect(this, false);
		}

		// A flagged vehicle in mode 4 with a script value other than 0 drops to state 6 below 20
		// health and is sent message 2 to eject its driver.
		if ((flags & 0x800) != 0 && states[2] != 0 && states[6] == 4 && stats[0] < 20) {
			states[0] = 6;
			for (int i = 0; i < 2; i++) {
				handleMessage(2, null);
			}
		}
	}

	// Fires the current weapon from the front of the actor toward its target, or straight ahead without one.
	private void fireShot() {
		// Off-screen actors do not fire.
		if (!GameUtil.isOnScreen(this)) {
			return;
		}

		// The muzzle starts at the box centre, moved half a box toward the facing given by the
		// sign of dirStep.
		int centerX = posX - stats[2] + stats[4] / 2;
		int centerY = posY - stats[3] + stats[5] / 2;
		int originX = centerX + -(dirStep[states[1] * 2] > 0 ? 1 : dirStep[states[1] * 2] == 0 ? 0 : -1) * (stats[4] / 2);
		int originY = centerY + -(dirStep[states[1] * 2 + 1] > 0 ? 1 : dirStep[states[1] * 2 + 1] == 0 ? 0 : -1) * (stats[5] / 2);
		// The shooting pose is set even for weapon 0, which fires nothing.
		flags |= 0x18;
		if (states[3] == 0) {
			return;
		}

		int aimX;
		int aimY;
		// Without a target the shot aims 120 and 138 steps of dirStep ahead of the muzzle.
		if (target == null) {
			aimX = originX - dirStep[states[1] * 2] * 120;
			aimY = originY - dirStep[states[1] * 2 + 1] * 138;
		} else {
			aimX = target.getCenterX();
			aimY = target.getCenterY();
		}

		int dx = aimX - originX;
		int dy = aimY - originY;
		short shotSpeed;
		if (this == GameUtil.player) {
			shotSpeed = GameUtil.playerShotSpeed[states[3]];
		} else {
			shotSpeed = GameUtil.npcShotSpeed[states[3]];
		}

		int length;
		// The aim vector is scaled to the weapon's shot speed; a zero length fires nothing.
		if ((length = GameUtil.sqrt(dx * dx + dy * dy)) > 0) {
			int stepX = dx * shotSpeed / length;
			int stepY = dy * shotSpeed / length;
			GameUtil.fireProjectile(originX, originY, stepX, stepY, this);
			// Weapons 3 and 4 add a second projectile at half speed.
			if (states[3] == 3 || states[3] == 4) {
				GameUtil.fireProjectile(originX, originY, stepX / 2, stepY / 2, this);
			}
		}
	}

	// Counts a hit dealt by the player, on foot or driving.
	private void applyHit(Actor other, int damage) {
		// Only hits from the player on foot (state 4) or in the player car (state 3) count.
		if (other != null && (other.states[0] == 4 || other.states[0] == 3)) {
			GameUtil.addStat(2);
			if ((flags & 0x20) != 0 && states[0] != 5) {
				GameUtil.addStat(4);
			}

			if (stats[0] <= 0) {
				GameUtil.addStat(3);
				if ((flags & 0x20) != 0 && states[0] != 5) {
					GameUtil.addStat(5);
				}

				if ((flags & 0x800) == 2048) {
					GameUtil.onActorEvent(this, damage);
				}
			}
		}
	}

	// Places this actor beside a vehicle, trying each side in turn until one is free.
	private boolean tryAdjacent(Actor vehicle, boolean tryFront) {
		// Returns false only when this actor is neither state 8 nor 4; after trying sides it
		// returns true even if all were blocked.
		if (states[0] != 8 && states[0] != 4) {
			return false;
		}

		// Candidate offsets are rotated by the vehicle's angle, facing * 16.
		int angle = vehicle.states[1] * 16;
		int side = 0;
		if (!tryFront) {
			side++;
		}

		// Side 0 adds facing 4 to the vehicle's facing, side 1 adds 12, side 2 keeps it, and side
		// 3 adds 8. The extra terms 5376 and 3840 are the walker box width and height from
		// computeBodySlots.
		for (; side < 4; side++) {
			int dx;
			int dy;
			if (side == 0) {
				dx = vehicle.stats[8] * GameUtil.cos(angle) / 12 - vehicle.stats[9] * GameUtil.sin(angle) / 2 >> 8;
				dy = -vehicle.stats[9] * GameUtil.cos(angle) / 2 - vehicle.stats[8] * GameUtil.sin(angle) / 12 >> 8;
				dx -= 5376 * GameUtil.sin(angle) >> 8;
				dy -= 3840 * GameUtil.cos(angle) >> 8;
				states[1] = (byte)(vehicle.states[1] + 4 & 0xf);
			} else if (side == 1) {
				dx = vehicle.stats[8] * GameUtil.cos(angle) / 12 + vehicle.stats[9] * GameUtil.sin(angle) / 2 >> 8;
				dy = vehicle.stats[9] * GameUtil.cos(angle) / 2 - vehicle.stats[8] * GameUtil.sin(angle) / 12 >> 8;
				dx += 5376 * GameUtil.sin(angle) >> 8;
				dy += 3840 * GameUtil.cos(angle) >> 8;
				states[1] = (byte)(vehicle.states[1] + 12 & 0xf);
			} else if (side == 2) {
				dx = vehicle.stats[8] * GameUtil.cos(angle) / 2 - vehicle.stats[9] * GameUtil.sin(angle) / 12 >> 8;
				dy = -vehicle.stats[9] * GameUtil.cos(angle) / 12 - vehicle.stats[8] * GameUtil.sin(angle) / 2 >> 8;
				dx += 5376 * GameUtil.cos(angle) >> 8;
				dy -= 3840 * GameUtil.sin(angle) >> 8;
				states[1] = (byte)(vehicle.states[1] + 0 & 0xf);
			} else {
				dx = -vehicle.stats[8] * GameUtil.cos(angle) / 2 - vehicle.stats[9] * GameUtil.sin(angle) / 12 >> 8;
				dy = -vehicle.stats[9] * GameUtil.cos(angle) / 12 + vehicle.stats[8] * GameUtil.sin(angle) / 2 >> 8;
				dx -= 5376 * GameUtil.cos(angle) >> 8;
				dy += 3840 * GameUtil.sin(angle) >> 8;
				states[1] = (byte)(vehicle.states[1] + 8 & 0xf);
			}

			posX = vehicle.posX + dx;
			posY = vehicle.posY + dy;
			computeBodySlots();
			// The first spot without a wall or obstacle is kept.
			if (!moveAndDetect(false)) {
				break;
			}

			// With every side blocked, the actor ends at the vehicle's own position.
			if (side == 3) {
				posX = vehicle.posX;
				posY = vehicle.posY;
			}
		}

		return true;
	}

	// Movement of the player on foot: automatic walking toward a target, being knocked down, and normal movement.
	private void updateMoving() {
		// 0x200 freezes the player while climbing into a vehicle.
		if ((flags & 0x200) == 512) {
			return;
		}

		if (!GameUtil.manualControl) {
			// 0x100 steps around a vehicle by plain velocity, with no collision tests.
			if ((flags & 0x100) == 256) {
				moveByVelocity();
				return;
			}

			if ((flags & 0x400) == 1024) {
				// The knocked-down slide resolves walls and vehicles, with friction 28 instead of
				// 26.
				if (velX != 1 && velY != 1) {
					moveByVelocity();
					computeBodySlots();
					moveAndDetect(true);
					collideWith(GameUtil.actorLists[3], true, true);
					int signX = velX >= 0 ? 1 : -1;
					int signY = velY >= 0 ? 1 : -1;
					int magnitude = (signX * velX + signY * velY >> 8) + 1;
					velX -= 28 * ((velX >> 8) * 100 / magnitude);
					velY -= 28 * ((velY >> 8) * 100 / magnitude);
					if (signX * velX < 0) {
						velX = 0;
					}

					if (signY * velY < 0) {
						velY = 0;
					}

					if (Math.abs(velX) < 256 && Math.abs(velY) < 256) {
						velX = 1;
						velY = 1;
						stateTimer = 0;
						return;
					}
				} else if (stateTimer > 1000) {
					// After 10 calls at rest the player gets up, turned one facing step, and
					// control returns.
					velX = 0;
					velY = 0;
					GameUtil.player.states[1]++;
					GameUtil.player.states[1] &= 0xf;
					flags &= ~0x400;
					if (stats[0] <= 0) {
						stats[0] = 0;
						handleMessage(7, null);
					}

					GameUtil.manualControl = true;
					updateFrame();
				}

				return;
			}

			// Automatic walking aims at the target: it speeds up beyond 5 pixels and brakes at
			// three times the rate inside that.
			refreshTarget();
			turnToward(1000);
			if (target != null && distanceSqTo(target) > 25) {
				accelerate(GameUtil.timeScale);
			} else {
				decelerate(GameUtil.timeScale * 3);
			}
		}

		moveStep();
		// If the player did not move despite velocity and no avoidance flag (0x40, 0x80, 0x100) is
		// set, automatic movement ends and control returns.
		if (posX == prevX && posY == prevY && (velX != 0 || velY != 0) && (flags & 0x1c0) == 0) {
			GameUtil.manualControl = true;
			target = null;
			GameUtil.approachTarget = null;
			stateTimer = 0;
			flags &= ~0x200;
		}
	}

	// Message handler for the vehicle driven by the player.
	private void handleState(int msg, Actor msgData) {
		switch (msg & 0xff) {
			case 2: {
				// The player gets out
				flags &= ~8;
				flags &= ~4;
				// GameUtil.walker is placed beside the car; a failed placement keeps the player
				// inside.
				if (!GameUtil.walker.tryAdjacent(this, true)) {
					return;
				}

				int walkerX = GameUtil.walker.posX;
				int walkerY = GameUtil.walker.posY;
				// Impact grows with the square of speed: speed 1350 at timeScale 100 gives 25, the
				// knock-down limit, and damage (25 - 20) / 5 = 1.
				int impact = GameUtil.player.speed / 27 * (GameUtil.player.speed / 27) / GameUtil.timeScale;
				GameUtil.onActorEvent(this, 2);
				states[0] = 5;
				GameUtil.player = GameUtil.walker;
				GameUtil.walker = null;
				GameUtil.cameraTarget = GameUtil.player;
				// copyTo gives the walker the car's motion and facing; its position is restored
				// below after resetView.
				copyTo(GameUtil.player);
				GameUtil.player.states[0] = 4;
				GameUtil.player.flags = 2;
				GameUtil.player.stats[0] = GameUtil.walkerHealth;
				GameUtil.player.stats[1] = 100;
				GameUtil.player.speed = 1;
				// The walker faces a quarter turn from the car, rounded to an axis: car facing 6
				// gives 8.
				GameUtil.player.states[1] += 4;
				GameUtil.player.states[1] &= 0xf;
				GameUtil.player.states[1] &= ~3;
				if (impact >= 25) {
					GameUtil.player.flags |= 0x400;
					GameUtil.manualControl = false;
					GameUtil.player.handleAction(9 | (impact - 20) / 5 << 8, null);
					GameUtil.addEffect(GameUtil.player.getCenterX(), GameUtil.player.getCenterY(), 1);
				} else {
					GameUtil.player.updateVelocity();
				}

				GameUtil.player.updateFrame();
				GameUtil.resetView();
				GameUtil.player.posX = walkerX;
				GameUtil.player.posY = walkerY;
				GameUtil.player.states[9] = GameUtil.acquireTone((byte)1, GameUtil.player);
				GameUtil.player.states[10] = 1;
				GameUtil.onFoot = true;
				GameUtil.dirtyFlags |= 4;
				GameUtil.dirtyFlags |= 2;
				// Followers switch to following the new player.
				for (int i = 0; i < GameUtil.followerCount; i++) {
					GameUtil.followers[i].setMode((byte)2, GameUtil.player);
				}
				break;
			}
			case 4:
				fireAt(msgData);
				return;
			// Cheat 1 blocks damage to the player car.
			case 6:
				if (GameUtil.isCheatOn(1)) {
					return;
				}

				takeDamage(msg >> 8 & 0xff);
				return;
			case 7:
				if (!GameUtil.raceMode) {
					// Outside a race the player is ejected first, so the message 7 sent after
					// respawn() kills the walker, who is then GameUtil.player.
					handleMessage(2, this);
				} else {
					GameUtil.onActorEvent(this, msg);
				}

				respawn();
				if (!GameUtil.raceMode) {
					GameUtil.player.handleMessage(7, null);
					return;
				}
				break;
			case 8:
				GameUtil.prevStage = GameUtil.nextStage;
				// The stage table holds 5 ints per stage; entry 2 packs the next stage in its low
				// byte, the arrival cell in the next byte and the arrival point in the third.
				GameUtil.nextStage = (byte)(GameUtil.stageData[GameUtil.stageSet][GameUtil.stageIndex * 5 + 2] & 0xff);
				GameUtil.arrivalCell = (byte)(GameUtil.stageData[GameUtil.stageSet][GameUtil.stageIndex * 5 + 2] >> 8);
				GameUtil.arrivalPoint = (byte)(GameUtil.stageData[GameUtil.stageSet][GameUtil.stageIndex * 5 + 2] >> 16);
				// Model, health and layer are kept for the car that travels with the player.
				GameUtil.savedModel = states[14];
				GameUtil.savedHealth = stats[0];
				GameUtil.savedLayer = states[18];
				GameUtil.setScreen(6);
				return;
			case 9:
				takeDamage(msg >> 8 & 0xff);
				break;
			case 10:
				// Below speed level 3, the first message sets flag 4 and starts playerTimer. If
				// messages keep flag 4 set for 1500 units, the player is pulled out and sent
				// message 10, which ends in capture.
				if (states[17] < 3) {
					if ((flags & 4) != 4) {
						flags |= 4;
						GameUtil.playerTimer = 0;
					} else if (GameUtil.playerTimer >= 1500) {
						handleMessage(2, msgData);
						GameUtil.player.handleMessage(10, msgData);
					}
				}

				// Keeps flag 4 from lapsing in update state 3.
				flags |= 0x2000;
				return;
			default:
				break;
		}
	}

	// Message handler for the player on foot: getting into vehicles, shooting, damage, death and knockdown.
	private void handleAction(int msg, Actor other) {
		switch (msg & 0xff) {
			case 1: {
				int distance;
				// Beyond about 184 pixels (33750 squared), the request is dropped and control
				// returns.
				if ((distance = distanceSqTo(other)) < 0 || distance > 33750) {
					GameUtil.manualControl = true;
					flags &= ~0x200;
					return;
				}

				GameUtil.manualControl = false;
				target = other;
				// Beyond about 51 pixels the player keeps walking toward the vehicle
				// automatically.
				if (distance > 2646) {
					flags &= ~0x200;
					return;
				}

				// A vehicle faster than 1366 refuses the player and drives off in mode 9.
				if (other.speed > 1366) {
					GameUtil.manualControl = true;
					target = null;
					GameUtil.approachTarget = null;
					GameUtil.playerTimer = 0;
					flags &= ~0x200;
					flags &= ~8;
					updateFrame();
					other.states[6] = 9;
					return;
				}

				// On arrival the vehicle gets message 3, the player crouches unless it is parked,
				// and is frozen with 0x200 while playerTimer counts.
				if ((flags & 0x200) == 0) {
					other.handleMessage(3, this);
					if (other.states[0] != 5) {
						flags |= 8;
					}

					speed = 0;
					updateVelocity();
					updateFrame();
					flags |= 0x200;
					GameUtil.playerTimer = 0;
					return;
				}

				if (other.states[0] == 6) {
					// An occupied police car is taken after 375 units, which also ejects its
					// driver; other occupied cars take 1500 and parked ones 750.
					if ((other.flags & 0x20) == 32 && GameUtil.playerTimer > 375) {
						other.handleMessage(2, other);
						GameUtil.addStat(10);
						GameUtil.manualControl = true;
						flags = 2;
						updateFrame();
						return;
					}

					if (GameUtil.playerTimer < 1500) {
						return;
					}

					other.handleMessage(2, other);
				} else if (GameUtil.playerTimer < 750) {
					return;
				}

				if ((other.flags & 0x100000) == 0) {
					GameUtil.addStat(6);
				}

				other.flags |= 0x100000;
				// The car's item goes to the player: kind 6 as GameUtil.random(50, 500), others as
				// GameUtil.random(1, 5).
				if (other.states[8] >= 0) {
					if (other.states[8] == 6) {
						GameUtil.giveItem(6, GameUtil.random(50, 500));
					} else {
						GameUtil.giveItem(other.states[8], GameUtil.random(1, 5));
					}

					other.states[8] = -1;
				}

				// The walker is kept so it can be restored on exit, and the vehicle becomes
				// GameUtil.player.
				GameUtil.walker = this;
				GameUtil.releaseTone(states[10], states[9]);
				states[9] = 0;
				states[10] = -1;
				GameUtil.player = other;
				GameUtil.cameraTarget = GameUtil.player;
				other.states[0] = 3;
				// The fine heading is rebuilt from the facing: facing 4 gives 49152.
				other.heading = 256 - (other.states[1] << 4) << 8;
				other.states[17] = 0;
				other.drift = 0;
				other.itemIndex = -1;
				other.states[6] = 0;
				other.updateFrame();
				GameUtil.onFoot = false;
				GameUtil.manualControl = true;
				GameUtil.onActorEvent(other, 1);
				GameUtil.showMessage(GameUtil.getText(GameUtil.models[GameUtil.modelSet][other.states[14] * 3 + 2]), 0, true);
				if (GameUtil.hudTimer < 18) {
					GameUtil.hudTimer = 320;
					GameUtil.dirtyFlags |= 0x31;
				}

				// The same models entry gives the car's message text and its zone; the value 156
				// maps to zone 0.
				zone = GameUtil.models[GameUtil.modelSet][other.states[14] * 3 + 2] - 156;
				stance = -1;
				GameUtil.dirtyFlags |= 4;
				GameUtil.dirtyFlags |= 2;
				return;
			}
			case 4:
				fireAt(other);
				// Weapon 1 never uses ammo, so no switch happens for it.
				if (GameUtil.ammo[states[3]] <= 0 && states[3] != 1) {
					// Switch to the next weapon with ammo
					byte start = states[3];
					// Cycles through weapons 0..5 until one has ammo or the start is reached
					// again.
					do {
						states[3]++;
						states[3] %= 6;
					} while (GameUtil.ammo[states[3]] <= 0 && states[3] != start);

					// With no ammo anywhere, text 60 is shown and weapon 1 is selected.
					if (states[3] == start) {
						GameUtil.showMessage(GameUtil.getText(60), 0, true);
						states[3] = 1;
						return;
					}

					if (states[3] == 5) {
						GameUtil.onSpecialWeapon();
					}

					GameUtil.dirtyFlags |= 4;
					return;
				}
				break;
			case 6:
				if (GameUtil.isCheatOn(1)) {
					return;
				}

				stats[0] -= msg >> 8 & 0xff;
				// Being shot during automatic approach costs 6 extra health.
				if (!GameUtil.manualControl && GameUtil.approachTarget != null) {
					stats[0] -= 6;
				}

				GameUtil.dirtyFlags |= 0x102;
				if (stats[0] <= 0) {
					stats[0] = 0;
					handleMessage(7, other);
					return;
				}
				break;
			case 7:
				// Guarded by playerDead so death runs once.
				if (GameUtil.playerDead) {
					return;
				}

				speed = 0;
				flags = 2;
				stats[0] = 0;
				GameUtil.walkerHealth = 0;
				updateVelocity();
				updateFrame();
				if (!GameUtil.cutscene) {
					GameUtil.playAnimation(GameUtil.sheets[19], 0, 0, posX, posY + 2, 0);
				}

				// The killer, when given, becomes GameUtil.walker.
				if (other != null) {
					GameUtil.walker = other;
				}

				GameUtil.playerDead = true;
				GameUtil.keysHeld = 0;
				GameUtil.keysPressed = 0;
				GameUtil.keysReleased = 0;
				if (GameUtil.activeMission >= 0) {
					GameUtil.endMission();
					return;
				}
				break;
			case 8:
				GameUtil.prevStage = GameUtil.nextStage;
				GameUtil.nextStage = (byte)(GameUtil.stageData[GameUtil.stageSet][GameUtil.stageIndex * 5 + 2] & 0xff);
				GameUtil.arrivalCell = (byte)(GameUtil.stageData[GameUtil.stageSet][GameUtil.stageIndex * 5 + 2] >> 8);
				GameUtil.arrivalPoint = (byte)(GameUtil.stageData[GameUtil.stageSet][GameUtil.stageIndex * 5 + 2] >> 16);
				GameUtil.setScreen(6);
				return;
			case 9:
				if (GameUtil.isCheatOn(1)) {
					return;
				}

				stats[0] -= msg >>> 8 & 0xff;
				GameUtil.dirtyFlags |= 2;
				if ((msg >>> 8 & 0xff) > 0) {
					GameUtil.dirtyFlags |= 0x100;
				}

				if (stats[0] <= 0) {
					stats[0] = 0;
					handleMessage(7, null);
					return;
				}
				break;
			case 10:
				speed = 0;
				flags = 2;
				flags |= 0x400;
				updateVelocity();
				updateFrame();
				GameUtil.playerCaught = true;
				GameUtil.keysHeld = 0;
				GameUtil.keysPressed = 0;
				GameUtil.keysReleased = 0;
				if (GameUtil.activeMission >= 0) {
					GameUtil.endMission();
					return;
				}
				break;
			case 11: {
				knockback(other, false);
				// Only a fast, not-yet-sliding hit deals 2569 (type 9, damage 10) and shows the
				// effect; any hit knocks the player down and takes control away until the slide
				// ends in updateMoving.
				if ((flags & 0x400) == 0 && Math.abs(other.velX) + Math.abs(other.velY) > 1000 / GameUtil.timeScale << 8) {
					handleAction(2569, other);
					int offsetX = (posX - other.posX >= 0 ? 1 : -1) * 2048;
					int signY = posY - other.posY >= 0 ? 1 : -1;
					GameUtil.addEffect(getCenterX() + offsetX, getCenterY() + signY * 2048, 1);
				}

				speed = 0;
				// Body type 2 is kept along with only the 0x100 bit.
				flags = 2 | flags & 0x100;
				flags |= 0x400;
				GameUtil.approachTarget = null;
				GameUtil.aimTarget = null;
				GameUtil.manualControl = false;
				updateFrame();
				break;
			}
			default:
				break;
		}
	}

	// Fires the current weapon at the given actor, or at the edge of the view without one.
	private void fireAt(Actor other) {
		target = other;
		byte weapon = states[3];
		// From a vehicle, weapon 3 is always used.
		if (states[0] == 3) {
			weapon = 3;
		}

		if (GameUtil.clipEmpty) {
			return;
		}

		// stateTimer must exceed the weapon's delay; it restarts on each shot.
		if (stateTimer > GameUtil.weaponDelay[weapon]) {
			int rounds = GameUtil.ammo[weapon];
			stateTimer = 0;
			// Weapon 1 fires without ammo.
			if (weapon != 1) {
				if (rounds <= 0) {
					return;
				}

				if (--rounds < 0) {
					return;
				}

				GameUtil.ammo[weapon] = rounds;
				GameUtil.dirtyFlags |= 4;
				// When the low 16 bits of the ammo count reach zero while higher bits are set,
				// clipEmpty blocks fire until cleared elsewhere.
				if ((rounds & 0xffff) == 0 && (rounds & ~0xffff) != 0) {
					GameUtil.clipEmpty = true;
				}
			}

			if ((flags & 0x18) != 24) {
				flags |= 0x18;
				updateFrame();
			}

			GameUtil.lastShotTick = GameUtil.tick;
			GameUtil.onActorEvent(GameUtil.player, 4);
			GameUtil.shotFired = true;
			GameUtil.addStat(0);
			if (other != null) {
				int distance = distanceSqTo(other);
				// Beyond about 37 pixels (1350 squared), a shot misses with the weapon's miss
				// chance; weapons above 1 show the miss as an impact near the target.
				if (weapon != 5 && distance > 1350 && GameUtil.random(0, 100) < GameUtil.missChance[weapon]) {
					if (weapon > 1) {
						GameUtil.addEffect(other.getCenterX() + (GameUtil.random(-32, 33) << 8), other.getCenterY() + (GameUtil.random(-32, 33) << 8), 0);
					}
					return;
				}

				int dx = posX - other.posX;
				int dy = posY - other.posY;
				int damage = GameUtil.weaponDamage[weapon];
				// Walkers show a hit effect 8 pixels toward this actor on the dominant axis and
				// take 15 extra damage at close range.
				if (other.states[0] == 8) {
					int offsetX = 0;
					int offsetY = 0;
					if (Math.abs(dx) > Math.abs(dy)) {
						offsetX = -(dx >= 0 ? 1 : -1) * 2048;
					} else {
						offsetY = -(dx >= 0 ? 1 : -1) * 2048;
					}

					GameUtil.addEffect(other.getCenterX() + offsetX, other.getCenterY() + offsetY, 1);
					if (distance < 1350) {
						damage += 15;
					}
				} else if (other.states[0] == 6 || other.states[0] == 5) {
					int offsetX = 0;
					int offsetY = 0;
					if (Math.abs(dx) > Math.abs(dy)) {
						offsetX = -(dx >= 0 ? 1 : -1) * 2048;
					} else {
						offsetY = -(dx >= 0 ? 1 : -1) * 2048;
					}

					GameUtil.addEffect(other.getCenterX() + offsetX, other.getCenterY() + offsetY, 0);
				}

				// Weapon 5 explodes near the target, offset toward this actor by 1 to 16 pixels,
				// and sends no message.
				if (weapon == 5) {
					GameUtil.addEffect(other.getCenterX(), other.getCenterY(), 3);
					GameUtil.explode(other.posX + (dx >= 0 ? 1 : -1) * (GameUtil.random(1, 4) * GameUtil.random(1, 4) << 8),
							other.posY + (dy >= 0 ? 1 : -1) * (GameUtil.random(1, 4) * GameUtil.random(1, 4) << 8), damage, 33750, this);
					GameUtil.shake();
					GameUtil.playAnimation(GameUtil.sheets[20], 25, 0, other.posX, other.posY, 0);
					return;
				}

				if (weapon > 1) {
					GameUtil.addEffect(other.getCenterX() + (dx >= 0 ? 1 : -1) * (GameUtil.random(10, 24) << 8),
							other.getCenterY() + (dy >= 0 ? 1 : -1) * (GameUtil.random(10, 24) << 8), 0);
				}

				// Damage goes in the second byte of a type 6 message.
				other.handleMessage(6 | (damage & 0xff) << 8, this);
				return;
			}

			// Without a target, a shot hits 10 pixels inside the view edge in the facing's
			// direction: 240 pixels right of viewLeft for direction 0, and 276 below viewTop for
			// direction 3.
			if (weapon >= 1) {
				int hitX = -1;
				int hitY = -1;
				switch (getDirection()) {
					case 0:
						hitX = GameUtil.viewLeft + 61440 - 2560;
						hitY = posY;
						break;
					case 1:
						hitX = posX;
						hitY = GameUtil.viewTop + 2560;
						break;
					case 2:
						hitX = GameUtil.viewLeft + 2560;
						hitY = posY;
						break;
					case 3:
						hitX = posX;
						hitY = GameUtil.viewTop + 70656 - 2560;
						break;
					default:
						break;
				}

				if (weapon == 5) {
					GameUtil.explode(hitX, hitY, GameUtil.weaponDamage[5], 33750, this);
					GameUtil.addEffect(hitX, hitY, 3);
					GameUtil.shake();
					GameUtil.playAnimation(GameUtil.sheets[20], 25, 0, hitX, hitY, 0);
					return;
				}

				GameUtil.addEffect(hitX, hitY, 0);
			}
		}
	}

	/**
	 * Maps 16 facings to 4: 0 and 1 give 0, 4 and 5 give 1, 8 and 9 give 2, 12 and 13 give 3, 2
	 * and 14 give 0, and 3, 6, 7, 10, 11 and 15 give 2.
	 */
	public final int getDirection() {
		return (states[1] & 2) != 0 ? ((states[1] == 2 || states[1] == 14) ? 0 : 2) : states[1] >> 2;
	}

	// Selects the animation frame from the actor type, state and direction.
	public final void updateFrame() {
		int dst = -1;

		switch (flags & 3) {
			case 0:
				// Trigger markers use the fixed walker frames of their tier, and other type-0
				// actors use their tier as the frame.
				if (states[0] == 10) {
					if (states[12] >= 2) {
						dst = 15;
						if (stats[0] <= 0) {
							dst += 4;
						}

						dst += 208;
						dst += (states[12] - 2) * 20;
					} else {
						dst = 33;
						if (stats[0] <= 0) {
							dst += 10;
						}

						dst += 120 + states[12] * 44;
					}
				} else {
					dst = states[12];
				}
				break;
			case 1:
				// Tier 2 and up use 20-frame blocks from 208, five per axis: 0 stand, 1 walk, 2
				// run, 4 down. Speed 1280 separates walking from running.
				if (states[12] >= 2) {
					dst = (states[1] >> 2) * 5;
					if (stats[0] <= 0 || (flags & 1024) == 1024) {
						dst += 4;
					} else if (speed > 0) {
						if (speed < 1280) {
							dst++;
						} else {
							dst += 2;
						}
					}

					dst += 208;
					dst += (states[12] - 2) * 20;
				} else {
					// Lower tiers use 44-frame blocks from 120, eleven per axis, 10 being down; a
					// crouching idle actor takes an aim frame from pickIdleFrame. Tier 1 facing 4
					// walking gives 11 + 1 + 120 + 44 = 176.
					dst = (states[1] >> 2) * 11;
					if (stats[0] <= 0 || (flags & 1024) == 1024) {
						dst += 10;
					} else if (speed == 0) {
						if ((flags & 8) == 8) {
							dst = pickIdleFrame();
						}
					} else if (speed < 1280) {
						dst++;
					} else {
						dst += 2;
					}

					dst += 120 + states[12] * 44;
				}
				break;
			// Thirty frames per direction from getDirection: 29 down, 27 while stepping around a
			// vehicle, 2 moving, and an aim frame when crouched and still.
			case 2:
				dst = getDirection() * 30;
				if (stats[0] <= 0 || (flags & 1024) == 1024) {
					dst += 29;
				} else if ((flags & 256) == 256) {
					dst += 27;
				} else if (speed == 0) {
					if ((flags & 8) == 8) {
						dst = pickAltFrame();
					}
				} else {
					dst += 2;
				}
				break;
			// Vehicles use 16 facings per tier; wrecks use 8 frames after 16, one per facing pair.
			case 3:
				if (states[0] == 7) {
					dst = (states[1] >> 1) + 16;
				} else {
					dst = states[1];
					dst += states[12] * 16;
				}
				break;
			default:
				break;
		}

		animator.setFrame(dst);
		updateBounds();
	}

	// Picks the front, side or back frame according to the angle toward the given actor.
	private int pickFrame(int base, Actor other, int front, int side, int back, int span, boolean turn) {
		int dst;
		if (other == null) {
			dst = base + front;
		} else {
			int angle;
			int part;
			// angleIndex is treated as 12 sectors: the remainder modulo 3 picks the front, side or
			// back part, and (angle + 1) % 12 / 3 picks the direction block. Sector 4 gives the
			// side part plus one span.
			if ((angle = GameUtil.angleIndex(other.posX - posX, other.posY - posY)) % 3 == 0) {
				part = 0 + front;
			} else if (angle % 3 == 1) {
				part = 0 + side;
			} else {
				part = 0 + back;
			}

			dst = part + span * ((angle + 1) % 12 / 3);
			// With turn set, the facing follows the chosen block: block 2 gives facing 8.
			if (turn) {
				states[1] = (byte)(dst / span << 2);
			}
		}

		return dst;
	}

	private int pickIdleFrame() {
		int dst = pickFrame((states[1] >> 2) * 11, target, 3, 7, 5, 11, false);
		// The frame after the aim frame shows the shot.
		if (target != null && (flags & 24) == 24) {
			++dst;
		}

		return dst;
	}

	private int pickAltFrame() {
		int dst = getDirection() * 30;
		// Two frames per weapon: weapons 1 to 5 use pairs 0, 1, 1, 2 and 3.
		int layer = states[3] - 1;
		if (states[3] > 3) {
			layer--;
		} else if (states[3] == 3) {
			layer = 1;
		}

		// The block choice also turns the player toward the aim target.
		dst = pickFrame(dst, GameUtil.aimTarget, 3, 19, 11, 30, true);
		dst += layer * 2;
		if ((flags & 24) == 24) {
			++dst;
		}

		return dst;
	}

	// Recomputes the sprite's anchor offsets and size from the current frame.
	public final void updateBounds() {
		animator.posX = posX;
		animator.posY = posY;
		int[] box = animator.computeBounds();
		// Stored as the offset from the position to the box corner, so getCenterX is the position
		// minus it plus half the width.
		stats[2] = (short)(posX - box[0]);
		stats[3] = (short)(posY - box[1]);
		stats[4] = (short)(box[2] - box[0]);
		stats[5] = (short)(box[3] - box[1]);
	}

	// Draws the actor with its shadow, markers and effects, and advances its animation.
	public final void draw() {
		int worldX = posX;
		int worldY = posY;
		Graphics g = GameUtil.graphics;
		if (!GameUtil.isOnScreen(this)) {
			return;
		}

		// World pixels plus scroll give screen pixels.
		int screenX = (worldX >> 8) + GameUtil.scrollX;
		int screenY = (worldY >> 8) + GameUtil.scrollY;
		// A bob of a few pixels, phased by tick and screen position so nearby markers move out of
		// step.
		int bob = GameUtil.cos(((int)GameUtil.tick + screenX - GameUtil.scrollX + screenY - GameUtil.scrollY & 0xff) * 256 / 16 & 0xff) * 3 >> 8;
		if (states[0] == 10 && (flags & 0x800) == 0 && itemIndex != -1) {
			short[] trigger = GameUtil.triggers[itemIndex & 0xff];
			int offset = (itemIndex >> 8 & 0xff) * 6;
			byte kind = (byte)trigger[offset + 3];
			// The ring colour steps through palette every 4 ticks, and two ellipses outline the
			// trigger box.
			int color = ((int)GameUtil.tick >> 2) % palette.length;
			g.setColor(palette[color]);
			g.drawArc(screenX + (byte)trigger[offset + 4], screenY + (trigger[offset + 4] >> 8), trigger[offset + 5] & 0xff, trigger[offset + 5] >>> 8, 0, 360);
			g.drawArc(screenX + (byte)trigger[offset + 4] - 1, screenY + (trigger[offset + 4] >> 8) - 1, (trigger[offset + 5] & 0xff) + 2,
					(trigger[offset + 5] >>> 8) + 2, 0, 360);
			if ((kind & 0xf) == 2 && GameUtil.triggerStates[(kind >>> 4 & 0xf) * 10 + 5] == -1) {
				GameUtil.sheets[1].drawFrame(g, 5, 0, screenX + (byte)trigger[offset + 4] + (trigger[offset + 5] & 0xff) / 2,
						screenY + (trigger[offset + 4] >> 8) - bob, 0, 0, 0);
			} else if ((kind & 0xf) != 0) {
				GameUtil.sheets[1].drawFrame(g, GameUtil.triggerIcons[(kind & 0xf) * 8 + 7], 0, screenX + (byte)trigger[offset + 4] + (trigger[offset + 5] & 0xff) / 2,
						screenY + (trigger[offset + 4] >> 8) - bob, 0, 0, 0);
			}

			// A nonzero kind draws only the marker, not the sprite.
			if (kind != 0) {
				return;
			}
		}

		// Walkers get a ring or shadow underneath: white while shooting, green for followers
		// (modes 2, 3) or flag 0x800000, another colour for flag 0x1000 in cutscenes, else the
		// shadow sprite unless labelView.
		if (states[0] != 8 && states[0] != 4) {
			if (GameUtil.cutscene && states[0] == 9) {
				GameUtil.sheets[19].drawSequence(GameUtil.bufferGraphics, 0, (posX >> 8) - GameUtil.bufferScrollX - GameUtil.bufferOffsetX,
						(posY >> 8) - GameUtil.bufferScrollY - GameUtil.bufferOffsetY + 5, 0, 0, 0);
			}
		} else if ((flags & 0x18) == 24) {
			g.setColor(16777215);
			g.fillArc(screenX - 9, screenY, 18, 8, 0, 360);
		} else if (states[0] == 8 && (states[6] == 2 || states[6] == 3 || (flags & 0x800000) != 0)) {
			g.setColor(65280);
			g.fillArc(screenX - 9, screenY, 18, 8, 0, 360);
		} else if (GameUtil.cutscene && (flags & 0x1000) != 0) {
			g.setColor(16441133);
			g.fillArc(screenX - 9, screenY, 18, 8, 0, 360);
		} else if (!GameUtil.labelView) {
			GameUtil.sheets[25].drawSprite(g, 6, screenX - 8, screenY - 2, 0);
		}

		// Items bob 4 pixels up and down.
		if (states[0] == 2) {
			screenY -= 4 + bob;
		}

		drawAt(screenX, screenY);
		// Muzzle flash right after a shot
		if (states[0] == 3 && (flags & 0x18) == 24 && (GameUtil.lastShotTick == GameUtil.tick || GameUtil.lastShotTick == GameUtil.tick + 1L)) {
			SpriteSheet sheet;
			// The first part of the current frame's sequence gives the muzzle point; the flash
			// shows only when lastShotTick is tick or tick + 1.
			int part = (sheet = animator.skeleton).frameData[sheet.sequenceStart[animator.frame] * 5] & 0xff;
			int flashX = screenX + sheet.partData[(sheet.partIndex[part] << 2) + 1];
			int flashY = screenY + sheet.partData[(sheet.partIndex[part] << 2) + 2];
			GameUtil.sheets[2].drawSequence(GameUtil.graphics, 382 + states[1] / 2, flashX, flashY, 0, 0, 0);
		}

		if (states[0] == 5 || states[0] == 6 || states[0] == 3) {
			short model;
			// Models whose entry value is 156 or 163 get an overlay from sheet 23: animated in
			// mode 6, otherwise the static frame facing + 16.
			if ((model = GameUtil.models[GameUtil.modelSet][states[14] * 3 + 2]) == 156 || model == 163) {
				if (states[6] == 6) {
					int frame = (int)GameUtil.tick % GameUtil.sheets[23].getFrameCount(states[1]);
					GameUtil.sheets[23].drawFrame(GameUtil.graphics, states[1], frame, screenX, screenY - (animator.flags & 1), 0, 0, 0);
				} else {
					GameUtil.sheets[23].drawFrame(GameUtil.graphics, states[1] + 16, 0, screenX, screenY - (animator.flags & 1), 0, 0, 0);
				}
			}

			if (states[13] >= 0) {
				byte dir = states[1];
				SpriteSheet sheet;
				if (stats[0] <= 0) {
					sheet = GameUtil.sheets[20];
				} else {
					sheet = GameUtil.sheets[23];
				}

				if (sheet != null) {
					// The overlay frame wraps at the sequence length and advances every other
					// tick.
					if (states[13] >= sheet.getFrameCount(dir)) {
						states[13] = 0;
					}

					sheet.drawFrame(GameUtil.graphics, dir, states[13], screenX, screenY, 0, 0, 0);
					states[13] = (byte)(int)(states[13] + (GameUtil.tick & 1L));
				}
			}

			// Places are found by a linear search of GameUtil.racers; only the first three show a
			// badge.
			if (GameUtil.raceMode && states[2] >= 0) {
				byte place;
				for (place = 0; GameUtil.racers[place] != this; place++) {}

				if (place < 3) {
					GameUtil.sheets[24].drawSequence(g, place + 1, screenX, screenY - 10, 0, 0, 0);
				}
			}
		}

		// Label and map views show 16-frame icons: base 16 for models 7 and 8, 32 for 4 and 5, 0
		// otherwise.
		if ((states[0] == 6 || states[0] == 3) && (GameUtil.labelView || GameUtil.mapView)) {
			int frame = animator.frame % 16;
			int base = 0;
			if (states[14] == 7 || states[14] == 8) {
				base = 16;
			}

			if (states[14] == 4 || states[14] == 5) {
				base = 32;
			}

			if (GameUtil.cutscene) {
				GameUtil.sheets[25].drawSequence(g, base + frame, screenX, screenY, 0, 0, 0);
			} else {
				GameUtil.drawIcon(base + frame, screenX, screenY - (animator.flags & 1));
			}
		}

		if ((flags & 0x20000) != 0) {
			drawOverlay();
		}

		if (states[0] != 4 && states[0] != 8) {
			// Vehicles animate only at speeds of 1000 and more; items and other non-walkers
			// animate every frame.
			if (states[0] != 5 && states[0] != 3 && states[0] != 6 || Math.abs(speed) >= 1000) {
				animator.advance();
				return;
			}
			return;
		}

		// A shooting walker shows a fixed aim frame instead of advancing.
		if ((flags & 0x18) != 0) {
			int frame;
			if ((flags & 2) == 2) {
				frame = getDirection() * 30;
			} else {
				frame = (states[1] >> 2) * 11;
			}

			if ((flags & 8) == 8) {
				frame = states[0] == 4 ? pickAltFrame() : pickIdleFrame();
			}

			if (states[0] == 8) {
				frame += 120 + states[12] * 44;
			}

			animator.pick(frame);
			return;
		}

		animator.advance();
	}

	// Draws a crosshair around the actor, colored by the given color or by its health.
	public final void drawCross(int color, int size, int distance) {
		int x = getCenterX() >> 8;
		int y = getCenterY() >> 8;
		x = x + GameUtil.scrollX;
		y = y + GameUtil.scrollY;
		Graphics g = GameUtil.graphics;
		// Without a colour, health sets it: black at zero, red toward yellow below half, yellow
		// toward green above. With a maximum of 100, health 25 gives (255, 63, 0) and 75 gives
		// (192, 255, 0).
		if (color >= 0) {
			g.setColor(color);
		} else if (stats[0] <= 0) {
			g.setColor(0);
		} else if (stats[0] < stats[1] / 2) {
			g.setColor(255, stats[0] * 255 / stats[1], 0);
		} else {
			g.setColor(255 - (stats[0] - stats[1] / 2) * 255 / stats[1], 255, 0);
		}

		// Beyond 12 the reach is 2 * size; closer, it widens: size 8 at distance 3 gives 50.
		int reach = distance > 12 ? size * 2 : size * 2 * 25 / ((distance + 1) * 2);
		// Each arrowhead is four shrinking lines, at the left, right and top.
		g.drawLine(x - reach + 0, y - 3, x - reach + 0, y + 3);
		g.drawLine(x - reach + 1, y - 2, x - reach + 1, y + 2);
		g.drawLine(x - reach + 2, y - 1, x - reach + 2, y + 1);
		g.drawLine(x - reach + 3, y - 0, x - reach + 3, y + 0);
		g.drawLine(x + reach - 0, y - 3, x + reach - 0, y + 3);
		g.drawLine(x + reach - 1, y - 2, x + reach - 1, y + 2);
		g.drawLine(x + reach - 2, y - 1, x + reach - 2, y + 1);
		g.drawLine(x + reach - 3, y - 0, x + reach - 3, y + 0);
		g.drawLine(x - 3, y - reach + 0, x + 3, y - reach + 0);
		g.drawLine(x - 2, y - reach + 1, x + 2, y - reach + 1);
		g.drawLine(x - 1, y - reach + 2, x + 1, y - reach + 2);
		g.drawLine(x - 0, y - reach + 3, x + 0, y - reach + 3);
	}

	// Draws corner brackets around the actor.
	public final void drawSelection(int size, int pulse) {
		int x = getCenterX() >> 8;
		int y = getCenterY() >> 8;
		x = x + GameUtil.scrollX;
		y = y + GameUtil.scrollY;
		Graphics g;
		(g = GameUtil.graphics).setColor(pulse * 10 & 255, 255, pulse * 10 & 255);
		// The colour repeats as pulse * 10 wraps at 256 (pulse 26 gives 4). Each bracket is half
		// the box size long.
		g.drawLine(x - size, y - size, x - size / 2, y - size);
		g.drawLine(x - size, y - size, x - size, y - size / 2);
		g.drawLine(x - size, y + size, x - size / 2, y + size);
		g.drawLine(x - size, y + size, x - size, y + size / 2);
		g.drawLine(x + size, y - size, x + size / 2, y - size);
		g.drawLine(x + size, y - size, x + size, y - size / 2);
		g.drawLine(x + size, y + size, x + size / 2, y + size);
		g.drawLine(x + size, y + size, x + size, y + size / 2);
	}

	// Draws the marker icon above the actor.
	public final void drawOverlay() {
		animator.posX = posX;
		animator.posY = posY;

		int x;
		int y;
		// With flag 0x20000 the icon sits above the sprite, at 5/4 of the top offset, and bobs.
		if ((flags & 0x20000) != 0) {
			x = posX >> 8;
			y = posY - stats[3] * 5 / 4 >> 8;
		} else {
			x = posX >> 8;
			y = posY >> 8;
		}

		x = x + GameUtil.scrollX;
		y = y + GameUtil.scrollY;
		if ((flags & 0x20000) != 0) {
			int bob = GameUtil.cos(((int)GameUtil.tick & 0xff) * 256 / 16 & 0xff) * 3 >> 8;
			GameUtil.sheets[1].drawFrame(GameUtil.graphics, 5, 0, x, y - bob, 0, 0, 0);
			return;
		}

		GameUtil.sheets[1].drawFrame(GameUtil.graphics, 0, ((int)GameUtil.tick & 0xff) % GameUtil.sheets[1].sequenceLengths[0], x, y, 0, 0, 0);
	}

	// Draws the sprite at the given screen position, on its own layer if one is set.
	public final void drawAt(int x, int y) {
		animator.posX = x;
		animator.posY = y;
		int layer = 0;
		// The actor's layer is swapped in only while drawing, then the animator's own is restored.
		if (states[18] != -1) {
			layer = animator.getLayer();
			animator.setLayer(states[18]);
		}

		animator.draw(GameUtil.graphics);
		if (states[18] != -1) {
			animator.setLayer(layer);
		}
	}

	// Changes the behaviour mode, remembering the previous one.
	public final void setMode(byte mode, Actor other) {
		// The previous mode, the new target and both timers change only on an actual change of
		// mode.
		if (states[6] != mode) {
			states[7] = states[6];
			states[6] = mode;
			target = other;
			stateTimer = 0;
			idleTimer = 0;
		}

		// Mode 0 for non-vehicles picks the nearest waypoint on every call.
		if (states[6] == 0 && (flags & 3) != 3) {
			targetNearestTile();
		}

		// Mode 9 needs a road node ahead, or else anywhere nearby; with neither, the driver gets
		// out and the car parks.
		if (states[6] == 9 && !findPath(true) && !findPath(false)) {
			handleMessage(2, null);
			states[0] = 5;
		}
	}

	/**
	 * Rounds down to the cell origin in fixed point: cellWidth 96 and 250 pixels give 192 pixels,
	 * 49152.
	 */
	public final int getTileX() {
		return (posX >> 8) / GameUtil.cellWidth * GameUtil.cellWidth << 8;
	}

	public final int getTileY() {
		return (posY >> 8) / GameUtil.cellWidth * GameUtil.cellWidth << 8;
	}

	/**
	 * Waypoint tables hold 5 shorts each: x and y in pixels from the cell origin, four link bytes
	 * in [2] and [3], and an exit mask in [4].
	 */
	public static final int tileToX(int sheet, int tile) {
		return GameUtil.waypoints[sheet][tile * 5 + 0] << 8;
	}

	public static final int tileToY(int sheet, int tile) {
		return GameUtil.waypoints[sheet][tile * 5 + 1] << 8;
	}

	// Returns the linked waypoint in the given direction, or -1.
	public static final byte tileAttr(int sheet, int tile, int idx) {
		// Links for directions 0 and 1 are in [2] and for 2 and 3 in [3]; a link byte of 255 reads
		// as -1.
		return idx < 2 ? (byte)(GameUtil.waypoints[sheet][tile * 5 + 2] >>> idx * 8 & 255) : (byte)(GameUtil.waypoints[sheet][tile * 5 + 3] >>> (idx - 2) * 8 & 255);
	}

	// Searches the neighbouring cell in the given direction for the closest waypoint, returning it packed with the cell index, or -1.
	public final short findNearbyTile(int sheet, int tile, int dir) {
		// Direction 0 is the next cell, 1 the row above, 2 the previous cell and 3 the row below.
		int[] offsets = {1, -GameUtil.gridWidth, -1, GameUtil.gridWidth};
		short tileX = GameUtil.waypoints[sheet][tile * 5 + 0];
		short tileY = GameUtil.waypoints[sheet][tile * 5 + 1];
		int cell;
		int nextCell = (cell = GameUtil.cellIndexAt(posX, posY)) + offsets[dir];
		// dir * 4 turns the direction into a facing index; the signs of its vector shift the
		// waypoint by one cell so it is measured in the neighbour's coordinates.
		int shiftX = (dirVectors[dir * 4 * 2] > 0 ? 1 : dirVectors[dir * 4 * 2] == 0 ? 0 : -1) * GameUtil.cellWidth;
		int shiftY = (dirVectors[dir * 4 * 2 + 1] > 0 ? 1 : dirVectors[dir * 4 * 2 + 1] == 0 ? 0 : -1) * GameUtil.cellHeight;
		// Horizontal neighbours must share the row, so the grid does not wrap.
		if (((dir & 1) == 1 || cell / GameUtil.gridWidth == nextCell / GameUtil.gridWidth) && nextCell >= 0 && nextCell < GameUtil.cellCount) {
			int nextSheet = GameUtil.cellSheets[nextCell] & 0x1f;
			if (GameUtil.waypoints[nextSheet] == null) {
				return -1;
			}

			int best = -1;
			int bestDistance = 75;
			for (int index = 0; index < GameUtil.waypoints[nextSheet].length; index += 5) {
				int dx = GameUtil.waypoints[nextSheet][index + 0] - (tileX - shiftX);
				int dy = GameUtil.waypoints[nextSheet][index + 1] - (tileY - shiftY);
				int distance;
				// Accepts only waypoints lying in the direction of travel, within 75 pixels
				// Manhattan.
				if ((dx > 0 ? 1 : dx == 0 ? 0 : -1) == (dirVectors[dir * 4 * 2] > 0 ? 1 : dirVectors[dir * 4 * 2] == 0 ? 0 : -1)
						&& (dy > 0 ? 1 : dy == 0 ? 0 : -1) == (dirVectors[dir * 4 * 2 + 1] > 0 ? 1 : dirVectors[dir * 4 * 2 + 1] == 0 ? 0 : -1)
						&& (distance = Math.abs(dx) + Math.abs(dy)) < bestDistance) {
					bestDistance = distance;
					best = index;
				}
			}

			if (best >= 0) {
				// Packs the waypoint index in the low byte and the cell above it.
				return (short)(best / 5 & 0xff | nextCell << 8);
			}
		}

		return -1;
	}

	// Targets a waypoint of the actor's current cell.
	public final void setTargetTile(int sheet, int tile) {
		targetX = tileToX(sheet, tile) + getTileX();
		targetY = tileToY(sheet, tile) + getTileY();
		states[4] = (byte)tile;
		states[5] = (byte)sheet;
	}

	// Targets a waypoint of the given cell.
	public final void setTargetTileAt(int cell, int sheet, int tile) {
		targetX = tileToX(sheet, tile) + (GameUtil.cellOriginX(cell) << 8);
		targetY = tileToY(sheet, tile) + (GameUtil.cellOriginY(cell) << 8);
		states[4] = (byte)tile;
		states[5] = (byte)sheet;
	}

	// Targets the nearest waypoint of the actor's cell, or of a neighbouring cell if its own has none.
	public final void targetNearestTile() {
		// The offsets are pixels inside the current cell.
		int offsetX = posX - getTileX() >> 8;
		int offsetY = posY - getTileY() >> 8;
		if (GameUtil.cellIndexAt(posX, posY) >= 0 && GameUtil.cellIndexAt(posX, posY) < GameUtil.cellSheets.length) {
			int sheet = GameUtil.sheetIndexAt(posX, posY);
			int cell = GameUtil.cellIndexAt(posX, posY);
			int nearest = -1;
			int bestDistance = 268435455;
			// A cell without waypoints uses the first neighbour that has some, with offsets still
			// measured from this cell's origin.
			if (GameUtil.waypoints[sheet] == null) {
				int[] offsets = {1, -GameUtil.gridWidth, -1, GameUtil.gridWidth};
				for (int dir = 0; dir < 4; dir++) {
					int nextCell = cell + offsets[dir];
					if (((dir & 1) == 1 || cell / GameUtil.gridWidth == nextCell / GameUtil.gridWidth) && nextCell >= 0 && nextCell < GameUtil.cellCount) {
						int nextSheet = GameUtil.cellSheets[nextCell] & 0x1f;
						if (GameUtil.waypoints[nextSheet] != null) {
							sheet = nextSheet;
							break;
						}
					}
				}

				if (GameUtil.waypoints[sheet] == null) {
					return;
				}
			}

			short[] points = GameUtil.waypoints[sheet];
			// The nearest waypoint by Manhattan distance becomes the target.
			for (int index = 0; index < points.length / 5; index++) {
				int dx = points[index * 5 + 0] - offsetX;
				int dy = points[index * 5 + 1] - offsetY;
				int distance;
				if ((distance = Math.abs(dx) + Math.abs(dy)) < bestDistance) {
					bestDistance = distance;
					nearest = index;
				}
			}

			setTargetTile(sheet, nearest);
		}
	}

	/**
	 * Road nodes hold 7 ints each: x and y in pixels, an exit mask, lane offsets in [3] and [4],
	 * and four 16-bit links in [5] and [6], each with its cell in the high byte and node in the
	 * low.
	 */
	public static final int nodeX(int cell, int node) {
		return GameUtil.roadNodes[cell][node * 7 + 0] << 8;
	}

	public static final int nodeY(int cell, int node) {
		return GameUtil.roadNodes[cell][node * 7 + 1] << 8;
	}

	public static final short nodeLink(int cell, int node, int dir) {
		short link = 0;
		switch (dir) {
			case 0:
				link = (short)(GameUtil.roadNodes[cell][node * 7 + 5] >>> 16);
				break;
			case 1:
				link = (short)(GameUtil.roadNodes[cell][node * 7 + 5] & 0xffff);
				break;
			case 2:
				link = (short)(GameUtil.roadNodes[cell][node * 7 + 6] >>> 16);
				break;
			case 3:
				link = (short)(GameUtil.roadNodes[cell][node * 7 + 6] & 0xffff);
				break;
			default:
				break;
		}

		return link;
	}

	/**
	 * For example, a lane byte of 130 adds 48 pixels, and a 40-pixel body adds 20 more for
	 * direction 0.
	 */
	public static final int laneX(int cell, int node, int dir, int size) {
		int x = nodeX(cell, node);
		switch (dir) {
			case 0:
				// Each road node packs four lane offsets per direction as bytes biased by 128, in
				// units of 24 pixels. Half the body size is added or subtracted for
				// directions 0 and 2 on x and for 1 and 3 on y.
				x += ((GameUtil.roadNodes[cell][node * 7 + 3] >>> 24) - 128) * 24 << 8;
				x += size >> 1 << 8;
				break;
			case 1:
				x += ((GameUtil.roadNodes[cell][node * 7 + 4] >>> 24) - 128) * 24 << 8;
				break;
			case 2:
				x += ((GameUtil.roadNodes[cell][node * 7 + 3] >>> 8 & 255) - 128) * 24 << 8;
				x -= size >> 1 << 8;
				break;
			case 3:
				x += ((GameUtil.roadNodes[cell][node * 7 + 4] >>> 8 & 255) - 128) * 24 << 8;
				break;
			default:
				break;
		}

		return x;
	}

	public static final int laneY(int cell, int node, int dir, int size) {
		int y = nodeY(cell, node);
		switch (dir) {
			case 0:
				y += ((GameUtil.roadNodes[cell][node * 7 + 3] >>> 16 & 255) - 128) * 24 << 8;
				break;
			case 1:
				y += ((GameUtil.roadNodes[cell][node * 7 + 4] >>> 16 & 255) - 128) * 24 << 8;
				y -= size >> 1 << 8;
				break;
			case 2:
				y += ((GameUtil.roadNodes[cell][node * 7 + 3] & 255) - 128) * 24 << 8;
				break;
			case 3:
				y += ((GameUtil.roadNodes[cell][node * 7 + 4] & 255) - 128) * 24 << 8;
				y += size >> 1 << 8;
				break;
			default:
				break;
		}

		return y;
	}

	/**
	 * Sizes pass in whole pixels, as laneX and laneY expect.
	 */
	public final void setPosOnLane(int cell, int node, int dir) {
		posX = laneX(cell, node, dir, stats[4] >> 8);
		posY = laneY(cell, node, dir, stats[5] >> 8);
	}

	// Places the actor at a free point given as (-cell, -waypoint), as race paths give them.
	public final void setPosAtPoint(int cell, int point) {
		posX = GameUtil.pointX(-cell, -point);
		posY = GameUtil.pointY(-cell, -point);
	}

	// Targets a road node; when a turn is needed, also sets the turning point and the turn direction.
	public final void moveToward(int cell, int node, int dir) {
		// Already facing the wanted way means no turn point and no turn sign.
		if (states[1] == states[15]) {
			waypointX = -1;
			waypointY = -1;
			states[3] = 0;
		} else {
			int nodePosX;
			int nodePosY;
			// A negative cell addresses a free point by (-cell, -node) instead of a road node.
			if (cell < 0) {
				nodePosX = GameUtil.pointX(-cell, -node);
				nodePosY = GameUtil.pointY(-cell, -node);
			} else {
				nodePosX = nodeX(cell, node);
				nodePosY = nodeY(cell, node);
			}

			// The turn point sits 90% of the box before the node for one turn direction and 25%
			// for the other; race cars use 90% for both.
			int tightX = stats[4] * 9 / 10;
			int wideX = stats[4] * 1 / 4;
			int tightY = stats[5] * 9 / 10;
			int wideY = stats[5] * 1 / 4;
			if (GameUtil.raceMode && states[2] >= 0) {
				wideX = tightX;
				wideY = tightY;
			}

			// Each case sets the turn sign used by seek: -1 calls rotate and +1 rotateOpposite.
			// From facing 0, wanting 12 gives -1 and vehicles step 15, 14, 13, 12; wanting 4 gives
			// +1 and 1, 2, 3, 4.
			switch (states[1]) {
				case 0:
					if (states[15] == 12) {
						waypointX = nodePosX - tightX;
						states[3] = -1;
					} else {
						waypointX = nodePosX - wideX;
						states[3] = 1;
					}

					waypointY = nodePosY;
					break;
				case 4:
					waypointX = nodePosX;
					if (states[15] == 0) {
						waypointY = nodePosY + tightY;
						states[3] = -1;
						break;
					}

					waypointY = nodePosY + wideY;
					states[3] = 1;
					break;
				case 8:
					if (states[15] == 4) {
						waypointX = nodePosX + tightX;
						states[3] = -1;
					} else {
						waypointX = nodePosX + wideX;
						states[3] = 1;
					}

					waypointY = nodePosY;
					break;
				case 12:
					waypointX = nodePosX;
					if (states[15] == 8) {
						waypointY = nodePosY - tightY;
						states[3] = -1;
						break;
					}

					waypointY = nodePosY - wideY;
					states[3] = 1;
					break;
				default:
					break;
			}
		}

		if (cell < 0) {
			targetX = GameUtil.pointX(-cell, -node);
			targetY = GameUtil.pointY(-cell, -node);
			return;
		}

		// The target is the lane point for entry direction dir.
		targetX = laneX(cell, node, dir, stats[4] >> 8);
		targetY = laneY(cell, node, dir, stats[5] >> 8);
		states[4] = (byte)node;
		states[5] = (byte)cell;
	}

	// Looks for the nearest road node in this and the neighbouring cells and heads for it; returns false if none is close enough.
	public final boolean findPath(boolean ahead) {
		int x = posX >> 8;
		int y = posY >> 8;
		int cell = GameUtil.cellIndexAt(posX, posY);
		int bestNode = -1;
		int bestCell = -1;
		int bestDistance = 268435455;
		int probe = cell;
		int[] offsets = {1, -GameUtil.gridWidth, -1, GameUtil.gridWidth};
		// Steps 0..4 scan this cell, then the next cell, the row above, the previous cell and the
		// row below; odd steps are the horizontal moves and must share the row.
		for (int step = 0; step < 5; step++) {
			if (((step & 1) == 0 || cell / GameUtil.gridWidth == probe / GameUtil.gridWidth) && probe >= 0 && probe < GameUtil.cellCount && GameUtil.roadNodes[probe] != null) {
				int[] nodes = GameUtil.roadNodes[probe];
				int node = 0;
				for (int index = 0; index < nodes.length; index += 7) {
					int offsetX = nodes[index + 0] - x;
					int offsetY = nodes[index + 1] - y;
					int distance;
					// With ahead set, a node counts only if it lies on the facing side on both
					// axes.
					if ((!ahead || (offsetX >= 0 ? 1 : -1) == (dirVectors[states[1] * 2] >= 0 ? 1 : -1)
							&& (offsetY >= 0 ? 1 : -1) == (dirVectors[states[1] * 2 + 1] >= 0 ? 1 : -1))
							&& (distance = Math.abs(offsetX) + Math.abs(offsetY)) < bestDistance) {
						bestDistance = distance;
						bestNode = node;
						bestCell = probe;
					}
					node++;
				}
			}

			if (step < 4) {
				probe = cell + offsets[step];
			}
		}

		// Nodes beyond 300 pixels Manhattan are ignored.
		if (bestDistance <= 300 && bestNode != -1) {
			targetX = nodeX(bestCell, bestNode);
			targetY = nodeY(bestCell, bestNode);
			states[4] = (byte)bestNode;
			states[5] = (byte)bestCell;
			int offsetX = targetX - posX;
			// The wanted facing follows the dominant axis of the offset.
			int offsetY = targetY - posY;
			if (Math.abs(offsetX) > Math.abs(offsetY)) {
				states[15] = offsetX > 0 ? (byte)0 : (byte)8;
			} else {
				states[15] = offsetY >= 0 ? (byte)12 : (byte)4;
			}

			// The facing is set to the wanted one while moveToward runs, so no turn point is made,
			// and restored after. The lane index is the opposite direction, so wanted 0 uses lane
			// 2.
			byte dir = states[1];
			states[1] = states[15];
			if ((states[15] & 3) > 2) {
				moveToward(bestCell, bestNode, ((states[15] & ~3) + 4 >> 2 & 3) ^ 2);
			} else {
				moveToward(bestCell, bestNode, (states[15] & ~3) >> 2 ^ 2);
			}

			states[1] = dir;
			return true;
		}

		return false;
	}

	private boolean inTargetZone() {
		// The margin scales with speed, at least 600: speed 1000 at timeScale 100 gives 6000,
		// about 23 pixels.
		int margin = 200 * Math.max(2, speed * 2 / GameUtil.timeScale) * 24 / 16;
		// Followers (modes 2 and 3) use a one-sided test along the facing, rounded to the nearest
		// axis (15 counts as 0); others need to be inside a square.
		if (states[6] != 2 && states[6] != 3) {
			if (posX > targetX - margin && posX < targetX + margin && posY > targetY - margin && posY < targetY + margin) {
				return true;
			}
		} else {
			switch (states[1] + 1 & 0xf & ~3) {
				case 0:
					if (posX > targetX - margin) {
						return true;
					}
					break;
				case 4:
					if (posY < targetY + margin) {
						return true;
					}
					break;
				case 8:
					if (posX < targetX + margin) {
						return true;
					}
					break;
				case 12:
					if (posY > targetY - margin) {
						return true;
					}
					break;
				default:
					break;
			}
		}

		return false;
	}

	private boolean inPatrolZone() {
		if (GameUtil.raceMode) {
			// Race cars count as arrived inside a 96-pixel square around the next path node, or at
			// the end of the path.
			if (states[16] < GameUtil.racePaths[states[2]].length) {
				byte node = GameUtil.racePaths[states[2]][states[16] + 1];
				byte cell = GameUtil.racePaths[states[2]][states[16] + 2];
				int left = nodeX(cell, node) - 12288;
				int top = nodeY(cell, node) - 12288;
				return overlapsBox(left, top, left + 24576, top + 24576);
			}

			return true;
		}

		// A fixed margin, 6 at timeScale 100, with the one-sided test on the wanted facing.
		int margin = 400 / GameUtil.timeScale * 24 / 16;
		switch (states[15] + 1 & 0xf & ~3) {
			case 0:
				if (posX > targetX - margin) {
					return true;
				}
				break;
			case 4:
				if (posY < targetY + margin) {
					return true;
				}
				break;
			case 8:
				if (posX < targetX + margin) {
					return true;
				}
				break;
			case 12:
				if (posY > targetY - margin) {
					return true;
				}
				break;
			default:
				break;
		}

		return false;
	}

	// Runs the current step of the actor's script.
	private void runScript() {
		// The first 200 units after a step only move.
		if (stateTimer < 200) {
			moveStep();
			return;
		}

		int distance;
		// In mode 4 the script is dropped when the player comes within about 98 pixels, and in
		// mode 5 within about 122.
		if (states[6] != 4 && states[6] != 5
				|| ((distance = distanceSqTo(GameUtil.player)) <= 0 || states[6] != 4 || distance >= 9600) && (states[6] != 5 || distance >= 15000)) {
			// Steps are stored as a length byte, an opcode and arguments; the next step starts
			// length + 1 bytes later.
			if (states[16] < GameUtil.scripts[states[2]].length) {
				byte[] script;
				byte arg = (script = GameUtil.scripts[states[2]])[states[16] + 2];
				switch (script[states[16] + 1]) {
					// Op 0 sets the tier and walker sheet; tier 1 gets the police flag 32.
					case 0:
						states[12] = arg;
						setSkeleton(GameUtil.sheets[2]);
						if (states[12] >= 1 && states[12] < 2) {
							flags |= 32;
						}

						advanceScript();
						break;
					// Op 1 places the actor on waypoint arg in the cell given by the next byte,
					// facing 12 and stopped.
					case 1: {
						byte cellIndex = script[states[16] + 2 + 1];
						int sheet = GameUtil.cellSheets[cellIndex] & 0x1f;
						posX = tileToX(sheet, arg) + (GameUtil.cellOriginX(cellIndex) << 8);
						posY = tileToY(sheet, arg) + (GameUtil.cellOriginY(cellIndex) << 8);
						setDirection(12);
						setSpeed(0);
						advanceScript();
						break;
					}
					case 2:
						setDirection(arg);
						advanceScript();
						break;
					// Op 3 walks toward the target prepared by advanceScript until inside the
					// zone.
					case 3:
						setSpeed(stats[7]);
						moveStep();
						updateFrame();
						if (inTargetZone()) {
							advanceScript();
							break;
						}

						turnToward(500);
						break;
					// Op 4 waits: the time since the last run is added until it reaches the length
					// set by advanceScript.
					case 4:
						targetY += stateTimer;
						if (targetY >= targetX) {
							advanceScript();
							return;
						}
						break;
					// Op 5 waits for the light phase of its axis, as seek does at junctions.
					case 5:
						if (blinkOn != ((states[1] & 4) == 0)) {
							if (speed != 0) {
								setSpeed(0);
								updateFrame();
							}

							return;
						}

						advanceScript();
						break;
					// Op 6 jumps: from step 0, advancing arg times, so arg 2 reaches the third
					// step.
					case 6:
						states[16] = 0;
						for (int i = 0; i < arg; i++) {
							advanceScript();
						}
						break;
					// Op 7 ends the script: it ends the mission for flagged actors in cutscenes,
					// otherwise removes the actor.
					case 7:
						if (GameUtil.cutscene && (flags & 2048) != 0) {
							GameUtil.endMission();
							return;
						}

						GameUtil.despawn(2, this);
						return;
					case 8:
						shootAtTarget(true);
						break;
					// Op 9 kills the actor.
					case 9:
						flags &= ~0x400;
						stats[0] = 0;
						handleMessage(7, null);
						updateFrame();
						break;
					default:
						break;
				}
			} else if (states[6] == 0) {
				// After the last step a mode-0 actor drops the script and patrols.
				states[2] = -1;
				setMode((byte)0, null);
			}

			// Resets the timer so the next step runs 200 units later.
			stateTimer = 0;
			return;
		}

		states[2] = -1;
	}

	// Moves to the next script step and prepares its target.
	final void advanceScript() {
		if (states[16] == -1) {
			states[16] = 0;
		} else {
			// Skips the current step by its length byte.
			states[16] += GameUtil.scripts[states[2]][states[16] + 0] + 1;
		}

		targetX = -1;
		targetY = -1;
		if (states[16] >= GameUtil.scripts[states[2]].length) {
			return;
		}

		byte[] script;
		byte arg = (script = GameUtil.scripts[states[2]])[states[16] + 2];
		switch (script[states[16] + 1]) {
			// Op 3 targets waypoint arg in the given cell.
			case 3: {
				byte cellIndex = script[states[16] + 2 + 1];
				int sheet = GameUtil.cellSheets[cellIndex] & 0x1f;
				targetX = tileToX(sheet, arg) + (GameUtil.cellOriginX(cellIndex) << 8);
				targetY = tileToY(sheet, arg) + (GameUtil.cellOriginY(cellIndex) << 8);
				states[4] = arg;
				states[5] = (byte)sheet;
				return;
			}
			// Op 4's wait length is arg * 1000, so arg 5 waits 50 calls.
			case 4:
				targetX = arg * 1000;
				targetY = 0;
				stateTimer = 0;
				setSpeed(0);
				updateFrame();
				return;
			// Op 8 finds its target by id in list 2, then list 3.
			case 8:
				target = GameUtil.findActor(2, -1, arg);
				if (target == null) {
					target = GameUtil.findActor(3, -1, arg);
				}
				break;
			default:
				break;
		}
	}

	// Pedestrian walking between waypoints, with random pauses and turning back at obstacles.
	private void patrol() {
		moveStep();
		// Moves every call but decides only every 200 units.
		if (stateTimer < 200) {
			return;
		}

		flags &= ~0x40;
		// When blocked: step back, turn, and wait 400 units (stateTimer -200). The first block
		// sets a detour point ahead; a block during a detour takes the waypoint linked in the new
		// facing, or another detour.
		if ((flags & 0x200000) != 0) {
			if (contact != null) {
				posX -= dirVectors[states[1] * 2] * 8;
				posY -= dirVectors[states[1] * 2 + 1] * 8;
			}

			rotate(true);
			flags &= ~0x200000;
			stateTimer = -200;
			if ((flags & 0x100) == 0) {
				waypointX = posX + dirVectors[states[1] * 2] * 24 * 2;
				waypointY = posY + dirVectors[states[1] * 2 + 1] * 24 * 2;
				flags |= 0x100;
				return;
			}

			byte next;
			if ((next = tileAttr(states[5], states[4], states[1] >> 2)) == -1) {
				waypointX = posX + dirVectors[states[1] * 2] * 24 * 2;
				waypointY = posY + dirVectors[states[1] * 2 + 1] * 24 * 2;
				return;
			}

			setTargetTile(states[5], next);
			return;
		}

		// During a detour the detour point is tested as the target, and the real target is kept.
		if ((flags & 0x100) != 0) {
			int oldTargetX = targetX;
			int oldTargetY = targetY;
			targetX = waypointX;
			targetY = waypointY;
			if (inTargetZone()) {
				flags &= ~0x100;
				waypointX = -1;
				waypointY = -1;
			}

			targetX = oldTargetX;
			targetY = oldTargetY;
			accelerate(stats[7] - speed);
			stateTimer = 0;
			return;
		}

		// waypointX holds a pause length here
		if (waypointX > 0) {
			// waypointX > 0 is a pause: the actor brakes until stateTimer reaches it.
			decelerate(stats[6]);
			if (stateTimer < waypointX) {
				return;
			}

			waypointX = 0;
			stateTimer = 0;
			flags &= ~0x200;
			updateFrame();
		}

		// After 200 calls without a pause, a 15% chance starts one of 200 to 3000 units.
		if (idleTimer > 20000 && GameUtil.random(0, 100) < 15) {
			waypointX = GameUtil.random(2, 30) * 100;
			idleTimer = 0;
		}

		int pushX = 0;
		int pushY = 0;
		// Sideways velocity steers the actor onto the target's line, cleared within 3 pixels.
		if ((states[1] & 4) == 0) {
			int distance;
			if (Math.abs(distance = targetY - posY) <= 768) {
				velY = 0;
			} else {
				velY = GameUtil.patrolSpeed * (distance >= 0 ? 1 : -1) * 16 / 24;
				pushY = velY;
			}
		} else {
			int distance;
			if (Math.abs(distance = targetX - posX) <= 768) {
				velX = 0;
			} else {
				velX = GameUtil.patrolSpeed * (distance >= 0 ? 1 : -1) * 16 / 24;
				pushX = velX;
			}
		}

		if (inTargetZone()) {
			int sheet = states[5];
			int exits = GameUtil.waypoints[sheet][states[4] * 5 + 4] & 0xff;
			int choice = 0;
			// The steerTable row is chosen at random (30% adds 2, above 50 adds 1); up to four
			// turns are tried against the exit mask.
			if (GameUtil.random(0, 100) < 30) {
				choice = 2;
			}

			if (GameUtil.random(0, 100) > 50) {
				choice++;
			}

			int tries = 0;
			int side;
			do {
				if ((side = states[1] / 4 + steerTable[choice * 4 + tries++]) < 0) {
					side += 4;
				} else {
					side &= 3;
				}
			} while ((exits & 1 << side) == 0 && tries < 4);

			byte next = tileAttr(sheet, states[4], side);
			byte nextCell = -1;
			// With no link, the nearest waypoint in the next cell is used; with neither, the actor
			// keeps going.
			if (next == -1 || tries == 4) {
				short packed;
				if ((packed = findNearbyTile(sheet, states[4], states[1] / 4)) != -1) {
					nextCell = (byte)(packed >>> 8);
					next = (byte)(packed & 0xff);
					sheet = GameUtil.cellSheets[nextCell] & 0x1f;
				} else if (next == -1) {
					return;
				}
			}

			if (nextCell == -1) {
				setTargetTile(sheet, next);
			} else {
				setTargetTileAt(nextCell, sheet, next);
			}

			// If all four turns failed inside the cell, the actor pauses for 500 to 15000 units.
			if (tries == 4 && nextCell == -1) {
				waypointX = GameUtil.random(1, 30) * 500;
				stateTimer = 0;
			}
		}

		accelerate(stats[7] - speed);
		// accelerate rebuilds velocity from the facing and drops the sideways correction, so it is
		// put back.
		if (pushX != 0 && velX == 0) {
			velX = pushX;
		}

		if (pushY != 0 && velY == 0) {
			velY = pushY;
		}

		turnToward(1000);
		stateTimer = 0;
	}

	// Pedestrian behaviour modes other than walking: riding along, following, fleeing, shooting and chasing.
	private void pursue() {
		// Mode 4 may run without a target; other modes end, and the actor detaches, without a
		// target or once the player is dead or caught.
		if (target == null && states[6] != 4 || target == GameUtil.player && (GameUtil.playerDead || GameUtil.playerCaught)) {
			setMode((byte)0, null);
			flags &= ~0x800000;
			GameUtil.detach(this);
			return;
		}

		if (speed != 0) {
			moveStep();
		}

		// Decisions every 200 units; the shooting pose is cleared in between.
		if (stateTimer < 200) {
			flags &= ~0x18;
			return;
		}

		if (target != null) {
			// A target who got out or whose car is parked is replaced by the current player.
			if (target == GameUtil.walker) {
				target = GameUtil.player;
			} else if (target.states[0] == 5 && GameUtil.onFoot) {
				target = GameUtil.player;
			}

			refreshTarget();
		}

		// Blocked: step back, then turn across toward the target's side (away in mode 4) and make
		// a detour point; a block during a detour retargets the nearest waypoint.
		if ((flags & 0x200000) != 0) {
			if (contact != null) {
				posX -= dirVectors[states[1] * 2] * 8;
				posY -= dirVectors[states[1] * 2 + 1] * 8;
			}

			int offsetX = targetX - posX;
			int offsetY = targetY - posY;
			if (states[6] == 4) {
				offsetX *= -1;
				offsetY *= -1;
			}

			if ((states[1] & 4) == 0) {
				setDirection(offsetY >= 0 ? 12 : 4);
			} else {
				setDirection(offsetX > 0 ? 0 : 8);
			}

			flags &= ~0x200000;
			if ((flags & 0x100) == 0) {
				waypointX = posX + dirVectors[states[1] * 2] * 12;
				waypointY = posY + dirVectors[states[1] * 2 + 1] * 12;
				flags |= 0x100;
				return;
			}

			targetNearestTile();
			return;
		}

		if ((flags & 0x100) != 0) {
			int oldTargetX = targetX;
			int oldTargetY = targetY;
			targetX = waypointX;
			targetY = waypointY;
			if (inTargetZone()) {
				flags &= ~0x100;
				waypointX = -1;
				waypointY = -1;
			}

			targetX = oldTargetX;
			targetY = oldTargetY;
			// Detours are walked at speed 1280.
			if (speed != 1280) {
				speed = 1280;
				updateVelocity();
				updateFrame();
			}

			stateTimer = 0;
			return;
		}

		// waypointX holds a pause length and waypointY the time spent in it
		waypointY += stateTimer;
		// Pause as in patrol, with the time paused kept in waypointY.
		if (waypointX > 0) {
			decelerate(stats[6]);
			if (waypointY < waypointX) {
				return;
			}

			waypointX = 0;
			waypointY = 0;
			flags &= ~0x200;
			updateFrame();
		}

		switch (states[6]) {
			// Mode 1 rides along at the target's position, and gets out when the target is no
			// longer a driven car.
			case 1:
				if (target.states[0] != 6 && target.states[0] != 3) {
					handleMessage(2, null);
					setMode((byte)0, null);
					break;
				}

				posX = target.posX;
				posY = target.posY;
				break;
			// Mode 2 follows the player, stopping within about 39 pixels, and switches to mode 3
			// when there is an aim target.
			case 2: {
				if (GameUtil.aimTarget != null) {
					setMode((byte)3, GameUtil.aimTarget);
					break;
				}

				target = GameUtil.player;
				turnToward(1000);
				int distance;
				if ((distance = distanceSqTo(target)) > 0 && distance < 1536) {
					if (speed >= 0) {
						decelerate(speed - 0);
						updateFrame();
					}
					break;
				}

				if (speed <= 1280) {
					accelerate(stats[6]);
					updateFrame();
				}
				break;
			}
			// Mode 3 stands and shoots at the player's aim target.
			case 3:
				target = GameUtil.aimTarget;
				if (target == null) {
					setMode((byte)2, GameUtil.player);
					return;
				}

				decelerate(stats[6]);
				turnToward(1000);
				shootAtTarget(false);
				break;
			case 4:
				// Mode 4 moves away until about 245 pixels, then walks on in mode 0.
				if (distanceSqToPoint(targetX, targetY) > 60000) {
					setMode((byte)0, null);
					speed = 512;
					updateVelocity();
					updateFrame();
					return;
				}

				turnAwayFromTarget();
				if (speed != 1280) {
					speed = 1280;
					updateVelocity();
					updateFrame();
				}
				break;
			// Mode 5 shoots back within about 122 pixels; beyond that it returns to mode 0 unless
			// flagged 0x800, and without a weapon it moves away.
			case 5:
				if (states[3] <= 0) {
					setMode((byte)4, target);
					return;
				}

				turnToward(1000);
				if (!GameUtil.peaceful && distanceSqTo(target) <= 15000) {
					shootAtTarget(false);
					break;
				}

				if ((flags & 0x800) == 0) {
					setMode((byte)0, null);
					return;
				}
				break;
			// Mode 6 chases a living target. Police go on only when alertLevel is nonzero outside
			// cutscenes.
			case 6:
				if (target.stats[0] > 0 && ((flags & 32) == 0 || GameUtil.alertLevel != 0 && !GameUtil.cutscene)) {
					int distance = distanceSqTo(target);
					// Within 50 pixels of a target vehicle, police send message 10 to stop it.
					if ((target.flags & 3) == 3 && distance <= 2500 && target.stats[0] > 0) {
						decelerate(stats[6]);
						if (!GameUtil.peaceful && (flags & 32) != 0) {
							target.handleMessage(10, this);
						}

						return;
					}

					turnToward(1000);
					// Within about 73 pixels the chaser stops and shoots; against a vehicle,
					// police do so only at alert above 2.
					if (!GameUtil.peaceful && ((target.flags & 3) < 3 || (flags & 32) == 0 || GameUtil.alertLevel > 2) && distance <= 5400) {
						decelerate(stats[6]);
						shootAtTarget(false);
						return;
					}

					// Beyond about 98 pixels the chaser runs at 1280.
					if (distance > 9600) {
						if (speed != 1280) {
							speed = 1280;
							updateVelocity();
							updateFrame();
						}
						break;
					}

					accelerate(GameUtil.timeScale);
					break;
				}

				setMode((byte)0, null);
				return;
			default:
				break;
		}

		stateTimer = 0;
	}

	// Shoots at the target while standing still, at the weapon's fire rate.
	public final void shootAtTarget(boolean scripted) {
		// Fires only while standing still.
		if (speed > 0) {
			return;
		}

		// Non-scripted shooters crouch first.
		if (!scripted && (flags & 8) == 0) {
			flags |= 8;
			updateFrame();
		}

		// Fire rate comes from idleTimer and the weapon's delay; a scripted shot then moves to the
		// next step.
		if (idleTimer >= GameUtil.npcFireDelay[states[3]]) {
			idleTimer = 0;
			fireShot();
			updateFrame();
			if (scripted) {
				advanceScript();
			}
		}
	}

	// Driving along the road network, including race paths and traffic lights.
	private void seek() {
		if (speed != 0) {
			moveStep();
		}

		// Race cars decide whenever in zone; others every 200 units.
		if (GameUtil.raceMode && inPatrolZone() || stateTimer >= 200) {
			if (GameUtil.raceMode && states[2] != -1) {
				GameUtil.advanceRacer(this);
			}

			if (inPatrolZone()) {
				byte cell = states[5];
				// At lights, cars on the x axis stop while blinkOn is false, cars on the y axis
				// while it is true, and all in the last 800 units of each phase. Scripted cars in
				// modes 10, 4 and 6 pass.
				if (GameUtil.trafficLights != 0 && (states[2] < 0 || states[6] != 10 && states[6] != 4 && states[6] != 6)
						&& (blinkOn != ((states[1] & 4) == 0) || blinkTimer > 7200)) {
					speed = 0;
					updateVelocity();
					return;
				}

				if (states[2] != -1) {
					// Race path steps are a length byte, a node and a cell; negative values name a
					// free point.
					if (states[16] < GameUtil.racePaths[states[2]].length) {
						states[16] += GameUtil.racePaths[states[2]][states[16] + 0] + 1;
					}

					if (GameUtil.raceMode) {
						int place;
						for (place = 0; GameUtil.racers[place] != this; place++) {}

						GameUtil.raceProgress[place] = states[16];
					}

					// At the path's end the car stops.
					if (states[16] >= GameUtil.racePaths[states[2]].length) {
						decelerate(speed);
						return;
					}

					short node = GameUtil.racePaths[states[2]][states[16] + 1];
					byte pathCell = GameUtil.racePaths[states[2]][states[16] + 2];
					int offsetX;
					int offsetY;
					if (node >= 0 && pathCell >= 0) {
						offsetX = nodeX(pathCell, node) - posX;
						offsetY = nodeY(pathCell, node) - posY;
					} else {
						offsetX = GameUtil.pointX(-pathCell, -node) - posX;
						offsetY = GameUtil.pointY(-pathCell, -node) - posY;
					}

					// The wanted facing follows the dominant axis to the next path node.
					if (Math.abs(offsetX) > Math.abs(offsetY)) {
						states[15] = offsetX > 0 ? (byte)0 : (byte)8;
					} else {
						states[15] = offsetY > 0 ? (byte)12 : (byte)4;
					}

					moveToward(pathCell, node, states[15] >> 2 ^ 2);
					// Starts at 133, so the next decision comes 67 units later.
					stateTimer = 133;
					return;
				}

				// Bits side * 2 of the node's exit mask mark usable exits.
				int exits = GameUtil.roadNodes[cell][states[4] * 7 + 2];
				// The steerTable row is chosen at random (25% adds 2, above 50 adds 1); up to five
				// tries.
				int choice = 0;
				if (GameUtil.random(0, 100) < 25) {
					choice = 2;
				}

				if (GameUtil.random(0, 100) > 50) {
					choice++;
				}

				int tries = 0;
				int side;
				do {
					if ((side = states[1] / 4 + steerTable[choice * 4 + tries++]) < 0) {
						side += 4;
					} else {
						side &= 3;
					}
				} while ((exits & 1 << side * 2) == 0 && tries <= 4);

				short link;
				// A link cell of -1 is a dead end: no new target.
				byte nextCell = (byte)((link = nodeLink(cell, states[4], side)) >>> 8);
				short nextNode = (short)(link & 0xff);
				if (nextCell == -1) {
					return;
				}

				states[15] = (byte)(side << 2);
				moveToward(nextCell, nextNode, side ^ 2);
			} else if (states[1] == states[15]) {
				// On a straight, cars cruise at 2050 (race cars at top speed) and correct
				// sideways.
				short cruiseSpeed = 2050;
				if (GameUtil.raceMode && states[2] >= 0) {
					cruiseSpeed = stats[7];
				}

				if (speed < cruiseSpeed) {
					accelerate(cruiseSpeed - speed);
				}

				alignDirection();
			} else {
				// Turning holds speed between 800 and 1000, or 1000 and 1800 in races.
				int maxTurnSpeed = 1000;
				int minTurnSpeed = 800;
				if (GameUtil.raceMode && states[2] >= 0) {
					maxTurnSpeed = 1800;
					minTurnSpeed = 1000;
				}

				if (speed > maxTurnSpeed) {
					decelerate(speed - maxTurnSpeed);
				} else if (speed < minTurnSpeed) {
					accelerate(maxTurnSpeed - speed);
				}

				// After the turn point, the facing steps once per decision in the direction set by
				// moveToward, with decisions 134 units apart.
				if (waypointX == -1) {
					if (states[3] > 0) {
						rotateOpposite(false);
					} else {
						rotate(false);
					}

					stateTimer = 66;
					return;
				}

				// The turn point is passed when the position crosses it along the facing.
				switch (states[1]) {
					case 0:
						if (posX >= waypointX) {
							waypointX = -1;
						}
						break;
					case 4:
						if (posY <= waypointY) {
							waypointX = -1;
						}
						break;
					case 8:
						if (posX <= waypointX) {
							waypointX = -1;
						}
						break;
					case 12:
						if (posY >= waypointY) {
							waypointX = -1;
						}
						break;
					default:
						break;
				}
			}

			stateTimer = 0;
		}
	}

	// Computer-driven vehicle modes: ramming, stopped, pushed and driving off.
	private void attack() {
		if (states[6] == 8) {
			updatePhysics();
		} else if (speed != 0) {
			moveStep();
		}

		// Decisions every 100 units.
		if (stateTimer < 100) {
			return;
		}

		// Once the player is dead or caught, a car targeting them returns to mode 0.
		if (!GameUtil.playerDead && !GameUtil.playerCaught || target != GameUtil.player) {
			switch (states[6]) {
				case 6:
					if (target == null) {
						states[13] = -1;
						setMode((byte)0, null);
						return;
					}

					// Starts the states[13] overlay.
					if (states[13] < 0) {
						states[13] = 0;
					}

					if (target == GameUtil.walker) {
						target = GameUtil.player;
					} else if (target.states[0] == 5 && GameUtil.onFoot) {
						target = GameUtil.player;
					}

					refreshTarget();
					computeDirection();
					// When aligned with the target it corrects sideways, otherwise it turns one
					// step every 500 units.
					if (states[15] == states[1]) {
						alignDirection();
					} else if (idleTimer > 500) {
						if (states[3] > 0) {
							rotateOpposite(false);
						} else {
							rotate(false);
						}

						idleTimer = 0;
					}

					// Within about 98 pixels of a target on foot, the car slows to 500 and the
					// driver gets out.
					if ((target.flags & 3) < 3 && distanceSqTo(target) < 9600) {
						if (speed > 500) {
							decelerate(speed - 500);
							return;
						}

						handleMessage(2, null);
						return;
					}

					if ((flags & 0x200000) == 0) {
						keepCruiseSpeed(false);
						return;
					}

					accelerate(2050 - speed);
					break;
				case 7:
					// A stopped car may speed off: a 5% chance in the one decision where idleTimer
					// is 500 to 599.
					if ((flags & 2048) == 0 && idleTimer >= 500 && idleTimer - 100 < 500 && GameUtil.random(0, 100) >= 95) {
						speed = 2050;
						updateVelocity();
						states[6] = 9;
						stateTimer = 0;
						idleTimer = 0;
						return;
					}

					decelerate(speed);
					return;
				case 8:
					// A pushed car, once under 2 pixels per tick, goes back to its previous mode
					// (or mode 9 without a script); a previous mode 6 or 4 ejects the driver.
					if (Math.abs(velX) <= 512 && Math.abs(velY) <= 512) {
						if (states[2] == -1) {
							setMode((byte)9, null);
							return;
						}

						setMode(states[7], null);
						if (states[7] != 6 && states[7] != 4) {
							break;
						}

						handleMessage(2, target);
						return;
					}
					break;
				case 9:
					// Driving off: a hit brakes once; every 250 units it steers toward the target
					// and it returns to mode 0 within a body length, facing an axis.
					if ((flags & 0x200000) != 0) {
						decelerate(256);
						flags &= ~0x200000;
						return;
					}

					if (idleTimer > 250) {
						computeDirection();
						if (states[15] != states[1]) {
							if (states[3] > 0) {
								rotateOpposite(false);
							} else {
								rotate(false);
							}

							keepCruiseSpeed(true);
						} else {
							keepCruiseSpeed(false);
							alignDirection();
						}

						idleTimer = 0;
					}

					if (distanceSqToPoint(targetX, targetY) < (stats[8] >> 8) * (stats[8] >> 8) && (states[1] & 3) == 0) {
						setMode((byte)0, null);
						return;
					}
					break;
				default:
					break;
			}
			return;
		}

		setMode((byte)0, null);
	}

	/**
	 * Turning holds 1000; straight driving only speeds up to 2050 and never slows.
	 */
	private void keepCruiseSpeed(boolean turning) {
		if (turning) {
			if (speed > 1000) {
				decelerate(speed - 1000);
				return;
			}

			if (speed < 1000) {
				accelerate(1000 - speed);
				return;
			}
		} else if (speed < 2050) {
			accelerate(2050 - speed);
		}
	}

	// Corrects the sideways velocity toward the target line when facing straight.
	private void alignDirection() {
		// Only cars facing exactly along an axis correct.
		if ((states[1] & 3) != 0) {
			return;
		}

		if ((states[1] & 4) == 0) {
			int offset;
			// Cross-axis velocity moves toward the target line at alignSpeed until within 2
			// pixels.
			if (Math.abs(offset = targetY - posY) <= 512) {
				velY = 0;
				return;
			}

			velY = GameUtil.alignSpeed * (offset >= 0 ? 1 : -1);
			return;
		}

		int offset;
		if (Math.abs(offset = targetX - posX) <= 512) {
			velX = 0;
			return;
		}

		velX = GameUtil.alignSpeed * (offset >= 0 ? 1 : -1);
	}

	public final int getCenterX() {
		return posX - stats[2] + stats[4] / 2;
	}

	public final int getCenterY() {
		return posY - stats[3] + stats[5] / 2;
	}

	public final void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
	}

	public final void setFollow(Actor other) {
		target = other;
		refreshTarget();
	}

	public final void refreshTarget() {
		if (target == null) {
			return;
		}

		targetX = target.getCenterX();
		targetY = target.getCenterY();
		// A walker heading for a vehicle aims at a point half the box width and height to the
		// side, by the vehicle's heading.
		if (states[0] == 4 && (target.states[0] == 5 || target.states[0] == 6)) {
			targetX += (target.stats[4] / 2 >> 8) * GameUtil.sin(target.heading >> 8);
			targetY -= (target.stats[5] / 2 >> 8) * GameUtil.cos(target.heading >> 8);
		}
	}

	// Turns to the axis direction closest to the target.
	public final void turnToward(int delay) {
		int dx = targetX - posX;
		int dy = targetY - posY;
		// Turns only after delay units since the last turn, or when stopped.
		if (idleTimer > delay || speed == 0) {
			byte dir = states[1];
			if (Math.abs(dx) > Math.abs(dy)) {
				setDirection(dx > 0 ? 0 : 8);
			} else {
				setDirection(dy >= 0 ? 12 : 4);
			}

			// The second test favours the other axis when the offsets are close: (90, 70) first
			// gives 0, then 210 > 180 gives 12.
			if ((states[1] & 4) == 0) {
				if (Math.abs(dy) * 3 > Math.abs(dx) * 2) {
					setDirection(dy >= 0 ? 12 : 4);
				}
			} else if (Math.abs(dx) * 3 > Math.abs(dy) * 2) {
				setDirection(dx > 0 ? 0 : 8);
			}

			// A change restarts idleTimer, so the next turn waits delay units.
			if (dir != states[1]) {
				idleTimer = 0;
			}
		}
	}

	// Turns to the axis direction pointing away from the target.
	public final void turnAwayFromTarget() {
		// Faces the axis away from the target, with a delay of 1000.
		if (idleTimer > 1000 || speed == 0) {
			int dx = targetX - posX;
			int dy = targetY - posY;
			byte dir = states[1];
			if (Math.abs(dx) > Math.abs(dy)) {
				setDirection(dx < 0 ? 0 : 8);
			} else {
				setDirection(dy < 0 ? 12 : 4);
			}

			if (dir != states[1]) {
				idleTimer = 0;
			}
		}
	}

	// Computes the wanted direction toward the target and which way to turn.
	public final void computeDirection() {
		int dx = targetX - posX;
		int dy;
		// dy 0 picks 0 or 8 without the ratio.
		if ((dy = targetY - posY) == 0) {
			states[15] = dx > 0 ? (byte)0 : (byte)8;
			return;
		}

		// ratio is |dx / dy| with 8 fractional bits: below 0.5 the direction is 3 steps from the x
		// axis, below 1 two, below 1.5 one, else 0.
		int ratio = Math.abs((dx << 8) / dy);
		byte dir;
		if (ratio < 128) {
			dir = 3;
		} else if (ratio < 256) {
			dir = 2;
		} else if (ratio < 384) {
			dir = 1;
		} else {
			dir = 0;
		}

		// Quadrants: dx 100, dy -300 gives 3; dx 300, dy 100 gives 16, which & 15 makes 0; dx
		// -300, dy 100 gives 8.
		if (dx > 0) {
			if (dy > 0) {
				dir = (byte)(16 - dir);
			}
		} else if (dy > 0) {
			dir = (byte)(8 + dir);
		} else {
			dir = (byte)(8 - dir);
		}

		states[15] = (byte)(dir & 15);
		// states[3] gets the sign of the turn, flipped when going past 0 is shorter.
		states[3] = (byte)(dir - states[1] > 0 ? 1 : dir - states[1] == 0 ? 0 : -1);
		if (Math.abs(dir - states[1]) > Math.abs(dir + 16 - states[1])) {
			states[3] *= -1;
		}
	}

	/**
	 * Shifts before squaring, so the result is in pixels squared: 30 pixels apart gives 900.
	 */
	public final int distanceSqTo(Actor other) {
		int dx = other.posX - posX >> 8;
		int dy = other.posY - posY >> 8;
		return dx * dx + dy * dy;
	}

	public final int distanceSqToPoint(int x, int y) {
		int dx = x - posX >> 8;
		int dy = y - posY >> 8;
		return dx * dx + dy * dy;
	}

	// Sets the speed, clears drift and updates the velocity.
	public final void setSpeed(int value) {
		speed = value;
		drift = 0;
		updateVelocity();
	}

	public final int getSpeed() {
		return speed;
	}

	// Increases speed by at most the acceleration rate, up to the maximum speed.
	public final void accelerate(int amount) {
		int prevSpeed = speed;
		// On foot, speed holds at 1792 for 1200 units before rising: from 1600 with step 300,
		// speed clamps to 1792, then after 12 calls goes on to 2092.
		if (states[0] == 4) {
			if (speed == 1792 && stateTimer < 1200) {
				return;
			}

			speed += amount > stats[6] ? stats[6] : amount;
			if (prevSpeed < 1792 && speed >= 1792) {
				speed = 1792;
				stateTimer = 0;
			} else if (speed > stats[7]) {
				speed = stats[7];
			}
		} else {
			speed += amount > stats[6] ? stats[6] : amount;
			if (speed > stats[7]) {
				speed = stats[7];
			}
		}

		if (speed == prevSpeed) {
			return;
		}

		// Moving clears the shooting pose.
		if ((flags & 24) != 0) {
			flags &= ~0x18;
			updateFrame();
		} else if (prevSpeed == 0 && speed > 0) {
			updateFrame();
		}

		updateVelocity();
	}

	// Decreases speed by at most 700, stopping at zero.
	public final void decelerate(int amount) {
		if (speed <= 0) {
			return;
		}

		// Each call removes at most 700.
		speed -= amount > 700 ? 700 : amount;
		if (speed <= 0) {
			speed = 0;
			updateFrame();
		}

		updateVelocity();
	}

	/**
	 * Integer division first: speed below timeScale gives zero velocity.
	 */
	final void updateVelocity() {
		velX = dirVectors[states[1] * 2] * (speed / GameUtil.timeScale);
		velY = dirVectors[states[1] * 2 + 1] * (speed / GameUtil.timeScale);
	}

	/**
	 * Moves vel * 150 / 256 per call: velocity 512 moves 300, about 1.2 pixels.
	 */
	public final void moveByVelocity() {
		posX += (velX * 100 >> 8) * 24 / 16;
		posY += (velY * 100 >> 8) * 24 / 16;
	}

	// Moves the actor one step and resolves collisions according to its state.
	public final void moveStep() {
		// prevX and prevY are static, overwritten by each actor's move; everything below compares
		// with them.
		prevX = posX;
		prevY = posY;
		byte oldDir = states[1];
		// A still vehicle still checks walls so an overlap is resolved.
		if (speed == 0 && velX == 0 && velY == 0 && drift == 0) {
			if ((flags & 3) == 3) {
				moveAndDetect(true);
			}

			flags &= ~0x40;
			return;
		}

		// Leaving the linked trigger's cell drops the link.
		if ((flags & 2048) == 0 && itemIndex != -1) {
			int cell = GameUtil.cellIndexAt(posX, posY);
			if (itemIndex >> 16 != cell) {
				itemIndex = -1;
			}
		}

		switch (states[0]) {
			case 1:
				return;
			// Player and parked cars collide with walls and both actor lists; cheat 9 lets the
			// player car pass through.
			case 3:
			case 5:
				moveByVelocity();
				computeBodySlots();
				if (states[0] == 3 && GameUtil.isCheatOn(9)) {
					return;
				}

				moveAndDetect(true);
				collideWith(GameUtil.actorLists[2], true, true);
				collideWith(GameUtil.actorLists[3], true, true);
				return;
			case 4:
				if (GameUtil.isCheatOn(9)) {
					moveByVelocity();
					return;
				}

				// During automatic walking, a hit undoes the move unless the contact is the
				// approach target.
				if (!GameUtil.manualControl && (flags & 0x400) == 0) {
					moveByVelocity();
					computeBodySlots();
					if (!moveAndDetect(false) && !collideWith(GameUtil.actorLists[3], true, true) || contact != null && contact == GameUtil.approachTarget) {
						break;
					}

					posX = prevX;
					posY = prevY;
					return;
				}

				moveAndDetectLoop();
				return;
			case 6: {
				// Vehicles in a mode other than 0 collide fully, including the player on foot.
				if (states[6] != 0) {
					moveByVelocity();
					computeBodySlots();
					moveAndDetect(true);
					if (GameUtil.onFoot) {
						collideWith(GameUtil.player, false, true);
					}

					collideWith(GameUtil.actorLists[2], true, true);
					collideWith(GameUtil.actorLists[3], true, true);
					return;
				}

				// During a turn at 800 to 1000, the probe is the plain move.
				if (states[1] != states[15] && waypointX == -1 && speed >= 800 && speed <= 1000) {
					moveByVelocity();
				} else {
					// Probe ahead by at least a quarter of the body length
					int probeX = stats[8] * velX / (Math.abs(velX) + Math.abs(velY) + 1);
					// The road probe looks a body length along the velocity, at least a quarter
					// along the facing.
					int probeY = stats[8] * velY / (Math.abs(velX) + Math.abs(velY) + 1);
					int minProbeX = (stats[8] * GameUtil.cos(256 - states[1] * 16) >> 8) / 4;
					int minProbeY = (stats[8] * GameUtil.sin(256 - states[1] * 16) >> 8) / 4;
					if (Math.abs(minProbeX) + Math.abs(minProbeY) > Math.abs(probeX) + Math.abs(probeY)) {
						probeX = minProbeX;
						probeY = minProbeY;
					}

					posX += probeX;
					posY += probeY;
				}

				computeBodySlots();
				// An actor in the way brakes by 10% of top speed, or 20% when it is within about
				// 1.2 body lengths of the last position; below 400 the car stops.
				if (collideWith(GameUtil.player, false, false) || collideWith(GameUtil.actorLists[3], true, false)) {
					if (contact.distanceSqToPoint(prevX, prevY) > (stats[8] >> 8) * (stats[8] >> 8) * 3 / 2) {
						speed -= stats[7] * 100 / 1000;
					} else {
						speed -= 2 * stats[7] * 100 / 1000;
					}

					if (speed < 400) {
						speed = 0;
					}

					updateVelocity();
					// A car blocked mid-turn undoes the turn step and stays put.
					if (states[1] != states[15]) {
						posX = prevX;
						posY = prevY;
						states[1] = oldDir;
						heading = 256 - states[1] * 16 << 8;
						updateVelocity();
						updateFrame();
						return;
					}
				}

				// The probe is undone before the real move.
				posX = prevX;
				posY = prevY;
				if (speed == 0 && velX == 0 && velY == 0) {
					break;
				}

				moveByVelocity();
				computeBodySlots();
				collideWith(GameUtil.player, false, true);
				collideWith(GameUtil.actorLists[3], true, true);
				collideWith(GameUtil.actorLists[2], true, true);
				return;
			}
			case 8:
				moveByVelocity();
				computeBodySlots();
				// A walker that is blocked stops and restarts its timers, which makes patrol and
				// pursue wait before deciding again.
				if (!moveAndDetect(false) && !collideWith(GameUtil.actorLists[3], true, true)) {
					break;
				}

				stateTimer = 0;
				idleTimer = 0;
				posX = prevX;
				posY = prevY;
				velX = 0;
				velY = 0;
				speed = 0;
				return;
			default:
				moveByVelocity();
				break;
		}
	}

	// Movement of the player on foot with sliding along walls and stepping around vehicles.
	private void moveAndDetectLoop() {
		moveByVelocity();
		computeBodySlots();
		boolean hitWall;
		// No hit clears the slide-side bits.
		if (!(hitWall = moveAndDetect(false)) && !collideWith(GameUtil.actorLists[3], true, false) && !collideWith(GameUtil.actorLists[2], true, false)) {
			flags &= ~0xc0;
			return;
		}

		posX = prevX;
		posY = prevY;
		// Against a wall the player tries to slide to one side, then the other, at speed 512; 0x40
		// and 0x80 remember which side worked.
		if (hitWall) {
			speed--;
			if ((flags & 0x40) == 0 || (flags & 0x80) != 0) {
				flags &= ~0xc0;
				int turn;
				// Axis facings try facing + 12, diagonals + 14; the second try uses + 4 or + 2.
				if ((states[1] & 2) == 0) {
					turn = states[1] + 12;
				} else {
					turn = states[1] + 14;
				}

				int side = turn % 16;
				// A diagonal turned onto the x axis keeps its speed along x only.
				if ((states[1] & 2) != 0 && (side & 4) == 0) {
					velX = dirVectors[side * 2] * (speed / GameUtil.timeScale);
					velY = 0;
				} else {
					velX = dirVectors[side * 2] * (512 / GameUtil.timeScale);
					velY = dirVectors[side * 2 + 1] * (512 / GameUtil.timeScale);
				}

				moveByVelocity();
				computeBodySlots();
				if (!moveAndDetect(false) && !collideWith(GameUtil.actorLists[3], true, false)) {
					flags |= 0xc0;
					return;
				}

				posX = prevX;
				posY = prevY;
			}

			if ((flags & 0x40) == 0 || (flags & 0x80) == 0) {
				flags &= ~0xc0;
				int turn;
				if ((states[1] & 2) != 0) {
					turn = states[1] + 2;
				} else {
					turn = states[1] + 4;
				}

				int side = turn % 16;
				if ((states[1] & 2) != 0 && (side & 4) == 0) {
					velX = dirVectors[side * 2] * (speed / GameUtil.timeScale);
					velY = 0;
				} else {
					velX = dirVectors[side * 2] * (512 / GameUtil.timeScale);
					velY = dirVectors[side * 2 + 1] * (512 / GameUtil.timeScale);
				}

				moveByVelocity();
				computeBodySlots();
				if (!moveAndDetect(true) && !collideWith(GameUtil.actorLists[3], true, true)) {
					flags |= 0x40;
					return;
				}

				posX = prevX;
				posY = prevY;
			}

			// Both sides blocked: the player stops.
			speed = 0;
			velX = 0;
			velY = 0;
			return;
		}

		Actor other;
		// contact == this marks a static obstacle from touchesCollider.
		if ((other = contact) == this) {
			velX = 0;
			velY = 0;
			speed = 0;
			return;
		}

		switch (other.states[0]) {
			case 5:
			case 6: {
				// Against a vehicle, the player checks a spot past its far edge in the walking
				// direction, with margins of about 14 and 11 pixels.
				int left = other.posX - other.stats[2];
				int top = other.posY - other.stats[3];
				byte dir = states[1];
				if ((states[1] & 2) != 0) {
					if (states[1] != 2 && states[1] != 14) {
						dir = 8;
					} else {
						dir = 0;
					}
				}

				if ((dir & 4) == 0) {
					targetX = left;
					targetY = posY;
					if (dir == 0) {
						targetX += other.stats[4];
						targetX += 1024;
						targetX += 2689;
					} else {
						targetX -= 1024;
						targetX -= 2689;
					}
				} else {
					targetX = posX;
					targetY = top;
					if (dir == 12) {
						targetY += other.stats[5];
						targetY += 1921;
						targetY += 1024;
					} else {
						targetY -= 1921;
						targetY -= 1024;
					}
				}

				// Body slots are computed at the spot and the position restored, so the tests
				// check the spot while the player stays put.
				posX = targetX;
				posY = targetY;
				computeBodySlots();
				posX = prevX;
				posY = prevY;
				if (!moveAndDetect(false) && !collideWith(GameUtil.actorLists[3], true, false)) {
					// The first free spot starts a 200-unit wait; after it, the player auto-steps
					// at speed 1792 with 0x100 set, passing through in updateMoving.
					if ((flags & 0x40) == 0) {
						idleTimer = 0;
						flags |= 0x40;
					} else if (idleTimer > 200) {
						GameUtil.manualControl = false;
						GameUtil.approachTarget = null;
						GameUtil.aimTarget = null;
						states[1] = dir;
						speed = 1792;
						updateVelocity();
						flags &= ~0x40;
						flags |= 0x100;
					}
				} else {
					flags &= ~0x100;
				}

				updateFrame();
				return;
			}
			case 8: {
				moveByVelocity();
				if (other.velX == 0 && other.velY == 0) {
					return;
				}

				int away;
				// A walker in the way steps aside three facings off the player's path, toward its
				// side of the player.
				if (dirStep[states[1] * 2] == 0) {
					away = (posX - other.posX >= 0 ? 1 : -1) * (dirStep[states[1] * 2 + 1] >= 0 ? 1 : -1);
				} else {
					away = (posY - other.posY >= 0 ? 1 : -1) * -(dirStep[states[1] * 2] >= 0 ? 1 : -1);
				}

				int dodge;
				if ((dodge = states[1] + away * 3) < 0) {
					dodge += 16;
				} else {
					dodge %= 16;
				}

				other.speed = 0;
				other.velX = dirVectors[dodge * 2] * (512 / GameUtil.timeScale);
				other.velY = dirVectors[dodge * 2 + 1] * (512 / GameUtil.timeScale);
				other.flags |= 0x40;
				other.stateTimer = 0;
				return;
			}
			default:
				velX = 0;
				velY = 0;
				speed = 0;
				return;
		}
	}

	public final boolean isBeyondTarget() {
		// Rounds the facing down to an axis, unlike inTargetZone, which rounds to the nearest.
		switch (states[1] & ~3) {
			case 0:
				if (posX > targetX) {
					return true;
				}
				break;
			case 4:
				if (posY < targetY) {
					return true;
				}
				break;
			case 8:
				if (posX < targetX) {
					return true;
				}
				break;
			case 12:
				if (posY > targetY) {
					return true;
				}
				break;
			default:
				break;
		}

		return false;
	}

	public final void rotate(boolean force) {
		if (!force && speed == 0) {
			return;
		}

		// One step the other way: type 1 adds 12, type 2 adds 14 and type 3 adds 15, a quarter,
		// eighth and sixteenth turn.
		switch (flags & 3) {
			case 1:
				states[1] += 12;
				break;
			case 2:
				states[1] += 14;
				break;
			case 3:
				states[1] += 15;
				break;
			default:
				break;
		}

		states[1] &= 0xf;
		heading = 256 - states[1] * 16 << 8;
		updateVelocity();
		updateFrame();
	}

	public final void rotateOpposite(boolean force) {
		// When stopped and not forced, rotateOpposite instead resets the stance and the player
		// car's speed level.
		if (!force && speed == 0) {
			stance = -1;
			GameUtil.player.states[17] = 0;
			return;
		}

		switch (flags & 3) {
			case 1:
				states[1] += 4;
				break;
			case 2:
				states[1] += 2;
				break;
			case 3:
				states[1]++;
				break;
			default:
				break;
		}

		states[1] &= 0xf;
		heading = 256 - states[1] * 16 << 8;
		updateVelocity();
		updateFrame();
	}

	public final void setDirection(int dir) {
		if (states[1] == dir) {
			return;
		}

		states[1] = (byte)dir;
		heading = 256 - states[1] * 16 << 8;
		// Velocity is rebuilt only when moving.
		if (speed > 0) {
			updateVelocity();
		}

		updateFrame();
	}

	// Builds the collision boxes: three along the body for vehicles, one for pedestrians.
	final void computeBodySlots() {
		// Saves heading for tryMove's restore and the tyre tracks.
		prevHeading = heading;
		sweepHalfH = stats[9] / 2;
		sweepHalfW = sweepHalfH;
		// Clears the wall-push bits before new tests.
		flags &= ~0xc0000;
		if ((flags & 3) == 3) {
			sweepKind = 3;
			// Vehicles get three square boxes of body width: the centre and a third of the body
			// length before and behind it.
			int offsetX = stats[8] * GameUtil.cos(256 - states[1] * 16) / 3 >> 8;
			int offsetY = stats[8] * GameUtil.sin(256 - states[1] * 16) / 3 >> 8;
			int octant;
			// Diagonal facings shrink the boxes by a pixel and shorten the y offset to 80 to 95%.
			// A 14-pixel width at facing 2 gives 12-pixel boxes.
			if ((octant = states[1] % 8) != 2 && octant != 6) {
				if (octant != 1 && octant != 7) {
					if (octant != 3 && octant != 5) {
						if (octant == 4) {
							offsetY = offsetY * 80 / 100;
						}
					} else {
						offsetY = offsetY * 85 / 100;
						sweepHalfW -= 256;
					}
				} else {
					offsetY = offsetY * 95 / 100;
					sweepHalfH -= 256;
				}
			} else {
				offsetY = offsetY * 90 / 100;
				sweepHalfH -= 256;
				sweepHalfW -= 256;
			}

			sweepW = sweepHalfW * 2;
			sweepH = sweepHalfH * 2;
			cornerX[0] = posX - sweepHalfW;
			cornerY[0] = posY - sweepHalfH;
			// Slot 1 leads at speed level 0 and up, and trails when reversing.
			cornerX[1] = posX + (states[17] >= 0 ? 1 : -1) * offsetX - sweepHalfW;
			cornerY[1] = posY + (states[17] >= 0 ? 1 : -1) * offsetY - sweepHalfH;
			cornerX[2] = posX - (states[17] >= 0 ? 1 : -1) * offsetX - sweepHalfW;
			cornerY[2] = posY - (states[17] >= 0 ? 1 : -1) * offsetY - sweepHalfH;
			return;
		}

		// Only walkers (states 4 and 8) get the 21 by 15 pixel box; others get none, so tryMove
		// finds no walls for them.
		if (states[0] != 4 && states[0] != 8) {
			sweepKind = 0;
			sweepHalfW = 0;
			sweepHalfH = 0;
			sweepW = 0;
			sweepH = 0;
			return;
		}

		sweepW = 5376;
		sweepH = 3840;
		sweepKind = 1;
		cornerX[0] = posX - sweepW / 2;
		cornerY[0] = posY - sweepH / 2;
	}

	// Checks for walls; the player is slowed down and, when stuck for a while, put back to the last free position.
	final boolean moveAndDetect(boolean resolve) {
		boolean hit = tryMove(resolve);
		// The player is slowed by half on each hit and put back at the last free position on the
		// thirteenth hit in a row.
		if (this == GameUtil.player) {
			if (hit) {
				velX >>= 1;
				velY >>= 1;
				speed >>= 1;
				if (savedCount <= 0) {
					posX = savedX;
					posY = savedY;
					heading = savedHeading;
					savedCount = 12;
				}

				--savedCount;
			} else {
				savedX = posX;
				savedY = posY;
				savedHeading = heading;
				savedCount = 12;
			}
		}

		return hit;
	}

	// Tests the collision boxes against obstacles and walls; when resolving, pushes the actor out and applies crash damage.
	final boolean tryMove(boolean resolve) {
		int turn = 0;
		boolean hit = false;
		int pushX = 0;
		int pushY = 0;
		int absX = 0;
		int absY = 0;
		// Obstacles and list 1 both undo the move and stop it; damage uses velocity after it was
		// cleared.
		if (touchesCollider()) {
			flags |= 0x200000;
			if (!resolve) {
				contact = null;
				return true;
			}

			posX = prevX;
			posY = prevY;
			velX = 0;
			velY = 0;
			speed = 0;
			heading = prevHeading;
			takeDamage((Math.abs(velY) + Math.abs(velX) >> 8) * GameUtil.timeScale * 5 / speedLimits[0][6]);
			return true;
		}

		if (collideWith(GameUtil.actorLists[1], true, false)) {
			flags |= 0x200000;
			if (!resolve) {
				contact = null;
				return true;
			}

			posX = prevX;
			posY = prevY;
			velX = 0;
			velY = 0;
			speed = 0;
			heading = prevHeading;
			takeDamage((Math.abs(velY) + Math.abs(velX) >> 8) * GameUtil.timeScale * 5 / speedLimits[0][6]);
			return true;
		}

		// Only the first box that hits is used.
		int slot = 0;
		while (slot < sweepKind) {
			// clear previous wall distances
			for (int i = 0; i < 4; i++) {
				nudge[i] = 0;
			}

			int slotX = cornerX[slot] - cornerX[0];
			int slotY = cornerY[slot] - cornerY[0];
			// Corners 0..3 are top-left, top-right, bottom-left and bottom-right of the box.
			for (int corner = 0; corner < 4; corner++) {
				int pointX = cornerX[slot] + corner % 2 * sweepW;
				int pointY = cornerY[slot] + corner / 2 * sweepH;
				if (GameUtil.tileTypeAt(pointX, pointY) == 2) {
					flags |= 0x200000;
					if (!resolve) {
						contact = null;
						return true;
					}

					// Adding 24 pixels keeps the modulo positive for small negative positions.
					if (pointX < 0) {
						pointX += 6144;
					}

					if (pointY < 0) {
						pointY += 6144;
					}

					// Depth to the nearest tile edge, in pixels of 24-pixel tiles: a top corner at
					// 20 pushes down 3, a bottom corner at 2 pushes up 3.
					int depthY = -((pointY >> 8) % 24) + 24 * (1 - corner / 2) - 1;
					int depthX = -((pointX >> 8) % 24) + 24 * (1 - corner % 2) - 1;
					// Two hits on the same column cancel its y push, and two on the same row
					// cancel its x push.
					if (nudge[2 + corner % 2] != 0) {
						nudge[2 + corner % 2] = 0;
					} else {
						nudge[2 + corner % 2] = depthY;
					}

					if (nudge[corner / 2] != 0) {
						nudge[corner / 2] = 0;
					} else {
						nudge[corner / 2] = depthX;
					}

					hit = true;
					// Corners far from the centre add turning, signed by the direction of travel.
					int sign = speed >= 0 ? 1 : -1;
					int partial;
					if (corner / 2 == 0) {
						partial = turn + slotX * sign / 2;
					} else {
						partial = turn - slotX * sign / 2;
					}

					if (corner % 2 == 0) {
						turn = partial - slotY * sign / 2;
					} else {
						turn = partial + slotY * sign / 2;
					}
				}
			}

			if (!hit) {
				slot++;
				continue;
			}

			pushX = Math.abs(nudge[0]) > Math.abs(nudge[1]) ? nudge[0] : nudge[1];
			pushY = Math.abs(nudge[2]) > Math.abs(nudge[3]) ? nudge[2] : nudge[3];
			absX = Math.abs(pushX);
			absY = Math.abs(pushY);
			break;
		}

		if (hit) {
			if (pushX != 0 || pushY != 0) {
				if (pushX != 0) {
					flags |= 0x40000;
				}

				if (pushY != 0) {
					flags |= 0x80000;
				}

				// The push goes along the smaller axis, plus the same amount on the other axis in
				// its sign; vehicles take damage from the speed lost on that axis.
				if (pushX != 0 && absX <= absY || pushY == 0) {
					posX += pushX << 8;
					posY += (absX << 8) * (pushY > 0 ? 1 : pushY == 0 ? 0 : -1);
					if (sweepKind == 3) {
						takeDamage((Math.abs(velX) >> 8) * GameUtil.timeScale * 5 / speedLimits[0][6]);
					}

					velX = 0;
				} else {
					posY += pushY << 8;
					posX += (absY << 8) * (pushX > 0 ? 1 : pushX == 0 ? 0 : -1);
					if (sweepKind == 3) {
						takeDamage((Math.abs(velY) >> 8) * GameUtil.timeScale * 5 / speedLimits[0][6]);
					}

					velY = 0;
				}
			}

			heading = prevHeading;
			// Wall turning sets heading by speed in its sign and leaves a fifth as drift.
			if (turn != 0) {
				drift = speed * (turn >= 0 ? 1 : -1);
				heading += drift;
				updateFrame();
				drift /= 5;
			}

			// Vehicles throw sparks above column 2 and take the speed left along the facing.
			if (sweepKind == 3) {
				if (speed > speedLimits[zone][2]) {
					GameUtil.addEffect(cornerX[slot] + sweepW / 2, cornerY[slot] + sweepH / 2, 2);
				}

				speed = (velY * GameUtil.sin(256 - states[1] * 16) + velX * GameUtil.cos(256 - states[1] * 16) >> 8) * GameUtil.timeScale >> 8;
			}

			// The player car's speed level drops to match the new speed.
			if (states[0] == 3) {
				if (states[17] > 0) {
					while (states[17] > 0 && speedLimits[zone][states[17]] > speed) {
						states[17]--;
					}
				} else if (states[17] < 0) {
					states[17] = 0;
				}

				GameUtil.dirtyFlags |= 2;
			}

			flags |= 0x200000;
			contact = null;
			return true;
		}

		flags &= ~0x200000;
		return false;
	}

	// Tests against one actor, or the whole list when all is set; when resolving, exchanges momentum, applies damage, separates the two and picks up items.
	final boolean collideWith(Actor other, boolean all, boolean resolve) {
		if (other == null) {
			return false;
		}

		// A still vehicle tests nothing.
		if (sweepKind == 3 && speed == 0 && velX == 0 && velY == 0 && drift == 0) {
			return false;
		}

		boolean hitBody = false;
		while (other != null) {
			if (other != this && other.states[0] != 10) {
				// Fast reject: centres farther apart than half the summed largest dimensions.
				int reachX = (Math.max(stats[8], stats[4]) + Math.max(other.stats[8], other.stats[4])) / 2;
				int reachY = (Math.max(stats[8], stats[5]) + Math.max(other.stats[8], other.stats[5])) / 2;
				if (Math.abs(posX - other.posX) <= reachX && Math.abs(posY - other.posY) <= reachY) {
					int boxCount;
					int boxH;
					int boxW;
					// A vehicle counts as three boxes, shrunk on diagonals by this actor's facing.
					if ((other.flags & 3) == 3) {
						boxCount = 3;
						short length = other.stats[8];
						int frontX = length * GameUtil.cos(256 - other.states[1] * 16) / 3 >> 8;
						int frontY = length * GameUtil.sin(256 - other.states[1] * 16) / 3 >> 8;
						int halfH;
						int halfW = halfH = other.stats[9] / 2;
						int octant;
						if ((octant = states[1] % 8) != 2 && octant != 6) {
							if (octant != 1 && octant != 7) {
								if (octant == 3 || octant == 5) {
									halfW--;
								}
							} else {
								halfH--;
							}
						} else {
							halfH--;
							halfW--;
						}

						boxH = halfH * 2;
						boxW = halfW * 2;
						overlapX[0] = other.posX - halfW;
						overlapY[0] = other.posY - halfH;
						overlapX[1] = other.posX + frontX - halfW;
						overlapY[1] = other.posY + frontY - halfH;
						overlapX[2] = other.posX - frontX - halfW;
						overlapY[2] = other.posY - frontY - halfH;
					} else {
						// A vehicle ignores walkers riding it, and state-1 actors are ignored
						// unless crouching.
						if ((flags & 3) == 3 && other.states[6] == 1 && other.target == this || other.states[0] == 1 && (other.flags & 8) == 0) {
							if (all) {
								other = other.next;
								continue;
							}

							other = null;
							continue;
						}

						overlapY[0] = other.posY - other.stats[3];
						boxH = other.stats[5];
						overlapX[0] = other.posX - other.stats[2];
						boxW = other.stats[4];
						// Walkers are hit only by their feet: the lower quarter of the box and its
						// middle half.
						if (other.states[0] == 8 || other.states[0] == 4 || other.states[0] == 1) {
							overlapY[0] += other.stats[5] * 3 / 4;
							boxH /= 4;
							overlapX[0] += other.stats[4] / 4;
							boxW /= 2;
						}

						boxCount = 1;
					}

					// Boxes are tested last to first.
					for (int slot = sweepKind - 1; slot >= 0; slot--) {
						int left = cornerX[slot];
						int top = cornerY[slot];
						int right = left + sweepW;
						int bottom = top + sweepH;
						for (int box = boxCount - 1; box >= 0; box--) {
							if (overlapX[box] <= right && overlapX[box] + boxW >= left && overlapY[box] <= bottom && overlapY[box] + boxH >= top) {
								// A vehicle hitting a mode-6 car pushes it into mode 8.
								if (resolve && sweepKind == 3 && other.states[0] == 6) {
									other.setMode((byte)8, this);
								}

								contact = other;
								if (sweepKind == 3 && other.states[0] != 1) {
									hitBody = true;
								}

								// The player reaching an item picks it up instead. On foot any
								// item counts, from a car only tier 8; tier 8 needs a nonzero
								// alert level and tier 9 a walker below full health.
								if (states[0] != 4 && states[0] != 3 || other.states[0] != 2) {
									// A walker against a vehicle is blocked at once.
									if (sweepKind == 1 && boxCount == 3) {
										flags |= 0x200000;
										contact = other;
										return true;
									}

									// Without resolve, the hit is only reported.
									if (!resolve && (sweepKind != 3 || other.states[0] != 1)) {
										contact = other;
										return true;
									}

									// The slower actor is marked blocked.
									if (speed >= other.speed) {
										flags |= 0x200000;
									} else {
										other.flags |= 0x200000;
									}

									if (boxCount == 3) {
										if (speed > speedLimits[zone][2] || other.speed > speedLimits[zone][2]) {
											GameUtil.addEffect((left + overlapX[box] + boxW) / 2, (top + overlapY[box] + boxH) / 2, 2);
										}

										// Levers are quartered when the contact is behind the
										// mover on an axis.
										int armX = cornerX[slot] - overlapX[0];
										int armY = overlapY[0] - cornerY[slot];
										if ((overlapX[box] - cornerX[slot]) * velX < 0) {
											armX /= 4;
										}

										if ((overlapY[box] - cornerY[slot]) * velY < 0) {
											armY /= 4;
										}

										int lever = (other.stats[8] + stats[8]) / 2;
										int momentum = Math.abs(velX) + Math.abs(velY);
										int momentumPlusOne = momentum + 1;
										if (states[0] == 3) {
											momentum *= 2;
										}

										// Spin comes from velocity and lever arms; it damages the
										// other car by its change in drift.
										int spin = (velY * armX + velX * armY) / lever;
										if ((other.flags & 0x40000) == 0 && (flags & 0x40000) == 0) {
											other.takeDamage(Math.abs((spin - other.drift) * 5 / speedLimits[0][6]));
											other.drift = spin;
											if ((other.flags & 4) != 0) {
												other.drift /= 4;
											}
										}

										int otherMomentum = Math.abs(other.velX) + Math.abs(other.velY) + 1;
										// Masses use bits 16 and up of the speed, so sums below
										// 65535 give 0, raised to 1 below; the player doubles,
										// 0x10000 doubles, and a flag-4 other becomes heavy.
										int mass = momentumPlusOne >> 8 >> 8;
										int otherMass = otherMomentum >> 8 >> 8;
										if (states[0] == 3) {
											mass *= 2;
										} else if (other.states[0] == 3) {
											otherMass *= 2;
										}

										if ((flags & 0x10000) != 0) {
											mass = mass * 4 / 2;
										}

										if ((other.flags & 4) != 0) {
											mass /= 1000;
											otherMass += 300;
										}

										if (mass == 0) {
											mass = 1;
										}

										if (otherMass == 0) {
											otherMass = 1;
										}

										// share and otherShare are inverse mass ratios: masses 2
										// and 1 give 50 and 200.
										int share = otherMass * 100 / mass;
										int otherShare = mass * 100 / otherMass;
										if ((other.flags & 0x40000) == 0 && (flags & 0x40000) == 0) {
											// Along each axis the mover takes a share-weighted mix
											// of both velocities, blended with its own by spin; a
											// wall flag on either stops both on that axis.
											if ((overlapX[0] - cornerX[0]) * velX > 0) {
												int mixed = (velX * Math.abs(spin) + (other.velX * share + velX * otherShare) / (share + otherShare)
														* (momentum + 1 - Math.abs(spin))) / (momentum + 1);
												other.velX = mixed;
												velX = mixed;
											}
										} else {
											velX = 0;
											other.velX = 0;
										}

										if ((other.flags & 0x80000) == 0 && (flags & 0x80000) == 0) {
											if ((overlapY[0] - cornerY[0]) * velY > 0) {
												int mixed = (velY * Math.abs(spin) + (other.velY * share + velY * otherShare) / (share + otherShare)
														* (momentum + 1 - Math.abs(spin))) / (momentum + 1);
												other.velY = mixed;
												velY = mixed;
											}
										} else {
											velY = 0;
											other.velY = 0;
										}

										// Speed is rebuilt along the facing; a vehicle's speed
										// change becomes damage.
										int oldSpeed = other.speed;
										other.speed = (other.velY * GameUtil.sin(256 - other.states[1] * 16) + other.velX * GameUtil.cos(256 - other.states[1] * 16)
												>> 8 >> 8) * GameUtil.timeScale;
										if ((other.flags & 3) == 3) {
											other.takeDamage(Math.abs((other.speed - oldSpeed) * 5 / speedLimits[0][6]));
										}

										int ownOldSpeed = speed;
										speed = (velY * GameUtil.sin(256 - states[1] * 16) + velX * GameUtil.cos(256 - states[1] * 16) >> 8
												>> 8) * GameUtil.timeScale;
										if ((flags & 3) == 3) {
											takeDamage(Math.abs((speed - ownOldSpeed) * 5 / speedLimits[0][6]));
										}

										// The player hitting an active police car, or being hit by
										// one, sets policeHit.
										if (states[0] == 3) {
											if ((other.flags & 0x20) != 0 && other.states[0] != 5) {
												GameUtil.policeHit = true;
												GameUtil.addStat(11);
											}

											if (states[17] > 0) {
												while (states[17] > 0 && speedLimits[zone][states[17]] > speed) {
													states[17]--;
												}
											} else if (states[17] < 0) {
												states[17] = 0;
											}

											GameUtil.dirtyFlags |= 2;
										} else if (other.states[0] == 3 && (flags & 0x20) != 0 && states[0] != 5) {
											GameUtil.policeHit = true;
											GameUtil.addStat(11);
										}

										// Separation is the overlap to the nearer edge on each
										// axis, applied along the smaller one.
										int sepX;
										if (overlapX[box] >= left) {
											sepX = -(overlapX[box] - right);
										} else {
											sepX = -(overlapX[box] + boxW - left);
										}

										int sepY;
										if (overlapY[box] >= top) {
											sepY = -(overlapY[box] - bottom);
										} else {
											sepY = -(overlapY[box] + boxH - top);
										}

										int absX = Math.abs(sepX);
										int absY = Math.abs(sepY);
										if (absX <= absY) {
											separate(other, sepX, absX * (sepY >= 0 ? 1 : -1), share, otherShare);
										} else {
											separate(other, absY * (sepX >= 0 ? 1 : -1), sepY, share, otherShare);
										}

										if (!all) {
											return true;
										}
									} else if (sweepKind == 3 && (other.states[0] == 8 || other.states[0] == 4)) {
										// A vehicle hitting a walker sends message 11 unless the
										// walker is already down or auto-stepping.
										if ((other.flags & 0x400) == 0 && ((other.flags & 0x100) == 0 || other.states[0] == 8)) {
											other.handleMessage(11, this);
										}

										if (!all) {
											return hitBody;
										}
									}

									// Ends both loops for this actor.
									slot = -1;
									box = -1;
								} else if ((GameUtil.onFoot || other.states[12] == 8) && (other.states[12] != 8 || GameUtil.alertLevel != 0)
										&& (other.states[12] != 9 || GameUtil.walkerHealth != 100)) {
									// Item pickup
									GameUtil.giveItem(other.states[12], other.stats[9]);
									GameUtil.despawn(0, other);
									return true;
								}
							}
						}
					}
				}

				if (all) {
					other = other.next;
					continue;
				}

				other = null;
				continue;
			}

			if (!all) {
				return false;
			}

			other = other.next;
		}

		return hitBody;
	}

	// Returns true if the collision box overlaps a solid obstacle in one of the visible cells.
	final boolean touchesCollider() {
		// Vehicles skip obstacles.
		if (sweepKind == 3) {
			return false;
		}

		int[] bounds = new int[4];
		for (int index = 0; index < 4; ++index) {
			boolean seen = false;
			// Each visible cell is checked once.
			for (int earlier = 0; earlier < index; ++earlier) {
				if (GameUtil.visibleCells[earlier] == GameUtil.visibleCells[index]) {
					seen = true;
					break;
				}
			}

			if (!seen) {
				int cell;
				int originX = GameUtil.cellOriginX(cell = GameUtil.visibleCells[index]);
				int originY = GameUtil.cellOriginY(cell);
				int sheet = GameUtil.visibleSheets[index];
				if (GameUtil.obstacles != null && GameUtil.obstacles[sheet] != null) {
					short[] placed = GameUtil.obstacles[sheet];
					for (int entry = 0; entry < placed.length; entry += 5) {
						// Obstacles have 5 shorts: x, y, frame, a cell filter in bits 3..10 of [3]
						// (0 any, else cell + 1), and 1 in [4] for solid.
						if (placed[entry + 4] == 1 && ((placed[entry + 3] >> 3 & 0xff) == 0 || (placed[entry + 3] >> 3 & 0xff) == cell + 1)) {
							short frame = placed[entry + 2];
							GameUtil.sheets[13].computeFrameBounds(bounds, frame, 0, placed[entry + 0] + originX << 8, placed[entry + 1] + originY << 8, 0, 0, 0);
							if (bounds[0] <= cornerX[0] + sweepW && bounds[2] >= cornerX[0] && bounds[1] <= cornerY[0] + sweepH && bounds[3] >= cornerY[0]) {
								contact = this;
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	public final boolean overlaps(Actor other) {
		int left = posX - stats[2];
		int top = posY - stats[3];
		int right = left + stats[4];
		int bottom = top + stats[5];
		int otherLeft = other.posX - other.stats[2];
		int otherTop = other.posY - other.stats[3];
		int otherRight = otherLeft + other.stats[4];
		int otherBottom = otherTop + other.stats[5];
		// Strict comparisons: touching edges do not overlap.
		return left < otherRight && right > otherLeft && top < otherBottom && bottom > otherTop;
	}

	public final boolean overlapsBox(int left, int top, int right, int bottom) {
		int ownLeft = posX - stats[2];
		int ownTop = posY - stats[3];
		int ownRight = ownLeft + stats[4];
		int ownBottom = ownTop + stats[5];
		return ownLeft < right && ownRight > left && ownTop < bottom && ownBottom > top;
	}

	// Pushes the two actors apart, in proportion to their shares unless one is blocked by a wall.
	public final void separate(Actor other, int dx, int dy, int share, int otherShare) {
		// A wall-blocked other passes that axis's push to this actor, and the flag too.
		if ((other.flags & 0xc0000) != 0) {
			if ((other.flags & 0x40000) != 0) {
				posX -= dx;
				flags |= 0x40000;
			}

			if ((other.flags & 0x80000) != 0) {
				posY -= dy;
				flags |= 0x80000;
			}
		} else if ((flags & 0xc0000) != 0) {
			if ((flags & 0x40000) != 0) {
				other.posX += dx;
			}

			if ((flags & 0x80000) != 0) {
				other.posY += dy;
			}
		} else {
			// Shares split the push: 50 and 200 move the other a fifth and this actor four fifths.
			other.posX += dx * share / (share + otherShare);
			other.posY += dy * share / (share + otherShare);
			posX -= dx * otherShare / (share + otherShare);
			posY -= dy * otherShare / (share + otherShare);
		}
	}

	// Toggles blinkOn every 80 calls.
	public static final void tickBlink() {
		// seek stops cars in the last 800 units of each phase.
		blinkTimer += 100;
		if (blinkTimer >= 8000) {
			blinkOn = !blinkOn;
			blinkTimer -= 8000;
		}
	}

	static final void initEffects() {
		for (int i = 0; i < 32; ++i) {
			effects[i] = new Animator();
			// Front slots 0..7 start at frame 24 of sheet 20, rear slots at frame 0 of sheet 21.
			if (i < 8) {
				effects[i].setSkeleton(GameUtil.sheets[20]);
			} else {
				effects[i].setSkeleton(GameUtil.sheets[21]);
			}

			effects[i].setFrame(i < 8 ? 24 : 0);
		}

		effectMask = 0;
	}

	static final void releaseEffects() {
		for (int i = 0; i < 32; ++i) {
			effects[i] = null;
		}

		effectMask = 0;
		System.gc();
	}

	static final void drawEffects() {
		GameUtil.sheets[20].setPalette(0);
		for (int i = 0; i < 32; ++i) {
			// Slots 8 and up switch sheet 20 to palette 1.
			if (i == 8) {
				GameUtil.sheets[20].setPalette(1);
			}

			if ((effectMask & 1 << i) != 0) {
				int x = effects[i].posX;
				int y = effects[i].posY;
				// Positions are made screen coordinates for drawing, then restored.
				effects[i].posX = (x >> 8) + GameUtil.scrollX;
				effects[i].posY = (y >> 8) + GameUtil.scrollY;
				effects[i].draw(GameUtil.graphics);
				effects[i].posX = x;
				effects[i].posY = y;
				effects[i].advance();
				// Rear effects end when finished; front ones run until releaseEffect.
				if (i >= 8 && effects[i].isFinished()) {
					effectMask &= ~(1 << i);
				}
			}
		}

		GameUtil.sheets[20].setPalette(0);
	}

	// Moves a finished effect back in front of the actor so it plays again.
	private static void updateEffect(int slot, Actor actor) {
		// Only a finished animation moves, to a third of the body length ahead.
		if (effects[slot].isFinished()) {
			effects[slot].posX = actor.getCenterX() + (actor.stats[8] / 3 >> 8) * GameUtil.cos(actor.heading >> 8);
			effects[slot].posY = actor.getCenterY() + (actor.stats[8] / 3 >> 8) * GameUtil.sin(actor.heading >> 8);
		}
	}

	// Starts an effect behind the actor (rear) or in front of it; returns the slot or -1 if none is free.
	private static byte spawnEffect(Actor actor, boolean rear) {
		// Rear slots 8..31 go a third of the body length behind, front slots 0..7 ahead.
		if (rear) {
			for (byte slot = 8; slot < 32; slot++) {
				if ((effectMask & 1 << slot) == 0) {
					effects[slot].posX = actor.getCenterX() - (actor.stats[8] / 3 >> 8) * GameUtil.cos(actor.heading >> 8);
					effects[slot].posY = actor.getCenterY() - (actor.stats[8] / 3 >> 8) * GameUtil.sin(actor.heading >> 8);
					effectMask |= 1 << slot;
					return slot;
				}
			}
		} else {
			for (byte slot = 0; slot < 8; slot++) {
				if ((effectMask & 1 << slot) == 0) {
					effects[slot].posX = actor.getCenterX() + (actor.stats[8] / 3 >> 8) * GameUtil.cos(actor.heading >> 8);
					effects[slot].posY = actor.getCenterY() + (actor.stats[8] / 3 >> 8) * GameUtil.sin(actor.heading >> 8);
					effectMask |= 1 << slot;
					return slot;
				}
			}
		}

		return -1;
	}

	// Frees an effect slot for reuse.
	private static void releaseEffect(int slot) {
		// Clears the slot's bit; the animator stays allocated.
		effectMask &= ~(1 << slot);
	}

	/**
	 * Colours for the trigger rings.
	 */
	public static int[] palette;
	/**
	 * Rows of four facing offsets in quarter turns, tried in order by patrol and seek.
	 */
	public static byte[] steerTable;
	/**
	 * Movement vector per facing, two entries each.
	 */
	public static short[] dirVectors;
	/**
	 * Second vector per facing; fireShot and moveAndDetectLoop use its signs.
	 */
	public static short[] dirStep;
	/**
	 * Top-left corner of each collision box, set by computeBodySlots.
	 */
	private static final int[] cornerX = new int[3];
	private static final int[] cornerY = new int[3];
	// number of collision boxes
	private static int sweepKind = 0;
	// hit box width / 2
	private static int sweepHalfW = 0;
	// hit box height / 2
	private static int sweepHalfH = 0;
	// hit box width
	private static int sweepW = 0;
	// hit box height
	private static int sweepH = 0;
	// last update x
	private static int prevX = 0;
	// last update y
	private static int prevY = 0;
	// last update heading
	private static int prevHeading = 0;
	/**
	 * Boxes of the actor being tested in collideWith.
	 */
	private static final int[] overlapX = new int[4];
	private static final int[] overlapY = new int[4];
	/**
	 * Last actor touched: null for walls, this for static obstacles.
	 */
	private static Actor contact;
	// wall penetration depths
	static final int[] nudge = new int[4];
	/**
	 * Last free player position, heading and the hits left before returning there.
	 */
	static int savedX;
	static int savedY;
	static int savedHeading;
	static int savedCount;
	/**
	 * Light phase, toggled by tickBlink.
	 */
	static boolean blinkOn;
	static int blinkTimer;
	/**
	 * Shared effect animators; effectMask bits mark slots in use.
	 */
	private static final Animator[] effects = new Animator[32];
	private static int effectMask;
}
