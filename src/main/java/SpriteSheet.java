/*
 * Loads a packed sprite and font resource and draws it with MIDP graphics. load parses the decoded
 * bytes into element sizes, part lists, animation frame records, sequences, palettes and pixel
 * data. drawAnimation and drawSequence walk frame and part records down to drawSprite, which draws
 * a cached Image, a freshly decoded pixel buffer, a region of one encoded image or a coloured
 * rectangle. currentPalette is shared state: createImages and decodePixels read it, and drawSprite
 * moves it into the darkened upper half of the palettes while paletteSwap is on. layoutText fills
 * static line tables that drawText then reads, so the two run back to back for each string.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet
{
	/**
	 * Reads sections in a fixed order: flags, optional elements, part records, frames with
	 * anchors, frame records, sequences, then palettes and pixels. Each count is a little-endian
	 * 16-bit value, and a zero count leaves that array null. pos is an offset into the decoded
	 * array, not into source.
	 */
	final void load(byte[] source, int pos) {
		byte[] data = GameUtil.decodeResource(source);
		// skip the two header bytes
		pos++;
		pos++;
		// Little-endian 32-bit flags. Bit 16384 selects 5-byte part records, bit 1 says an element
		// table follows, bit 2 adds source coordinates per element, and bit 536870912 switches to
		// the single encoded image path below.
		this.flags = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
		if((this.flags & 16384) != 0) {
			this.compact = true;
		} else {
			this.compact = false;
		}

		if((this.flags & 1) != 0) {
			this.elementCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			if(this.elementCount > 0) {
				if((this.flags & 2) != 0) {
					this.srcX = new byte[this.elementCount];
					this.srcY = new byte[this.elementCount];
				}

				this.width = new byte[this.elementCount];
				this.height = new byte[this.elementCount];
				this.elementTypes = new byte[this.elementCount];
				this.colors = new int[this.elementCount];
				boolean noColors = true;

				for(int element = 0; element < this.elementCount; ++element) {
					byte type;
					// The first byte picks the record kind. -1 is an outline rectangle (type 2)
					// and -2 a filled rectangle (type 1), both followed by a little-endian colour
					// and a size. Any other value starts a bitmap entry (type 0) and is itself
					// srcX or width.
					if((type = data[pos++]) == -1) {
						byte c0 = data[pos++];
						byte c1 = data[pos++];
						byte c2 = data[pos++];
						byte c3 = data[pos++];
						this.width[element] = data[pos++];
						this.height[element] = data[pos++];
						this.elementTypes[element] = 2;
						// Colour bytes are stored lowest first, so bytes 0x10, 0x20, 0x30, 0xFF
						// give 0xFF302010.
						this.colors[element] = (c3 & 255) << 24 | (c2 & 255) << 16 | (c1 & 255) << 8 | c0 & 255;
						noColors = false;
					} else if(type == -2) {
						byte c0 = data[pos++];
						byte c1 = data[pos++];
						byte c2 = data[pos++];
						byte c3 = data[pos++];
						this.width[element] = data[pos++];
						this.height[element] = data[pos++];
						this.elementTypes[element] = 1;
						this.colors[element] = (c3 & 255) << 24 | (c2 & 255) << 16 | (c1 & 255) << 8 | c0 & 255;
						noColors = false;
					} else {
						if((this.flags & 2) != 0) {
							this.srcX[element] = type;
							this.srcY[element] = data[pos++];
							this.width[element] = data[pos++];
							this.height[element] = data[pos++];
						} else {
							this.width[element] = type;
							this.height[element] = data[pos++];
						}

						this.elementTypes[element] = 0;
					}
				}

				// colors stays null unless at least one rectangle element exists; drawSprite reads
				// it only for type 1 and 2 elements.
				if(noColors) {
					this.colors = null;
				}
			}
		}

		int partDataCount;
		// Part records are copied raw and decoded by drawFrame on use: five bytes each in compact
		// mode, otherwise four.
		if((partDataCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
			if(this.compact) {
				this.partData = new byte[partDataCount * 5];
			} else {
				this.partData = new byte[partDataCount << 2];
			}

			System.arraycopy(data, pos, this.partData, 0, this.partData.length);
			pos += this.partData.length;
		}

		int frameCount;
		if((frameCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
			this.partCount = new byte[frameCount];
			this.partIndex = new short[frameCount];

			// Each frame entry is a part count, one ignored byte and the little-endian index of
			// its first part record.
			for(int frame = 0; frame < frameCount; ++frame) {
				this.partCount[frame] = data[pos++];
				pos++;
				this.partIndex[frame] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
			}

			// Four anchor bytes per frame follow: signed x and y anchor, then unsigned width and
			// height, read by computeAnchoredBounds.
			int anchorLength = frameCount << 2;
			this.anchors = new byte[anchorLength];

			for(int index = 0; index < anchorLength; ++index) {
				this.anchors[index] = data[pos++];
			}
		}

		int frameDataCount;
		// Frame records are five bytes: frame index low byte, duration, signed x and y offsets,
		// and a byte with flip bits in its low four bits and index bits 8 and 9 in its top two.
		if((frameDataCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
			this.frameData = new byte[frameDataCount * 5];
			System.arraycopy(data, pos, this.frameData, 0, this.frameData.length);
			pos += this.frameData.length;
		}

		int sequenceCount;
		if((sequenceCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8)) > 0) {
			this.sequenceLengths = new byte[sequenceCount];
			this.sequenceStart = new short[sequenceCount];

			// Sequence entries mirror the frame table: length, one ignored byte, and the index of
			// the first frame record.
			for(int sequence = 0; sequence < sequenceCount; ++sequence) {
				this.sequenceLengths[sequence] = data[pos++];
				pos++;
				this.sequenceStart[sequence] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
			}
		}

		// Without elements, the palette and pixel sections are not read.
		if(this.elementCount <= 0) {
			return;
		}

		if((this.flags & 536870912) != 0) {
			// Here pixelData receives a complete encoded image. pos is not moved past it because
			// paletteStart takes over as the cursor.
			int pixelLength = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			this.pixelData = new byte[pixelLength];
			System.arraycopy(data, pos, this.pixelData, 0, pixelLength);
			int paletteStart = pos + pixelLength;
			this.paletteCount = data[paletteStart++] & 255;
			this.colorsPerPalette = data[paletteStart++] & 255;
			if(this.colorsPerPalette == 0) {
				this.colorsPerPalette = 256;
			}

			// Each stored palette is the RGB triples plus four checksum bytes, then one alpha byte
			// per colour plus four more. With 16 colours that is 52 + 20 = 72 bytes.
			int paletteSize = this.colorsPerPalette * 3 + 4 + this.colorsPerPalette + 4;
			if(this.doubled) {
				this.imageData = new byte[2 * this.paletteCount * paletteSize];
			} else {
				this.imageData = new byte[this.paletteCount * paletteSize];
			}

			System.arraycopy(data, paletteStart, this.imageData, 0, this.paletteCount * paletteSize);
			// The doubled copy starts identical. Then each palette in the upper half has its RGB
			// bytes darkened and its checksum rewritten big-endian, so the checksum matches the
			// changed bytes.
			if(this.doubled) {
				System.arraycopy(data, paletteStart, this.imageData, this.paletteCount * paletteSize, this.paletteCount * paletteSize);
				int rgbLength = this.colorsPerPalette * 3;
				// "PLTE" chunk used to recompute the checksum of each darkened palette
				byte[] chunk = new byte[rgbLength + 4];
				chunk[0] = 80;
				chunk[1] = 76;
				chunk[2] = 84;
				chunk[3] = 69;

				for(int palette = this.paletteCount; palette < this.paletteCount * 2; ++palette) {
					System.arraycopy(this.imageData, paletteSize * palette, chunk, 4, rgbLength);

					for(int index = 4; index < rgbLength + 4; index += 3) {
						// Masking green with 0xff00 and blue with 255 undoes sign extension. The
						// red byte may sign-extend into the top bits, but only the three channel
						// bytes are written back.
						int color = darkenColor(chunk[index] << 16 | chunk[index + 1] << 8 & '\uff00' | chunk[index + 2] & 255);
						chunk[index] = (byte)(color >> 16 & 255);
						chunk[index + 1] = (byte)(color >> 8 & 255);
						chunk[index + 2] = (byte)(color & 255);
					}

					System.arraycopy(chunk, 4, this.imageData, paletteSize * palette, rgbLength);
					long crc = crc32(chunk, rgbLength + 4);
					this.imageData[paletteSize * palette + rgbLength] = (byte)((int)((crc & ~0xffffffL) >> 24));
					this.imageData[paletteSize * palette + rgbLength + 1] = (byte)((int)((16711680L & crc) >> 16));
					this.imageData[paletteSize * palette + rgbLength + 2] = (byte)((int)((65280L & crc) >> 8));
					this.imageData[paletteSize * palette + rgbLength + 3] = (byte)((int)((255L & crc) >> 0));
				}
			}

			if(this.doubled) {
				// paletteCount now covers both halves, which drawSprite relies on when it adds
				// paletteCount >> 1.
				this.paletteCount *= 2;
			}

			return;
		}

		// Palette format -30584 reads four-byte little-endian ARGB entries and 21781 reads
		// two-byte entries. Any other value reads no bytes and leaves every entry 0.
		short paletteFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
		this.paletteCount = data[pos++] & 255;
		this.colorsPerPalette = data[pos++] & 255;
		if(this.colorsPerPalette == 0) {
			this.colorsPerPalette = 256;
		}

		if(this.doubled) {
			this.palettes = new int[this.paletteCount * 2][];
		} else {
			this.palettes = new int[this.paletteCount][];
		}

		for(int palette = 0; palette < this.paletteCount; ++palette) {
			this.palettes[palette] = new int[this.colorsPerPalette];
			if(paletteFormat == -30584) {
				for(int index = 0; index < this.colorsPerPalette; ++index) {
					int color = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
					// Any entry whose alpha byte is not 0xFF marks the sheet as needing alpha when
					// images are built.
					if((color & -16777216) != -16777216) {
						this.hasAlpha = true;
					}

					this.palettes[palette][index] = color;
				}
			} else if(paletteFormat == 21781) {
				for(int index = 0; index < this.colorsPerPalette; ++index) {
					int color = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
					int alpha = -16777216;
					// Bit 15 set means opaque; clear makes the entry fully transparent. Each 5-bit
					// channel moves to the top of its 8-bit channel, so 0xFFFF becomes 0xFFF8F8F8
					// and 0x7C00 becomes 0x00F80000.
					if((color & 32768) != 32768) {
						alpha = 0;
						this.hasAlpha = true;
					}

					this.palettes[palette][index] = alpha | (color & 31744) << 9 | (color & 992) << 6 | (color & 31) << 3;
				}
			}

			if(this.doubled) {
				// Darkened copies go at index paletteCount + palette, the same offset drawSprite
				// adds when paletteSwap is on.
				this.palettes[this.paletteCount + palette] = remapColors(6, this.palettes[palette]);
			}
		}

		if(this.doubled) {
			this.paletteCount *= 2;
		}

		this.compressionType = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
		if(this.elementCount > 0) {
			this.pixelOffsets = new int[this.elementCount];
			int total = 0;
			int scan = pos;

			// Makes two passes over the same length-prefixed blocks. The first, with its own
			// cursor scan, only sums lengths so one array can be sized; the second copies. Lengths
			// 10 and 6 give offsets 0 and 10 and a 16-byte pixelData.
			for(int element = 0; element < this.elementCount; ++element) {
				int length = (data[scan++] & 255) + ((data[scan++] & 255) << 8);
				this.pixelOffsets[element] = total;
				scan += length;
				total += length;
			}

			this.pixelData = new byte[total];

			for(int element = 0; element < this.elementCount; ++element) {
				int length = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
				System.arraycopy(data, pos, this.pixelData, this.pixelOffsets[element], length);
				pos += length;
			}
		}
	}

	/**
	 * Drops decoded pixel and palette data but keeps images, so only sprites already built by
	 * createImages can still be drawn. decodePixels returns null afterwards because pixelData is
	 * null.
	 */
	final void release() {
		this.pixelData = null;
		this.pixelOffsets = null;
		if(this.palettes != null) {
			for(int index = 0; index < this.palettes.length; ++index) {
				this.palettes[index] = null;
			}
		}

		this.palettes = (int[][])null;
		this.imageData = null;
		System.gc();
	}

	/**
	 * Builds Image objects for elements first to last of one palette; a last of -1 means up to the
	 * final element. The images table is sized from paletteCount on the first call, so on a
	 * doubled sheet it already includes the darkened half.
	 */
	final void createImages(int palette, int first, int last, int source) {
		if(this.elementCount != 0) {
			if(last == -1) {
				last = this.elementCount - 1;
			}

			if(this.images == null) {
				this.images = new Image[this.paletteCount][];
			}

			if((this.flags & 536870912) != 0) {
				if(this.images[palette] == null) {
					this.images[palette] = new Image[1];
				}

				int rgbSize = this.colorsPerPalette * 3 + 4;
				int alphaSize = this.colorsPerPalette + 4;
				// copy the selected palette into the encoded image before decoding it
				System.arraycopy(this.imageData, palette * (rgbSize + alphaSize), this.pixelData, 41, rgbSize);
				// The alpha block lands 8 bytes after the RGB block. pixelData is patched in
				// place, so it holds whichever palette was copied in last.
				System.arraycopy(this.imageData, palette * (rgbSize + alphaSize) + rgbSize, this.pixelData, 41 + rgbSize + 8, alphaSize);
				this.images[palette][0] = Image.createImage(this.pixelData, 0, this.pixelData.length);
			} else {
				// A non-negative source shares the Image references of another palette instead of
				// decoding. Both images[palette] and images[source] must already be allocated.
				if(source >= 0) {
					for(int element = first; element <= last; ++element) {
						this.images[palette][element] = this.images[source][element];
					}
				} else {
					int end = palette + 1;
					// Compact sheets ignore the palette argument and build every palette in one
					// call.
					if(this.compact) {
						palette = 0;
						end = this.paletteCount;
					}

					int savedCurrent = this.currentPalette;

					for(int pal = palette; pal < end; ++pal) {
						if(this.images[pal] == null) {
							this.images[pal] = new Image[this.elementCount];
						}

						// decodePixels reads currentPalette, so it is switched for each palette
						// and restored after the loop.
						this.currentPalette = pal;

						for(int element = first; element <= last; ++element) {
							// GameUtil.paletteMask, when present, holds one bit per palette for
							// each element, and only bitmap elements are built. Pixels are decoded
							// unflipped because drawSprite applies flips through drawRegion.
							if((GameUtil.paletteMask == null || (GameUtil.paletteMask[element] >> pal & 1) != 0) && this.elementTypes[element] == 0) {
								int spriteWidth = this.width[element] & 255;
								int spriteHeight = this.height[element] & 255;
								int[] pixels;
								if(spriteWidth > 0 && spriteHeight > 0 && (pixels = this.decodePixels(element, 0)) != null) {
									this.images[pal][element] = Image.createRGBImage(pixels, spriteWidth, spriteHeight, this.hasAlpha);
								}
							}
						}
					}

					this.currentPalette = savedCurrent;
				}
			}
		}
	}

	/**
	 * Duration is byte 1 of the sequence's frame record, read unsigned.
	 */
	final int getFrameDuration(int sequence, int frame) {
		return this.frameData[(this.sequenceStart[sequence] + frame) * 5 + 1] & 255;
	}

	final int getFrameCount(int sequence) {
		return this.sequenceLengths[sequence] & 255;
	}

	/**
	 * Wraps time by the sequence's total duration, then subtracts durations until the remainder
	 * goes negative. For durations 3, 5, 2 and time 14, time wraps to 4; after frame 0 the
	 * remainder is 1, after frame 1 it is -4, so frame 1 is returned. The durations must sum above
	 * zero and time must be non-negative.
	 */
	final int pickFrame(int sequence, long time) {
		int frame = 0;
		int total = 0;

		for(int index = 0; index < this.getFrameCount(sequence); ++index) {
			total += this.getFrameDuration(sequence, index);
		}

		for(long remaining = time % (long)total; remaining >= 0L && frame < this.getFrameCount(sequence); ++frame) {
			remaining -= (long)this.getFrameDuration(sequence, frame);
		}

		return frame - 1;
	}

	/**
	 * Fills bounds with the box of one sequence frame. The record's offsets are applied only when
	 * flags has bit 32, negated unless the matching mirror bit is set. The record's own flip bits
	 * are XORed into flags before anchoring.
	 */
	final void computeFrameBounds(int[] bounds, int sequence, int frame, int x, int y, int flags, int offsetX, int offsetY) {
		int index = (this.sequenceStart[sequence] + frame) * 5;
		// The target frame index is 10 bits: the first byte, plus the top two bits of byte 4 as
		// bits 8 and 9. Byte 4 = 0x40 with first byte 5 gives 261.
		int part = this.frameData[index] & 255 | (this.frameData[index + 4] & 192) << 2;
		if((flags & 32) != 0) {
			if((flags & 1) != 0) {
				offsetX += this.frameData[index + 2];
			} else {
				offsetX -= this.frameData[index + 2];
			}

			if((flags & 2) != 0) {
				offsetY += this.frameData[index + 3];
			} else {
				offsetY -= this.frameData[index + 3];
			}
		}

		this.computeAnchoredBounds(bounds, part, x, y, flags ^ this.frameData[index + 4] & 15, offsetX, offsetY);
	}

	/**
	 * Positions carry 8 fractional bits, so pixel distances are shifted left by 8 before being
	 * combined with x and y. With no mirroring, anchorX 4 and offsetX 0, left is -4 and bounds[0]
	 * = x + 1024. Mirroring on x instead measures from the far edge, offsetX + anchorX + width.
	 */
	final void computeAnchoredBounds(int[] bounds, int frame, int x, int y, int flags, int offsetX, int offsetY) {
		int index = frame << 2;
		byte anchorX = this.anchors[index++];
		byte anchorY = this.anchors[index++];
		int frameWidth = this.anchors[index++] & 255;
		int frameHeight = this.anchors[index] & 255;
		int left = (flags & 1) != 0?offsetX + (anchorX + frameWidth):offsetX - anchorX;
		int top = (flags & 2) != 0?offsetY + (anchorY + frameHeight):offsetY - anchorY;
		bounds[0] = x - (left << 8);
		bounds[1] = y - (top << 8);
		bounds[2] = bounds[0] + (frameWidth << 8);
		bounds[3] = bounds[1] + (frameHeight << 8);
	}

	/**
	 * Box of a single element at x, y, with width and height scaled by 256 to match the
	 * fixed-point coordinates.
	 */
	final void getSpriteBounds(int[] bounds, int element, int x, int y, int flags) {
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = x + ((this.width[element] & 255) << 8);
		bounds[3] = y + ((this.height[element] & 255) << 8);
	}

	/**
	 * Draws one frame of a sequence. The record's signed offsets are added when the matching
	 * mirror bit is set and subtracted otherwise, and the result is taken off x and y. The
	 * record's flip bits are XORed into flags before the frame's parts are drawn.
	 */
	final void drawAnimation(Graphics g, int sequence, int frame, int x, int y, int flags, int offsetX, int offsetY) {
		int index = (this.sequenceStart[sequence] + frame) * 5;
		int part = this.frameData[index] & 255 | (this.frameData[index + 4] & 192) << 2;
		int dx;
		if((flags & 1) != 0) {
			dx = offsetX + this.frameData[index + 2];
		} else {
			dx = offsetX - this.frameData[index + 2];
		}

		int dy;
		if((flags & 2) != 0) {
			dy = offsetY + this.frameData[index + 3];
		} else {
			dy = offsetY - this.frameData[index + 3];
		}

		this.drawSequence(g, part, x - dx, y - dy, flags ^ this.frameData[index + 4] & 15, dx, dy);
	}

	/**
	 * Parts are drawn in record order, so later parts paint over earlier ones.
	 */
	final void drawSequence(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY) {
		int parts = this.partCount[frame] & 255;
		for(int part = 0; part < parts; ++part) {
			this.drawFrame(g, frame, part, x, y, flags, offsetX, offsetY);
		}

	}

	/**
	 * Part records are 5 bytes in compact sheets with attributes in byte 4, else 4 bytes with
	 * attributes in byte 3. Byte 0 plus attribute bits 6 and 7 form a 10-bit index, and bytes 1
	 * and 2 are signed x and y offsets. Attribute bit 4 marks a nested frame, and the low four
	 * attribute bits are XORed into the flip flags.
	 */
	final void drawFrame(Graphics g, int frame, int part, int x, int y, int flags, int offsetX, int offsetY) {
		int index;
		if(this.compact) {
			index = (this.partIndex[frame] + part) * 5;
		} else {
			// Precedence makes this (partIndex + part) << 2, the four-byte record size.
			index = this.partIndex[frame] + part << 2;
		}

		int attributes = this.partData[index + (this.compact?4:3)] & 255;
		int element = this.partData[index] & 255 | (attributes & 192) << 2;
		int partX;
		// Mirroring negates the part offset, so the part lands on the other side of the frame
		// origin.
		if((flags & 1) != 0) {
			partX = x - this.partData[index + 1];
		} else {
			partX = x + this.partData[index + 1];
		}

		int partY;
		if((flags & 2) != 0) {
			partY = y - this.partData[index + 2];
		} else {
			partY = y + this.partData[index + 2];
		}

		if((attributes & 16) != 0) {
			this.drawSequence(g, element, partX, partY, flags ^ attributes & 15, offsetX, offsetY);
		} else {
			// A mirrored sprite is also moved back by its own width or height, so its box covers
			// the mirrored span rather than starting at it.
			if((flags & 1) != 0) {
				partX -= this.width[element] & 255;
			}

			if((flags & 2) != 0) {
				partY -= this.height[element] & 255;
			}

			this.drawSprite(g, element, partX, partY, flags ^ attributes & 15);
		}
	}

	/**
	 * Draws one element at its top-left corner; flag bit 1 mirrors horizontally and bit 2
	 * vertically. Bitmap elements come from a cached Image, a buffer decoded now, or a region of
	 * the single encoded image; rectangle elements use their stored colour.
	 */
	final void drawSprite(Graphics g, int element, int x, int y, int flags) {
		if(this.elementTypes[element] == 0) {
			// With a doubled sheet and paletteSwap on, the darkened copy of the current palette is
			// used. The original index is kept in the static savedPalette and restored on every
			// path out of this branch.
			if(this.doubled && paletteSwap) {
				savedPalette = this.currentPalette;
				this.currentPalette = (this.paletteCount >> 1) + this.currentPalette;
			}

			int spriteWidth;
			int spriteHeight;
			if((this.flags & 536870912) == 0) {
				if((spriteWidth = this.width[element] & 255) > 0 && (spriteHeight = this.height[element] & 255) > 0) {
					Image image = null;
					if(this.images != null && this.images[this.currentPalette] != null) {
						image = this.images[this.currentPalette][element];
					}

					if(image == null) {
						int[] pixels;
						// Without a cached Image, the pixels are decoded with the flips applied
						// during decoding, and drawRGB processes alpha.
						if((pixels = this.decodePixels(element, flags)) != null) {
							if(this.doubled && paletteSwap) {
								this.currentPalette = savedPalette;
							}

							g.drawRGB(pixels, 0, spriteWidth, x, y, spriteWidth, spriteHeight, true);
							return;
						}
					} else {
						// Cached images are drawn through Sprite transforms: mirror only is
						// TRANS_MIRROR (2), vertical only is TRANS_MIRROR_ROT180 (1), and both is
						// TRANS_ROT180 (3).
						if((flags & 1) != 0) {
							if((flags & 2) != 0) {
								g.drawRegion(image, 0, 0, spriteWidth, spriteHeight, 3, x, y, 0);
							} else {
								g.drawRegion(image, 0, 0, spriteWidth, spriteHeight, 2, x, y, 0);
							}
						} else if((flags & 2) != 0) {
							g.drawRegion(image, 0, 0, spriteWidth, spriteHeight, 1, x, y, 0);
						} else {
							g.drawRegion(image, 0, 0, spriteWidth, spriteHeight, 0, x, y, 0);
						}

						if(this.doubled && paletteSwap) {
							this.currentPalette = savedPalette;
							return;
						}
					}

				}
			} else {
				if((spriteWidth = this.width[element] & 255) > 0 && (spriteHeight = this.height[element] & 255) > 0) {
					// The single image for the current palette is built on first use. The
					// element's srcX and srcY pick its region, so flag bit 2 must have been set at
					// load.
					if(this.images == null || this.images[this.currentPalette] == null) {
						this.createImages(this.currentPalette, 0, 0, 0);
					}

					// transformMap turns flag values 0 to 3 into the same transforms as above, and
					// uses bit 4 for the rotated transforms 5, 7, 4 and 6.
					g.drawRegion(this.images[this.currentPalette][0], this.srcX[element] & 255, this.srcY[element] & 255, spriteWidth, spriteHeight, transformMap[flags & 7], x, y, 0);
					if(this.doubled && paletteSwap) {
						this.currentPalette = savedPalette;
					}

					return;
				}
			}

			if(this.doubled && paletteSwap) {
				this.currentPalette = savedPalette;
			}
		} else {
			// Rectangle colours are darkened the same way as palettes while paletteSwap applies.
			if(this.elementTypes[element] == 2) {
				if(this.doubled && paletteSwap) {
					g.setColor(darkenColor(this.colors[element]));
				} else {
					g.setColor(this.colors[element]);
				}

				g.drawRect(x, y, this.width[element] & 255, this.height[element] & 255);
			} else if(this.elementTypes[element] == 1) {
				if(this.doubled && paletteSwap) {
					g.setColor(darkenColor(this.colors[element]));
				} else {
					g.setColor(this.colors[element]);
				}

				g.fillRect(x, y, this.width[element] & 255, this.height[element] & 255);
			}

		}
	}

	/**
	 * Expands one element through currentPalette into the shared static tempPixels buffer. The
	 * buffer must already hold at least width × height ints and is overwritten by the next call,
	 * so callers use the result at once. Returns null when the pixel data or palette is gone.
	 */
	final int[] decodePixels(int element, int flags) {
		if(this.pixelData != null && this.pixelOffsets != null) {
			int spriteWidth = this.width[element] & 255;
			int spriteHeight = this.height[element] & 255;
			int[] output = tempPixels;
			int[] palette;
			if((palette = this.palettes[this.currentPalette]) == null) {
				return null;
			} else {
				byte[] source = this.pixelData;
				int src = this.pixelOffsets[element];
				int dst = 0;
				int total = spriteWidth * spriteHeight;
				int count;
				int color;
				if(this.compressionType == 22258) {
					// run-length coded: high bit set means a run of literal indices, otherwise a repeated index
					while(dst < total) {
						// Bytes 0x83, a, b, c emit three literal indices; bytes 0x05, i emit
						// palette[i] five times.
						if((count = source[src++] & 255) > 127) {
							count -= 128;

							for(; count > 0; --count) {
								output[dst++] = palette[source[src++] & 255];
							}
						} else {
							color = palette[source[src++] & 255];

							for(; count > 0; --count) {
								output[dst++] = color;
							}
						}
					}
				} else if(this.compressionType == 22018) {
					// This format stores one palette index per pixel, with no runs.
					while(dst < total) {
						output[dst++] = palette[source[src++] & 255];
					}
				}

				// Horizontal flip swaps columns c and width-1-c in each row, leaving an odd middle
				// column in place. A width of 5 swaps columns 0 and 4, then 1 and 3.
				if((flags & 1) != 0) {
					for(int column = 0; column < spriteWidth / 2; ++column) {
						for(int row = 0; row < spriteHeight; ++row) {
							color = output[row * spriteWidth + column];
							output[row * spriteWidth + column] = output[row * spriteWidth + spriteWidth - column - 1];
							output[row * spriteWidth + spriteWidth - column - 1] = color;
						}
					}
				}

				// Vertical flip swaps rows the same way.
				if((flags & 2) != 0) {
					for(int column = 0; column < spriteWidth; ++column) {
						for(int row = 0; row < spriteHeight / 2; ++row) {
							color = output[row * spriteWidth + column];
							output[row * spriteWidth + column] = output[(spriteHeight - row - 1) * spriteWidth + column];
							output[(spriteHeight - row - 1) * spriteWidth + column] = color;
						}
					}
				}

				return output;
			}
		} else {
			return null;
		}
	}

	final void setPalette(int palette) {
		this.currentPalette = palette;
	}

	final int getPalette() {
		return this.currentPalette;
	}

	final int getLineSpacing() {
		return this.lineSpacing;
	}

	final void setLineSpacing(int spacing) {
		this.lineSpacing = spacing;
	}

	/**
	 * Extra pixels added to every glyph advance by layoutText and drawText.
	 */
	final void setLetterSpacing(int spacing) {
		this.letterSpacing = spacing;
	}

	/**
	 * Breaks text into at most 50 lines of words. It writes each line's character count and pixel
	 * width into lineChars and lineWidths, and the widest line into maxLineWidth. One line height
	 * is added to visibleWidth for each break landing in firstLine+1 to lastLine. Counts include
	 * backslashes and escaped characters, so drawText can step through text by them.
	 */
	final void layoutText(String text, int maxWidth, int firstLine, int lastLine) {
		int line = 0;
		short wordWidth = 0;
		byte wordChars = 0;
		int length = text.length();
		// Frame 0's first element sets the line height. Its advance is held back from maxWidth, so
		// lines wrap before reaching it.
		int baseElement = this.partData[this.partIndex[0] << 2] & 255;
		int firstElement = this.partData[this.partIndex[0] << 2] & 255;
		int firstOffset = this.partData[(this.partIndex[0] << 2) + 1] - this.partData[this.partIndex[1]];
		int limit = maxWidth - ((this.width[firstElement] & 255) + this.letterSpacing - firstOffset);
		int escape = 0;

		for(int index = 0; index < 50; ++index) {
			lineChars[index] = 0;
			lineWidths[index] = 0;
		}

		maxLineWidth = 0;
		visibleWidth = 0;

		// The loop runs one step past the end and treats that step as a newline, so the last word
		// is always placed.
		for(int pos = 0; pos <= length; ++pos) {
			int ch;
			if(pos == length) {
				ch = 10;
			} else {
				// Only the low 8 bits of each character are used, to index charMap.
				ch = text.charAt(pos) & 255;
				++wordChars;
			}

			// Tab, newline and the escaped forms \n and \t take the line-break branch below. A
			// backslash only starts an escape, and the character after it adds no width.
			if(ch != 9 && ch != 10 && (ch != 110 || escape == 0) && (ch != 116 || escape == 0)) {
				if(ch == 92 && escape == 0) {
					escape = 1;
					continue;
				}

				if(escape != 0) {
					escape = 0;
					continue;
				}

				int glyph;
				// Characters with no glyph frame, or an empty one, fall back to the space glyph
				// and then also act as a word break.
				if((glyph = charMap[ch] & 255) >= this.partIndex.length || this.partCount[glyph] == 0) {
					ch = 32;
					glyph = charMap[32] & 255;
				}

				int glyphElement = this.partData[this.partIndex[glyph] << 2] & 255;
				int glyphOffset = this.partData[(this.partIndex[glyph] << 2) + 1] - this.partData[this.partIndex[1]];
				if(ch == 32) {
					// At a space the pending word is checked against the limit. If it no longer
					// fits, the line ends, the trailing space counted earlier is taken off its
					// width, and the word with its space starts the next line. Otherwise word and
					// space join the current line.
					if(lineWidths[line] + wordWidth > limit) {
						if(lineWidths[line] > maxLineWidth) {
							maxLineWidth = lineWidths[line];
						}

						lineWidths[line] -= (this.width[glyphElement] & 255) + this.letterSpacing - glyphOffset;
						if(++line > firstLine && line <= lastLine) {
							visibleWidth += this.lineSpacing + (this.height[baseElement] & 255);
						}

						// Layout stops at 50 lines, the size of the static tables; the remaining
						// text is not measured.
						if(line == 50) {
							break;
						}

						lineChars[line] = wordChars;
						short newWidth = (short)(wordWidth + ((this.width[glyphElement] & 255) + this.letterSpacing - glyphOffset));
						lineWidths[line] = newWidth;
						if(line + 1 != 50) {
							lineChars[line + 1] = 0;
							lineWidths[line + 1] = 0;
						}
					} else {
						short newWidth = (short)(wordWidth + ((this.width[glyphElement] & 255) + this.letterSpacing - glyphOffset));
						lineWidths[line] += newWidth;
						lineChars[line] += wordChars;
					}

					wordChars = 0;
					wordWidth = 0;
				} else {
					wordWidth += (this.width[glyphElement] & 255) + this.letterSpacing - glyphOffset;
				}
			} else {
				// At a line break the pending word first moves to a new line if it overflows, then
				// is added, and the line is closed.
				if(lineWidths[line] + wordWidth > limit) {
					if(lineWidths[line] > maxLineWidth) {
						maxLineWidth = lineWidths[line];
					}

					++line;
					if(line > firstLine && line <= lastLine) {
						visibleWidth += this.lineSpacing + (this.height[baseElement] & 255);
					}

					if(line == 50) {
						break;
					}

					lineWidths[line] = 0;
					lineChars[line] = 0;

					if(line + 1 != 50) {
						lineChars[line + 1] = 0;
						lineWidths[line + 1] = 0;
					}
				} else if(lineWidths[line] + wordWidth > maxLineWidth) {
					maxLineWidth = lineWidths[line] + wordWidth;
				}

				lineWidths[line] += wordWidth;
				lineChars[line] += wordChars;
				wordChars = 0;
				wordWidth = 0;
				if(++line > firstLine && line <= lastLine) {
					visibleWidth += this.lineSpacing + (this.height[baseElement] & 255);
				}

				if(line == 50) {
					break;
				}

				lineChars[line] = 0;
				lineWidths[line] = 0;
				if(line + 1 != 50) {
					lineChars[line + 1] = 0;
					lineWidths[line + 1] = 0;
				}

				if(ch == 9 || ch == 116 && escape != 0) {
					// tabs pad with empty lines up to the next multiple of four, within the 50 lines
					while(line % 4 != 0 && line < 49) {
						lineChars[line] = 0;
						lineWidths[line] = 0;
						++line;
						if(lastLine - firstLine != 4 && line > firstLine && line <= lastLine) {
							visibleWidth += this.lineSpacing + (this.height[baseElement] & 255);
						}
					}
				}
			}

			escape = 0;
		}

		// Each counted line added one lineSpacing and each glyph one letterSpacing, so one of each
		// is removed for the last line and last glyph.
		visibleWidth -= this.lineSpacing;
		maxLineWidth -= this.letterSpacing;
	}

	/**
	 * Looks up the string through GameUtil.getText and draws it with a maximum width of 240 and no
	 * background.
	 */
	final int drawTextById(Graphics g, int textId, int x, int y, int anchor) {
		return this.drawText(g, GameUtil.getText(textId), x, y, anchor, 240, false);
	}

	final int drawTextById(Graphics g, int textId, int x, int y, int anchor, int maxWidth, boolean background) {
		return this.drawText(g, GameUtil.getText(textId), x, y, anchor, maxWidth, background);
	}

	final int drawText(Graphics g, String text, int x, int y, int anchor) {
		return this.drawText(g, text, x, y, anchor, 240, false);
	}

	final int drawText(Graphics g, String text, int x, int y, int anchor, int maxWidth, boolean background) {
		return this.drawText(g, text, x, y, anchor, maxWidth, 0, 50, background);
	}

	final int drawText(Graphics g, String text, int x, int y, int anchor, int maxWidth, int firstLine, int lastLine, boolean background) {
		return this.drawText(g, text, x, y, anchor, maxWidth, firstLine, lastLine, background, false);
	}

	/**
	 * Lays the text out, then shifts y by the laid-out height for the BOTTOM (32) or VCENTER (2)
	 * anchor bits. It draws lines firstLine up to lastLine, moving x per line for RIGHT (8) or
	 * HCENTER (1). Returns the laid-out height from layoutText.
	 */
	final int drawText(Graphics g, String text, int x, int y, int anchor, int maxWidth, int firstLine, int lastLine, boolean background, boolean noClamp) {
		// The GameUtil.specialFont and specialText pair, compared by reference, is drawn with line
		// spacing 2; the spacing is set to 1 afterwards.
		if(this == GameUtil.specialFont && text == GameUtil.specialText) {
			this.setLineSpacing(2);
		}

		int baseElement = this.partData[this.partIndex[0] << 2] & 255;
		int lineHeight = this.lineSpacing + (this.height[baseElement] & 255);
		this.layoutText(text, maxWidth, firstLine, lastLine);
		if((anchor & 32) != 0) {
			y -= visibleWidth;
		} else if((anchor & 2) != 0) {
			y -= visibleWidth >> 1;
		}

		int charIndex = 0;
		int lineY = y;
		if(background) {
			GameUtil.drawTextBackground(lineY - 4, lineY + visibleWidth + 3);
		}

		// Characters of skipped lines are stepped over using the same counts layoutText produced.
		for(int line = 0; line < firstLine; ++line) {
			charIndex += lineChars[line];
		}

		for(int line = firstLine; line < lastLine; ++line) {
			int count = lineChars[line] & 255;
			int lineX = x;
			if((anchor & 8) != 0) {
				lineX -= lineWidths[line];
			} else if((anchor & 1) != 0) {
				lineX -= lineWidths[line] >> 1;
			}

			// Unless noClamp is set, each line is kept between x 1 and 239.
			if(!noClamp) {
				if(lineX < 1) {
					lineX = 1;
				}

				if(lineX + lineWidths[line] >= 240) {
					lineX = 239 - lineWidths[line];
				}
			}

			int escape = 0;
			int drawn = 0;

			while(drawn < count) {
				int ch;
				// A newline or escaped n ends the line and is consumed.
				if((ch = text.charAt(charIndex) & 255) == 10 || ch == 110 && escape != 0) {
					++charIndex;
					break;
				}

				if(ch != 9 && (ch != 116 || escape == 0)) {
					if(ch == 92 && escape == 0) {
						++charIndex;
						escape = 1;
					} else if(escape != 0) {
						// an escaped digit selects the palette for the following glyphs
						if(ch >= 48 && ch <= 57) {
							// In game state 13, palette 3 is used whatever the digit.
							if(GameUtil.gameState == 13) {
								this.setPalette(3);
							} else {
								this.setPalette(ch - 48);
							}
						}

						++charIndex;
						escape = 0;
					} else {
						if(ch >= charMap.length) {
							ch = 32;
						}

						int glyph;
						if((glyph = charMap[ch] & 255) >= this.partIndex.length || this.partCount[glyph] == 0) {
							ch = 32;
							glyph = charMap[32] & 255;
						}

						// A space that is the line's last character is consumed without drawing or
						// advancing.
						if(ch == 32 && drawn == count - 1) {
							++charIndex;
						} else {
							int glyphElement = this.partData[this.partIndex[glyph] << 2] & 255;
							int glyphOffset = this.partData[(this.partIndex[glyph] << 2) + 1] - this.partData[this.partIndex[1]];
							// Glyph frame 0 is never drawn but still advances x.
							if(glyph != 0) {
								this.drawSequence(g, glyph, lineX, lineY, 0, 0, 0);
							}

							lineX += (this.width[glyphElement] & 255) + this.letterSpacing - glyphOffset;
							++charIndex;
						}
					}

					++drawn;
					continue;
				}

				// A tab or escaped t ends the line; when exactly four lines are being drawn, it
				// ends the whole draw and returns the height.
				if(lastLine - firstLine == 4) {
					return visibleWidth;
				}

				++charIndex;
				break;
			}

			lineY += lineHeight;
		}

		if(this == GameUtil.specialFont && text == GameUtil.specialText) {
			this.setLineSpacing(1);
		}

		return visibleWidth;
	}

	/**
	 * Returns source unchanged for negative modes, null for mode 0, a darkened copy for mode 6,
	 * and an all-zero array of the same length for any other mode.
	 */
	static final int[] remapColors(int mode, int[] source) {
		if(mode < 0) {
			return source;
		}

		if(mode == 0) {
			return null;
		}

		int[] result = new int[source.length];
		switch(mode) {
		case 6:
			for(int index = 0; index < source.length; ++index) {
				result[index] = darkenColor(source[index]);
			}
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Keeps alpha and scales red and green by 0.6; blue is scaled by 0.6 and then raised by 80, to
	 * at most 233, so no channel overflows. 0xFF808080 becomes 0xFF4C4C9C.
	 */
	static final int darkenColor(int color) {
		return color & -16777216 | ((int)((double)((color & 16711680) >> 16) * 0.6D) & 255) << 16 | ((int)((double)((color & '\uff00') >> 8) * 0.6D) & 255) << 8 | (int)((double)(color & 255) * 0.6D + 80.0D) & 255;
	}

	/**
	 * Bitwise reflected CRC-32 with polynomial 0xEDB88320 over the first length bytes, without a
	 * lookup table. crc is the running register, so calls can be chained.
	 */
	static final long crc32Update(long crc, byte[] data, int length) {
		for(int index = 0; index < length; ++index) {
			// Only the low byte of crc XOR the data byte seeds the eight shift steps.
			long value = (long)((int)(crc ^ data[index]) & 255);

			for(int bit = 0; bit < 8; ++bit) {
				if((value & 1L) == 1L) {
					value = 0xedb88320L ^ value >> 1;
				} else {
					value >>= 1;
				}
			}

			crc = value ^ crc >> 8;
		}

		return crc;
	}

	/**
	 * Standard CRC-32 with an all-ones start value and final inversion; over the ASCII bytes
	 * 123456789 it gives 0xCBF43926.
	 */
	static final long crc32(byte[] data, int length) {
		return crc32Update(0xFFFFFFFFL, data, length) ^ 0xFFFFFFFFL;
	}

	/**
	 * Shared output buffer for decodePixels. It is not allocated in this class and must hold the
	 * largest width × height drawn.
	 */
	static int[] tempPixels;
	/**
	 * When set before load, load appends a darkened copy of every palette, doubling paletteCount.
	 */
	public boolean doubled;
	int elementCount;
	byte[] srcX;
	byte[] srcY;
	/**
	 * Widths and heights are read unsigned, 0 to 255; a zero in either skips a bitmap element.
	 */
	byte[] width;
	byte[] height;
	/**
	 * Per frame: the number of parts and the index of its first part record.
	 */
	byte[] partCount;
	short[] partIndex;
	byte[] anchors;
	byte[] partData;
	byte[] sequenceLengths;
	short[] sequenceStart;
	byte[] frameData;
	int[][] palettes;
	int paletteCount;
	/**
	 * Palette read by decodePixels, createImages and drawSprite; the latter two change it
	 * temporarily and put it back.
	 */
	private int currentPalette;
	boolean hasAlpha;
	int colorsPerPalette;
	byte[] imageData;
	short compressionType;
	byte[] pixelData;
	int[] pixelOffsets;
	/**
	 * Indexed as images[palette][element]; on the single encoded image path each palette row holds
	 * one Image.
	 */
	Image[][] images;
	boolean compact;
	int flags;
	/**
	 * Indexed by the low three flip bits to give a Sprite transform constant.
	 */
	static final int[] transformMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
	/**
	 * 0 for bitmap, 1 for filled rectangle, 2 for outline rectangle.
	 */
	byte[] elementTypes;
	int[] colors;
	private int lineSpacing = 0;
	private int letterSpacing = 0;
	/**
	 * Layout results shared by all instances; each layoutText call overwrites them.
	 */
	static byte[] lineChars = new byte[50];
	static short[] lineWidths = new short[50];
	static int maxLineWidth;
	/**
	 * Vertical extent of the last layout, which drawText uses to offset y and returns.
	 */
	static int visibleWidth;
	/**
	 * Maps an 8-bit character code to a glyph frame index; it is not assigned in this class.
	 */
	static byte[] charMap;
	static int savedPalette;
	/**
	 * Global switch that makes doubled sheets draw with their darkened palettes and colours.
	 */
	public static boolean paletteSwap = false;
}
