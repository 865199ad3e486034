/*
 * Checks the running phone against a generated 200 x 150 picture of a diagonal line. The 64 x 64
 * image grid and the sound made from each frame must both follow the line. Then contrast,
 * stabilize and BMP decoding are called directly through reflection. line draws the scene,
 * brightestRow reads the grid, and loudestRow finds the pitch of each sound column. All tests
 * share one started phone, so tests that change camera, display or format restore them before they
 * end.
 */
package The_vOICe;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 to 3: start, the visual sound of each frame, the scanline. */
public class VisualSoundTest {

	static File scene;

	/** A bright line from the bottom-left to the top-right corner (rising) or the reverse. */
	static Phone.Pixel line(final boolean rising) {
		// A pixel is white when within 4 of the line; rising with x = 0 lights y = 149
		// (bottom-left) and x = 199 lights y = 0 (top-right).
		return (x, y) -> Math.abs((rising ? 149 - y : y) - x * 149 / 199) < 4 ? 0xffffff : 0;
	}

	@BeforeClass
	public static void start() throws Exception {
		scene = Phone.picture("scene.png", 200, 150, line(true));
		Phone.start(null, "capture.video=" + scene.getAbsolutePath());
	}

	/** The grid row that is brightest in column c. */
	static int brightestRow(int[][] grid, int c) {
		int best = 0;
		// The grid is indexed column first; on a tie the lowest row is kept.
		for (int r = 0; r < 64; r++) if (grid[c][r] > grid[c][best]) best = r;
		return best;
	}

	/** The grid row whose tone is loudest in the samples of column c (Goertzel at each row's pitch). */
	static int loudestRow(byte[] wav, int offset, int c) {
		int best = 0;
		double bestPower = -1;
		for (int r = 0; r < 64; r++) {
			// Row pitches rise exponentially from 500 Hz at row 0 to 500 * 10 = 5000 Hz at row 63;
			// w is the Goertzel coefficient for that pitch at 16000 samples a second.
			double f = 500 * Math.pow(10, r / 63.0), w = 2 * Math.cos(2 * Math.PI * f / 16000), s1 = 0, s2 = 0;
			// Each of the 64 columns gets 250 samples, 64 * 250 = 16000, so one second of sound.
			for (int n = c * 250; n < c * 250 + 250; n++) {
				// Samples are unsigned 8-bit, so 128 is taken off to centre them on zero.
				double s = (wav[offset + n] & 0xff) - 128 + w * s1 - s2;
				s2 = s1;
				s1 = s;
			}
			// The tone's power comes from the last two filter states.
			double power = s1 * s1 + s2 * s2 - w * s1 * s2;
			if (power > bestPower) {
				bestPower = power;
				best = r;
			}
		}
		return best;
	}

	@Test
	public void picturePlaysAsRisingSoundWithScanline() throws Exception {
		assertTrue(Phone.out.contains("Initialization done"));
		assertSame(Phone.midlet().canvas, Phone.display().getCurrent());
		Phone.frames(2);
		// A copy keeps the checked samples fixed while the phone runs on.
		byte[] wav = ((byte[]) Phone.get("wavBytes")).clone();
		for (int c = 4; c < 60; c += 8) {
			assertEquals(c, brightestRow(The_vOICe_2.imageGrid, c), 2);
			// Offset 44 skips the standard WAV header before the first sample.
			assertEquals(c, loudestRow(wav, 44, c), 3);
		}
		AudioFileFormat file = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(wav));
		assertEquals(AudioFileFormat.Type.WAVE, file.getType());
		AudioFormat format = file.getFormat();
		assertEquals(16000f, format.getSampleRate(), 0);
		assertEquals(8, format.getSampleSizeInBits());
		assertEquals(1, format.getChannels());
		assertEquals(16000, file.getFrameLength());
		assertNotNull(Phone.midlet().volumeControl);
		assertFalse(Phone.out.contains("Unsupported audio"));

		// the scanline crosses the processed view while the sound plays
		int seen = 0, last = -1;
		// Polls every 50 ms for up to about 5 seconds, counting changes of lastCaptureMs, and
		// stops once more than 5 are seen.
		for (int i = 0; i < 100 && seen <= 5; i++, Thread.sleep(50)) {
			if (The_vOICe_2.lastCaptureMs != last) seen++;
			last = The_vOICe_2.lastCaptureMs;
		}
		assertTrue("scanline moved " + seen + " times", seen > 5);

