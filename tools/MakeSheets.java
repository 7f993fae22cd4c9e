/*
 * Builds each placeholder sheet in memory from elements (colour-index blocks or ARGB rectangles),
 * parts that place an element at an offset, groups of consecutive parts, frames that show a group
 * for a duration, and sequences of consecutive frames. Every builder call returns the new entry's
 * index, and main feeds those indices into the next level, relying on entries created back to back
 * having consecutive indices. Sheet.write serialises the tables little-endian in a fixed order,
 * then either palettes plus run-length or raw pixels, or an embedded indexed PNG with per-palette
 * chunk data. The static helpers handle byte order, PNG chunks, rotated boxes and one-frame
 * sequences.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's blank placeholder sprite sheets (sheetN.bin) in the format that
 * SpriteSheet.load reads: every element is a one-colour block of the size the code needs. The
 * sheets use each form of the format: rectangles (the font), 0x8888 and 0x5515 palettes, RLE and
 * raw pixels, and a PNG-backed sheet. Run: java tools/MakeSheets.java src/main/resources
 */
public class MakeSheets
{
	/**
	 * Palette entry 0 of every sheet below is this value, with alpha 0.
	 */
	static final int CLEAR = 0;

	/**
	 * The indices the builders return are positions in these lists, and the written file refers to
	 * entries by those positions.
	 */
	static class Sheet
	{
		final List<int[]> elements = new ArrayList<>(); // w, h, colour index, or -2, argb, w, h
		final List<int[]> parts = new ArrayList<>(); // element, x, y
		final List<int[]> groups = new ArrayList<>(); // first part, count
		final List<int[]> frames = new ArrayList<>(); // group, duration
		final List<int[]> sequences = new ArrayList<>(); // first frame, length
		/**
		 * Every palette must have as many entries as the first, because write records only
		 * palettes[0].length for all of them.
		 */
		int[][] palettes;
		int paletteFormat = 0x8888;
		/**
		 * rle and paletteFormat have no effect when png is set, since write returns before the
		 * palette and pixel sections.
		 */
		boolean rle = true;
		boolean png;

		Sheet(int paletteFormat, boolean rle, int[]... palettes) {
			this.paletteFormat = paletteFormat;
			this.rle = rle;
			this.palettes = palettes;
		}

		int element(int w, int h, int colour) {
			elements.add(new int[]{w, h, colour});
			return elements.size() - 1;
		}

		/**
		 * A -2 in the first slot marks a rectangle: width and height then read slots 2 and 3, and
		 * write gives it no pixel data.
		 */
		int rect(int w, int h, int argb) {
			elements.add(new int[]{-2, argb, w, h});
			return elements.size() - 1;
		}

		int part(int element, int x, int y) {
			parts.add(new int[]{element, x, y});
			return parts.size() - 1;
		}

		// an element centred on the origin
		int centred(int element) {
			// Integer division truncates toward zero, so an odd size puts the extra pixel right or
			// below: a 5-wide element gets offset -2 and spans -2 to 2.
			return part(element, -width(element) / 2, -height(element) / 2);
		}

		int group(int firstPart, int count) {
			groups.add(new int[]{firstPart, count});
			return groups.size() - 1;
		}

		// a sequence of groups, each shown for its duration
		int sequence(int... groupsAndDurations) {
			// Frames are appended here, so each sequence owns a contiguous range starting at the
			// current frame count.
			sequences.add(new int[]{frames.size(), groupsAndDurations.length / 2});
			for(int index = 0; index < groupsAndDurations.length; index += 2) {
				frames.add(new int[]{groupsAndDurations[index], groupsAndDurations[index + 1]});
			}

			return sequences.size() - 1;
		}

		int width(int element) {
			int[] e = elements.get(element);
			return e[0] == -2 ? e[2] : e[0];
		}

		int height(int element) {
			int[] e = elements.get(element);
			return e[0] == -2 ? e[3] : e[1];
		}

