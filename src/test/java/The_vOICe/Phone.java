package The_vOICe;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.sound.sampled.AudioSystem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator (headless) as a phone does, and hands it keys and commands the
 * way the emulator delivers them. One MIDlet a test class: Surefire gives each class its own JVM.
 */
final class Phone {

	/** Every line the MIDlet printed, in order. */
	static final List<String> out = new Vector<String>();

	/** awaitLine looks from here: the first line printed since the last key or command it did not find. */
	static volatile int mark;

	/** Starts the MIDlet; each property is "name=value", e.g. "capture.video=/tmp/a.png". */
	static void start(String device, String... properties) throws Exception {
		for (String p : properties) {
			System.setProperty(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		}
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream() {
			public synchronized void flush() {
				String text = toString();
				int end;
				while ((end = text.indexOf('\n')) >= 0) {
					out.add(text.substring(0, end));
					console.println(text.substring(0, end));
					text = text.substring(end + 1);
				}
				reset();
				write(text.getBytes(), 0, text.length());
			}
		}, true));
		List<String> args = new ArrayList<String>();
		if (device != null) {
			args.add("--device");
			args.add(device);
		}
		if (System.getProperty("rms") != null) {
			args.add("--rms");
			args.add(System.getProperty("rms"));
		}
		if (!"none".equals(System.getProperty("file.api"))) {
			args.add("--impl");
			args.add("org.microemu.cldc.file.FileSystem");
		}
		String[] rest = { "--appclassloader", "system", "The_vOICe.The_vOICe_2" };
		for (String a : rest) args.add(a);
		Headless.main(args.toArray(new String[0]));
		awaitLine("Visual sound", 20000);
	}

	/**
	 * Runs the MIDlet in a process of its own (ProcessTest), one step an argument: "command=LABEL",
	 * "choose=ENTRY", "tap=KEYxTAPS", "await=LINE", "frames=N", "screen=" prints the TextBox shown.
	 */
	public static void main(String[] steps) throws Exception {
		start(null);
		for (String step : steps) {
			String value = step.substring(step.indexOf('=') + 1);
			if (step.startsWith("command=")) command(value);
			if (step.startsWith("choose=")) choose(value);
			if (step.startsWith("tap=")) tap(Integer.parseInt(value.split("x")[0]), Integer.parseInt(value.split("x")[1]));
			if (step.startsWith("await=")) awaitLine(value, 10000);
			if (step.startsWith("frames=")) frames(Integer.parseInt(value));
			if (step.startsWith("screen=")) System.out.println("screen " + current(TextBox.class).getString().replace('\n', '|'));
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static The_vOICe_2 midlet() {
		return (The_vOICe_2) MIDletBridge.getCurrentMIDlet();
	}

	/** A press and a release; long presses are held over 600 ms. */
	static void key(int code, boolean longPress) throws Exception {
		mark = out.size();
		display().keyPressed(code);
		Thread.sleep(longPress ? 700 : 20);
		display().keyReleased(code);
	}

	/** Taps a key taps times within the multi-tap time, then waits for the canvas to resolve it. */
	static void tap(int code, int taps) throws Exception {
		int from = out.size();
		for (int i = 0; i < taps; i++) key(code, false);
		mark = from;
		Thread.sleep(1000);
		Object canvas = midlet().canvas;
		Field pending = canvas.getClass().getDeclaredField("pendingKey");
		pending.setAccessible(true);
		for (long end = System.currentTimeMillis() + 5000; pending.getInt(canvas) != -1 && System.currentTimeMillis() < end;) Thread.sleep(20);
		synchronized (canvas) { // processKey holds the canvas until the key's work is done
		}
	}

	/** Chooses the command with this label among those the current screen shows. */
	static void command(String label) throws Exception {
		mark = out.size();
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Displayable d = null;
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			d = display().getCurrent();
			for (Object c : (Vector<?>) m.invoke(d)) {
				if (((Command) c).getLabel().equals(label)) {
					display().commandAction((Command) c, d);
					return;
				}
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** The current screen once it is of this type (screens change on the emulator's thread). */
	static <T> T current(Class<T> type) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (type.isInstance(display().getCurrent())) return type.cast(display().getCurrent());
		}
		throw new AssertionError("no " + type + " but " + display().getCurrent());
	}

	/** Chooses the entry with this text in the current List, as a user selects it. */
	static void choose(String entry) throws Exception {
		javax.microedition.lcdui.List list = current(javax.microedition.lcdui.List.class);
		mark = out.size();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	/** Puts the caret of the current TextBox at position, as the user moves it there. */
	static void caret(int position) throws Exception {
		Method m = TextBox.class.getDeclaredMethod("setCaretPosition", int.class);
		m.setAccessible(true);
		m.invoke(current(TextBox.class), position);
	}

	/** Waits for a printed line that starts with prefix, from mark on, and moves mark past it. */
	static String awaitLine(String prefix, long timeoutMs) throws Exception {
		return awaitLine(mark, prefix, timeoutMs);
	}

	static String awaitLine(int from, String prefix, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			for (int i = from; i < out.size(); i++) {
				if (out.get(i).startsWith(prefix)) {
					mark = i + 1;
					return out.get(i);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no line " + prefix + " in " + timeoutMs + " ms");
	}

	/**
	 * Waits for n more frames to begin processing. Then, for about 100 ms, the grid and the sound
	 * are those of the frame before, complete; that frame was captured after this call only for n > 2.
	 */
	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) awaitLine(out.size(), "Image processing", 20000);
	}

	/** The line the speaker prints when it starts the bundled clip, e.g. "/green.wav". */
	static String clip(String name) throws Exception {
		return "Playing " + AudioSystem.getAudioFileFormat(The_vOICe_2.class.getResource(name)).getFrameLength() + " frames";
	}

	static void played(String clip, long timeoutMs) throws Exception {
		awaitLine(clip(clip), timeoutMs);
	}

	/** Whether a line since line from starts with prefix. */
	static boolean printed(int from, String prefix) {
		for (int i = from; i < out.size(); i++) {
			if (out.get(i).startsWith(prefix)) return true;
		}
		return false;
	}

	/** The colour (0xRRGGBB) that the screen shows at (x, y) of the canvas. */
	static int pixel(int x, int y) {
		J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		Rectangle r = d.getDisplayPaintable();
		return ((BufferedImage) ((J2SEMutableImage) d.getDisplayImage()).getImage()).getRGB(r.x + x, r.y + y) & 0xffffff;
	}

	static Object get(String name) throws Exception {
		Field f = The_vOICe_2.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(midlet());
	}

	static void set(String name, Object value) throws Exception {
		Field f = The_vOICe_2.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(midlet(), value);
	}

	/** Writes a picture whose pixel (x, y) is rgb(x, y). */
	static File picture(String name, int w, int h, Pixel rgb) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) image.setRGB(x, y, rgb.at(x, y));
		}
		File file = new File("target", name);
		ImageIO.write(image, "png", file);
		return file;
	}

	interface Pixel {
		int at(int x, int y);
	}
}
