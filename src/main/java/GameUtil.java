import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's shared state and services: numbers and tables, resources and texts, the world of the
 * current stage, the camera and the ground, the actor lists, combat and items, and the HUD.
 */
final class GameUtil
{
	// ---- numbers ----

	// 256 steps a turn, scaled by 256
	static final int cos(int angle) {
		// The index wraps with & 255, so any angle, negative ones too, is valid.
		return cosTable[angle & 255];
	}

	static final int sin(int angle) {
		// A quarter turn is 64 steps, so sin(64) = cos(0) = 256.
		return cosTable[angle - 64 & 255];
	}

	/**
	 * Integer square root rounded down, for example sqrt(10) = 3. n must not be negative.
	 */
	static final int sqrt(int n) {
		int root = 0;
		int bit = 1 << 30;
		while(bit > n) {
			bit >>= 2;
		}

		for(; bit != 0; bit >>= 2) {
			if(n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
		}

		return root;
	}

	// a to b - 1
	static final int random(int a, int b) {
		// b must be greater than a: random(-3, 4) gives -3 to 3.
		return a + rng.nextInt(b - a);
	}

	// The direction to a point in 12 steps of 30 degrees: 0 east, 3 up the screen, 6 west.
	static final int angleIndex(int dx, int dy) {
		// Longs keep ay * 1000 and ax * 3732 from overflowing for large distances.
		long ax = Math.abs(dx);
		long ay = Math.abs(dy);
		// tan 15 = 0.268, tan 75 = 3.732
		int step = ay * 1000 < ax * 268 ? 0 : ay < ax ? 1 : ay * 1000 < ax * 3732 ? 2 : 3;
		if(dy > 0) {
			step = 12 - step;
		}

		if(dx < 0) {
			step = 6 - step;
		}

		return (step + 12) % 12;
	}

	// ---- resources and text ----

	// Resources ship plain.
	static final byte[] decodeResource(byte[] data) {
		return data;
	}

	static final byte[] readResource(String name) throws IOException {
		InputStream in = GameUtil.class.getResourceAsStream(name);
		// Null when there is no such resource.
		if(in == null) {
			return null;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		// read returns -1 at the end of the stream.
		for(int count; (count = in.read(chunk)) > 0; ) {
			out.write(chunk, 0, count);
		}

		in.close();
		return out.toByteArray();
	}

	static final String getText(int id) {
		String text = (String)texts.get(new Integer(id));
		// Unknown ids give an empty string, never null.
		return text == null ? "" : text;
	}

	// Reads the numbers of a text resource; # starts a comment, 0x a hexadecimal number.
	static final int[] readNumbers(String name) throws IOException {
		byte[] text = readResource(name);
		// Each token takes at least one character plus a separator, so length / 2 + 1 slots always
		// suffice: "1 2 3" has 5 bytes and 3 slots.
		int[] numbers = new int[text.length / 2 + 1];
		int count = 0;
		for(int index = 0; index < text.length; ) {
			// Bytes are signed, so characters above 127 read as negative and are skipped as
			// whitespace.
			int ch = text[index];
			if(ch == '#') {
				while(index < text.length && text[index] != '\n') {
					++index;
				}
			} else if(ch <= ' ') {
				++index;
			} else {
				int start = index;
				while(index < text.length && text[index] > ' ') {
					++index;
				}

				String token = new String(text, start, index - start);
				// Hex values above 0x7fffffff make parseInt throw.
				numbers[count++] = token.startsWith("0x") ? Integer.parseInt(token.substring(2), 16) : Integer.parseInt(token);
			}
		}

		int[] result = new int[count];
		System.arraycopy(numbers, 0, result, 0, count);
		return result;
	}

	private static int next() {
		return data[pos++];
	}

	private static short[] readShorts(int count) {
		// A count of 0 gives null, not an empty array; the users of obstacles and triggers test
		// for null.
		if(count == 0) {
			return null;
		}

		short[] values = new short[count];
		for(int index = 0; index < count; ++index) {
			values[index] = (short)next();
		}

		return values;
	}

	private static byte[] readBytes() {
		// Length-prefixed; each value is cut to a byte.
		byte[] values = new byte[next()];
		for(int index = 0; index < values.length; ++index) {
			values[index] = (byte)next();
		}

		return values;
	}

	// Loads the tables, sheets, texts and the city, then the first stage.
	static final void load() throws IOException {
		for(int angle = 0; angle < 256; ++angle) {
			// Rounded cosine scaled by 256: entry 0 is 256, entry 64 is 0, entry 128 is -256.
			cosTable[angle] = (int)Math.floor(Math.cos(angle * Math.PI / 128) * 256 + 0.5);
		}

		Actor.dirVectors = new short[32];
		Actor.dirStep = new short[32];
		for(int facing = 0; facing < 16; ++facing) {
			// Facing f is angle 256 - 16f: facing 4 is angle 192, giving (0, -256), up the screen.
			// dirStep holds the reverse vectors.
			Actor.dirVectors[facing * 2] = (short)cos(256 - 16 * facing);
			Actor.dirVectors[facing * 2 + 1] = (short)sin(256 - 16 * facing);
			Actor.dirStep[facing * 2] = (short)-Actor.dirVectors[facing * 2];
			Actor.dirStep[facing * 2 + 1] = (short)-Actor.dirVectors[facing * 2 + 1];
		}

		SpriteSheet.tempPixels = new int[0];
		for(int file = 0; file < SHEET_FILES.length; ++file) {
			SpriteSheet sheet = sheets[SHEET_FILES[file]] = new SpriteSheet();
			sheet.load(readResource(new StringBuffer("/sheet").append(SHEET_FILES[file]).append(".bin").toString()), 0);
			for(int element = 0; element < sheet.elementCount; ++element) {
				// Width and height are read as unsigned bytes; tempPixels grows to the largest
				// element of any sheet.
				int size = (sheet.width[element] & 255) * (sheet.height[element] & 255);
				if(size > SpriteSheet.tempPixels.length) {
					SpriteSheet.tempPixels = new int[size];
				}
			}

			// Sheets with bit 29 of their flags get no images made here.
			for(int palette = 0; (sheet.flags & 536870912) == 0 && palette < sheet.paletteCount; ++palette) {
				sheet.createImages(palette, 0, -1, -1);
			}
		}

		specialFont = sheets[0];
		SpriteSheet.charMap = new byte[256];
		for(int ch = 32; ch < 127; ++ch) {
			// Printable ASCII 32 to 126 maps to glyphs 0 to 94; every other character maps to
			// glyph 0, the same as space.
			SpriteSheet.charMap[ch] = (byte)(ch - 32);
		}

		byte[] text = readResource("/texts.txt");
		// Each line is an id, a space, then the text; lines with no space after the id are
		// skipped.
		for(int start = 0, end; start < text.length; start = end + 1) {
			for(end = start; end < text.length && text[end] != '\n'; ++end) {
			}

			String line = new String(text, start, end - start);
			int space = line.indexOf(' ');
			if(space > 0) {
				texts.put(new Integer(Integer.parseInt(line.substring(0, space))), line.substring(space + 1));
			}
		}

		// city.txt is read strictly in order, so the sections below must appear in exactly this
		// order.
		data = readNumbers("/city.txt");
		pos = 0;
		int zones = next();
		Actor.speedLimits = new short[zones][];
		Actor.speedSteps = new short[zones][];
		for(int zone = 0; zone < zones; ++zone) {
			Actor.speedLimits[zone] = readShorts(7);
			Actor.speedSteps[zone] = readShorts(7);
		}

		for(int weapon = 0; weapon < 6; ++weapon) {
			weaponDelay[weapon] = next();
			weaponDamage[weapon] = next();
			missChance[weapon] = next();
			playerShotSpeed[weapon] = (short)next();
			npcShotSpeed[weapon] = (short)next();
			npcFireDelay[weapon] = next();
			clipSize[weapon] = next();
		}

		patrolSpeed = next();
		alignSpeed = next();
		Actor.steerTable = new byte[16];
		for(int index = 0; index < 16; ++index) {
			Actor.steerTable[index] = (byte)next();
		}

		Actor.palette = new int[next()];
		for(int index = 0; index < Actor.palette.length; ++index) {
			Actor.palette[index] = next();
		}

		for(int kind = 0; kind < 16; ++kind) {
			triggerIcons[kind * 8 + 7] = (byte)next();
		}

		// Three numbers per model; setupCar reads the first as the sheet index and the second as
		// the sequence.
		models = new short[][]{readShorts(next() * 3)};
		int blocks = next();
		tiles = new byte[blocks][];
		waypoints = new short[blocks][];
		obstacles = new short[blocks][];
		triggers = new short[blocks][];
		for(int block = 0; block < blocks; ++block) {
			// A block is 12 by 12 tiles.
			tiles[block] = new byte[144];
			for(int index = 0; index < 144; ++index) {
				tiles[block][index] = (byte)next();
			}

			// x, y, links east and north, links west and south (255 for none), exit bits
			int count = next();
			if(count > 0) {
				waypoints[block] = new short[count * 5];
			}

			for(int index = 0; index < count * 5; index += 5) {
				waypoints[block][index] = (short)next();
				waypoints[block][index + 1] = (short)next();
				// Two links per short, the first in the low byte.
				waypoints[block][index + 2] = (short)(next() & 255 | (next() & 255) << 8);
				waypoints[block][index + 3] = (short)(next() & 255 | (next() & 255) << 8);
				waypoints[block][index + 4] = (short)next();
			}

			obstacles[block] = readShorts(next() * 5);
			triggers[block] = readShorts(next() * 6);
		}

		scripts = new byte[next()][];
		for(int index = 0; index < scripts.length; ++index) {
			scripts[index] = readBytes();
		}

		racePaths = new byte[next()][];
		for(int index = 0; index < racePaths.length; ++index) {
			racePaths[index] = readBytes();
		}

		// finds where each stage starts by skipping the sections of the one before: the grid, the
		// exits of 7 numbers, the road nodes of 14 by cell, the actors of 10
		stageStarts = new int[next()];
		stageData = new int[stageStarts.length][];
		for(int stage = 0; stage < stageStarts.length; ++stage) {
			// Header: width and height, then width * height cell bytes, then 4 numbers. A 2 by 3
			// grid skips 2 + 6 + 4 numbers to reach the exit count. The layout must match
			// loadStage.
			stageStarts[stage] = pos;
			pos += 2;
			pos += data[pos - 2] * data[pos - 1] + 4;
			pos += data[pos] * 7 + 1;
			for(int cell = data[stageStarts[stage]] * data[stageStarts[stage] + 1]; cell > 0; --cell) {
				pos += data[pos] * 14 + 1;
			}

			pos += data[pos] * 10 + 1;
		}

		Actor.initEffects();
		for(int index = 0; index < animations.length; ++index) {
			animations[index] = new Animator();
		}

		hud = Image.createImage(240, 44);
		walkerHealth = 100;
		// a loaded pistol and a spare clip
		ammo[2] = 12 | 12 << 16;
		// Must come last: loadStage needs stageStarts, the sheets and the animation slots.
		loadStage(0, false);
	}

	// ---- stages ----

	// Builds stage n: the map, its exits, road nodes, actors and trigger markers. A player who
	// arrives from another stage stands at the free point (arrivalCell, arrivalPoint) and keeps the car.
	static final void loadStage(int stage, boolean arrive) {
		// Read before the lists are cleared and onFoot is reset below.
		boolean driving = arrive && !onFoot;
		int facing = player != null ? player.states[1] : 12;
		// The weapon carries over between stages; 0 falls back to 1.
		int weapon = onFootActor.states[3] > 0 ? onFootActor.states[3] : 1;
		for(int list = 0; list < 4; ++list) {
			// Each despawn unlinks the head, so the loop ends when the list is empty.
			while(actorLists[list] != null) {
				despawn(list, actorLists[list]);
			}
		}

		for(int index = 0; index < animations.length; ++index) {
			animations[index].setSkeleton(null);
		}

		shotCount = 0;
		followerCount = 0;
		racerCount = 0;
		stageSet = stage;
		pos = stageStarts[stage];
		gridWidth = next();
		cellCount = gridWidth * next();
		cellSheets = new byte[cellCount];
		for(int cell = 0; cell < cellCount; ++cell) {
			cellSheets[cell] = (byte)next();
		}

		trafficLights = next();
		raceMode = next() != 0;
		int startX = next();
		int startY = next();
		// x, y, width, height, then the next stage and its free point (cell and waypoint, negated),
		// packed in three bytes
		stageData[stage] = new int[next() * 5];
		for(int index = 0; index < stageData[stage].length; index += 5) {
			stageData[stage][index] = next();
			stageData[stage][index + 1] = next();
			stageData[stage][index + 3] = next();
			stageData[stage][index + 4] = next();
			stageData[stage][index + 2] = next() & 255 | (next() & 255) << 8 | (next() & 255) << 16;
		}

		// per cell: the count, then x, y, lane offsets (x, y for each approach side), links
		roadNodes = new int[cellCount][];
		for(int cell = 0; cell < cellCount; ++cell) {
			int count = next();
			if(count > 0) {
				roadNodes[cell] = new int[count * 7];
			}

			for(int index = 0; index < count * 7; index += 7) {
				int[] node = roadNodes[cell];
				node[index] = next();
				node[index + 1] = next();
				int[] lanes = new int[8];
				for(int lane = 0; lane < 8; ++lane) {
					// Offsets of -128 to 127 are stored as 0 to 255 so each fits a byte of the
					// packed ints.
					lanes[lane] = next() + 128;
				}

				node[index + 3] = lanes[0] << 24 | lanes[1] << 16 | lanes[4] << 8 | lanes[5];
				node[index + 4] = lanes[2] << 24 | lanes[3] << 16 | lanes[6] << 8 | lanes[7];
				for(int side = 0; side < 4; ++side) {
					// A link of -1 leaves its bit clear and is stored as 0xffff. Bit side * 2 of
					// slot 2 marks a link: side 3 sets bit 6. Slot 5 holds sides 0 and 1, slot 6
					// holds sides 2 and 3.
					int link = next();
					if(link >= 0) {
						node[index + 2] |= 1 << side * 2;
					}

					node[index + 5 + side / 2] |= (link & 0xffff) << (side % 2 == 0 ? 16 : 0);
				}
			}
		}

		onFootActor.reset();
		onFootActor.setupFull((byte)4, startX, startY, sheets[2], 0, (byte)1, 2, 2300, 300, 100, -1);
		// Set after the setup so the carried weapon is the one that holds.
		onFootActor.states[3] = (byte)weapon;
		player = onFootActor;
		walker = null;
		onFoot = true;
		manualControl = true;
		approachTarget = null;
		if(arrive) {
			onFootActor.setPosAtPoint(arrivalCell, arrivalPoint);
		}

		// walkerHealth carries the on-foot health across stages.
		onFootActor.stats[0] = walkerHealth;
		if(driving) {
			// The car is rebuilt at the arrival point with the saved model, health and palette,
			// keeping the old facing.
			Actor car = spawnActor(3);
			setupCar(car, 3, onFootActor.posX >> 8, onFootActor.posY >> 8, savedModel, facing, 0, -1);
			car.stats[0] = savedHealth;
			car.setLayer(savedLayer);
			walker = onFootActor;
			player = car;
			onFoot = false;
		}

		// state, x, y, kind, facing, flags, weapon, item, script, extra
		for(int count = next(); count > 0; --count) {
			int state = next();
			int x = next();
			int y = next();
			int kind = next();
			int direction = next();
			int flags = next();
			int armed = next();
			int item = next();
			int script = next();
			int extra = next();
			Actor actor;
			if(state == 8) {
				actor = spawnActor(2);
				setupPerson(actor, x, y, kind, flags, armed, script);
				actor.states[8] = (byte)item;
				actor.setDirection(direction);
				if(script >= 0) {
					actor.advanceScript();
				}

				if(extra == 2) {
					// player is already the car when arriving by car, so followers follow the car.
					followers[followerCount++] = actor;
					actor.setMode((byte)2, player);
				} else {
					actor.setMode((byte)0, null);
				}
			} else if(state == 2) {
				actor = spawnActor(0);
				actor.setupBasic((byte)2, x, y, sheets[14], kind, (byte)0, 0);
				actor.stats[9] = (short)extra;
			} else if(state == 0) {
				spawnActor(1).setupBasic((byte)0, x, y, sheets[13], kind, (byte)0, 0);
			} else {
				actor = spawnActor(3);
				setupCar(actor, state, x, y, kind, direction, flags, script);
				actor.states[8] = (byte)item;
				if(extra >= 0) {
					actor.setLayer(extra);
				}

				if(raceMode && script >= 0) {
					// racers race (mode 10) from the first point of their path
					racers[racerCount++] = actor;
					actor.states[6] = 10;
					actor.states[4] = 0;
				}
			}
		}

		for(int cell = 0; cell < cellCount; ++cell) {
			// The low 5 bits of a cell byte pick its block, so there are at most 32 blocks.
			int block = cellSheets[cell] & 0x1f;
			for(int entry = 0; triggers[block] != null && entry < triggers[block].length / 6; ++entry) {
				Actor marker = spawnActor(0);
				marker.setupBasic((byte)10, cellOriginX(cell) + triggers[block][entry * 6], cellOriginY(cell) + triggers[block][entry * 6 + 1], sheets[2], triggers[block][entry * 6 + 2], (byte)0, 0);
				// Packs block, entry and cell: block 3, entry 1, cell 5 give 0x050103.
				marker.itemIndex = block | entry << 8 | cell << 16;
			}
		}

		cameraTarget = player;
		// follow(1) places the view directly, without easing.
		resetView();
		drawGround();
		dirtyFlags |= 6;
	}

	static final void setupCar(Actor car, int state, int x, int y, int model, int facing, int flags, int script) {
		car.setupFull((byte)state, x, y, sheets[models[0][model * 3]], models[0][model * 3 + 1], (byte)2, 3 | flags, script >= 0 ? 2700 : 2050, 150, 100, script);
		car.states[14] = (byte)model;
		car.states[1] = (byte)facing;
		// Heading uses 256 steps a turn in 8.8 fixed point: facing 4 gives 192 << 8 = 49152.
		car.heading = 256 - facing * 16 << 8;
		car.updateFrame();
		if(state == 6 && !(raceMode && script >= 0)) {
			// traffic heads for the road node of its cell, in its lane
			car.states[15] = (byte)facing;
			// (facing >> 2) ^ 2 turns the facing's quarter into the opposite one: facing 4 gives 1
			// ^ 2 = 3.
			car.moveToward(cellIndexAt(car.posX, car.posY), 0, facing >> 2 ^ 2);
		}
	}

	static final void setupPerson(Actor person, int x, int y, int tier, int flags, int weapon, int script) {
		// Flag 0x20, which police get, gives 60 instead of 30.
		person.setupFull((byte)8, x, y, sheets[2], tier, (byte)1, 1 | flags, 640, 160, (flags & 0x20) != 0 ? 60 : 30, script);
		person.states[3] = (byte)weapon;
	}

	// A pedestrian got out of a car: police are armed.
	static final void initActor(Actor actor, int x, int y, boolean police, int script) {
		// x and y arrive in world units and are turned into pixels.
		setupPerson(actor, x >> 8, y >> 8, police ? 1 : random(2, 6), police ? 0x20 : 0, police ? 2 : 0, script);
	}

	static final void setScreen(int screen) {
		gameState = screen;
	}

	// A racer's place improves when its path progress passes the one ahead.
	static final void advanceRacer(Actor racer) {
		// racers[0] leads; a racer moves up at most one place per call, and its progress moves
		// with it.
		for(int place = 1; place < racerCount; ++place) {
			if(racers[place] == racer) {
				if(raceProgress[place] > raceProgress[place - 1]) {
					racers[place] = racers[place - 1];
					racers[place - 1] = racer;
					int progress = raceProgress[place];
					raceProgress[place] = raceProgress[place - 1];
					raceProgress[place - 1] = progress;
				}

				return;
			}
		}
	}

	// No mission layer listens to events; the player getting in (1) and out (2) of a car take the
	// followers along.
	static final void onActorEvent(Actor actor, int event) {
		for(int index = 0; (event == 1 || event == 2) && index < followerCount; ++index) {
			followers[index].handleMessage(event, actor);
		}
	}

	static final void postEvent(int kind, Actor actor, int value) {
	}

	static final void endMission() {
		activeMission = -1;
	}

	// ---- the world ----

	static final int cellIndexAt(int x, int y) {
		int column = (x >> 8) / cellWidth;
		int row = (y >> 8) / cellHeight;
		// Division truncates toward zero, so a position just left of or above the map would give
		// column or row 0 without the sign checks.
		if(x < 0 || y < 0 || column >= gridWidth || row >= cellCount / gridWidth) {
			return -1;
		}

		return row * gridWidth + column;
	}

	static final int sheetIndexAt(int x, int y) {
		// The position must be inside the map; outside, the index is -1 and the lookup throws.
		return cellSheets[cellIndexAt(x, y)] & 0x1f;
	}

	static final int cellOriginX(int cell) {
		return cell % gridWidth * cellWidth;
	}

	static final int cellOriginY(int cell) {
		return cell / gridWidth * cellHeight;
	}

	// A free point: the waypoint of a cell, in world units.
	static final int pointX(int cell, int waypoint) {
		// World units are pixels << 8; the shift applies to the whole sum.
		return waypoints[cellSheets[cell] & 0x1f][waypoint * 5] + cellOriginX(cell) << 8;
	}

	static final int pointY(int cell, int waypoint) {
		return waypoints[cellSheets[cell] & 0x1f][waypoint * 5 + 1] + cellOriginY(cell) << 8;
	}

	// 0 road, 1 pavement, 2 solid, 3 grass; outside the map is solid.
	static final int tileTypeAt(int x, int y) {
		int cell = cellIndexAt(x, y);
		if(cell < 0) {
			return 2;
		}

		// Tiles are 24 pixels: pixel (310, 50) is in grid column 1 and tile row 2, column 0, so
		// index 24.
		return tiles[cellSheets[cell] & 0x1f][(y >> 8) % cellHeight / 24 * 12 + (x >> 8) % cellWidth / 24];
	}

	// ---- camera and ground ----

	static final void resetView() {
		follow(1);
	}

	// Moves the view a part of the way to centre the camera target, inside the map.
	static final void follow(int part) {
		// 30720 and 35328 are 120 and 138 pixels, half the 240 by 276 view. Dividing by part moves
		// that share of the way: follow(2) halves the distance each tick.
		viewLeft += (cameraTarget.posX - 30720 - viewLeft) / part;
		viewTop += (cameraTarget.posY - 35328 - viewTop) / part;
		// min then max, so a map narrower than the view pins the view to 0.
		viewLeft = Math.max(0, Math.min(viewLeft, (gridWidth * cellWidth << 8) - 61440));
		viewTop = Math.max(0, Math.min(viewTop, (cellCount / gridWidth * cellHeight << 8) - 70656));
		scrollX = -(viewLeft >> 8);
		scrollY = -(viewTop >> 8);
		if(shakeTimer > 0) {
			--shakeTimer;
			scrollX += random(-3, 4);
			scrollY += random(-3, 4);
		}

		for(int corner = 0; corner < 4; ++corner) {
			// 61439 and 70655 keep the far corners one unit inside the view. The map must be at
			// least one view in size, or a corner gives -1 and the lookup throws.
			visibleCells[corner] = cellIndexAt(viewLeft + corner % 2 * 61439, viewTop + corner / 2 * 70655);
			visibleSheets[corner] = cellSheets[visibleCells[corner]] & 0x1f;
		}
	}

	static final void shake() {
		shakeTimer = 6;
	}

	static final boolean isOnScreen(Actor actor) {
		return actor.overlapsBox(viewLeft, viewTop, viewLeft + 61440, viewTop + 70656);
	}

	// The ground buffer holds the whole map, so its origin is the world's.
	static final void drawGround() {
		// One image covers the whole map: a 4 by 4 grid needs 1152 by 1152 pixels.
		ground = Image.createImage(gridWidth * cellWidth, cellCount / gridWidth * cellHeight);
		bufferGraphics = ground.getGraphics();
		for(int cell = 0; cell < cellCount; ++cell) {
			int block = cellSheets[cell] & 0x1f;
			for(int tile = 0; tile < 144; ++tile) {
				bufferGraphics.setColor(TILE_COLORS[tiles[block][tile]]);
				bufferGraphics.fillRect(cellOriginX(cell) + tile % 12 * 24, cellOriginY(cell) + tile / 12 * 24, 24, 24);
			}

			short[] items = obstacles[block];
			for(int index = 0; items != null && index < items.length; index += 5) {
				// Bits 3 to 10 of an obstacle's fourth number: 0 draws it in every cell using this
				// block, n only in cell n - 1.
				if((items[index + 3] >> 3 & 0xff) == 0 || (items[index + 3] >> 3 & 0xff) == cell + 1) {
					sheets[13].drawAnimation(bufferGraphics, items[index + 2], 0, cellOriginX(cell) + items[index], cellOriginY(cell) + items[index + 1], 0, 0, 0);
				}
			}
		}
	}

	// Skid marks and blood, drawn on the ground.
	static final void addTrack(int x1, int y1, int x2, int y2, int width, int color) {
		bufferGraphics.setColor(color);
		for(int offset = 0; offset < width; ++offset) {
			// Positions are world units; width draws that many lines, each shifted one pixel down
			// and right.
			bufferGraphics.drawLine((x1 >> 8) - bufferScrollX - bufferOffsetX + offset, (y1 >> 8) - bufferScrollY - bufferOffsetY + offset,
					(x2 >> 8) - bufferScrollX - bufferOffsetX + offset, (y2 >> 8) - bufferScrollY - bufferOffsetY + offset);
		}
	}

	// ---- actors ----

	// Takes a reset actor from the pool and links it at the head of the list.
	static final Actor spawnActor(int list) {
		// Pooled actors were reset when they were despawned; new ones are made only when the pool
		// is empty.
		Actor actor = pooled > 0 ? pool[--pooled] : new Actor();
		actor.next = actorLists[list];
		if(actor.next != null) {
			actor.next.previous = actor;
		}

		actorLists[list] = actor;
		return actor;
	}

	static final void despawn(int list, Actor actor) {
		if(actor.previous != null) {
			actor.previous.next = actor.next;
		} else if(actorLists[list] == actor) {
			actorLists[list] = actor.next;
		}

		if(actor.next != null) {
			actor.next.previous = actor.previous;
		}

		actor.reset();
		// The pool keeps at most 64 actors; any beyond that are dropped.
		if(pooled < pool.length) {
			pool[pooled++] = actor;
		}
	}

	// Drops the actor from the followers and from the other global references.
	static final void detach(Actor actor) {
		if(aimTarget == actor) {
			aimTarget = null;
		}

		if(approachTarget == actor) {
			approachTarget = null;
		}

		if(markedActor == actor) {
			markedActor = null;
		}

		// Runs backwards because a removal moves the last follower into the freed slot; follower
		// order is not kept.
		for(int index = followerCount - 1; index >= 0; --index) {
			if(followers[index] == actor) {
				followers[index] = followers[--followerCount];
				followers[followerCount] = null;
			}
		}
	}

	static final boolean isFollower(Actor actor) {
		for(int index = 0; index < followerCount; ++index) {
			if(followers[index] == actor) {
				return true;
			}
		}

		return false;
	}

	// The actor of the list whose script id is id.
	static final Actor findActor(int list, int unused, int id) {
		Actor actor = actorLists[list];
		while(actor != null && actor.states[2] != id) {
			actor = actor.next;
		}

		return actor;
	}

	static final byte acquireTone(byte tone, Actor actor) {
		// The handle is slot + 1, so 0 means no slot was free or the tone is out of range.
		for(int slot = 0; tone >= 0 && tone < tones.length && slot < tones[tone].length; ++slot) {
			if(tones[tone][slot] == null) {
				tones[tone][slot] = actor;
				return (byte)(slot + 1);
			}
		}

		return 0;
	}

	static final void releaseTone(int tone, int handle) {
		if(tone >= 0 && tone < tones.length && handle > 0) {
			tones[tone][handle - 1] = null;
		}
	}

	// ---- combat, items and rules ----

	static final void playAnimation(SpriteSheet sheet, int sequence, int palette, int x, int y, int flags) {
		// 24 slots; a slot is free while its skeleton is null, and when all are busy nothing
		// plays.
		for(int index = 0; index < animations.length; ++index) {
			Animator animation = animations[index];
			if(animation.skeleton == null) {
				animation.setSkeleton(sheet);
				animation.setFrame(sequence);
				animation.setLayer(palette);
				animation.flags = flags;
				animation.posX = x;
				animation.posY = y;
				return;
			}
		}
	}

	// 0 puff, 1 blood, 2 sparks, 3 explosion
	static final void addEffect(int x, int y, int kind) {
		// x and y are in world units; draw shifts them into pixels.
		playAnimation(sheets[21], kind, 0, x, y, 0);
	}

	// Hurts every pedestrian, car and the player on foot within the radius (squared pixels).
	static final void explode(int x, int y, int damage, int radius, Actor source) {
		for(int list = 2; list < 4; ++list) {
			for(Actor actor = actorLists[list]; actor != null; actor = actor.next) {
				if(actor != source && actor.distanceSqToPoint(x, y) <= radius) {
					// Message kind 6 in the low byte and damage in the next; damage over 255
					// wraps: 300 gives 44.
					actor.handleMessage(6 | (damage & 0xff) << 8, source);
				}
			}
		}

		// The player on foot is not in any list, so it is checked on its own.
		if(onFoot && player != source && player.distanceSqToPoint(x, y) <= radius) {
			player.handleMessage(6 | (damage & 0xff) << 8, source);
		}
	}

	// A shot that travels stepX, stepY each tick and hits the first other actor it meets.
	static final void fireProjectile(int x, int y, int stepX, int stepY, Actor owner) {
		// At most 16 shots; any more are dropped. The damage is fixed when the shot is fired.
		if(shotCount < shotOwners.length) {
			int shot = shotCount * 5;
			shots[shot] = x;
			shots[shot + 1] = y;
			shots[shot + 2] = stepX;
			shots[shot + 3] = stepY;
			shots[shot + 4] = owner.states[3] > 0 ? weaponDamage[owner.states[3]] : 0;
			shotOwners[shotCount++] = owner;
		}
	}

	// Moves the shots in four steps a tick; a shot ends in an actor, a solid tile or off the view.
	static final void updateShots() {
		// Runs backwards because a removed shot is replaced by the last one.
		for(int index = shotCount - 1; index >= 0; --index) {
			int shot = index * 5;
			Actor hit = null;
			// Quarter steps keep fast shots from passing through actors; the remainder is lost: a
			// step of 10 moves 2 four times, 8 in all.
			for(int step = 0; step < 4 && hit == null; ++step) {
				shots[shot] += shots[shot + 2] / 4;
				shots[shot + 1] += shots[shot + 3] / 4;
				hit = shotTarget(shots[shot], shots[shot + 1], shotOwners[index]);
				if(hit == null && (tileTypeAt(shots[shot], shots[shot + 1]) == 2 || shots[shot] < viewLeft || shots[shot] > viewLeft + 61440
						|| shots[shot + 1] < viewTop || shots[shot + 1] > viewTop + 70656)) {
					// A wall or the edge of the view counts as hitting the owner, which ends the
					// shot with no damage.
					hit = shotOwners[index];
				}
			}

			if(hit != null) {
				if(hit != shotOwners[index]) {
					hit.handleMessage(6 | (shots[shot + 4] & 0xff) << 8, shotOwners[index]);
				}

				--shotCount;
				System.arraycopy(shots, shotCount * 5, shots, shot, 5);
				shotOwners[index] = shotOwners[shotCount];
				shotOwners[shotCount] = null;
			}
		}
	}

	// The first actor at the point other than the owner; followers' shots spare the player.
	private static Actor shotTarget(int x, int y, Actor owner) {
		if(onFoot && player != owner && !isFollower(owner) && player.overlapsBox(x, y, x + 1, y + 1)) {
			return player;
		}

		for(int list = 2; list < 4; ++list) {
			for(Actor actor = actorLists[list]; actor != null; actor = actor.next) {
				// Pedestrians are hit only while alive; actors in states 3, 5 and 6 are hit at any
				// health.
				if(actor != owner && (actor.states[0] == 8 && actor.stats[0] > 0 || actor.states[0] == 3 || actor.states[0] == 5 || actor.states[0] == 6)
						&& actor.overlapsBox(x, y, x + 1, y + 1)) {
					return actor;
				}
			}
		}

		return null;
	}

	// Fills every empty clip from the spare rounds.
	static final void reload() {
		for(int weapon = 0; weapon < 6; ++weapon) {
			int spare = ammo[weapon] >>> 16;
			if((ammo[weapon] & 0xffff) == 0 && spare > 0) {
				// Only an empty clip is filled: 30 spare with a clip of 12 gives 12 loaded and 18
				// spare.
				ammo[weapon] = spare - Math.min(spare, clipSize[weapon]) << 16 | Math.min(spare, clipSize[weapon]);
			}
		}

		clipEmpty = false;
		reloadTimer = 0;
		dirtyFlags |= 4;
	}

	// 0-5 ammo of that weapon, 6 money, 8 clears the alert, 9 health
	static final void giveItem(int kind, int amount) {
		if(kind < 6) {
			// Adds spare rounds; the reload fills only clips that are empty.
			ammo[kind] += amount << 16;
			reload();
		} else if(kind == 6) {
			money += amount;
			dirtyFlags |= 4;
		} else if(kind == 8) {
			alertLevel = 0;
		} else if(kind == 9) {
			walkerHealth = 100;
			if(onFoot) {
				player.stats[0] = 100;
			}

			dirtyFlags |= 2;
		}
	}

	// Hits (4) and kills (5) of police raise the alert.
	static final void addStat(int stat) {
		++statCounts[stat];
		// Hits and kills raise the alert up to 6; a plain police hit in update raises it only to
		// 3.
		if((stat == 4 || stat == 5) && alertLevel < 6) {
			++alertLevel;
		}
	}

	static final void recordKill(int kind) {
		++statCounts[kind];
	}

	static final boolean isCheatOn(int cheat) {
		return (cheats >> cheat & 1) != 0;
	}

	// Selecting the rocket shows it in the HUD.
	static final void onSpecialWeapon() {
		dirtyFlags |= 4;
	}

	// One tick of the world: the actors, the shots, the clip reload, the police alert and the view.
	static final void update() {
		++tick;
		if(onFoot) {
			player.update();
		}

		for(int list = 0; list < 4; ++list) {
			for(Actor actor = actorLists[list], following; actor != null; actor = following) {
				// Saved first because the update can despawn the actor and unlink it.
				following = actor.next;
				actor.update();
			}
		}

		Actor.tickBlink();
		updateShots();
		// Items are picked up by the player's body, on foot or driving.
		player.computeBodySlots();
		player.collideWith(actorLists[0], true, false);
		// 100 a tick and over 1000 means the clip refills on the 11th tick, about 1.1 s.
		if(clipEmpty && (reloadTimer += 100) > 1000) {
			reload();
		}

		if(policeHit) {
			policeHit = false;
			if(alertLevel < 3) {
				++alertLevel;
			}
		}

		// 320 less 10 a tick is 32 ticks, about 3.2 s.
		if(hudTimer > 0 && (hudTimer -= 10) <= 0) {
			specialText = null;
			dirtyFlags |= 0x31;
		}

		follow(2);
	}

	// ---- drawing and the HUD ----

	static final void draw(Graphics g) {
		graphics = g;
		// The play area is 240 by 276; the HUD takes the 44 rows below it.
		g.setClip(0, 0, 240, 276);
		g.drawImage(ground, scrollX + bufferScrollX + bufferOffsetX, scrollY + bufferScrollY + bufferOffsetY, Graphics.TOP | Graphics.LEFT);
		for(int list = 0; list < 4; ++list) {
			for(Actor actor = actorLists[list]; actor != null; actor = actor.next) {
				actor.draw();
			}
		}

		// The player on foot is not in the lists and is drawn after them, on top.
		if(onFoot) {
			player.draw();
		}

		for(int index = 0; index < animations.length; ++index) {
			Animator animation = animations[index];
			if(animation.skeleton != null) {
				int x = animation.posX;
				int y = animation.posY;
				// Animations hold world units; they are swapped to screen pixels just for the draw
				// and then put back.
				animation.posX = (x >> 8) + scrollX;
				animation.posY = (y >> 8) + scrollY;
				animation.draw(g);
				animation.posX = x;
				animation.posY = y;
				// Animations advance once per paint; a finished one frees its slot instead of
				// looping.
				animation.advance();
				if(animation.isFinished()) {
					animation.setSkeleton(null);
				}
			}
		}

		Actor.drawEffects();
		g.setColor(0xffff80);
		for(int shot = 0; shot < shotCount * 5; shot += 5) {
			// The tail is drawn half a step behind the shot.
			g.drawLine((shots[shot] >> 8) + scrollX, (shots[shot + 1] >> 8) + scrollY, (shots[shot] - shots[shot + 2] / 2 >> 8) + scrollX, (shots[shot + 1] - shots[shot + 3] / 2 >> 8) + scrollY);
		}

		if(aimTarget != null) {
			aimTarget.drawCross(-1, 4, aimTicks);
		}

		drawHud(g);
	}

	// Redraws the HUD parts that dirtyFlags marks: 2 health, speed and gear; 4 weapon, ammo and
	// money; 0x100 the hurt flash; 0x31 the message line.
	static final void drawHud(Graphics g) {
		graphics = hud.getGraphics();
		// The hurt flash lasts 3 HUD draws, then the health line is redrawn in black.
		if(hurtTimer > 0 && --hurtTimer == 0) {
			dirtyFlags |= 2;
		}

		if((dirtyFlags & 0x100) != 0) {
			hurtTimer = 3;
		}

		if((dirtyFlags & 0x102) != 0) {
			graphics.setColor(hurtTimer > 0 ? 0xc00000 : 0);
			graphics.fillRect(0, 0, 240, 11);
			StringBuffer line = new StringBuffer("H").append(onFoot ? player.stats[0] : walkerHealth);
			if(!onFoot) {
				line.append(" CAR").append(player.stats[0]).append(" G").append(player.states[17]).append(" S").append(player.speed / 10);
			}

			specialFont.drawText(graphics, line.toString(), 2, 2, Graphics.TOP | Graphics.LEFT);
		}

		if((dirtyFlags & 4) != 0) {
			// In a car the HUD shows weapon 3's ammo.
			int weapon = onFoot ? player.states[3] : 3;
			graphics.setColor(0);
			graphics.fillRect(0, 11, 240, 11);
			StringBuffer line = new StringBuffer("W").append(weapon).append(' ').append(ammo[weapon] & 0xffff).append('/').append(ammo[weapon] >>> 16);
			specialFont.drawText(graphics, line.append(" $").append(money).toString(), 2, 13, Graphics.TOP | Graphics.LEFT);
		}

		if((dirtyFlags & 0x31) != 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 22, 240, 22);
			if(specialText != null) {
				specialFont.drawText(graphics, specialText, 120 + messageX, 27, Graphics.TOP | Graphics.HCENTER, 236, messageBackground);
			}
		}

		// Cleared only after every marked part has been redrawn.
		dirtyFlags = 0;
		graphics = g;
		g.setClip(0, 276, 240, 44);
		g.drawImage(hud, 0, 276, Graphics.TOP | Graphics.LEFT);
	}

	// The message is drawn in the HUD's message line for a while.
	static final void showMessage(String text, int x, boolean background) {
		specialText = text;
		messageX = x;
		messageBackground = background;
		// 320 lasts 32 ticks of update.
		hudTimer = 320;
		dirtyFlags |= 0x31;
	}

	static final void drawTextBackground(int top, int bottom) {
		graphics.setColor(0x303060);
		graphics.fillRect(0, top, 240, bottom - top);
	}

	// The car icons of the label view.
	static final void drawIcon(int frame, int x, int y) {
		sheets[25].drawSequence(graphics, frame, x, y, 0, 0, 0);
	}

	private static final int[] cosTable = new int[256];
	private static final Random rng = new Random();
	private static final int[] TILE_COLORS = {0x505050, 0xa8a8a0, 0x8a5a30, 0x3c8c3c};
	static final SpriteSheet[] sheets = new SpriteSheet[26];
	// the sheets that ship: 0 font, 1 markers, 2 people, 3 cars, 13 obstacles, 14 items, 19 blood,
	// 20 fire and wrecks, 21 effects, 23 sirens, 24 race places, 25 car icons and shadow
	private static final int[] SHEET_FILES = {0, 1, 2, 3, 13, 14, 19, 20, 21, 23, 24, 25};
	private static final Hashtable texts = new Hashtable();
	private static int[] data;
	private static int pos;
	private static int[] stageStarts;
	static int[] paletteMask;
	static int timeScale = 100;
	// the tick counter
	static long tick;
	static final int[] weaponDelay = new int[6];
	static final int[] weaponDamage = new int[6];
	static final int[] missChance = new int[6];
	static final short[] playerShotSpeed = new short[6];
	static final short[] npcShotSpeed = new short[6];
	static final int[] npcFireDelay = new int[6];
	// rounds a clip holds
	static final int[] clipSize = new int[6];
	static int patrolSpeed;
	static int alignSpeed;
	// loaded rounds in the low 16 bits, spare rounds above
	static final int[] ammo = new int[6];
	static boolean clipEmpty;
	static int reloadTimer;
	static int money;
	static final int[] statCounts = new int[32];
	static int cheats;

	// the map: a grid of cells, each showing a block of 12 by 12 tiles of 24 pixels
	static int gridWidth;
	static int cellCount;
	static int cellWidth = 288;
	/**
	 * 288 is 12 tiles of 24 pixels.
	 */
	static int cellHeight = 288;
	static byte[] cellSheets;
	static byte[][] tiles;
	static short[][] waypoints;
	static short[][] obstacles;
	static short[][] triggers;
	static int[][] roadNodes;
	static final int[] visibleCells = new int[4];
	static final int[] visibleSheets = new int[4];
	static byte[][] scripts;
	static byte[][] racePaths;
	static short[][] models;
	static int modelSet;
	static int[][] stageData;
	static int stageSet;
	static int stageIndex;
	static byte nextStage;
	static byte arrivalCell;
	static byte arrivalPoint;
	static byte prevStage;
	static int savedModel;
	static short savedHealth;
	static int savedLayer;
	static int gameState;
	static int activeMission = -1;
	static int trafficLights;
	static boolean raceMode;
	static final Actor[] racers = new Actor[8];
	static int racerCount;
	static final int[] raceProgress = new int[8];
	static int triggerType;
	static int triggerParam;
	static final short[] triggerStates = new short[160];
	static final byte[] triggerIcons = new byte[128];
	static boolean cutscene;
	static boolean peaceful;

	// the camera and the ground
	static Graphics graphics;
	static int viewLeft;
	static int viewTop;
	static int scrollX;
	static int scrollY;
	static Actor cameraTarget;
	private static int shakeTimer;
	private static Image ground;
	static Graphics bufferGraphics;
	static int bufferScrollX;
	static int bufferScrollY;
	static int bufferOffsetX;
	static int bufferOffsetY;

	// the actors
	static final Actor[] actorLists = new Actor[4];
	private static final Actor[] pool = new Actor[64];
	private static int pooled;
	/**
	 * Three tones of 100 slots each.
	 */
	private static final Actor[][] tones = new Actor[3][100];
	static final Actor onFootActor = new Actor();
	static Actor player;
	static Actor walker;
	static boolean onFoot;
	static final Actor[] followers = new Actor[8];
	static int followerCount;
	static Actor markedActor;
	static Actor approachTarget;
	static Actor aimTarget;
	static int aimTicks;
	static boolean manualControl = true;
	static int playerTimer;
	static short walkerHealth;
	static boolean playerDead;
	static boolean playerCaught;
	static int alertLevel;
	static boolean policeHit;
	static long lastShotTick;
	static boolean shotFired;
	static final Animator[] animations = new Animator[24];
	/**
	 * Five ints a shot: x, y, step x, step y and damage.
	 */
	private static final int[] shots = new int[16 * 5];
	private static final Actor[] shotOwners = new Actor[16];
	static int shotCount;

	// keys and the HUD
	static int keysHeld;
	static int keysPressed;
	static int keysReleased;
	static int dirtyFlags;
	static int hudTimer;
	private static int hurtTimer;
	static String specialText;
	static SpriteSheet specialFont;
	private static int messageX;
	private static boolean messageBackground;
	private static Image hud;
	static boolean labelView;
	static boolean mapView;
}
