/*
 * Drives combat through Actor messages and the shared GameUtil loop. Each test builds people and
 * cars with the spawn-and-setup helpers, then sends handleMessage or fires projectiles. It then
 * runs GameUtil.update ticks and reads health in stats[0], the mode in states[0] and the global
 * alert, ammo and money fields. The setup step reloads stage 0 and resets the static alert, ammo
 * slot 2 and caught flags, because static state would otherwise carry over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Combat, effects, items and the police, through Actor as the game joins them.
 */
public class CombatTest
{
	@Before
	public void start() throws Exception {
		// Phone.start only loads the game the first time it is called, so calling it in every
		// test's setup is cheap; loadStage then rebuilds the world before each test.
		Phone.start();
		GameUtil.loadStage(0, false);
		// Lists 2 and 3 are where person and car spawn, so clearing them after loadStage leaves
		// each test with only the actors it makes.
		WorldTest.clear(2);
		WorldTest.clear(3);
		GameUtil.alertLevel = 0;
		GameUtil.ammo[2] = 0;
		GameUtil.playerCaught = false;
	}

	/**
	 * Takes pixel coordinates, which setupPerson stores shifted by 8 in posX and posY. As the
	 * asserts against 30 show, tiers 0 and 3 start with 30 health.
	 */
	static Actor person(int x, int y, int tier, int flags, int weapon) {
		Actor person = GameUtil.spawnActor(2);
		GameUtil.setupPerson(person, x, y, tier, flags, weapon, -1);
		person.setMode((byte)0, null);
		return person;
	}

	/**
	 * Spawns into list 3; cars start at 100 health, as the asserts against 100 show.
	 */
	static Actor car(int state, int x, int y, int model, int flags) {
		Actor car = GameUtil.spawnActor(3);
		GameUtil.setupCar(car, state, x, y, model, 0, flags, -1);
		return car;
	}

	/**
	 * Counts animation slots whose skeleton is set, so a playing effect shows as a nonzero count
	 * and a freed one drops back.
	 */
	static int busyAnimations() {
		int busy = 0;
		for(int index = 0; index < GameUtil.animations.length; ++index) {
			busy += GameUtil.animations[index].skeleton != null ? 1 : 0;
		}

		return busy;
	}

	/**
	 * Walks the linked list through next from its head in actorLists; an empty list gives 0.
	 */
	static int count(int list) {
		int count = 0;
		for(Actor actor = GameUtil.actorLists[list]; actor != null; actor = actor.next) {
			++count;
		}

		return count;
	}

	@Test
	public void aBurningCarExplodesAndHurtsThoseBesideIt() {
		Actor car = car(5, 144, 420, 1, 0);
		Actor near = person(144, 460, 3, 0, 0);
		Actor far = person(144, 700, 3, 0, 0);
		Actor other = car(5, 200, 420, 3, 0);
		// The message packs kind 6 in the low byte and the amount above it: 99 from 100 leaves 1,
		// then 10 more gives 0 rather than a negative value.
		car.handleMessage(6 | 99 << 8, GameUtil.player);
		assertEquals(1, car.stats[0]);
		car.handleMessage(6 | 10 << 8, GameUtil.player);
		assertEquals(0, car.stats[0]);
		// 39 updates leave the burning car in state 5; the explosion, state 7, lands within the
		// next two.
		for(int tick = 0; tick < 39; ++tick) {
			GameUtil.update();
		}

		assertEquals(5, car.states[0]);
		GameUtil.update();
		GameUtil.update();
		assertEquals(7, car.states[0]);
		// The other car, 56 pixels away, loses exactly 35. The person 40 pixels away is hurt,
		// while the one 280 away keeps all 30, so the blast's reach is limited.
		assertEquals(100 - 35, other.stats[0]);
		assertTrue(near.stats[0] < 30);
		assertEquals(30, far.stats[0]);
		// the explosion plays and is freed when it has played
		GameUtil.graphics = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
		assertTrue(busyAnimations() > 0);
		for(int frame = 0; frame < 10; ++frame) {
			GameUtil.draw(GameUtil.graphics);
		}

		assertEquals(0, busyAnimations());
		// a fleeing mission car below 20 health stops and lets one driver out
		Actor fleeing = car(6, 260, 420, 1, 0x800);
		fleeing.states[6] = 4;
		int people = count(2);
		fleeing.handleMessage(6 | 85 << 8, GameUtil.player);
		assertEquals(5, fleeing.states[0]);
		assertEquals(people + 1, count(2));
	}

	@Test
	public void aCorpseLeavesThePedestriansAfterAWhile() {
		Actor other = person(204, 660, 3, 0, 0);
		Actor man = person(204, 204, 2, 0, 0);
		// Message 7 with no sender turns the man into a corpse in state 9. After 31 updates he is
		// unlinked, leaving other alone in list 2, and his state is back at 0.
		man.handleMessage(7, null);
		assertEquals(9, man.states[0]);
		for(int tick = 0; tick < 31; ++tick) {
			GameUtil.update();
		}

		assertEquals(other, GameUtil.actorLists[2]);
		assertNull(other.next);
		assertEquals(0, man.states[0]);
	}

