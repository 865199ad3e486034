/*
 * Runs the MIDlet on the emulator's Nokia device profile, with user.home under target/nokia-home,
 * where the card's Images folder is created. It checks direct-graphics capture, Detect change, 4D
 * audio, the p snapshot and the z key. Tests run in name order, and the a to d prefixes put z last
 * because it turns direct graphics off for the shared MIDlet. The Detect change test turns the
 * mode off and restores the line scene before it ends.
 */
package The_vOICe;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 20, 25 and 34 as a Nokia phone: direct-graphics capture, Detect change, 4D audio, z and p. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NokiaTest {

	/**
	 * scene is the file the camera reads and is overwritten during the Detect change test; images
	 * is where snapshots must land.
	 */
	static File scene, images;

	@BeforeClass
	public static void start() throws Exception {
		// The Images folder is created before start so the snapshot has a folder to go to, and
		// three frames give the first test a grid built from the line scene.
		scene = Phone.picture("nokia.png", 200, 150, VisualSoundTest.line(true));
		File home = new File("target/nokia-home").getAbsoluteFile();
		images = new File(home, ".microemulator/filesystem/card/Images");
		images.mkdirs();
		Phone.start("org/microemu/device/default/nokia.xml", "capture.video=" + scene.getAbsolutePath(), "user.home=" + home);
		Phone.frames(3);
	}

	@Test
	public void aDirectGraphicsFollowsTheCamera() throws Exception {
		assertTrue(The_vOICe_2.directGraphics);
		// Columns 4 to 60 in steps of 8 are checked with brightestRow within 2. No "W x H" line
		// may exist since start, because that line appears once z leaves direct graphics.
		for (int c = 4; c < 60; c += 8) assertEquals(c, VisualSoundTest.brightestRow(The_vOICe_2.imageGrid, c), 2);
		assertFalse(Phone.printed(0, "W x H"));
	}

	@Test
	public void bDetectChangeSoundsOnlyWhatMoves() throws Exception {
		// While the scene stands still, Detect change leaves almost nothing: after three played
		// frames every grid value stays under 16.
		Phone.command("Detect change");
		sounded(3);
		int loudest = 0;
		for (int[] column : The_vOICe_2.imageGrid) for (int v : column) loudest = Math.max(loudest, v);
		assertTrue("still picture: " + loudest, loudest < 16);

		// the camera sees the line swing up and down
		final File up = Phone.picture("up.png", 200, 150, VisualSoundTest.line(true));
		final File down = Phone.picture("down.png", 200, 150, VisualSoundTest.line(false));
		final File next = new File("target/next.png");
		// The mover alternates the down and up pictures every 40 ms. Each copy goes to next.png
		// and is then moved atomically over the scene file, so a read of the scene sees a whole
		// picture. An interrupt ends the loop, either at its test or as an exception in sleep,
		// which is swallowed.
		Thread moving = new Thread(() -> {
			try {
				for (int i = 0; !Thread.interrupted(); i++) {
					Files.copy((i % 2 == 0 ? down : up).toPath(), next.toPath(), StandardCopyOption.REPLACE_EXISTING);
					Files.move(next.toPath(), scene.toPath(), StandardCopyOption.ATOMIC_MOVE);
					Thread.sleep(40);
				}
			} catch (Exception e) {
			}
		});
		moving.start();
		// Over eight played frames, the highest value seen in each row of column 10 is kept. The
		// moving line must show above 100 at row 10 or row 53, while row 32 must stay 0.
		int[] seen = new int[64];
		for (int i = 0; i < 8; i++) {
			sounded(1);
			for (int r = 0; r < 64; r++) seen[r] = Math.max(seen[r], The_vOICe_2.imageGrid[10][r]);
		}
		moving.interrupt();
		moving.join();
		assertTrue(seen[10] > 100 || seen[53] > 100);
		assertEquals(0, seen[32]);
		// Detect change is turned off and the still scene is rewritten, so the later tests see the
		// line.
		Phone.command("No detect change");
		Phone.picture("nokia.png", 200, 150, VisualSoundTest.line(true));
	}

	/**
	 * Waits for n frames to be played. Detect change shows "Image processing" twice a frame, and
	 * after the second the grid holds the picture until the change replaces it; once played, the
	 * change stays there until the next frame is decoded.
	 */
	static void sounded(int n) throws Exception {
		// Each wait starts at the current end of out, so n calls need n new "Playing" lines, with
		// up to 20 s allowed for each.
		for (int i = 0; i < n; i++) Phone.awaitLine(Phone.out.size(), "Playing", 20000);
	}

	@Test
	public void cFourDAudioIsStereo() throws Exception {
		// 4D audio is reported as 2 channels, and Mono brings back 1.
		MenusTest.menu("Channels...", "4D audio");
		Phone.awaitLine("Playing 16000 frames, 16000 Hz, 2 ch", 8000);
		MenusTest.menu("Channels...", "Mono");
		Phone.awaitLine("Playing 16000 frames, 16000 Hz, 1 ch", 8000);
	}

	@Test
	public void dSnapshotGoesToImages() throws Exception {
		// Two taps of 7 are p. The printed line starts with card/Images/vOICe_, and the rest of it
		// is the file name under images. The saved image must be non-empty and 640 pixels wide.
		Phone.tap(Canvas.KEY_NUM7, 2); // p
		String path = Phone.awaitLine("card/Images/vOICe_", 5000);
		Phone.frames(1);
		File saved = new File(images, path.substring("card/Images/".length()));
		assertTrue(saved + " saved", saved.length() > 0);
		assertEquals(640, javax.imageio.ImageIO.read(saved).getWidth());
	}

	@Test
	public void zLeavesDirectGraphicsForSnapshots() throws Exception {
		// Five taps of 9 are z. The MIDlet then logs the 200 x 150 scene size, and the grid still
		// follows the line without direct graphics.
		Phone.tap(Canvas.KEY_NUM9, 5); // z
		Phone.awaitLine("W x H = 200 x 150", 5000);
		Phone.frames(3);
		assertFalse(The_vOICe_2.directGraphics);
		for (int c = 4; c < 60; c += 8) assertEquals(c, VisualSoundTest.brightestRow(The_vOICe_2.imageGrid, c), 2);
	}
}
