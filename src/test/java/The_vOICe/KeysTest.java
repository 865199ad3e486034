/*
 * Drives the running MIDlet through keys and host lifecycle calls, and checks what each does to
 * the printed log, the image grid, the bar drawn along the canvas bottom and the saved settings.
 * One MIDlet serves the whole class, with its camera reading a PNG on disk. Before each test,
 * line() rewrites that PNG and waits three frames so the grid reflects the scene. Keys go through
 * Phone.tap, which waits for the canvas's pendingKey to clear, or through Phone.key for single and
 * long presses. Results are read from Phone's captured output lines or straight from The_vOICe_2's
 * static fields, and most tests undo the mode they change because later tests share the MIDlet.
 */
package The_vOICe;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3 and 5 to 19: the host's pause and every key, on the running MIDlet. */
public class KeysTest {

	/**
	 * These are raw key codes that Phone.key hands unchanged to the emulator's keyPressed and
	 * keyReleased; MenusTest reuses FIRE.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/** The volume bar's bottom line, canvas coordinates. */
	static int bar(int x) {
		// Phone.pixel adds the display's paintable offset, so x is a canvas column. The tests read
		// green where the bar is filled and 0 past its end, so width/2 - 1 and width/2 + 1
		// straddle a half-full bar.
		return Phone.pixel(x, Phone.midlet().canvas.getHeight() - 1);
	}

	/**
	 * Rewrites keys.png, the file the capture.video property points at. Phone.frames guarantees a
	 * grid built from a capture taken after the call only for more than two frames, so three are
	 * awaited.
	 */
	static void scene(Phone.Pixel rgb) throws Exception {
		Phone.picture("keys.png", 200, 150, rgb);
		Phone.frames(3);
	}

	@BeforeClass
	public static void start() throws Exception {
		// The property must be set before the emulator starts, so the picture is written first and
		// its absolute path is passed as capture.video.
		Phone.start(null, "capture.video=" + Phone.picture("keys.png", 200, 150, VisualSoundTest.line(true)).getAbsolutePath());
	}

	@Before
	public void line() throws Exception {
		// Tests such as sevenAndNineChangeTheBar overwrite keys.png and the MIDlet is shared, so
		// each test starts from this scene again.
		scene(VisualSoundTest.line(true));
	}

	/** No "Image processing" line for ms. */
	static void noFrames(long ms) throws Exception {
		// The search starts at the current end of out, so lines printed before the call do not
		// count.
		try {
			Phone.awaitLine(Phone.out.size(), "Image processing", ms);
			fail("the scan goes on");
		} catch (AssertionError expected) {
			// A timeout in awaitLine is the wanted outcome and is swallowed; only the error raised
			// by fail() carries this message and is rethrown.
			if (expected.getMessage().equals("the scan goes on")) throw expected;
		}
	}

	@Test
	public void hostPausesAndResumes() throws Exception {
		// pauseApp and startApp are called as the host calls them: on pause the video player must
		// leave STARTED, and on resume it must return to it.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertNotEquals(Player.STARTED, ((Player) Phone.get("videoPlayer")).getState());
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals(Player.STARTED, ((Player) Phone.get("videoPlayer")).getState());
		// The first frame after resume is awaited separately, so timing starts at a frame
		// boundary. Four frames taking over 3000 ms means at most one frame per 750 ms on average.
		Phone.frames(1);
		long start = System.currentTimeMillis();
		Phone.frames(4);
		assertTrue("one main loop", System.currentTimeMillis() - start > 3000);

		// Once another screen is shown the scan must stop. The sleep lets any frame in progress
		// finish, then 2.5 s must pass with no new "Image processing" line.
		Phone.display().setCurrent(new Form("other"));
		Thread.sleep(1500);
		noFrames(2500);
		// setCurrent takes effect on the emulator's thread, so current() waits until the canvas
		// really shows before frames are counted.
		Phone.display().setCurrent(Phone.midlet().canvas);
		Phone.current(Phone.midlet().canvas.getClass());
		Phone.frames(1);
	}

	@Test
	public void zeroMutesAndDoubleZeroPauses() throws Exception {
		// One tap of 0 mutes: no "Playing" line may appear over three frames, and pure red shows
		// somewhere in the top-left 60 x 14 area. A second single tap unmutes.
		Phone.tap(Canvas.KEY_NUM0, 1);
		Phone.awaitLine("Muted...", 3000);
		int from = Phone.out.size();
		Phone.frames(3);
		assertFalse(Phone.printed(from, "Playing"));
		assertEquals(0xff0000, redIn(0, 0, 60, 14));
		Phone.tap(Canvas.KEY_NUM0, 1);
		Phone.awaitLine("Playing 16000 frames", 3000);

		// Two taps within the multi-tap time act as a separate key. The videoPlayer field becomes
		// null, frames stop and the same red mark shows, and a second double tap brings the player
		// back.
		Phone.tap(Canvas.KEY_NUM0, 2);
		Thread.sleep(1500);
		assertNull(Phone.get("videoPlayer"));
		noFrames(2000);
		assertEquals(0xff0000, redIn(0, 0, 60, 14));
		Phone.tap(Canvas.KEY_NUM0, 2);
		Phone.frames(2);
		assertNotNull(Phone.get("videoPlayer"));
	}

