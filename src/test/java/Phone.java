/*
 * Sets up a MicroEmulator device with no window so that the MIDP Image and Graphics classes work
 * under plain JUnit, then loads the game with GameUtil.load. start is synchronized and guarded by
 * context, so the emulator setup and the game load happen only once per JVM, however many test
 * classes call it. Resources come from the test classpath through Phone.class.
 */
import java.io.InputStream;
import java.util.ArrayList;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's phone without a window, so that images can be made and drawn, and
 * the game loaded as the MIDlet loads it.
 */
final class Phone
{
	static synchronized void start() throws Exception {
		if(context == null) {
			// The context returns the same display, input, device display and font objects on
			// every call, and platformRequest returns false for every URL.
			context = new EmulatorContext() {
				private final DisplayComponent display = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return display;
				}

				public InputMethod getDeviceInputMethod() {
					return input;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fonts;
				}

				public InputStream getResourceAsStream(String name) {
					return Phone.class.getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			};
			// initParams takes an empty argument list and the default device descriptor;
			// GameUtil.load runs after it, once the device is in place.
			new Common(context).initParams(new ArrayList(), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			GameUtil.load();
		}
	}

	/**
	 * Null until the first start; once it is set, later calls skip the setup and the load.
	 */
	private static EmulatorContext context;
}
