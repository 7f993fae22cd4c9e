import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The city of the level: its grid, the traffic on the road network and the pedestrians on their
 * waypoints.
 */
public class WorldTest
{
	@Before
	public void start() throws Exception {
		// Each test starts on a freshly loaded stage 0, since tests despawn actors and move cars.
		Phone.start();
		GameUtil.loadStage(0, false);
	}

	static void clear(int list) {
		// Ends only if despawn removes the head of the list it is given.
		while(GameUtil.actorLists[list] != null) {
			GameUtil.despawn(list, GameUtil.actorLists[list]);
		}
	}

	// one car alone in the city, set up as the level sets up traffic
	static Actor loneCar(int x, int y, int model, int facing) {
		// Emptying lists 2 and 3 leaves no other actor moving while the car drives.
		clear(2);
		clear(3);
		Actor car = GameUtil.spawnActor(3);
		GameUtil.setupCar(car, 6, x, y, model, facing, 0, -1);
		return car;
	}

	@Test
	public void worldQueriesOnTheGrid() {
		// Positions carry 8 fraction bits: -256 is one pixel left of the map, and the map ends
		// before x 864.
		assertEquals(-1, GameUtil.cellIndexAt(-256, 0));
		assertEquals(-1, GameUtil.cellIndexAt(864 << 8, 0));
		assertEquals(5, GameUtil.cellIndexAt(600 << 8, 300 << 8));
		assertEquals(1, GameUtil.sheetIndexAt(400 << 8, 400 << 8));
		// Cells are 288 pixels square and three across: (600, 300) is column 2, row 1, so cell 1 *
		// 3 + 2 = 5.
		assertEquals(576, GameUtil.cellOriginX(5));
		assertEquals(288, GameUtil.cellOriginY(5));
		// outside the map, a building, the road, a pavement and the park's grass
		assertEquals(2, GameUtil.tileTypeAt(-256, 100 << 8));
		assertEquals(2, GameUtil.tileTypeAt(10 << 8, 10 << 8));
		assertEquals(0, GameUtil.tileTypeAt(144 << 8, 144 << 8));
		assertEquals(1, GameUtil.tileTypeAt(84 << 8, 84 << 8));
		assertEquals(3, GameUtil.tileTypeAt(300 << 8, 300 << 8));
		// a free point is the waypoint of a cell
		assertEquals(288 + 204 << 8, GameUtil.pointX(4, 3));
		assertEquals(288 + 204 << 8, GameUtil.pointY(4, 3));
		// the view around the player covers four cells
		assertEquals(252 << 8, GameUtil.viewLeft);
		assertEquals(232 << 8, GameUtil.viewTop);
		assertEquals(0, GameUtil.visibleCells[0]);
		assertEquals(4, GameUtil.visibleCells[3]);
		assertEquals(1, GameUtil.visibleSheets[3]);
	}

	@Test
	public void carsDriveAlongTheRoadsAndTurnAtJunctions() {
		// heading south for the node of its cell
		Actor car = loneCar(696, 300, 3, 12);
		// (696, 300) lies in cell 5, and the car starts with that cell's node.
		assertEquals(5, car.states[5]);
		int nodes = 0;
		int lastNode = 5;
		boolean[] facings = new boolean[4];
		for(int tick = 0; tick < 1500; ++tick) {
			GameUtil.update();
			assertNotEquals(2, GameUtil.tileTypeAt(car.posX, car.posY));
			if(car.states[5] != lastNode) {
				// the next node is linked to the last one
				int step = Math.abs(car.states[5] - lastNode);
				assertTrue("node " + lastNode + " to " + car.states[5], step == 1 || step == 3);
				lastNode = car.states[5];
				++nodes;
			}

			// On the road states[6] must stay 0; the next test sees it become 9 once states[4] is
			// -1.
			assertEquals(0, car.states[6]);

			// states[1] is one of 16 facings; multiples of 4 are the straight headings, so facing
			// >> 2 picks 0 to 3.
			if((car.states[1] & 3) == 0 && car.speed > 0) {
				facings[car.states[1] >> 2] = true;
			}
		}

		assertTrue(nodes > 4);
		// Facings 0 and 2 lie on one axis, 1 and 3 on the other; seeing both means the car turned.
		int axes = (facings[0] || facings[2] ? 1 : 0) + (facings[1] || facings[3] ? 1 : 0);
		assertEquals(2, axes);
	}

	@Test
	public void aCarOffTheRoadFindsTheNodeAheadAndItsLane() {
		// a car that has lost its road node
		Actor car = loneCar(380, 120, 1, 8);
		car.states[4] = -1;
		GameUtil.update();
		assertEquals(9, car.states[6]);
		// node 0 lies ahead to the west; node 1 is nearer but behind
		assertEquals(0, car.states[5]);
		// Bounded at 100 ticks so a car that never recovers fails the asserts instead of hanging.
		for(int tick = 0; tick < 100 && car.states[6] != 0; ++tick) {
			GameUtil.update();
		}

		// it reaches the west-bound lane east of the node
		assertEquals(0, car.states[6]);
		assertEquals(8, car.states[1]);
		assertTrue(Math.abs((car.posY >> 8) - 120) < 12);
		assertTrue(car.posX > 144 + 48 << 8);
	}

	@Test
	public void pedestriansWalkFromWaypointToWaypoint() {
		clear(3);
		Actor walker = GameUtil.actorLists[2];
		// Assumes some walker starts at (84, 84); without one the walk reaches the end of the
		// list.
		while(walker.posX != 84 << 8 || walker.posY != 84 << 8) {
			walker = walker.next;
		}

		int targets = 0;
		int last = walker.states[4];
		for(int tick = 0; tick < 600; ++tick) {
			GameUtil.update();
			assertNotEquals(2, GameUtil.tileTypeAt(walker.posX, walker.posY));
			if(walker.states[4] != last) {
				last = walker.states[4];
				++targets;
			}
		}

		assertTrue(targets >= 3);
		assertTrue(walker.stats[0] > 0);
	}
}
