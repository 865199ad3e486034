/*
 * Starts the MIDlet once, in-process, with two generated cameras: a 200 x 150 rising line as the
 * main camera and a 160 x 120 falling line as the second. Snapshots are saved to a card folder
 * inside its own home. Both tests share that running phone, so the second starts from whatever
 * camera and Resolution the first left behind.
 */
package The_vOICe;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 20 (p), 30 and 35: snapshot files of the Resolution size, the second camera. */
public class SnapshotTest {

	/**
	 * The folder that snapshot paths printed as "card/..." resolve against.
	 */
	static File card;

	@BeforeClass
	public static void start() throws Exception {
		File home = new File("target/snapshot-home").getAbsoluteFile();
		card = new File(home, ".microemulator/filesystem/card");
		card.mkdirs();
		File main = Phone.picture("main.png", 200, 150, VisualSoundTest.line(true));
		File second = Phone.picture("second.png", 160, 120, VisualSoundTest.line(false));
		Phone.start(null, "capture.video=" + main.getAbsolutePath(), "capture.devcam1=" + second.getAbsolutePath(), "user.home=" + home);
	}

	@Test
	public void pSavesAJpegOfTheResolutionSize() throws Exception {
		MenusTest.resolution("320", "240");
		Phone.tap(Canvas.KEY_NUM7, 2); // p
		String path = Phone.awaitLine("card/vOICe_", 5000);
		assertTrue(path.endsWith(".jpg"));
		Phone.frames(1);
		// The awaited line must start with "card/", since that prefix is cut off to find the file.
		BufferedImage saved = ImageIO.read(new File(card, path.substring("card/".length())));
		assertEquals(320, saved.getWidth());
		assertEquals(240, saved.getHeight());
		Phone.frames(2);
		// The rising line puts the brightest row near the column index, here 30 within 2.
		assertEquals(30, VisualSoundTest.brightestRow(The_vOICe_2.imageGrid, 30), 2); // the program goes on
	}

	@Test
	public void secondCameraSwitchesPictures() throws Exception {
		Phone.frames(1); // just after a capture, as the camera closes at once
		Phone.command("Second camera");
		Phone.awaitLine("Restart", 5000);
		Phone.awaitLine("W x H = 160 x 120", 5000);
		Phone.frames(3);
		// The falling picture moves the bright point at column 10 to row 63 - 10 = 53.
		assertEquals(63 - 10, VisualSoundTest.brightestRow(The_vOICe_2.imageGrid, 10), 2);
		Phone.frames(1);
		Phone.command("Main camera");
		Phone.awaitLine("W x H = 200 x 150", 5000);
		Phone.frames(3);
		assertEquals(10, VisualSoundTest.brightestRow(The_vOICe_2.imageGrid, 10), 2);
	}
}
