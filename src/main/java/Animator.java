import javax.microedition.lcdui.Graphics;

/**
 * Plays one sequence of a sprite sheet at a position. The sheet's frame durations are counted in
 * advance() calls, and the layer is the palette the sequence is drawn with.
 */
final class Animator
{
	/**
	 * A new sheet restarts the timing but keeps the selected sequence index.
	 */
	final void setSkeleton(SpriteSheet sheet) {
		this.skeleton = sheet;
		this.time = 0;
	}

	// Selects a sequence; selecting the playing one again does not restart it.
	final void setFrame(int sequence) {
		if(sequence != this.frame) {
			this.frame = sequence;
			this.time = 0;
		}
	}

	// Shows a sequence without advancing it.
	final void pick(int sequence) {
		// Unlike setFrame, the time is kept, so the new sequence shows at the tick the old one had
		// reached.
		this.frame = sequence;
	}

	// One tick on; a finished sequence starts again.
	final void advance() {
		// Resetting before the increment means a looping sequence shows tick 1 of its next pass.
		if(this.isFinished()) {
			this.time = 0;
		}

		++this.time;
	}

	// The sequence has played to its end.
	final boolean isFinished() {
		// A sequence with no frames totals 0, so it counts as finished at once.
		int total = 0;
		for(int index = this.skeleton.getFrameCount(this.frame) - 1; index >= 0; --index) {
			total += this.skeleton.getFrameDuration(this.frame, index);
		}

		return this.time >= total;
	}

	// The current frame's box in world units.
	final int[] computeBounds() {
		this.skeleton.computeFrameBounds(this.bounds, this.frame, this.skeleton.pickFrame(this.frame, this.time), this.posX, this.posY, this.flags, 0, 0);
		return this.bounds;
	}

	// Draws at posX, posY in screen pixels, with the layer's palette when one is set.
	final void draw(Graphics g) {
		if(this.skeleton == null) {
			return;
		}

		// The sheet's palette is shared by everyone drawing it, so it is saved here and put back
		// after the draw.
		int palette = this.skeleton.getPalette();
		if(this.layer >= 0) {
			this.skeleton.setPalette(this.layer);
		}

		this.skeleton.drawAnimation(g, this.frame, this.skeleton.pickFrame(this.frame, this.time), this.posX, this.posY, this.flags, 0, 0);
		this.skeleton.setPalette(palette);
	}

	final int getLayer() {
		return this.layer;
	}

	final void setLayer(int layer) {
		this.layer = layer;
	}

	SpriteSheet skeleton;
	int posX;
	int posY;
	// the sequence index
	int frame = -1;
	// flip flags
	int flags;
	// ticks into the sequence
	private int time;
	// palette, -1 for the sheet's current one
	private int layer = -1;
	private final int[] bounds = new int[4];
}
