/*
 * Tests stage-level behaviour through GameUtil.update and GameScreen ticks: moving between stages
 * in a car, the stage 1 race, scripted pedestrians, trigger markers, traffic lights and followers.
 * Each test clears the dead and caught flags, reloads stage 0 and makes a new screen. The tests
 * reuse the parkedCar and ticks helpers from ControlsTest and the person helper from CombatTest,
 * so changes there reach these tests. Stage 0 loads with one follower, taken from followers[0].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/**
 * Stages, races, scripted pedestrians, trigger markers, traffic lights and followers.
 */
public class StageTest
{
	GameScreen screen;

	@Before
	public void start() throws Exception {
		Phone.start();
		// Reset before loadStage, since a death or arrest in an earlier test leaves these static
		// flags set.
		GameUtil.playerDead = false;
		GameUtil.playerCaught = false;
		GameUtil.loadStage(0, false);
		screen = new GameScreen();
	}

	@Test
	public void anExitLeadsToTheNextStageAndTheCarComesAlong() {
		WorldTest.clear(2);
		Actor car = ControlsTest.parkedCar();
		screen.keyPressed(Canvas.KEY_NUM0);
		ControlsTest.ticks(20);
		screen.keyReleased(Canvas.KEY_NUM0);
		assertSame(car, GameUtil.player);
		// Layer 4 and health 77 are set before the car reaches (850, 430). One tick later, stage
		// set 1 is loaded in race mode, and the new car at (84, 84) keeps both values and drives
		// in state 3.
		car.setLayer(4);
		car.stats[0] = 77;
		car.posX = 850 << 8;
		car.posY = 430 << 8;
		GameScreen.tick();
		assertEquals(1, GameUtil.stageSet);
		assertTrue(GameUtil.raceMode);
		Actor arrived = GameUtil.player;
		assertFalse(GameUtil.onFoot);
		assertEquals(3, arrived.states[0]);
		assertEquals(2, arrived.states[14]);
		assertEquals(77, arrived.stats[0]);
		assertEquals(4, arrived.states[18]);
		assertEquals(84 << 8, arrived.posX);
		assertEquals(84 << 8, arrived.posY);
		// back on foot by the exit of this stage
		screen.keyPressed(Canvas.KEY_NUM0);
		GameScreen.tick();
		screen.keyReleased(Canvas.KEY_NUM0);
		// On foot at (10, 430), the player takes the exit back to set 0 and arrives at (84, 372),
		// written here as 288 + 84.
		GameUtil.player.posX = 10 << 8;
		GameUtil.player.posY = 430 << 8;
		GameScreen.tick();
		assertEquals(0, GameUtil.stageSet);
		assertTrue(GameUtil.onFoot);
		assertEquals(84 << 8, GameUtil.player.posX);
		assertEquals(288 + 84 << 8, GameUtil.player.posY);
	}

	@Test
	public void racersFollowTheirPathInOrderOfProgress() {
		// Stage 1 has three racers. Every 20 ticks the raceProgress values must not increase from
		// first place to third, and after 600 ticks each racer's states[16] equals its path
		// length, with speed 0.
		GameUtil.loadStage(1, false);
		assertEquals(3, GameUtil.racerCount);
		for(int tick = 0; tick < 600; ++tick) {
			GameUtil.update();
			if(tick % 20 == 0) {
				assertTrue(GameUtil.raceProgress[0] >= GameUtil.raceProgress[1] && GameUtil.raceProgress[1] >= GameUtil.raceProgress[2]);
			}
		}

		// every racer has driven its path to the end and stopped there
		for(int place = 0; place < 3; ++place) {
			Actor racer = GameUtil.racers[place];
			assertEquals(GameUtil.racePaths[0].length, racer.states[16]);
			assertEquals(0, racer.speed);
		}
	}

	@Test
	public void scriptedPedestriansRunEveryOpcode() {
		WorldTest.clear(3);
		// the player stands where the armed man is on screen
		GameUtil.player.posX = 700 << 8;
		GameUtil.player.posY = 450 << 8;
		// ran marks each opcode seen; people holds pedestrians 0 to 3, found by script id.
		boolean[] ran = new boolean[10];
		Actor[] people = new Actor[4];
		int[] steps = new int[4];
		for(int id = 0; id < 4; ++id) {
			people[id] = GameUtil.findActor(2, -1, id);
		}

		for(int tick = 0; tick < 400; ++tick) {
			GameUtil.update();
			for(int id = 0; id < 4; ++id) {
				// While a pedestrian still runs its own script and its step index in states[16]
				// has moved on, the opcode read at steps[id] + 1 in that script is marked as run.
				if(people[id].states[2] == id && people[id].states[16] != steps[id]) {
					ran[GameUtil.scripts[id][steps[id] + 1]] = true;
					steps[id] = people[id].states[16];
				}
			}
		}

		// 9 left a corpse, 7 took the man away
		ran[9] = people[2].states[0] == 9 || people[2].states[2] == -1 && GameUtil.findActor(2, -1, 2) == null;
		ran[7] = GameUtil.findActor(2, -1, 3) == null;
		for(int op = 0; op < 10; ++op) {
			assertTrue("opcode " + op, ran[op]);
		}

		// the shot at pedestrian 1 hit him
		assertTrue(people[1].stats[0] < 30);
	}

