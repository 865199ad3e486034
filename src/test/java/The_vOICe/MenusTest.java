/*
 * Drives the canvas menu and the screens it opens, and checks the effects on the log, the grid,
 * the bar read through KeysTest.bar, capture fields and records in the settings store. Commands go
 * through Phone.command and List entries through Phone.choose, both of which wait up to 5 s for
 * the right screen. One MIDlet runs for the class with its camera on menus.png, and line()
 * repaints the default scene and waits three frames before each test. In textual menus the lists
 * become TextBoxes picked by caret position, so those tests return to normal menus and check that
 * MenuStyle is saved as 0.
 */
package The_vOICe;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.impl.ui.CommandManager;

/** Jobs 21 to 33 and 36: the canvas menu, its lists, boxes and forms. */
public class MenusTest {

	@BeforeClass
	public static void start() throws Exception {
		// The camera property must exist before the emulator starts, so the picture is written and
		// its path passed first.
		Phone.start(null, "capture.video=" + Phone.picture("menus.png", 200, 150, VisualSoundTest.line(true)).getAbsolutePath());
	}

	@Before
	public void line() throws Exception {
		// Tests replace menus.png with their own scenes, so the line scene is restored and three
		// frames are awaited, enough for a capture taken after the rewrite.
		Phone.picture("menus.png", 200, 150, VisualSoundTest.line(true));
		Phone.frames(3);
	}

	/**
	 * Walks record ids 1 to getNumRecords in order and returns the text after the first record
	 * that starts with key, so "Volume100" gives "100"; it returns null when nothing matches.
	 * Opening with false throws if the store does not exist, and the finally closes the store on
	 * every path.
	 */
	static String setting(String key) throws Exception {
		RecordStore store = RecordStore.openRecordStore("settings", false);
		try {
			for (int i = 1; i <= store.getNumRecords(); i++) {
				String record = new String(store.getRecord(i));
				if (record.startsWith(key)) return record.substring(key.length());
			}
			return null;
		} finally {
			store.closeRecordStore();
		}
	}

	/** Opens a menu entry's screen and chooses an entry of its List. */
	static void menu(String command, String entry) throws Exception {
		// choose itself waits for a List to become current, so no wait is needed between the two
		// calls.
		Phone.command(command);
		Phone.choose(entry);
	}

