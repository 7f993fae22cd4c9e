/*
 * Exercises the player's controls by sending key codes to a GameScreen and advancing with
 * GameScreen.tick, so input goes through the loop's own key handling. press holds a key for a
 * number of ticks, releases it and ticks once more so the release is processed. Driving tests
 * first call drive, which gets into the car that parkedCar sets up. Each test starts from stage 0
 * with list 2 emptied and no keys held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/**
 * The player's controls, through the loop's own key handling.
 */
public class ControlsTest
{
	/**
	 * A new screen for each test, made after the stage has loaded.
	 */
	GameScreen screen;

	@Before
	public void start() throws Exception {
		Phone.start();
		GameUtil.loadStage(0, false);
		WorldTest.clear(2);
		// keysHeld is static, so a key left down by an earlier test would go on acting without
		// this reset.
		GameUtil.keysHeld = 0;
		screen = new GameScreen();
	}

	void press(int keyCode, int ticks) {
		screen.keyPressed(keyCode);
		ticks(ticks);
		screen.keyReleased(keyCode);
		GameScreen.tick();
	}

	static void ticks(int ticks) {
		for(int tick = 0; tick < ticks; ++tick) {
			GameScreen.tick();
		}
	}

	// the parked sports car in the west road, with the player beside it
	static Actor parkedCar() {
		// Matches the car by its fixed-point x of 50 pixels; stage 0 must hold such a car, since
		// the walk follows next until it finds one.
		Actor car = GameUtil.actorLists[3];
		while(car.posX != 50 << 8) {
			car = car.next;
		}

		// Ten pixels east of the car, close enough for key 0 to start the approach.
		GameUtil.player.posX = 60 << 8;
		GameUtil.player.posY = 400 << 8;
		return car;
	}

	Actor drive() {
		Actor car = parkedCar();
		// Twenty ticks give the walk to the car and the entry time to finish.
		press(Canvas.KEY_NUM0, 20);
		assertSame(car, GameUtil.player);
		return car;
	}

	@Test
	public void walkingInAFacing() {
		Actor player = GameUtil.player;
		int x = player.posX;
		int y = player.posY;
		// Key 3 walks north-east: facing 2, x rising and y falling; after release the speed
		// reaches 0 within three ticks.
		screen.keyPressed(Canvas.KEY_NUM3);
		ticks(4);
		assertEquals(2, player.states[1]);
		assertTrue(player.posX > x && player.posY < y);
		screen.keyReleased(Canvas.KEY_NUM3);
		ticks(3);
		assertEquals(0, player.speed);
	}

	@Test
	public void steppingPastAParkedCarGivesTheKeysBack() {
		Actor player = GameUtil.player;
		player.posX = 312 << 8;
		player.posY = 380 << 8;
		// north into the saloon at 312, 346, then the step past it
		press(Canvas.KEY_NUM2, 14);
		assertTrue(GameUtil.manualControl);
		assertEquals(0, player.flags & 0x100);
		assertTrue(player.posY > 0 && player.posY < 340 << 8);
		press(Canvas.KEY_NUM6, 4);
		assertTrue(player.posX > 320 << 8);
	}

	@Test
	public void gettingIntoAParkedCar() {
		Actor car = parkedCar();
		Actor walker = GameUtil.player;
		// A single tick of key 0 only sets approachTarget. The fifteen ticks after it finish the
		// entry: player becomes the car, walker keeps the person, the car is in state 3, and the
		// camera and special text follow it.
		press(Canvas.KEY_NUM0, 1);
		assertSame(car, GameUtil.approachTarget);
		ticks(15);
		assertSame(car, GameUtil.player);
		assertSame(walker, GameUtil.walker);
		assertEquals(3, car.states[0]);
		assertFalse(GameUtil.onFoot);
		assertSame(car, GameUtil.cameraTarget);
		assertEquals("Sports car", GameUtil.specialText);
	}

	@Test
	public void drivingForwardAndTurning() {
		Actor car = drive();
		int x = car.posX;
		// Key code -1 accelerates; in ten ticks the car goes more than 30 pixels east and
		// states[17] turns positive.
		screen.keyPressed(-1);
		ticks(10);
		assertTrue(car.speed > 0);
		assertTrue(car.states[17] > 0);
		assertTrue(car.posX > x + (30 << 8));
		// left turns counter-clockwise, towards north
		screen.keyPressed(-3);
		ticks(3);
		screen.keyReleased(-3);
		screen.keyReleased(-1);
		GameScreen.tick();
		assertTrue(car.states[1] > 0 && car.states[1] < 8);
		assertEquals(0, car.drift);
	}