	@Test
	public void steppingIntoATriggerMarkerFires() {
		// -1 means no trigger: an update at the start position leaves it, and standing at (310,
		// 315) sets type 1 with parameter 2.
		GameUtil.triggerType = -1;
		GameUtil.update();
		assertEquals(-1, GameUtil.triggerType);
		GameUtil.player.posX = 310 << 8;
		GameUtil.player.posY = 315 << 8;
		GameUtil.update();
		assertEquals(1, GameUtil.triggerType);
		assertEquals(2, GameUtil.triggerParam);
	}

	@Test
	public void aCarWaitsAtARedLight() {
		// With blinkOn true and the timer at 0, the car waits with speed 0 and states[5] 5; 40
		// more updates keep it at the same y while the light turns, and 20 after that it moves.
		Actor car = WorldTest.loneCar(696, 300, 3, 12);
		// north and south go while blinkOn is false
		Actor.blinkOn = true;
		Actor.blinkTimer = 0;
		for(int tick = 0; tick < 40; ++tick) {
			GameUtil.update();
		}

		assertEquals(0, car.speed);
		assertEquals(5, car.states[5]);
		int waitedAt = car.posY;
		for(int tick = 0; tick < 40; ++tick) {
			GameUtil.update();
		}

		assertEquals(waitedAt, car.posY);
		assertFalse(Actor.blinkOn);
		for(int tick = 0; tick < 20; ++tick) {
			GameUtil.update();
		}

		assertTrue(car.speed > 0);
		assertTrue(car.states[5] != 5);
	}

	@Test
	public void aFollowerRidesAlongAndGetsOutWithThePlayer() {
		// The follower starts in state 2, on foot. Getting into the car sets it to 1, and after
		// three ticks it is at the car's x.
		Actor follower = GameUtil.followers[0];
		assertEquals(1, GameUtil.followerCount);
		assertEquals(2, follower.states[6]);
		Actor car = ControlsTest.parkedCar();
		follower.posX = 80 << 8;
		follower.posY = 400 << 8;
		screen.keyPressed(Canvas.KEY_NUM0);
		ControlsTest.ticks(20);
		screen.keyReleased(Canvas.KEY_NUM0);
		assertSame(car, GameUtil.player);
		assertEquals(1, follower.states[6]);
		ControlsTest.ticks(3);
		assertEquals(car.posX, follower.posX);
		// Getting out sets state 2 again, with the follower placed beside the car and
		// approachTarget cleared. After a 20-tick walk east and 30 idle ticks, it has followed
		// past x 150.
		screen.keyPressed(Canvas.KEY_NUM0);
		GameScreen.tick();
		screen.keyReleased(Canvas.KEY_NUM0);
		assertTrue(GameUtil.onFoot);
		assertEquals(2, follower.states[6]);
		assertNull(GameUtil.approachTarget);
		// the follower gets out beside the car and follows the player on foot
		assertFalse(follower.posX == car.posX && follower.posY == car.posY);
		screen.keyPressed(Canvas.KEY_NUM6);
		ControlsTest.ticks(20);
		screen.keyReleased(Canvas.KEY_NUM6);
		ControlsTest.ticks(30);
		assertEquals(2, follower.states[6]);
		assertTrue(follower.posX > 150 << 8);
	}

	@Test
	public void aFollowerAttacksOnlyWhatThePlayerFiresAt() {
		Actor follower = GameUtil.followers[0];
		WorldTest.clear(3);
		// following is read before despawn so the walk can go on after the current actor is
		// unlinked.
		for(Actor actor = GameUtil.actorLists[2], following; actor != null; actor = following) {
			following = actor.next;
			if(actor != follower) {
				GameUtil.despawn(2, actor);
			}
		}

		Actor player = GameUtil.player;
		// The man 80 pixels ahead is not attacked while the player only walks. One tick of fire
		// makes him aimTarget, and the follower changes to state 3.
		Actor man = CombatTest.person((player.posX >> 8) + 80, player.posY >> 8, 3, 0, 0);
		screen.keyPressed(Canvas.KEY_NUM6);
		for(int tick = 0; tick < 4; ++tick) {
			GameScreen.tick();
			assertEquals(2, follower.states[6]);
		}

		screen.keyReleased(Canvas.KEY_NUM6);
		screen.keyPressed(Canvas.KEY_NUM5);
		GameScreen.tick();
		screen.keyReleased(Canvas.KEY_NUM5);
		ControlsTest.ticks(3);
		// the target stays marked after fire is released
		assertSame(man, GameUtil.aimTarget);
		assertEquals(3, follower.states[6]);
	}
}