	/**
	 * Chooses an entry of the emulator's own menu, opened as the window's Menu key opens it. The
	 * choice runs before the emulator's thread brings back the screen under the menu, as in the window.
	 */
	static void emulatorMenu(String entry) throws Exception {
		// CMD_MENU opens the emulator's menu as a List. The choice is queued with callSerially to
		// run on the display's thread, and checked exceptions are wrapped because a Runnable
		// cannot throw them. Nothing comes back to the caller, who must wait for the next screen.
		CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
		Phone.current(javax.microedition.lcdui.List.class);
		Display.getDisplay(Phone.midlet()).callSerially(() -> {
			try {
				Phone.choose(entry);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void resetBringsBackTheDefaults() throws Exception {
		// Contrast 1 and volume 4 fill the bar to the last pixel in dim green. After Reset the bar
		// is bright green up to a quarter of the width and black past it.
		menu("Contrast...", " 1");
		menu("Volume...", " 4");
		Phone.frames(3);
		assertEquals(0x007f00, KeysTest.bar(Phone.midlet().canvas.getWidth() - 1));
		Phone.command("Reset");
		Phone.awaitLine("Restart defaults", 5000);
		Phone.frames(3);
		int width = Phone.midlet().canvas.getWidth();
		assertEquals(0x00ff00, KeysTest.bar(width / 4 - 1));
		assertEquals(0, KeysTest.bar(width / 4 + 2));
		assertEquals(0, The_vOICe_2.imageGrid[10][50]); // black stays black at contrast 3
	}

	@Test
	public void toggleEntriesFlipTheirLabels() throws Exception {
		// Each command is followed by its opposite label, so the test fails unless the menu entry
		// has flipped: Phone.command needs the exact label to appear within 5 s.
		Phone.command("Mute");
		Phone.awaitLine("Muted...", 3000);
		Phone.command("Unmute");
		Phone.awaitLine("Playing 16000", 3000);
		Phone.command("Negative video");
		Phone.played("/negative.wav", 5000);
		Phone.command("Positive video");
		Phone.played("/positive.wav", 5000);
		Phone.command("Anti-stutter");
		Phone.frames(2);
		assertEquals(0x0000ff, KeysTest.bar(0));
		Phone.command("No anti-stutter");
		// Scenes are swapped before Color names and Calibrate white so that these act on green and
		// on 0xc86432. Calibrating raises avgBlue to 255, and Reset clears it.
		Phone.picture("menus.png", 200, 150, (x, y) -> 0x00a000);
		Phone.command("Color names");
		Phone.played("/green.wav", 8000);
		Phone.command("No color names");
		Phone.picture("menus.png", 200, 150, (x, y) -> 0xc86432);
		Phone.command("Calibrate white");
		Phone.frames(3);
		assertEquals(255, The_vOICe_2.avgBlue);
		Phone.command("Reset");
		Phone.awaitLine("Restart defaults", 5000);
	}

	@Test
	public void colorFilterListAndBox() throws Exception {
		Phone.picture("menus.png", 200, 150, (x, y) -> x < 100 ? 0xff0000 : 0x00ffff);
		menu("Color filter...", "Red");
		Phone.frames(3);
		assertEquals("Find red", Phone.midlet().canvas.getTitle());
		assertEquals(0, The_vOICe_2.imageGrid[60][10]);
		// Cancel in the List keeps the current filter, and White then lets the cyan half through
		// again.
		menu("Color filter...", "Cancel");
		Phone.frames(2);
		assertEquals("Find red", Phone.midlet().canvas.getTitle());
		menu("Color filter...", "White");
		Phone.frames(3);
		assertTrue(The_vOICe_2.imageGrid[60][10] > 0);

		// In textual menus the filter choice is a TextBox, and the entry is the line holding the
		// caret when OK is chosen: offset 20 lies on Green and 82 on White.
		Phone.command("Textual menus");
		Phone.command("Color filter...");
		Phone.caret(20); // third line: Green
		Phone.command("OK");
		Phone.frames(3);
		assertEquals("Find green", Phone.midlet().canvas.getTitle());
		Phone.command("Color filter...");
		Phone.command("Cancel");
		Phone.frames(1);
		assertEquals("Find green", Phone.midlet().canvas.getTitle());
		Phone.command("Color filter...");
		Phone.caret(82); // White
		Phone.command("OK");
		Phone.command("Normal menus");
		assertEquals("0", setting("MenuStyle"));
	}

	@Test
	public void volumeContrastAndRotationLists() throws Exception {
		// Volume " 4" is level 100 and is saved at once as "Volume100". Cancel keeps that level,
		// and " 2" returns to the quarter-width default.
		menu("Volume...", " 4");
		Phone.frames(2);
		assertEquals(100, Phone.midlet().volumeControl.getLevel());
		assertEquals("100", setting("Volume"));
		menu("Volume...", "Cancel");
		Phone.frames(1);
		assertEquals(100, Phone.midlet().volumeControl.getLevel());
		menu("Volume...", " 2");

		Phone.picture("menus.png", 200, 150, (x, y) -> x < 100 ? 0x646464 : 0x8c8c8c);
		// Contrast " 1" turns the left grey from 40 to 80, the same as one 9 tap in KeysTest.
		// Cancel keeps it, and " 3" is the default.
		menu("Contrast...", " 1");
		Phone.frames(3);
		assertEquals(80, The_vOICe_2.imageGrid[10][10]);
		menu("Contrast...", "Cancel");
		Phone.frames(1);
		assertEquals(80, The_vOICe_2.imageGrid[10][10]);
		menu("Contrast...", " 3");

		// a band at the picture's left edge: the bottom rows turned -90, the top rows turned +90
		Phone.picture("menus.png", 200, 150, (x, y) -> x < 20 ? 0xffffff : 0);
		menu("View rotation...", "-90");
		Phone.frames(3);
		// The grid is indexed [column][row] over 64 of each, so [30][1] is near the top and
		// [30][62] near the bottom. With rotation 0 the band fills the left columns, which makes
		// [1][30] read 255.
		assertEquals(255, The_vOICe_2.imageGrid[30][1]);
		assertEquals(0, The_vOICe_2.imageGrid[30][62]);
		menu("View rotation...", "+90");
		Phone.frames(3);
		assertEquals(0, The_vOICe_2.imageGrid[30][1]);
		assertEquals(255, The_vOICe_2.imageGrid[30][62]);
		menu("View rotation...", "Cancel");
		menu("View rotation...", "0");
		Phone.frames(3);
		assertEquals(255, The_vOICe_2.imageGrid[1][30]);
	}

	@Test
	public void channelsRateAndScanTimeRestart() throws Exception {
		// Channel changes print no Restart line, while rate and scan time do. Frames follow rate
		// times scan time: 8000 Hz for 1 s is 8000 frames, and 16000 Hz for 2 s is 32000.
		menu("Channels...", "Stereo");
		Phone.awaitLine("Playing 16000 frames, 16000 Hz, 2 ch", 8000);
		menu("Channels...", "Mono");
		Phone.awaitLine("Playing 16000 frames, 16000 Hz, 1 ch", 8000);
		menu("Sample rate...", "8000");
		Phone.awaitLine("Restart 8000 Hz", 5000);
		Phone.awaitLine("Playing 8000 frames, 8000 Hz", 8000);
		menu("Sample rate...", "Cancel");
		Phone.awaitLine("Playing 8000 frames, 8000 Hz", 8000);
		menu("Sample rate...", "16000");
		Phone.awaitLine("Playing 16000 frames, 16000 Hz", 8000);
		menu("Scan time...", "2000");
		Phone.awaitLine("Restart 2000 ms", 5000);
		Phone.awaitLine("Playing 32000 frames, 16000 Hz", 8000);
		menu("Scan time...", "1000");
		Phone.awaitLine("Playing 16000 frames, 16000 Hz", 8000);
	}

	/** Fills the Resolution form's fields and chooses OK. */
	static void resolution(String width, String height) throws Exception {
		// Items 1 and 2 of the form are cast to TextField and take width and height. The values
		// are written into the fields, and OK applies them.
		Phone.command("Resolution...");
		Form form = Phone.current(Form.class);
		((TextField) form.get(1)).setString(width);
		((TextField) form.get(2)).setString(height);
		Phone.command("OK");
	}

	@Test
	public void resolutionIsClamped() throws Exception {
		// 5000 x 50 is clamped to 2592 x 120. An empty height still returns to the canvas with no
		// menu open, and 640 x 480 is set at the end for later tests.
		resolution("5000", "50");
		assertEquals(2592, Phone.get("captureWidth"));
		assertEquals(120, Phone.get("captureHeight"));
		resolution("320", ""); // an empty field changes neither size
		Phone.current(Phone.midlet().canvas.getClass());
		assertNull(Phone.get("currentMenuId"));
		assertEquals(2592, Phone.get("captureWidth"));
		assertEquals(120, Phone.get("captureHeight"));
		resolution("640", "480");
	}

	@Test
	public void helpAboutAndTextualMenus() throws Exception {
		// Here Help and About sit in the emulator's menu. The About text starts with the
		// microedition.platform property and a newline, and the canvas comes back by itself.
		emulatorMenu("Help...");
		Alert help = Phone.current(Alert.class);
		assertEquals("Quick help:", help.getTitle());
		assertNotNull(help.getImage());
		Phone.display().setCurrent(Phone.midlet().canvas);
		Phone.current(Phone.midlet().canvas.getClass());
		emulatorMenu("About...");
		long shown = System.currentTimeMillis();
		assertTrue(Phone.current(Alert.class).getString().startsWith(System.getProperty("microedition.platform") + "\n"));
		Phone.current(Phone.midlet().canvas.getClass());
		assertTrue(System.currentTimeMillis() - shown > 2500); // the Alert stays its 3 s

		// MenuStyle is saved as 1 at once. Lines in these boxes are three characters apart: caret
		// 10 is on the fourth volume line (100) and 4 on the second, while 12 picks stereo and 0
		// mono.
		Phone.command("Textual menus");
		assertEquals("1", setting("MenuStyle"));
		Phone.command("Help...");
		assertEquals("Quick help", Phone.current(TextBox.class).getTitle());
		Phone.command("OK");
		Phone.command("Volume...");
		Phone.caret(10); // fourth line: 4
		Phone.command("OK");
		Phone.frames(2);
		assertEquals(100, Phone.midlet().volumeControl.getLevel());
		Phone.command("Volume...");
		Phone.caret(4);
		Phone.command("OK");
		Phone.command("Channels...");
		Phone.caret(12);
		Phone.command("OK");
		Phone.awaitLine("Playing 16000 frames, 16000 Hz, 2 ch", 8000);
		Phone.command("Channels...");
		Phone.caret(0);
		Phone.command("OK");
		Phone.command("Normal menus");
		assertEquals("0", setting("MenuStyle"));
	}

	@Test
	public void listEntryChosenWithFireLeavesTheCanvasKeysAlone() throws Exception {
		// The List is opened and its first entry pre-selected without choose(), so the FIRE key
		// itself must do the choosing: it picks " 1", which is level 13. The release then reaches
		// the canvas, and it must neither start bat mode nor open quick help.
		Phone.command("Volume...");
		Phone.current(javax.microedition.lcdui.List.class).setSelectedIndex(0, true);
		Thread.sleep(700); // longer than a long press since the canvas saw a key
		Phone.display().keyPressed(KeysTest.FIRE); // the List acts on the press
		Phone.current(Phone.midlet().canvas.getClass());
		Phone.display().keyReleased(KeysTest.FIRE); // the release reaches the canvas
		Phone.frames(2);
		assertEquals(13, Phone.midlet().volumeControl.getLevel());
		assertFalse(The_vOICe_2.batMode);
		assertSame(Phone.midlet().canvas, Phone.display().getCurrent()); // no quick help
	}

	@Test
	public void flashEntryFlipsAndIsSaved() throws Exception {
		// Three flips leave the entry reading Enable flash. Choosing a volume entry writes the
		// settings, where useFlash is "0", and the last command turns flash back on.
		Phone.command("Disable flash");
		Phone.command("Enable flash");
		Phone.command("Disable flash");
		Phone.command("Volume...");
		Phone.choose(" 2"); // saves the settings
		assertEquals("0", setting("useFlash"));
		Phone.command("Enable flash");
	}
}