		// the camera picture changes: the next frames follow it
		Phone.picture("scene.png", 200, 150, line(false));
		Phone.frames(3);
		for (int c = 4; c < 60; c += 8) assertEquals(63 - c, brightestRow(The_vOICe_2.imageGrid, c), 2);
	}

	@Test
	public void contrastStretchesAroundTheMean() throws Exception {
		int[][] grid = new int[64][64];
		grid[0][0] = 255; // mean 255 / 4096 = 0
		grid[1][0] = 40;
		Method m = The_vOICe_2.class.getDeclaredMethod("adjustContrast", int[][].class);
		m.setAccessible(true);
		int level = The_vOICe_2.contrastLevel;
		m.invoke(null, (Object) grid);
		assertEquals(255, grid[0][0]);
		// With mean 0, 40 is stretched away from the mean by 1 + level, while 255 stays and 0
		// stays 0.
		assertEquals(40 + level * 40, grid[1][0]);
		assertEquals(0, grid[2][0]);
	}

	@Test
	public void stabilizeFreezesChangesUnder16() throws Exception {
		int[][] frame = new int[64][64], previous = new int[64][64];
		frame[0][0] = 15;
		frame[0][1] = 16;
		previous[0][2] = 200;
		frame[0][2] = 190;
		Method m = The_vOICe_2.class.getDeclaredMethod("stabilize", int[][].class, int[][].class);
		m.setAccessible(true);
		m.invoke(null, frame, previous);
		// 15 differs from the previous 0 by less than 16, so it is frozen to 0; 16 passes, and 190
		// is only 10 from 200, so 200 is kept.
		assertEquals(0, frame[0][0]);
		assertEquals(16, frame[0][1]);
		assertEquals(200, frame[0][2]);
	}

	/** A MIDP-1 phone's camera gives a 24-bit BMP, here stretched from 200 x 120. */
	@Test
	public void bmpSnapshotIsDecoded() throws Exception {
		Phone.display().setCurrent(new Form("other")); // pauses the scan: no camera frame decodes meanwhile
		Thread.sleep(1500);
		KeysTest.noFrames(2500);
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		// The left 150 of 200 columns are coloured and the rest black, so grid column 10 falls in
		// colour and column 60 in black; the centre pixel is coloured.
		ImageIO.write(ImageIO.read(Phone.picture("bmp.png", 200, 120, (x, y) -> x < 150 ? 0xc86432 : 0)), "bmp", bmp);
		Method m = The_vOICe_2.class.getDeclaredMethod("decodeBmpGrid", byte[].class);
		m.setAccessible(true);
		int[][] grid = (int[][]) m.invoke(Phone.midlet(), (Object) bmp.toByteArray());
		for (int r = 0; r < 64; r++) {
			assertEquals(124, grid[10][r]);
			assertEquals(0, grid[60][r]);
		}
		assertEquals(200, The_vOICe_2.avgRed); // the centre colour that * names
		assertEquals(100, The_vOICe_2.avgGreen);
		assertEquals(50, The_vOICe_2.avgBlue);
		Phone.display().setCurrent(Phone.midlet().canvas);
		Phone.frames(1);
	}

	@Test
	public void auFormatCarriesSignedSamples() throws Exception {
		// False selects AU output; three frames let new sound be made, and WAV is set back before
		// checking so later tests get WAV again.
		Phone.set("wavFormat", false);
		Phone.frames(3);
		byte[] au = ((byte[]) Phone.get("wavBytes")).clone();
		Phone.set("wavFormat", true);
		AudioFileFormat file = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(au));
		assertEquals(AudioFileFormat.Type.AU, file.getType());
		assertEquals(AudioFormat.Encoding.PCM_SIGNED, file.getFormat().getEncoding());
		assertEquals(16000f, file.getFormat().getSampleRate(), 0);
		assertEquals(16000, file.getFrameLength());
		assertFalse(Phone.out.contains("Unsupported audio"));
	}
}