		byte[] write() throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write('S');
			out.write('H');
			// Bit 0 is always set; PNG-backed sheets add bits 1 and 29.
			int32(out, 1 | (png ? 2 | 1 << 29 : 0));
			int16(out, elements.size());
			int atlasX = 0;
			for(int[] e : elements) {
				if(e[0] == -2) {
					// write(-2) keeps the low byte, 0xFE, in the place of an ordinary element's
					// width byte; the colour follows as a full little-endian ARGB int.
					out.write(-2);
					int32(out, e[1]);
					out.write(e[2]);
					out.write(e[3]);
				} else {
					if(png) {
						// In a PNG sheet each element is preceded by its x offset in the
						// side-by-side atlas, as one byte, and a zero y; offsets accumulate in
						// element order, matching the layout png() draws.
						out.write(atlasX);
						out.write(0);
						atlasX += e[0];
					}

					out.write(e[0]);
					out.write(e[1]);
				}
			}

			int16(out, parts.size());
			for(int[] p : parts) {
				// An index above 255 splits: the low byte goes first and the rest lands in bits 6
				// and up of the fourth byte, so part 300 writes 44 and 64. Offsets keep only their
				// low 8 bits, so -6 is written as 250.
				out.write(p[0] & 255);
				out.write(p[1]);
				out.write(p[2]);
				out.write(p[0] >> 8 << 6);
			}

			int16(out, groups.size());
			for(int[] g : groups) {
				out.write(g[1]);
				out.write(0);
				int16(out, g[0]);
			}

			for(int[] g : groups) {
				// anchors: the box of the group's parts
				int left = 255, top = 255, right = -255, bottom = -255;
				for(int part = g[0]; part < g[0] + g[1]; ++part) {
					int[] p = parts.get(part);
					left = Math.min(left, p[1]);
					top = Math.min(top, p[2]);
					right = Math.max(right, p[1] + width(p[0]));
					bottom = Math.max(bottom, p[2] + height(p[0]));
				}

				out.write(left);
				out.write(top);
				out.write(right - left);
				out.write(bottom - top);
			}

			int16(out, frames.size());
			for(int[] f : frames) {
				// The group index splits as for parts, with the duration in the second byte and
				// two zero bytes before the high bits.
				out.write(f[0] & 255);
				out.write(f[1]);
				out.write(0);
				out.write(0);
				out.write(f[0] >> 8 << 6);
			}

			int16(out, sequences.size());
			for(int[] s : sequences) {
				out.write(s[1]);
				out.write(0);
				int16(out, s[0]);
			}

			if(png) {
				// The atlas width is the total atlasX reached above, the summed width of all
				// elements.
				byte[] image = png(atlasX);
				int16(out, image.length);
				out.write(image);
				// Each palette follows as its RGB bytes and alpha bytes, each followed by the
				// big-endian CRC32 that a PLTE or tRNS chunk holding those bytes would carry.
				out.write(palettes.length);
				out.write(palettes[0].length);
				for(int[] palette : palettes) {
					byte[] rgb = rgb(palette);
					out.write(rgb);
					int32be(out, crc("PLTE", rgb));
					byte[] alpha = alpha(palette);
					out.write(alpha);
					int32be(out, crc("tRNS", alpha));
				}

				return out.toByteArray();
			}

			int16(out, paletteFormat);
			out.write(palettes.length);
			out.write(palettes[0].length);
			for(int[] palette : palettes) {
				for(int argb : palette) {
					if(paletteFormat == 0x8888) {
						int32(out, argb);
					} else {
						// 16-bit entries keep one alpha bit, set when alpha is nonzero, and the
						// top 5 bits of each channel: 0xff2040ff gives 0x8000 | 4 << 10 | 8 << 5 |
						// 31 = 0x911F.
						int16(out, (argb >>> 24 == 0 ? 0 : 0x8000) | (argb >> 19 & 31) << 10 | (argb >> 11 & 31) << 5 | (argb >> 3 & 31));
					}
				}
			}

