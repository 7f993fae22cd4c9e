import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/**
 * Text laid out and drawn with the game's glyph sheet, whose glyphs are blocks 7 pixels high: the
 * space 3 wide, i and l 2, m and w 7, the others 5.
 */
public class TextTest
{
	SpriteSheet font;

	@Before
	public void start() throws Exception {
		Phone.start();
		font = GameUtil.specialFont;
		// The font is shared through GameUtil, and other tests change its palette and the game
		// state, so every test resets them first.
		font.setLineSpacing(0);
		font.setPalette(0);
		GameUtil.gameState = 0;
	}

	/**
	 * Counts lines up to the first with neither characters nor width, at most 50, so an empty
	 * padding line ends the count.
	 */
	static int lines() {
		int lines = 0;
		while(lines < 50 && (SpriteSheet.lineChars[lines] != 0 || SpriteSheet.lineWidths[lines] != 0)) {
			++lines;
		}

		return lines;
	}

	@Test
	public void linesBreakAtSpacesNewlinesAndEscapes() {
		font.layoutText("ab cd", 100, 0, 50);
		// "ab cd" is 5 characters and 5 + 5 + 3 + 5 + 5 = 23 pixels wide.
		assertEquals(5, SpriteSheet.lineChars[0]);
		assertEquals(23, SpriteSheet.lineWidths[0]);
		// a word that does not fit moves to the next line; at a space the line loses its last one
		font.layoutText("aaaa bbbb cc", 30, 0, 50);
		// "aaaa " keeps the space as its fifth character but only the 20 pixels of the letters;
		// "cc" ends as 10.
		assertEquals(5, SpriteSheet.lineChars[0]);
		assertEquals(20, SpriteSheet.lineWidths[0]);
		assertEquals(5, SpriteSheet.lineChars[1]);
		assertEquals(23, SpriteSheet.lineWidths[1]);
		assertEquals(10, SpriteSheet.lineWidths[2]);
		// a newline and the escape \n end a line; \t and a tab pad with empty lines to four
		font.layoutText("ab\ncd\\nef", 100, 0, 50);
		// The first "\n" is a real newline and "\\n" the two-character escape; the third line,
		// "ef", is 10 wide.
		assertEquals(3, lines());
		assertEquals(10, SpriteSheet.lineWidths[2]);
		font.layoutText("ab\\tcd", 100, 0, 50);
		assertEquals(4, SpriteSheet.lineChars[0]);
		assertEquals(0, SpriteSheet.lineWidths[3]);
		assertEquals(10, SpriteSheet.lineWidths[4]);
		font.layoutText("ab\tcd", 100, 0, 50);
		assertEquals(10, SpriteSheet.lineWidths[4]);
		// 60 lines are cut at 50
		StringBuffer many = new StringBuffer();
		for(int line = 0; line < 60; ++line) {
			many.append("x\n");
		}

		font.layoutText(many.toString(), 100, 0, 50);
		assertEquals(5, SpriteSheet.lineWidths[49]);
		// a word that overflows the last line at a newline is dropped; a tab pads no further
		many.setLength(49 * 2);
		font.layoutText(many + "aaaa bbbb", 30, 0, 50);
		assertEquals(5, SpriteSheet.lineChars[49]);
		many.setLength(48 * 2);
		font.layoutText(many + "ab\tcd", 30, 0, 50);
		assertEquals(3, SpriteSheet.lineChars[48]);
		assertEquals(2, SpriteSheet.lineChars[49]);
	}

	static int[] draw(SpriteSheet font, String text, int x, int y, int anchor) {
		Image image = Image.createImage(240, 40);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 40);
		font.drawText(g, text, x, y, anchor);
		return SpriteSheetTest.pixels(image);
	}

	static int firstColumn(int[] rgb, int row) {
		for(int column = 0; column < 240; ++column) {
			// Only the colour bits are compared, so the alpha the image reports does not matter.
			if((rgb[row * 240 + column] & 0xffffff) == 0xffffff) {
				return column;
			}
		}

		// -1 when the row has no white pixel.
		return -1;
	}

	@Test
	public void anchorsPlaceAndClampTheLines() {
		// Row 12 crosses glyphs drawn from y 10, 7 high. "mi" is 7 + 2 = 9 wide: right anchor 50 -
		// 9 = 41, centre 50 - 9 / 2 = 46.
		assertEquals(50, firstColumn(draw(font, "mi", 50, 10, Graphics.TOP | Graphics.LEFT), 12));
		assertEquals(41, firstColumn(draw(font, "mi", 50, 10, Graphics.TOP | Graphics.RIGHT), 12));
		assertEquals(46, firstColumn(draw(font, "mi", 50, 10, Graphics.TOP | Graphics.HCENTER), 12));
		// two lines are 14 high: the bottom anchor lifts them by that
		assertEquals(26, firstColumn(draw(font, "mi\nab", 26, 30, Graphics.BOTTOM | Graphics.LEFT), 17));
		// lines are kept inside x 1 to 239
		assertEquals(1, firstColumn(draw(font, "mi", -20, 10, Graphics.TOP | Graphics.LEFT), 12));
		// 235 + 9 passes 239, so the line is moved to 239 - 9 = 230.
		assertEquals(230, firstColumn(draw(font, "mi", 235, 10, Graphics.TOP | Graphics.LEFT), 12));
	}

	@Test
	public void escapedDigitsSelectThePalette() {
		int[] rgb = draw(font, "\\2ab", 10, 10, Graphics.TOP | Graphics.LEFT);
		// The palette chosen by the escape is still set after drawing.
		assertEquals(2, font.getPalette());
		// escapes take no room
		assertEquals(10, firstColumn(rgb, 12));
		GameUtil.gameState = 13;
		// In game state 13 the digit 5 gives palette 3, so which palette a digit picks depends on
		// the state.
		draw(font, "\\5ab", 10, 10, Graphics.TOP | Graphics.LEFT);
		assertEquals(3, font.getPalette());
	}

	@Test
	public void textsAreDrawnById() {
		Image image = Image.createImage(240, 40);
		assertEquals(7, font.drawTextById(image.getGraphics(), 157, 0, 10, Graphics.TOP | Graphics.LEFT));
		assertEquals(6, SpriteSheet.lineChars[0]);
		assertEquals("Out of ammo", GameUtil.getText(60));
		// With id 999 the layout holds no characters.
		font.drawTextById(image.getGraphics(), 999, 0, 10, Graphics.TOP | Graphics.LEFT);
		assertEquals(0, SpriteSheet.lineChars[0]);
	}
}