	/** 0xff0000 when the canvas shows pure red somewhere in the rectangle, else 0. */
	static int redIn(int x, int y, int w, int h) {
		// Scans columns x to x+w-1 and rows y to y+h-1 and returns at the first exact match.
		// Phone.pixel already masks off alpha, and a rectangle with w or h of 0 gives 0.
		for (int i = x; i < x + w; i++) {
			for (int j = y; j < y + h; j++) if (Phone.pixel(i, j) == 0xff0000) return 0xff0000;
		}
		return 0;
	}

	@Test
	public void oneTurnsVideoNegativeAndSpeaksIt() throws Exception {
		// Key 1 flips negative video and plays the matching clip. Cell [10][50] is dark in the
		// default scene, so it exceeds 200 when negated and is exactly 0 once back to positive.
		Phone.tap(Canvas.KEY_NUM1, 1);
		Phone.played("/negative.wav", 5000);
		Phone.frames(3);
		assertTrue(The_vOICe_2.imageGrid[10][50] > 200);
		Phone.tap(Canvas.KEY_NUM1, 1);
		Phone.played("/positive.wav", 5000);
		Phone.frames(3);
		assertEquals(0, The_vOICe_2.imageGrid[10][50]);
	}

	@Test
	public void threeTurnsSpeechOff() throws Exception {
		// from is taken after the 3 tap, so only lines printed after speech went off are searched.
		Phone.tap(Canvas.KEY_NUM3, 1);
		int from = Phone.out.size();
		Phone.tap(Canvas.KEY_NUM1, 1);
		Phone.frames(3);
		assertTrue((Boolean) Phone.get("negativeApplied"));
		assertTrue(The_vOICe_2.imageGrid[10][50] > 200);
		// Negative video still applies, but no line may start with the text Phone.clip builds from
		// the negative clip's frame length, so the clip was never started.
		assertFalse(Phone.printed(from, Phone.clip("/negative.wav")));
		// Both keys are undone, so later tests start with positive video and speech on.
		Phone.tap(Canvas.KEY_NUM1, 1);
		Phone.tap(Canvas.KEY_NUM3, 1);
		Phone.frames(2);
	}

	@Test
	public void sevenAndNineChangeTheBar() throws Exception {
		// 7 turns the bar's first pixel from green to blue, the same blue the Anti-stutter menu
		// entry gives in MenusTest, and a second 7 reverts it.
		assertEquals(0x00ff00, bar(0));
		Phone.tap(Canvas.KEY_NUM7, 1);
		Phone.frames(2);
		assertEquals(0x0000ff, bar(0));
		Phone.tap(Canvas.KEY_NUM7, 1);

		// Each 9 tap steps the contrast, and [10][10] in the left half goes 40, 80, 60, then back
		// to 40 after three taps, so the test ends at the default. At the 80 step the right half
		// reads 160 and the bar dims to 0x007f00.
		scene((x, y) -> x < 100 ? 0x646464 : 0x8c8c8c); // grey 100 and 140
		assertEquals(40, The_vOICe_2.imageGrid[10][10]); // contrast 3
		Phone.tap(Canvas.KEY_NUM9, 1);
		Phone.frames(3);
		assertEquals(80, The_vOICe_2.imageGrid[10][10]);
		assertEquals(160, The_vOICe_2.imageGrid[60][10]);
		assertEquals(0x007f00, bar(0));
		Phone.tap(Canvas.KEY_NUM9, 1);
		Phone.frames(3);
		assertEquals(60, The_vOICe_2.imageGrid[10][10]);
		Phone.tap(Canvas.KEY_NUM9, 1);
		Phone.frames(3);
		assertEquals(40, The_vOICe_2.imageGrid[10][10]);
	}