	@Test
	public void downFromRestBacksTheCar() {
		Actor car = drive();
		// room behind it on the road
		car.posX = 250 << 8;
		int y = car.posY;
		// Key 8 from rest reverses, giving negative speed and states[17] -1. The check takes the
		// dot product of the displacement with the facing's entries in dirVectors and needs it
		// below -(40 << 16), that is, movement backwards along the facing.
		screen.keyPressed(Canvas.KEY_NUM8);
		ticks(12);
		assertTrue(car.speed < 0);
		assertEquals(-1, car.states[17]);
		int facing = car.states[1];
		assertTrue((car.posX - (250 << 8)) * Actor.dirVectors[facing * 2] + (car.posY - y) * Actor.dirVectors[facing * 2 + 1] < -(40 << 16));
		// released, it stops
		screen.keyReleased(Canvas.KEY_NUM8);
		// Four ticks to stop, then four more with speed 0 and an unchanged x.
		ticks(4);
		int x = car.posX;
		ticks(4);
		assertEquals(0, car.speed);
		assertEquals(x, car.posX);
	}

	@Test
	public void gettingOutAtSpeedKnocksThePlayerDown() {
		Actor car = drive();
		// At rest, key 0 puts the player on foot in state 4, leaves the car in state 5 and keeps
		// flag 0x400 clear; getting out after twelve ticks of speed sets 0x400 and costs health.
		press(Canvas.KEY_NUM0, 1);
		assertTrue(GameUtil.onFoot);
		assertEquals(4, GameUtil.player.states[0]);
		assertEquals(5, car.states[0]);
		assertEquals(0, GameUtil.player.flags & 0x400);
		// again, at speed
		press(Canvas.KEY_NUM0, 15);
		screen.keyPressed(-1);
		ticks(12);
		screen.keyPressed(Canvas.KEY_NUM0);
		GameScreen.tick();
		assertTrue(GameUtil.onFoot);
		assertEquals(0x400, GameUtil.player.flags & 0x400);
		assertTrue(GameUtil.player.stats[0] < 100);
	}

	@Test
	public void aShotHitsTheTargetAhead() {
		Actor player = GameUtil.player;
		Actor man = GameUtil.spawnActor(2);
		GameUtil.setupPerson(man, (player.posX >> 8) + 20, player.posY >> 8, 3, 0, 0, -1);
		man.setMode((byte)0, null);
		player.setDirection(0);
		// The aim target is picked during ticks: there is none before firing, and it is the man 20
		// pixels ahead once key 5 is held.
		GameScreen.tick();
		assertNull(GameUtil.aimTarget);
		press(Canvas.KEY_NUM5, 6);
		assertTrue(man.stats[0] < 30);
		assertSame(man, GameUtil.aimTarget);
		// the shot man flees
		assertEquals(4, man.states[6]);
	}

	@Test
	public void theWeaponSwitchesWhenItsAmmoRunsOut() {
		Actor player = GameUtil.player;
		player.states[3] = 2;
		// One round for weapon 2, so one shot empties it and the weapon moves on to 4, which has
		// rounds.
		GameUtil.ammo[2] = 1;
		GameUtil.ammo[4] = 6;
		press(Canvas.KEY_NUM5, 6);
		assertEquals(0, GameUtil.ammo[2]);
		assertEquals(4, player.states[3]);
		// the key goes on to the next weapon with ammo, and weapon 1 needs none
		GameUtil.ammo[4] = 0;
		press(Canvas.KEY_POUND, 1);
		assertEquals(1, player.states[3]);
	}

	@Test
	public void deathRestartsTheStage() {
		Actor player = GameUtil.player;
		// Moved 50 pixels so the respawn is visible: 200 damage kills, and 31 ticks restart stage
		// 0 with the player at (372, 370), full health and people back in list 2.
		player.posX += 50 << 8;
		player.handleMessage(9 | 200 << 8, null);
		assertTrue(GameUtil.playerDead);
		ticks(31);
		assertFalse(GameUtil.playerDead);
		assertEquals(370 << 8, GameUtil.player.posY);
		assertEquals(372 << 8, GameUtil.player.posX);
		assertEquals(100, GameUtil.player.stats[0]);
		assertNotNull(GameUtil.actorLists[2]);
	}
}
