import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the city game: its screen runs the game loop on a thread of its own.
 */
public final class CityMIDlet extends MIDlet
{
	protected final void startApp() {
		// startApp runs again after every resume, so the screen and its loop thread are made only
		// once.
		if(this.screen == null) {
			this.screen = new GameScreen();
			new Thread(this.screen).start();
		}

		Display.getDisplay(this).setCurrent(this.screen);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}

	private GameScreen screen;
}
