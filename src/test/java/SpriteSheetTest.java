import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/**
 * The sheets that ship, loaded in each form that SpriteSheet.load reads, and drawn.
 */
public class SpriteSheetTest
{
	@Before
	public void start() throws Exception {
		Phone.start();
	}

	/**
	 * Pixels are row-major, so (x, y) is at y * width + x.
	 */
	static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	@Test
	public void palettesAndPixelFormsDecode() {
		// 0x5515 palette, run-length pixels: the player, 12 by 20 pixels of one colour
		SpriteSheet people = GameUtil.sheets[2];
		int[] player = people.decodePixels(0, 0);
		assertEquals(0xff2040f8, player[0]);
		assertEquals(0xff2040f8, player[12 * 20 - 1]);
		assertTrue(people.hasAlpha);
		// 0x8888 palettes, run-length pixels: each palette is a car colour
		SpriteSheet cars = GameUtil.sheets[3];
		cars.setPalette(1);
		assertEquals(0xffd02020, cars.decodePixels(0, 0)[0]);
		cars.setPalette(2);
		assertEquals(0xff2050d0, cars.decodePixels(0, 0)[30 * 14 - 1]);
		// The sheets are shared between tests, and another test expects this sheet on palette 0.
		cars.setPalette(0);
		// raw pixels in both palette forms
		assertEquals(0xff207020, GameUtil.sheets[13].decodePixels(1, 0)[22 * 22 - 1]);
		assertEquals(0xff20e020, GameUtil.sheets[14].decodePixels(6, 0)[0]);
		// rectangles: the font's glyphs are filled blocks of their own width
		SpriteSheet font = GameUtil.sheets[0];
		// Font glyphs are indexed from the character minus 32.
		assertEquals(1, font.elementTypes['m' - 32]);
		assertEquals(7, font.width['m' - 32]);
		assertEquals(2, font.width['i' - 32]);
		assertEquals(0xffffffff, font.colors['i' - 32]);
		// a rectangle 128 or more wide
		SpriteSheet wide = new SpriteSheet();
		wide.elementTypes = new byte[] {1};
		// 200 does not fit a signed byte. The pixel at x 150 shows the width is read as unsigned.
		wide.width = new byte[] {(byte)200};
		wide.height = new byte[] {2};
		wide.colors = new int[] {0xff0000};
		Image image = Image.createImage(240, 2);
		wide.drawSprite(image.getGraphics(), 0, 0, 0, 0);
		assertEquals(0xff0000, pixels(image)[150] & 0xffffff);
	}

	@Test
	public void pngBackedSheetDrawsItsRegions() {
		Image image = Image.createImage(16, 16);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 16, 16);
		// Region 1 fills the top-left 8 by 8 with yellow, so x 8 stays black.
		GameUtil.sheets[25].drawSprite(g, 1, 0, 0, 0);
		int[] rgb = pixels(image);
		assertEquals(0xffff00, rgb[0] & 0xffffff);
		assertEquals(0xffff00, rgb[7 * 16 + 7] & 0xffffff);
		assertEquals(0, rgb[8] & 0xffffff);
	}

	@Test
	public void flipsMirrorThePartsAboutTheOrigin() {
		// the siren: red 4 by 4 at (-5, -2), blue at (1, -2)
		Image image = Image.createImage(16, 16);
		Graphics g = image.getGraphics();
		// Drawn at (8, 8), red covers x 3 to 6 and blue 9 to 12. Flip 1 mirrors them about x 8,
		// which swaps the colours.
		GameUtil.sheets[23].drawSequence(g, 0, 8, 8, 0, 0, 0);
		int[] rgb = pixels(image);
		assertEquals(0xff0000, rgb[8 * 16 + 3] & 0xffffff);
		assertEquals(0x0040ff, rgb[8 * 16 + 9] & 0xffffff);
		image = Image.createImage(16, 16);
		GameUtil.sheets[23].drawSequence(image.getGraphics(), 0, 8, 8, 1, 0, 0);
		rgb = pixels(image);
		assertEquals(0x0040ff, rgb[8 * 16 + 3] & 0xffffff);
		assertEquals(0xff0000, rgb[8 * 16 + 9] & 0xffffff);
		// a person stands above its feet, and below them when flipped vertically
		image = Image.createImage(30, 50);
		// Flip 2 puts the figure below its feet at y 25. Row 15 keeps the image's white and row 35
		// has the player colour.
		GameUtil.sheets[2].drawSequence(image.getGraphics(), 0, 10, 25, 2, 0, 0);
		rgb = pixels(image);
		assertEquals(0xffffff, rgb[15 * 30 + 10] & 0xffffff);
		assertEquals(0x2040f8, rgb[35 * 30 + 10] & 0xffffff);
	}

	@Test
	public void actorsDrawWithTheirLayerPalette() {
		GameUtil.loadStage(0, false);
		Actor car = GameUtil.spawnActor(3);
		GameUtil.setupCar(car, 5, 0, 0, 1, 0, 0, -1);
		car.setLayer(2);
		Image image = Image.createImage(40, 20);
		GameUtil.graphics = image.getGraphics();
		// Layer 2 draws with palette 2, the same blue as cars.setPalette(2), without changing the
		// sheet's own palette.
		car.drawAt(20, 10);
		assertEquals(0x2050d0, pixels(image)[10 * 40 + 20] & 0xffffff);
		// the sheet's own palette is left as it was
		assertEquals(0, GameUtil.sheets[3].getPalette());
		// also by the darkened half of a doubled sheet, where an element draws nothing
		SpriteSheet blank = new SpriteSheet();
		blank.elementTypes = new byte[] {0};
		blank.width = new byte[] {0};
		blank.height = new byte[] {0};
		blank.doubled = true;
		blank.paletteCount = 2;
		SpriteSheet.paletteSwap = true;
		blank.drawSprite(GameUtil.graphics, 0, 0, 0, 0);
		// paletteSwap is static and is reset so later draws are unaffected.
		SpriteSheet.paletteSwap = false;
		assertEquals(0, blank.getPalette());
	}
}