	@Test
	public void shotsHitTheFirstActorAndEndAtWalls() {
		// The shot starts 5 pixels above the gunman with x velocity 3072, which is 12 pixels in
		// the 8-bit fixed point. It reaches the target 60 pixels east within 5 ticks for 25 damage
		// and is then removed from shotCount.
		Actor gunman = person(300, 420, 0, 0, 2);
		Actor target = person(360, 420, 3, 0, 0);
		GameUtil.fireProjectile(gunman.posX, gunman.posY - (5 << 8), 3072, 0, gunman);
		for(int tick = 0; tick < 5; ++tick) {
			GameUtil.update();
		}

		assertEquals(30 - 25, target.stats[0]);
		assertEquals(0, GameUtil.shotCount);
		// into the building at 216 to 288, 216 to 288
		GameUtil.fireProjectile(300 << 8, 300 << 8, -3072, -3072, gunman);
		GameUtil.update();
		assertEquals(1, GameUtil.shotCount);
		for(int tick = 0; tick < 4; ++tick) {
			GameUtil.update();
		}

		assertEquals(0, GameUtil.shotCount);
		assertEquals(30, gunman.stats[0]);
		// a follower's shot passes the player
		GameUtil.despawn(2, target);
		Actor car = car(5, 390, 420, 1, 0);
		// Putting the gunman in followers makes his shot pass the player, who stands 10 pixels off
		// the shot's line, and hit the car beyond for 25.
		GameUtil.followers[GameUtil.followerCount++] = gunman;
		GameUtil.player.posX = 330 << 8;
		GameUtil.player.posY = 425 << 8;
		GameUtil.fireProjectile(300 << 8, 415 << 8, 3072, 0, gunman);
		for(int tick = 0; tick < 8; ++tick) {
			GameUtil.update();
		}

		assertEquals(100, GameUtil.player.stats[0]);
		assertEquals(100 - 25, car.stats[0]);
	}

	@Test
	public void anEmptyClipIsReloadedFromTheSpareRounds() {
		Actor player = GameUtil.player;
		// The ammo word keeps the loaded clip in the low 16 bits and the spare rounds above: 1 | 5
		// << 16 is one loaded round and five spare.
		player.states[3] = 2;
		GameUtil.ammo[2] = 1 | 5 << 16;
		player.stateTimer = 1000;
		// Firing the last round leaves 5 << 16 and sets clipEmpty; the second shot, on an empty
		// clip, takes nothing.
		player.handleMessage(4, null);
		assertEquals(5 << 16, GameUtil.ammo[2]);
		assertTrue(GameUtil.clipEmpty);
		player.stateTimer = 1000;
		player.handleMessage(4, null);
		assertEquals(5 << 16, GameUtil.ammo[2]);
		// Eleven updates complete the reload, moving the five spare rounds into the clip.
		for(int tick = 0; tick < 11; ++tick) {
			GameUtil.update();
		}

		assertFalse(GameUtil.clipEmpty);
		assertEquals(5, GameUtil.ammo[2]);
	}

	/**
	 * Drops an item of the given kind at the player's pixel position, with its amount in stats[9],
	 * then updates once so the player touches it.
	 */
	static void pickUp(int kind, int amount) {
		Actor item = GameUtil.spawnActor(0);
		item.setupBasic((byte)2, GameUtil.player.posX >> 8, GameUtil.player.posY >> 8, GameUtil.sheets[14], kind, (byte)0, 0);
		item.stats[9] = (short)amount;
		GameUtil.update();
	}

	@Test
	public void itemsArePickedUpByKind() {
		WorldTest.clear(0);
		// 24 rounds split into a clip of 12 and 12 spare, and the used item leaves list 0.
		pickUp(2, 24);
		assertEquals(12 | 12 << 16, GameUtil.ammo[2]);
		assertNull(GameUtil.actorLists[0]);
		int money = GameUtil.money;
		pickUp(6, 300);
		assertEquals(money + 300, GameUtil.money);
		// health only when hurt, the badge only while the police look for the player
		pickUp(9, 1);
		// An item that does nothing now stays in list 0: health at full health, or the badge while
		// alert is 0.
		assertTrue(GameUtil.actorLists[0] != null);
		WorldTest.clear(0);
		GameUtil.player.stats[0] = 40;
		pickUp(9, 1);
		assertEquals(100, GameUtil.player.stats[0]);
		pickUp(8, 1);
		assertTrue(GameUtil.actorLists[0] != null);
		WorldTest.clear(0);
		GameUtil.alertLevel = 2;
		pickUp(8, 1);
		assertEquals(0, GameUtil.alertLevel);
		assertNull(GameUtil.actorLists[0]);
	}

	@Test
	public void hurtingPoliceRaisesTheAlertAndThePoliceGiveChase() {
		Actor player = GameUtil.player;
		Actor officer = person((player.posX >> 8) + 20, player.posY >> 8, 1, 0x20, 2);
		Actor other = person(660, 660, 1, 0x20, 2);
		player.setDirection(0);
		player.states[3] = 1;
		player.stateTimer = 1000;
		player.handleMessage(4, officer);
		assertEquals(1, GameUtil.alertLevel);
		GameUtil.update();
		// the officer who was shot fires back, the other comes for the player
		assertEquals(5, officer.states[6]);
		assertEquals(6, other.states[6]);
		// ramming a police car
		GameUtil.policeHit = true;
		GameUtil.update();
		assertEquals(2, GameUtil.alertLevel);
		assertFalse(GameUtil.policeHit);
	}

	@Test
	public void anOfficerStopsTheCarAndArrestsThePlayer() {
		Actor car = car(5, 144, 420, 1, 0);
		GameUtil.player.posX = 144 << 8;
		GameUtil.player.posY = 400 << 8;
		for(int tick = 0; tick < 20 && GameUtil.onFoot; ++tick) {
			GameUtil.player.handleMessage(1, car);
			GameUtil.update();
		}

		assertEquals(car, GameUtil.player);
		GameUtil.alertLevel = 1;
		Actor officer = person(144, 450, 1, 0x20, 2);
		for(int tick = 0; tick < 30 && !GameUtil.playerCaught; ++tick) {
			GameUtil.update();
		}

		assertTrue(GameUtil.playerCaught);
		assertTrue(GameUtil.onFoot);
		assertEquals(5, car.states[0]);
	}
}