	@Test
	public void starNamesTheCentreColour() throws Exception {
		// The green byte of 0x00a000 is 160, which is what avgGreen holds. A single * speaks the
		// colour and titles the canvas with it, and another single * restores the title.
		scene((x, y) -> 0x00a000);
		Phone.tap(Canvas.KEY_STAR, 1);
		Phone.played("/green.wav", 5000);
		Phone.frames(1);
		assertEquals("green", Phone.midlet().canvas.getTitle());
		assertEquals(160, The_vOICe_2.avgGreen);
		Phone.tap(Canvas.KEY_STAR, 1);
		Phone.frames(2);
		assertEquals("The vOICe", Phone.midlet().canvas.getTitle());

		// In this mode the green clip plays but no 16000-frame soundscape is printed over three
		// frames, and a second double * brings the soundscape back.
		Phone.tap(Canvas.KEY_STAR, 2); // colour names only
		Phone.played("/green.wav", 5000);
		int from = Phone.out.size();
		Phone.frames(3);
		assertFalse(Phone.printed(from, "Playing 16000"));
		Phone.tap(Canvas.KEY_STAR, 2);
		Phone.awaitLine("Playing 16000", 5000);
	}

	@Test
	public void starHeldCalibratesWhite() throws Exception {
		// 0xc86432 averages to red 200 and green 100. Holding * past the 600 ms long-press
		// threshold (Phone.key holds 700 ms) calibrates this colour as white, so all three
		// averages read 255. Reset then clears the calibration for later tests.
		scene((x, y) -> 0xc86432);
		assertEquals(200, The_vOICe_2.avgRed);
		assertEquals(100, The_vOICe_2.avgGreen);
		Phone.key(Canvas.KEY_STAR, true);
		Thread.sleep(1300);
		Phone.frames(3);
		assertEquals(255, The_vOICe_2.avgRed);
		assertEquals(255, The_vOICe_2.avgGreen);
		assertEquals(255, The_vOICe_2.avgBlue);
		Phone.command("Reset");
		Phone.awaitLine("Restart defaults", 5000);
	}

	@Test
	public void poundCyclesAndSavesTheVolume() throws Exception {
		// One # tap sets the volume to 50, fills the bar to half width and saves "Volume50".
		// Record 1 is read directly, so volume must be the store's first record.
		int width = Phone.midlet().canvas.getWidth();
		Phone.tap(Canvas.KEY_POUND, 1);
		Phone.frames(2);
		assertEquals(50, Phone.midlet().volumeControl.getLevel());
		assertEquals(0x00ff00, bar(width / 2 - 1));
		assertEquals(0, bar(width / 2 + 1));
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("settings", false);
		assertEquals("Volume50", new String(store.getRecord(1)));
		store.closeRecordStore();
		// The # cycle runs 25, 50, 100, 13 (the last step is seen in
		// fireOpensHelpAndHeldPlaysBatCalls), so three more taps from 50 land back on 25.
		for (int i = 0; i < 3; i++) Phone.tap(Canvas.KEY_POUND, 1);
		assertEquals(25, The_vOICe_2.volumeLevel);
	}

	@Test
	public void arrowsChangeRateAndScanTime() throws Exception {
		// UP raises the rate to 22050 Hz with a restart, and the log then prints 22016 frames;
		// DOWN returns to 16000. LEFT halves the scan to 0.5 s, which is 8000 frames at 16000 Hz,
		// and RIGHT restores 1 s.
		Phone.key(UP, false);
		Phone.awaitLine("Restart 22050 Hz", 5000);
		Phone.awaitLine("Playing 22016 frames, 22050 Hz", 5000);
		Phone.key(DOWN, false);
		Phone.awaitLine("Playing 16000 frames, 16000 Hz", 5000);
		Phone.key(LEFT, false);
		Phone.awaitLine("Restart 0.5s scan", 5000);
		Phone.awaitLine("Playing 8000 frames, 16000 Hz", 5000);
		Phone.key(RIGHT, false);
		Phone.awaitLine("Restart 1s scan", 5000);
		Phone.awaitLine("Playing 16000 frames, 16000 Hz", 5000);
	}

	@Test
	public void fireOpensHelpAndHeldPlaysBatCalls() throws Exception {
		// The canvas is put back and waited for before the long press, so the press reaches the
		// canvas and not the Alert.
		Phone.key(FIRE, false);
		Alert help = Phone.current(Alert.class);
		assertEquals("Quick help:", help.getTitle());
		Phone.display().setCurrent(Phone.midlet().canvas);
		Phone.current(Phone.midlet().canvas.getClass());

		// A long FIRE switches to bat mode: 3360-frame sounds replace the one-second scan and the
		// bar fills to full width. A # tap then sets batteryLevel to 13 and empties the bar's
		// middle. Three more taps and a second long FIRE restore the level and normal scanning.
		Phone.key(FIRE, true);
		Phone.awaitLine("Playing 3360 frames, 16000 Hz", 5000);
		int from = Phone.out.size();
		Phone.frames(3);
		assertFalse(Phone.printed(from, "Playing 16000"));
		int width = Phone.midlet().canvas.getWidth();
		assertEquals(0x00ff00, bar(width - 1)); // bat level 100
		Phone.tap(Canvas.KEY_POUND, 1);
		Phone.frames(2);
		assertEquals(0, bar(width / 2));
		assertEquals(13, The_vOICe_2.batteryLevel);
		for (int i = 0; i < 3; i++) Phone.tap(Canvas.KEY_POUND, 1);
		Phone.key(FIRE, true);
		Phone.awaitLine("Playing 16000", 5000);
	}

