package The_vOICe;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: with no camera the canvas shows the failure and the bundled picture is sounded. */
public class NoCameraTest {

	@Test
	public void bundledPictureIsSounded() throws Exception {
		Phone.start(null);
		assertTrue(Phone.out.contains("Video capture failed"));
		assertSame(Phone.midlet().canvas, Phone.display().getCurrent());
		Phone.awaitLine("Playing 16000 frames", 5000);
		for (int c = 0; c < 64; c++) {
			for (int r = 0; r < 64; r++) assertEquals(0, The_vOICe_2.imageGrid[c][r]);
		}
	}
}