			// The two constants distinguish run-length from raw pixel data.
			int16(out, rle ? 22258 : 22018);
			for(int[] e : elements) {
				ByteArrayOutputStream pixels = new ByteArrayOutputStream();
				// Pixels go out in chunks of at most 127; rectangles start at 0 and get only a
				// zero length. A 30 by 14 car is 420 pixels: runs of 127, 127, 127 and 39, each as
				// length then colour index.
				for(int left = e[0] == -2 ? 0 : e[0] * e[1]; left > 0; left -= 127) {
					if(rle) {
						pixels.write(Math.min(127, left));
						pixels.write(e[2]);
					} else {
						for(int index = Math.min(127, left); index > 0; --index) {
							pixels.write(e[2]);
						}
					}
				}

				int16(out, pixels.size());
				out.write(pixels.toByteArray());
			}

			return out.toByteArray();
		}

		// an indexed PNG holding the elements side by side: IHDR, PLTE, tRNS, IDAT, IEND
		byte[] png(int width) throws IOException {
			// Height is the tallest element's; shorter ones leave their lower rows at index 0.
			int height = 0;
			for(int[] e : elements) {
				height = Math.max(height, e[1]);
			}

			// Each scanline starts with a filter-type byte left at 0, hence width + 1 bytes per
			// row and the + 1 in the index.
			byte[] rows = new byte[(width + 1) * height];
			int x = 0;
			for(int[] e : elements) {
				for(int row = 0; row < e[1]; ++row) {
					for(int column = 0; column < e[0]; ++column) {
						rows[row * (width + 1) + 1 + x + column] = (byte)e[2];
					}
				}

				x += e[0];
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[]{(byte)137, 80, 78, 71, 13, 10, 26, 10});
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			int32be(header, width);
			int32be(header, height);
			// Bit depth 8, colour type 3 (indexed), default compression, filter and interlace.
			header.write(new byte[]{8, 3, 0, 0, 0});
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "PLTE", rgb(palettes[0]));
			chunk(out, "tRNS", alpha(palettes[0]));
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			// DeflaterOutputStream produces the zlib stream IDAT expects; close flushes the last
			// block before packed is read.
			DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
			deflater.write(rows);
			deflater.close();
			chunk(out, "IDAT", packed.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		}
	}

	static byte[] rgb(int[] palette) {
		byte[] rgb = new byte[palette.length * 3];
		for(int index = 0; index < palette.length; ++index) {
			rgb[index * 3] = (byte)(palette[index] >> 16);
			rgb[index * 3 + 1] = (byte)(palette[index] >> 8);
			rgb[index * 3 + 2] = (byte)palette[index];
		}

		return rgb;
	}

	static byte[] alpha(int[] palette) {
		byte[] alpha = new byte[palette.length];
		for(int index = 0; index < palette.length; ++index) {
			alpha[index] = (byte)(palette[index] >>> 24);
		}

		return alpha;
	}

	static int crc(String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		return (int)crc.getValue();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int32be(out, data.length);
		out.write(type.getBytes());
		out.write(data);
		int32be(out, crc(type, data));
	}

	static void int16(ByteArrayOutputStream out, int value) {
		// ByteArrayOutputStream.write keeps only the low 8 bits, so this writes the low byte, then
		// the high byte.
		out.write(value);
		out.write(value >> 8);
	}

	static void int32(ByteArrayOutputStream out, int value) {
		int16(out, value);
		int16(out, value >> 16);
	}

	static void int32be(ByteArrayOutputStream out, int value) {
		out.write(value >> 24);
		out.write(value >> 16);
		out.write(value >> 8);
		out.write(value);
	}

	// the bounding box of an l by w body turned to facing f of 16
	static int[] turned(int l, int w, int f) {
		// Facings are 22.5 degrees apart and the box adds both sides' projections: a 30 by 14 body
		// gives 30 by 14 at facing 0, 31 by 31 at facing 2 and 14 by 30 at facing 4.
		double angle = f * Math.PI / 8;
		return new int[]{(int)Math.round(l * Math.abs(Math.cos(angle)) + w * Math.abs(Math.sin(angle))), (int)Math.round(l * Math.abs(Math.sin(angle)) + w * Math.abs(Math.cos(angle)))};
	}

	// one group and one single-frame sequence for each part, in order
	static void singles(Sheet sheet, int duration, int... parts) {
		// With nothing else added in between, the parts get consecutive group and sequence indices
		// in argument order.
		for(int part : parts) {
			sheet.sequence(sheet.group(part, 1), duration);
		}
	}

	public static void main(String[] args) throws IOException {
		// 0: the font, a filled rectangle of its own width for each of the characters 32 to 126
		Sheet font = new Sheet(0x8888, false, new int[]{-1});
		// 95 characters, so a character's element, part, group and sequence all have index ch -
		// 32.
		for(char ch = 32; ch < 127; ++ch) {
			int width = ch == ' ' ? 3 : "il1.,:;!'|".indexOf(ch) >= 0 ? 2 : "mwMW@%".indexOf(ch) >= 0 ? 7 : 5;
			singles(font, 1, font.part(font.rect(width, 7, 0xffffffff), 0, 0));
		}

		// 1: markers: a pulse of four parts, trigger icons 1 to 4, the mark above an actor
		Sheet markers = new Sheet(0x8888, true, new int[]{CLEAR, 0xffffff00, 0xff00c000, 0xff3060ff, 0xffff00ff, 0xffff2020});
		int pulse = -1;
		for(int size = 4; size <= 10; size += 2) {
			int part = markers.centred(markers.element(size, size, 1));
			pulse = pulse < 0 ? part : pulse;
		}

		// group returns 0 here, the sheet's first group, so the literal 0 pairs repeat it: four
		// frames of duration 2.
		markers.sequence(markers.group(pulse, 4), 2, 0, 2, 0, 2, 0, 2);
		for(int colour = 2; colour <= 4; ++colour) {
			singles(markers, 1, markers.centred(markers.element(10, 10, colour)));
		}

		// Part 4 is the first icon square, reused as a fourth icon; the mark spans y -8 to 0,
		// above the origin.
		singles(markers, 1, 4, markers.part(markers.element(8, 8, 5), -4, -8));

		// 2: people, standing up from their feet or lying: the player (0-119, four directions of
		// 30), armed tiers 0 and 1 (120-207, of 11), tiers 2 to 5 (208-287, of 5), muzzle flash
		// frames 382-389
		Sheet people = new Sheet(0x5515, true, new int[]{CLEAR, 0xff2040ff, 0xffc02020, 0xff202080, 0xffe0c020, 0xff20c0c0, 0xffc060c0, 0xff80e040, 0xffffff80});
		for(int colour = 1; colour <= 7; ++colour) {
			// Colour c gives part 2c - 2 standing on its feet at the origin and part 2c - 1 lying
			// just above it; the flash becomes part 14.
			people.part(people.element(12, 20, colour), -6, -20);
			people.part(people.element(20, 10, colour), -10, -10);
		}

		int flash = people.centred(people.element(6, 6, 8));
		for(int frame = 0; frame < 390; ++frame) {
			// Example: frame 130 gives look 1 and, as (130 - 120) % 11 is 10, lying part 3; frame
			// 250 gives look 5 standing, part 10. Frames 288 to 381 use standing part 0.
			int look = frame < 120 ? 0 : frame < 208 ? 1 + (frame - 120) / 44 : frame < 288 ? 3 + (frame - 208) / 20 : 0;
			boolean lying = frame < 120 ? frame % 30 == 29 : frame < 208 ? (frame - 120) % 11 == 10 : frame < 288 && (frame - 208) % 5 == 4;
			// The sheet has no other sequences, so sequence n is frame n.
			singles(people, 2, frame >= 382 ? flash : look * 2 + (lying ? 1 : 0));
		}

		// 3: cars, 16 facings for each tier (police, saloon, sports, van, truck); a palette a colour
		int[][] colours = new int[6][];
		int[] bodies = {0xfff0f0f0, 0xffd02020, 0xff2050d0, 0xffe0d020, 0xff20a040, 0xff303030};
		for(int colour = 0; colour < 6; ++colour) {
			// Every car element paints index 1, so the palette alone sets the body colour over
			// shared shapes.
			colours[colour] = new int[]{CLEAR, bodies[colour]};
		}

		Sheet cars = new Sheet(0x8888, true, colours);
		int[][] sizes = {{30, 14}, {30, 14}, {28, 12}, {34, 16}, {42, 18}};
		// Each tier adds its 16 singles in turn, so sequence tier * 16 + facing.
		for(int[] size : sizes) {
			for(int facing = 0; facing < 16; ++facing) {
				int[] box = turned(size[0], size[1], facing);
				singles(cars, 1, cars.centred(cars.element(box[0], box[1], 1)));
			}
		}

		// 13: obstacles: lamp, tree, barrel, hydrant
		Sheet obstacles = new Sheet(0x5515, false, new int[]{CLEAR, 0xff404040, 0xff207020, 0xff805020, 0xffe02020});
		singles(obstacles, 1, obstacles.centred(obstacles.element(6, 6, 1)), obstacles.centred(obstacles.element(22, 22, 2)),
				obstacles.centred(obstacles.element(12, 12, 3)), obstacles.centred(obstacles.element(6, 8, 4)));

		// 14: items by kind: ammo of weapons 0-5, money, (7), the badge that clears the alert, health
		Sheet items = new Sheet(0x8888, false, new int[]{CLEAR, 0xff909090, 0xffff8000, 0xff20e020, 0xff2060ff, 0xffff2020});
		int[] itemColours = {1, 1, 1, 1, 1, 2, 3, 1, 4, 5};
		for(int kind = 0; kind < 10; ++kind) {
			singles(items, 1, items.centred(items.element(kind == 6 ? 12 : 8, 8, itemColours[kind])));
		}

		// 19: a pool of blood that spreads
		Sheet blood = new Sheet(0x5515, true, new int[]{CLEAR, 0xff800000});
		int pool = blood.centred(blood.element(6, 4, 1));
		blood.centred(blood.element(10, 6, 1));
		blood.centred(blood.element(14, 8, 1));
		// The three parts were made back to back, so pool + 1 and pool + 2 are the larger ones;
		// the group calls run left to right, in growth order.
		blood.sequence(blood.group(pool, 1), 2, blood.group(pool + 1, 1), 2, blood.group(pool + 2, 1), 6);

		// 20: fire by facing (0-15, two parts), wrecks by eight facings (16-23), smoke (24),
		// explosion (25); the second palette is darker
		Sheet fire = new Sheet(0x8888, true, new int[]{CLEAR, 0xffff8000, 0xffffff00, 0xff383838, 0xff909090, 0xff202020},
				new int[]{CLEAR, 0xffa05000, 0xffa0a000, 0xff202020, 0xff505050, 0xff101010});
		int flame = fire.part(fire.element(6, 6, 1), -6, -3);
		fire.part(fire.element(4, 4, 2), 1, -2);
		for(int facing = 0; facing < 16; ++facing) {
			// Each facing gets its own group over the same two flame parts, shown twice.
			int group = fire.group(flame, 2);
			fire.sequence(group, 1, group, 1);
		}

		// Eight wreck boxes from the even facings become sequences 16 to 23, each of duration 200.
		for(int facing = 0; facing < 16; facing += 2) {
			int[] box = turned(30, 14, facing);
			singles(fire, 200, fire.centred(fire.element(box[0], box[1], 3)));
		}

		int smoke = fire.group(fire.centred(fire.element(6, 6, 4)), 1);
		fire.group(fire.centred(fire.element(8, 8, 4)), 1);
		fire.group(fire.centred(fire.element(10, 10, 4)), 1);
		// smoke + 1 and smoke + 2 rely on the three groups being created consecutively, as does
		// blast below.
		fire.sequence(smoke, 3, smoke + 1, 3, smoke + 2, 3);
		int blast = fire.group(fire.centred(fire.element(16, 16, 1)), 1);
		fire.group(fire.centred(fire.element(24, 24, 2)), 1);
		fire.group(fire.centred(fire.element(32, 32, 1)), 1);
		fire.group(fire.centred(fire.element(20, 20, 5)), 1);
		fire.sequence(blast, 2, blast + 1, 2, blast + 2, 2, blast + 3, 2);

		// 21: effects: puff, blood, sparks, explosion
		Sheet effects = new Sheet(0x5515, true, new int[]{CLEAR, 0xffc0c0c0, 0xffd00000, 0xffffff40, 0xffff8000});
		int[][] effectSizes = {{4, 6, 1}, {4, 6, 2}, {3, 5, 3}, {12, 20, 4}};
		for(int[] effect : effectSizes) {
			// Each effect makes two consecutive groups, small then large, so first + 1 is the
			// larger.
			int first = effects.group(effects.centred(effects.element(effect[0], effect[0], effect[2])), 1);
			effects.group(effects.centred(effects.element(effect[1], effect[1], effect[2])), 1);
			effects.sequence(first, 2, first + 1, 2);
		}

		// 23: siren lights by facing, flashing (0-15) and off (16-31)
		Sheet siren = new Sheet(0x8888, false, new int[]{CLEAR, 0xffff0000, 0xff0040ff, 0xff808080});
		int light = siren.part(siren.element(4, 4, 1), -5, -2);
		siren.part(siren.element(4, 4, 2), 1, -2);
		int off = siren.centred(siren.element(8, 3, 3));
		for(int facing = 0; facing < 16; ++facing) {
			int group = siren.group(light, 2);
			siren.sequence(group, 1, group, 1);
		}

		// All 16 off sequences share the one grey part.
		for(int facing = 0; facing < 16; ++facing) {
			singles(siren, 1, off);
		}

		// 24: race places 1 to 3
		Sheet places = new Sheet(0x5515, false, new int[]{CLEAR, 0xffffd700, 0xffc0c0c0, 0xffcd7f32});
		int gold = places.part(places.element(8, 8, 1), -4, -8);
		// gold is passed twice, so sequence 0 repeats it and sequence n is place n for n from 1 to
		// 3.
		singles(places, 1, gold, gold, places.part(places.element(8, 8, 2), -4, -8), places.part(places.element(8, 8, 3), -4, -8));

		// 25 (PNG-backed): car icons (0-15 and 32-47 by facing, 16-31 for the vans), and element 6,
		// the shadow
		Sheet icons = new Sheet(0, false, new int[]{CLEAR, 0xffffffff, 0xffffff00, 0xffff8000, 0xff808080, 0x60000000});
		// This makes write emit atlas offsets and the PNG; the format argument 0 is then unused.
		icons.png = true;
		int[] icon = new int[3];
		for(int colour = 1; colour <= 3; ++colour) {
			icon[colour - 1] = icons.centred(icons.element(8, 8, colour));
		}

		// The fillers take elements 3 to 5 so the shadow lands at element 6; the atlas comes to 8
		// * 3 + 2 * 3 + 16 = 46 wide and 8 high.
		for(int filler = 0; filler < 3; ++filler) {
			icons.element(2, 2, 4);
		}

		icons.element(16, 6, 5);
		for(int frame = 0; frame < 48; ++frame) {
			// frame / 16 picks colour 1 for 0-15, colour 2 for 16-31 and colour 3 for 32-47.
			singles(icons, 1, icon[frame / 16]);
		}

		// The array position is the file number; null slots write no file.
		Sheet[] sheets = {font, markers, people, cars, null, null, null, null, null, null, null, null, null, obstacles, items, null, null, null, null, blood, fire, effects, null, siren, places, icons};
		for(int index = 0; index < sheets.length; ++index) {
			if(sheets[index] != null) {
				try(FileOutputStream out = new FileOutputStream(args[0] + "/sheet" + index + ".bin")) {
					out.write(sheets[index].write());
				}
			}
		}
	}
}