	@Test
	public void letterKeysFilterColours() throws Exception {
		// The left half is pure red and the right half cyan. With the r filter the left column is
		// non-zero, the right is 0 and the background at the canvas's right edge turns red, and
		// four taps of 7 again clear the filter.
		scene((x, y) -> x < 100 ? 0xff0000 : 0x00ffff);
		Phone.tap(Canvas.KEY_NUM7, 4); // r
		Phone.played("/red.wav", 5000);
		Phone.frames(3);
		assertEquals("Find red", Phone.midlet().canvas.getTitle());
		assertTrue(The_vOICe_2.imageGrid[10][10] > 0);
		assertEquals(0, The_vOICe_2.imageGrid[60][10]);
		assertEquals(0xff0000, Phone.pixel(Phone.midlet().canvas.getWidth() - 1, 30)); // tinted background
		Phone.tap(Canvas.KEY_NUM7, 4);
		Phone.frames(3);
		assertEquals("The vOICe", Phone.midlet().canvas.getTitle());
		assertTrue(The_vOICe_2.imageGrid[60][10] > 0);

		Phone.tap(Canvas.KEY_NUM2, 2); // a: analyze steps through the hues
		java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
		// colorFilter is sampled once per frame over four frames, and stepping through hues must
		// show at least three distinct values.
		for (int i = 0; i < 4; i++, Phone.frames(1)) seen.add(The_vOICe_2.colorFilter);
		assertTrue(seen.toString(), seen.size() >= 3);
		Phone.tap(Canvas.KEY_NUM9, 2); // w: all
		// With skin chosen, the red half reads 0 at [10][10]. Choosing s while skin is on turns
		// the filter off, which leaves colorFilter at 8.
		Phone.tap(Canvas.KEY_NUM1, 2); // 11: skin
		Phone.frames(3);
		assertEquals("Find skin", Phone.midlet().canvas.getTitle());
		assertEquals(0, The_vOICe_2.imageGrid[10][10]);
		Phone.tap(Canvas.KEY_NUM7, 5); // s: skin again turns it off
		Phone.frames(2);
		assertEquals(8, The_vOICe_2.colorFilter);
	}

	@Test
	public void doublePoundPutsOnBlinders() throws Exception {
		// With blinders on, columns 4, 12 and 60 each hold one value from row 0 to 63.
		// brightestRow for 30 stays within 2 of 30, and after the second double # it gives 4 for 4
		// again.
		Phone.tap(Canvas.KEY_POUND, 2);
		Phone.frames(3);
		for (int c : new int[] { 4, 12, 60 }) {
			for (int r = 0; r < 64; r++) assertEquals(The_vOICe_2.imageGrid[c][0], The_vOICe_2.imageGrid[c][r]);
		}
		assertEquals(30, VisualSoundTest.brightestRow(The_vOICe_2.imageGrid, 30), 2);
		Phone.tap(Canvas.KEY_POUND, 2);
		Phone.frames(3);
		assertEquals(4, VisualSoundTest.brightestRow(The_vOICe_2.imageGrid, 4), 2);
	}

	@Test
	public void lTurnsTheScanlineOff() throws Exception {
		// Four taps of 5 are l. While the scanline is off, lastCaptureMs must not change across 20
		// checks 50 ms apart. Once it is back on, the value must change more than three times
		// within 100 checks (about 5 s), and the loop stops as soon as it has.
		Phone.tap(Canvas.KEY_NUM5, 4);
		Phone.frames(2);
		int last = The_vOICe_2.lastCaptureMs;
		for (int i = 0; i < 20; i++, Thread.sleep(50)) assertEquals(last, The_vOICe_2.lastCaptureMs);
		Phone.tap(Canvas.KEY_NUM5, 4);
		Phone.frames(2);
		int moves = 0;
		for (int i = 0; i < 100 && moves <= 3; i++, Thread.sleep(50)) if (The_vOICe_2.lastCaptureMs != last) { moves++; last = The_vOICe_2.lastCaptureMs; }
		assertTrue(moves > 3);
	}
}
