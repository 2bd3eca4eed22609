/*
 * Sets up MicroEmulator's default device once per JVM, so that MIDP classes such as Display, Font
 * and Image work in plain JUnit tests. init() builds an EmulatorContext from a no-UI display
 * component, J2SE input and J2SE fonts, then installs the device on a Common. Tests call init()
 * before they create a MIDlet or an image.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// MicroEmulator's default device, headless, in the test JVM (as org.microemu.app.Headless sets it up).
class Emulator {
	private static Common common;

	static synchronized void init() throws Exception {
		// common also serves as the done flag, and synchronized keeps two callers from building
		// two devices.
		if (common != null) {
			return;
		}
		final DisplayComponent component = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		// A one-slot array lets the anonymous context return the display made after it, because
		// J2SEDeviceDisplay needs the context in its constructor.
		final DeviceDisplay[] display = new DeviceDisplay[1];
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display[0]; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		display[0] = new J2SEDeviceDisplay(context);
		common = new Common(context);
		common.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
	}
}
