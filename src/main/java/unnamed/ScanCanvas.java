/*
 * Draws the scanned camera view and turns phone keys into app commands and setting changes,
 * sharing its state with the app through static fields. keyPressed only notes the key and time.
 * keyReleased decides long or short press, then either runs a typed character at once or starts a
 * one-second multi-tap timer. processKey, run by that timer or directly, maps the final character
 * or key code to actions. paint has three modes: a one-column cursor step during a scan, a one-off
 * status line, or a full redraw of image, overlays, hints and level bar.
 */
package unnamed;

import The_vOICe.The_vOICe_2;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScanCanvas extends Canvas {
	
	private final The_vOICe_2 app;
	private Image buffer, frameImage, scaledFrame;
	private Graphics bufferGraphics;
	private boolean frameLocked = false;
	private int[] frame = null, columnBuffer = null;
	private int frameWidth, frameHeight, scale, scaledWidth, scaledHeight;
	/**
	 * Multi-tap letters for keys 1 to 9, 0, star and pound, in that order. Index 0 of each string
	 * is the key's own digit or symbol, so a single tap keeps the plain key and further taps step
	 * through the rest.
	 */
	private static String[] keyLetters = {"1!", "2abc", "3def", "4ghi",
	 "5jkl", "6mno", "7pqrs", "8tuv", "9wxyz", "0%", "*+", "#^"};
	private Timer keyTimer = null;
	/**
	 * pendingKey is the keyLetters row waiting for the multi-tap timeout, or -1 when none;
	 * keyIndex is the position chosen in that row.
	 */
	private int pendingKey = (-1), keyIndex;
	private char keyDownChar;
	private int keyC;
	/**
	 * Press and release times in ms; their difference decides longPress.
	 */
	private long keyPressed, keyReleased;
	private int pressedKey = 0; // the key whose press the canvas received, 0 when none
	private boolean longPress = false;

	public ScanCanvas(The_vOICe_2 app) {
		this.app = app;
		// Integer division sets the pixel scale from the screen width: below 352 pixels it is 1,
		// from 352 to 703 it is 2. It is stored in the shared static field because the scan thread
		// sizes its repaint areas with it.
		The_vOICe_2.scaleFactor = (1 + getWidth() / 352);
		frameWidth = The_vOICe_2.gridWidth;
		frameHeight = The_vOICe_2.gridHeight;
		scale = The_vOICe_2.scaleFactor;
		scaledWidth = scale * frameWidth;
		scaledHeight = scale * frameHeight;
		frame = new int[frameWidth * frameHeight];
		// One entry per screen pixel of a scaled column, filled by paint when it redraws a single
		// column.
		columnBuffer = new int[scaledHeight];
		// Without platform double buffering, paint draws into this off-screen image and copies it
		// to the screen at the end, so the screen is updated in one draw.
		if (!isDoubleBuffered()) {
			try { buffer = Image.createImage(getWidth(), getHeight()); }
			catch (OutOfMemoryError ex) { app.showError("Out of memory"); }

			bufferGraphics = buffer.getGraphics();
			System.out.println("Graphics buffer created");
		}
	}

	/**
	 * Returns true after running the command bound to keyDownChar, or false when none is bound so
	 * callers can fall back to digit handling; 's' runs the same command as '!'.
	 */
	private boolean handleKeyChar() { // runs the command bound to a typed character
		boolean done = true;
		switch (keyDownChar) {
			case '!':
			case 's': { app.handleCommand("!"); break; }
			case '%': { app.handleCommand("%"); break; }
			case '+': { app.handleCommand("+"); break; }
			case '^': { app.handleCommand("^"); break; }
			case 'a': { app.handleCommand("a"); break; }
			case 'b': { app.handleCommand("b"); break; }
			case 'c': { app.handleCommand("c"); break; }
			case 'g': { app.handleCommand("g"); break; }
			case 'l': { app.handleCommand("l"); break; }
			case 'm': { app.handleCommand("m"); break; }
			case 'o': { app.handleCommand("o"); break; }
			case 'p': { app.handleCommand("p"); break; }
			case 'r': { app.handleCommand("r"); break; }
			case 'w': { app.handleCommand("w"); break; }
			case 'y': { app.handleCommand("y"); break; }
			case 'z': { app.handleCommand("z"); break; }
			default: done = false;
		}
		return done;
	}

	/**
	 * A letter with a bound command runs it and stops, while a digit or an unbound letter falls
	 * through to the switch on keyC, the last released key. Example: tapping 3 twice picks 'd',
	 * which has no command, so KEY_NUM3 toggles speech. Synchronized because the timer thread
	 * calls it while key events arrive on the UI thread.
	 */
	final synchronized void processKey() {
		// resolve the multi-tap character chosen so far
		if (pendingKey != (-1))
			keyDownChar = keyLetters[pendingKey].charAt(keyIndex);
			else keyDownChar = '?';
		// A single tap leaves keyIndex at 0, which is one of these plain key characters, so it
		// skips the letter commands and acts as the key itself.
		if (pendingKey != (-1) && "123456789*0#".indexOf(keyDownChar)==(-1))
		{ // a letter or symbol rather than the digit itself
			boolean handled = handleKeyChar();
			// The choice is consumed whether or not a command ran.
			pendingKey = (-1);
			app.updateMenuCommands();
			if (handled) return;
		}
		pendingKey = (-1);

		// Stays 0, which matches no game action, when the first switch handles the key or
		// getGameAction fails.
		int action = 0;
        switch (keyC) {
			case KEY_POUND: {
				// Steps the active level through 13, 25, 50 and 100 percent and wraps to 13; any
				// other stored value also goes to 13. Bat mode steps the battery level instead of
				// the volume.
				if (The_vOICe_2.batMode) {
					if (The_vOICe_2.batteryLevel==13) The_vOICe_2.batteryLevel = 25;
					else if (The_vOICe_2.batteryLevel==25) The_vOICe_2.batteryLevel = 50;
					else if (The_vOICe_2.batteryLevel==50) The_vOICe_2.batteryLevel = 100;
					else The_vOICe_2.batteryLevel = 13;
				} else {
					if (The_vOICe_2.volumeLevel==13) The_vOICe_2.volumeLevel = 25;
					else if (The_vOICe_2.volumeLevel==25) The_vOICe_2.volumeLevel = 50;
					else if (The_vOICe_2.volumeLevel==50) The_vOICe_2.volumeLevel = 100;
					else The_vOICe_2.volumeLevel = 13;
				}
				The_vOICe_2.saveSettings();
				break;
			}
			// Key code 120 gets the same handling as the star key, here and in keyReleased.
			case KEY_STAR: case 120: {
				// long press calibrates white, short press toggles color names
				if (longPress) app.handleCommand("Calibrate white");
				else app.handleCommand("Color names");
				break;
			}
			case KEY_NUM0: { app.handleCommand("Mute"); break; }
			case KEY_NUM1: {
				if (The_vOICe_2.batMode) The_vOICe_2.negativeVideo = !The_vOICe_2.negativeVideo;
				else app.handleCommand("Negative video");
				break;
			}
			case KEY_NUM3: { The_vOICe_2.speechEnabled = !The_vOICe_2.speechEnabled; break; }
			case KEY_NUM7: { The_vOICe_2.antiStutter = !The_vOICe_2.antiStutter; break; }
			// Cycles contrast 1, 2, 3 and back to 1; any other value goes to 1.
			case KEY_NUM9: {
				if (The_vOICe_2.contrastLevel==1) The_vOICe_2.contrastLevel = 2;
				else if (The_vOICe_2.contrastLevel==2) The_vOICe_2.contrastLevel = 3;
				else The_vOICe_2.contrastLevel = 1;
				break;
			}
			default: {
				// getGameAction throws for a key code the device does not map, which leaves action
				// at 0.
				try { action = getGameAction(keyC); }
				catch (Exception ex) { }
			}
		}
        switch (action) {
			// Raises the sample rate one step along 8000, 11025, 16000 and 22050 Hz. The new rate
			// and its label are only queued with a restart request; the current rate is not
			// changed here. At 22050 no new rate is queued.
			case UP: {
				if (The_vOICe_2.sampleRate==8000) {
					The_vOICe_2.pendingSampleRate = 11025; The_vOICe_2.pendingSetting = "11025 Hz"; }
					else if (The_vOICe_2.sampleRate==11025) {
					The_vOICe_2.pendingSampleRate = 16000; The_vOICe_2.pendingSetting = "16000 Hz"; }
					else if (The_vOICe_2.sampleRate==16000) {
					The_vOICe_2.pendingSampleRate = 22050; The_vOICe_2.pendingSetting = "22050 Hz"; }
				if (The_vOICe_2.pendingSetting!="") The_vOICe_2.restartRequested = true;
				break;
			}
			// Shortens the scan time from 2000 to 1000 ms or from 1000 to 500 ms, queued for a
			// restart; at 500 ms or any other value nothing changes.
			case LEFT: {
				if (The_vOICe_2.scanTimeMs==2000) {	The_vOICe_2.pendingScanTimeMs = 1000;
					The_vOICe_2.pendingSetting = "1s scan"; The_vOICe_2.restartRequested = true; }
				else if (The_vOICe_2.scanTimeMs==1000) { The_vOICe_2.pendingScanTimeMs = 500;
					The_vOICe_2.pendingSetting = "0.5s scan"; The_vOICe_2.restartRequested = true; }
				break;
			}
			// Lengthens the scan time the opposite way, stopping at 2000 ms.
			case RIGHT: {
				if (The_vOICe_2.scanTimeMs==500) { The_vOICe_2.pendingScanTimeMs = 1000;
					The_vOICe_2.pendingSetting = "1s scan"; The_vOICe_2.restartRequested = true; }
				else if (The_vOICe_2.scanTimeMs==1000) { The_vOICe_2.pendingScanTimeMs = 2000;
					The_vOICe_2.pendingSetting = "2s scan"; The_vOICe_2.restartRequested = true; }
				break;
			}
			// Lowers the sample rate one step, the reverse of UP; at 8000 Hz no new rate is
			// queued.
			case DOWN: {
				if (The_vOICe_2.sampleRate==22050) {
					The_vOICe_2.pendingSampleRate = 16000; The_vOICe_2.pendingSetting = "16000 Hz"; }
				else if (The_vOICe_2.sampleRate==16000) {
					The_vOICe_2.pendingSampleRate = 11025; The_vOICe_2.pendingSetting = "11025 Hz"; }
				else if (The_vOICe_2.sampleRate==11025) {
					The_vOICe_2.pendingSampleRate = 8000; The_vOICe_2.pendingSetting = "8000 Hz"; }
				if (The_vOICe_2.pendingSetting!="") The_vOICe_2.restartRequested = true;
				break;
			}
			// A hold over 600 ms toggles bat mode; a shorter press asks for help.
			case FIRE: {
				if (longPress) The_vOICe_2.batMode = !The_vOICe_2.batMode; // toggle bat call
				else The_vOICe_2.helpRequested = true;
				break;
			}
		}
		// After every key that reaches here, the shared muted flag is pushed to the volume control
		// when one exists.
		if (app.volumeControl != null) app.volumeControl.setMute(The_vOICe_2.muted);
		app.updateMenuCommands();
	}

    /**
     * Repeats are ignored, so a held key still gives one action on release and its hold time
     * decides long or short press.
     */
    protected final void
	keyRepeated(int key) {
	}

    /**
     * Synchronized like keyReleased and processKey, since processKey also runs on the key timer's
     * thread and all of them share the key fields.
     */
    protected final synchronized void
	keyPressed(int key) {
		// Only the key and its press time are recorded. All handling waits for the release so the
		// hold length is known.
		longPress = false;
		pressedKey = key;
		keyPressed = System.currentTimeMillis(); // measured in ms
	}

    protected final synchronized void
	keyReleased(int key) {
		// A release whose press went to another screen, such as FIRE choosing a List entry, does
		// nothing.
		if (key != pressedKey) return;
		pressedKey = 0;
		keyC = key;
		keyReleased = System.currentTimeMillis();
		// Example: a press at 1000 ms and release at 1700 ms gives 700, over 600, so a long press;
		// exactly 600 ms counts as short.
		if (keyReleased - keyPressed > 600) longPress = true;
		else longPress = false;
		// Cancelling the running timer keeps an earlier tap from being acted on before this one is
		// counted.
		if (keyTimer != null) keyTimer.cancel();
		// A key code that is itself a character with a bound command, as from a full keyboard,
		// runs at once without multi-tap.
		keyDownChar = (char) keyC;
		if (handleKeyChar()) return;
		// KEY_NUM1 to KEY_NUM9 are codes 49 to 57, so subtracting 49 gives rows 0 to 8 of
		// keyLetters; 0, star, 120 and pound are mapped to rows 9 to 11 below.
		int i = keyC - 49;
		if (keyC == KEY_NUM0) i = 9;
		if (keyC == KEY_STAR) i = 10;
		if (keyC == 120) i = 10;
		if (keyC == KEY_POUND) i = 11;
		// Any key outside the twelve rows is handled at once with no pending character.
		if (i < 0 || i >= keyLetters.length) {
			pendingKey = (-1);
			processKey(); return;
		}
		// multi-tap: repeated presses of the same key cycle through its letters
		if (i != pendingKey) {
			// Example: tapping 2 three times, each within a second of the last, gives keyIndex 0,
			// 1 and 2, choosing 'b'; a fifth tap wraps back to '2'. A different key starts a new
			// choice and drops the earlier one, whose timer was cancelled above.
			keyIndex = 0; pendingKey = i;
		} else {
			keyIndex++;
			if (keyIndex >= keyLetters[pendingKey].length()) keyIndex = 0;
		}
		// The choice is acted on one second after the last tap, on the timer's own thread.
		keyTimer = new Timer();
		keyTimer.schedule(new KeyTimerTask(this), 1000);
	}

    protected final void
	hideNotify() {
		// The scan is paused while the canvas is off screen and resumes when it is shown again.
		The_vOICe_2.pausedScan = true;
	}

    protected final void
	showNotify() {
		The_vOICe_2.pausedScan = false;
	}

	/**
	 * Copies colorBuffer, indexed by column and then by row from the bottom, into the row-major
	 * frame and flips it vertically: with a height of 64, frame row 0 takes entry 63. In color
	 * identifier mode it adds a black 5 by 5 outline around the centre and fills the inner 3 by 3
	 * with the average color packed as 0xRRGGBB, which needs a frame at least 5 pixels each way.
	 */
	private void renderColorFrame() {
		int i, j;
		int r = The_vOICe_2.avgRed, g = The_vOICe_2.avgGreen, b = The_vOICe_2.avgBlue;
		i = frameWidth >> 1; j = frameHeight >> 1; // frame center
		for (int x = 0; x < frameWidth; x++) {
			int[] row = The_vOICe_2.colorBuffer[x];
			for (int y = 0; y < frameHeight; y++) {
				frame[x + frameWidth * y] = row[frameHeight - y - 1];
			}
		}
		if (The_vOICe_2.sayColorMode > 0) { // color identifier mode is on
			// draw a black target square around the center
			for (int x = i - 2; x < i + 3; x++) {
				frame[x + frameWidth * (j - 2)] = 0x000000;
			}
			for (int x = i - 2; x < i + 3; x++) {
				frame[x + frameWidth * (j + 2)] = 0x000000;
			}
			for (int y = j - 2; y < j + 3; y++) {
				frame[(i - 2) + frameWidth * y] = 0x000000;
			}
			for (int y = j - 2; y < j + 3; y++) {
				frame[(i + 2) + frameWidth * y] = 0x000000;
			}
			// overlay average color indicator square
			for (int x = i - 1; x < i + 2; x++) {
				for (int y = j - 1; y < j + 2; y++) {
					frame[x + frameWidth * y] = (r << 16) + (g << 8) + b;
				}
			}
		}
	}

	/**
	 * Same layout as renderColorFrame but from the gray imageGrid, copying each level into red,
	 * green and blue, so 128 becomes 0x808080. Only the 3 by 3 average color square is overlaid,
	 * with no outline.
	 */
	private void renderGrayFrame() {
		int y;
		int r = The_vOICe_2.avgRed, g = The_vOICe_2.avgGreen, b = The_vOICe_2.avgBlue;
		int cx = frameWidth >> 1, cy = frameHeight >> 1; // frame center
		for (int x = 0; x < frameWidth; x++) {
			int[] row = The_vOICe_2.imageGrid[x];
			for (int i = 0; i < frameHeight; i++) {
				y = row[frameHeight - i - 1];
				frame[x + frameWidth * i] = (y << 16) + (y << 8) + y;
			}
		}
		if (The_vOICe_2.sayColorMode > 0) { // color identifier mode is on
			// overlay average color indicator square
			for (int x = cx - 1; x < cx + 2; x++) {
				for (int i = cy - 1; i < cy + 2; i++) {
					frame[x + frameWidth * i] = (r << 16) + (g << 8) + b;
				}
			}
		}
	}

	// nearest-neighbour scaling by drawing the source shifted under a one-pixel clip
	private static Image scaleImage(Image image, int dX, int dY) {
		// For each target pixel the source is offset so that source pixel x*iwidth/dX falls under
		// the clip. At a 2x scale, target column 5 shows source column 2, drawn at offset 3. This
		// costs one drawImage call per target pixel.
		int iwidth=image.getWidth(); // width
		int iheight=image.getHeight(); // height

		Image scaled = Image.createImage(dX, dY);
		Graphics scaledGraphics = scaled.getGraphics();
		for (int y = 0; y < dY; y++) {
			for (int x = 0; x < dX; x++) {
				scaledGraphics.setClip(x, y, 1, 1);
				scaledGraphics.drawImage(image, x - x * iwidth / dX, y - y * iheight / dY, Graphics.TOP | Graphics.LEFT);
			}
		}
		return scaled;
	}

    /**
     * The branches are exclusive. A pending scan step redraws one column and the cursor; otherwise
     * a queued status text is drawn once; otherwise the full view is drawn when imageGrid holds an
     * image.
     */
    protected final void
	paint(Graphics o) {
		Graphics out = o;
		if (!isDoubleBuffered()) out = bufferGraphics;
		// The pixel read runs before anything is drawn in this call and is skipped during scan
		// steps; a failure leaves rgbBuffer as it was.
		if (!The_vOICe_2.redrawPending && The_vOICe_2.directGraphics) {
			try {
				// copy the displayed image area into rgbBuffer
				DirectGraphics dg = DirectUtils.getDirectGraphics(out);
				dg.getPixels(The_vOICe_2.rgbBuffer, 0, frameWidth, The_vOICe_2.displayX, app.offsetY + The_vOICe_2.lineHeight + The_vOICe_2.displayYOffset, frameWidth, frameHeight, DirectGraphics.TYPE_INT_888_RGB);
			} catch (Exception ex) { }
		}

		int width = getWidth();
		int height = getHeight();

		if (The_vOICe_2.redrawPending) {
			int offset, xt;
			// xt is the column where the cursor was last drawn, which the scan thread copies from
			// lastCaptureMs.
			offset = frameWidth;
			xt = The_vOICe_2.lastSampleMs;
			// manually scale in array
			for (int i = 0; i < scale; i++) {
				for (int j = 0; j < frameHeight; j++) {
					columnBuffer[i + scale * j] = frame[j * offset + xt];
				}
			}
			out.drawRGB(columnBuffer, 0, 1, 2 * The_vOICe_2.displayX + The_vOICe_2.rightMargin + scale * The_vOICe_2.lastSampleMs, The_vOICe_2.lineHeight + The_vOICe_2.displayYOffset, 1, scaledHeight, false);

			// The cursor is not drawn once the scan has reached the last column.
			if (The_vOICe_2.lastCaptureMs < frameWidth - 1) { // show movable scan cursor
				out.setColor(0, 255, 0);
				out.drawLine(2 * The_vOICe_2.displayX + The_vOICe_2.rightMargin + scale * The_vOICe_2.lastCaptureMs, The_vOICe_2.lineHeight + The_vOICe_2.displayYOffset, 2 * The_vOICe_2.displayX + The_vOICe_2.rightMargin + scale * The_vOICe_2.lastCaptureMs, The_vOICe_2.lineHeight + The_vOICe_2.displayYOffset + scaledHeight);
			}
		} else if (The_vOICe_2.statusText != null) { // show status text once
			out.setColor(255, 255, 255);
			out.fillRect(0, 0, width, The_vOICe_2.lineHeight);
			out.setColor(0, 0, 0);
			out.drawString(The_vOICe_2.statusText, 5, 1, Graphics.TOP | Graphics.LEFT);
			// Later paints then fall through to the full redraw.
			The_vOICe_2.statusText = null;
		}
		else if (The_vOICe_2.imageGrid != null) { // any displayable image?
			boolean isCoolerMobile = false;
			int dh = 5;
			int r = The_vOICe_2.avgRed, g = The_vOICe_2.avgGreen, b = The_vOICe_2.avgBlue;
			int i, j;
			int cX = frameWidth>>1, cY = frameHeight>>1; // window center

			// audioActive stays false while the view is drawn and turns true only at the end. The
			// scan thread therefore neither starts a scan nor asks for cursor repaints until a
			// complete image is on screen.
			The_vOICe_2.redrawPending = false;
			The_vOICe_2.audioActive = false;

			if (The_vOICe_2.muted || The_vOICe_2.pausedScan) { // display mute or pause message
				out.setColor(255, 255, 255);
				out.fillRect(0, 0, width, The_vOICe_2.lineHeight);
				out.setColor(255, 0, 0);
				if (The_vOICe_2.muted) out.drawString("Muted...", 5, 1, Graphics.TOP | Graphics.LEFT);
				else out.drawString("Paused...", 5, 1, Graphics.TOP | Graphics.LEFT);
			}

			// Background below the top line: the average color in color identifier mode, otherwise
			// the color of the active filter for values 0 to 7, otherwise black when colorFilter
			// is 8.
			if (The_vOICe_2.sayColorMode > 0) { out.setColor(r, g, b);
			} else if (The_vOICe_2.colorFilter != 8) {
				String colorTitle = "Find " + The_vOICe_2.colorNames[The_vOICe_2.colorFilter];
				if (The_vOICe_2.colorFilter == 0) out.setColor(255, 0, 0); //red
				 if (The_vOICe_2.colorFilter == 1) out.setColor(255, 128, 0); //orange
				 if (The_vOICe_2.colorFilter == 2) out.setColor(255, 255, 0); //yellow
				 if (The_vOICe_2.colorFilter == 3) out.setColor(0, 255, 0); //green
				 if (The_vOICe_2.colorFilter == 4) out.setColor(0, 255, 255); //cyan
				 if (The_vOICe_2.colorFilter == 5) out.setColor(0, 0, 255); //blue
				 if (The_vOICe_2.colorFilter == 6) out.setColor(255, 0, 255); //violet
				 if (The_vOICe_2.colorFilter == 7) out.setColor(210, 160, 115); //brown
				// filter detection mode is on, so display option name
				if (The_vOICe_2.midp2) app.canvas.setTitle(colorTitle);
			}
			else out.setColor(0); // black
			out.fillRect(0, The_vOICe_2.lineHeight, width, height - The_vOICe_2.lineHeight);

			// drawRGB, createRGBImage and setTitle are MIDP 2 calls. Without them the frame is
			// drawn one pixel at a time with drawLine and is not scaled.
			if (The_vOICe_2.midp2) {
				if (The_vOICe_2.colorBuffer != null && The_vOICe_2.sayColorMode > 0) {
					renderColorFrame();
				} else {
					renderGrayFrame();
				}

				if (scale == 1) { // don't scale the image (more efficient)
					out.drawRGB(frame, 0, frameWidth, 2 * The_vOICe_2.displayX + The_vOICe_2.rightMargin, The_vOICe_2.lineHeight + The_vOICe_2.displayYOffset, frameWidth, frameHeight, false);
				} else {
					// Larger scales turn the frame into an image and enlarge it with scaleImage,
					// allocating two new images on every full redraw.
					frameImage = Image.createRGBImage(frame, frameWidth, frameHeight, false);
					scaledFrame = scaleImage(frameImage, scaledWidth, scaledHeight);
					out.drawImage(scaledFrame, 2 * The_vOICe_2.displayX + The_vOICe_2.rightMargin, The_vOICe_2.lineHeight + The_vOICe_2.displayYOffset, Graphics.TOP | Graphics.LEFT);
				}
			} else if (The_vOICe_2.colorBuffer != null && The_vOICe_2.sayColorMode > 0) {
				renderColorFrame();
				for (int k = 0; k < frameWidth; k++) {
					int i1 = 2 * The_vOICe_2.displayX + The_vOICe_2.rightMargin + k;
					for (int l = 0; l < frameHeight; l++) {
						int v = frame[k + frameWidth * l];
						int l1 = The_vOICe_2.lineHeight + The_vOICe_2.displayYOffset + l;
						out.setColor(v >> 16 & 0xFF, v >> 8 & 0xFF, v & 0xFF);
						out.drawLine(i1, l1, i1, l1);
					}

				}
			} else {
				renderGrayFrame();
				for (int k = 0; k < frameWidth; k++) {
					int i1 = 2 * The_vOICe_2.displayX + The_vOICe_2.rightMargin + k;
					for (int l = 0; l < frameHeight; l++) {
						// Masking keeps the blue byte, which equals the gray level. It also turns
						// the colored centre square gray, so that square is drawn again below in
						// the real average color.
						int v = frame[k + frameWidth * l] & 0xFF;
						int l1 = The_vOICe_2.lineHeight + The_vOICe_2.displayYOffset + l;
						out.setColor(v, v, v);
						out.drawLine(i1, l1, i1, l1);
					}
				}
				if (The_vOICe_2.sayColorMode > 0) { // color identifier mode is on
					out.setColor(r, g, b);
					for (i = cX - 1; i < cX + 2; i++) {
						int i1 = 2 * The_vOICe_2.displayX + The_vOICe_2.rightMargin + i;
						for (j = cY - 1; j < cY + 2; j++) {
							int l1 = The_vOICe_2.lineHeight + The_vOICe_2.displayYOffset + j;
							out.drawLine(i1, l1, i1, l1);
						}
					}
				}
			}

			Font msgFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			out.setFont(msgFont);
			out.setColor(0xBFBF00);

			// no room for the text lines without margins
			if (The_vOICe_2.displayX == 0 || The_vOICe_2.displayYOffset == 0) {
				isCoolerMobile = true;
			}
			if (isCoolerMobile == false) {
				// Text lines start 5 pixels below the scaled image, and each later line moves down
				// by the font height plus 2.
				out.drawString("Go see through your ears!", The_vOICe_2.displayX, The_vOICe_2.lineHeight + The_vOICe_2.displayYOffset + scaledHeight + dh, Graphics.TOP | Graphics.LEFT);
				dh = (dh + (msgFont.getHeight() + 2));
			}

			// With no margins only this one short line is drawn.
			out.drawString((isCoolerMobile == false ? "www.earsight.example" : " \u00a9 earsight.example"), The_vOICe_2.displayX, The_vOICe_2.lineHeight + The_vOICe_2.displayYOffset + scaledHeight + dh, Graphics.TOP | Graphics.LEFT);
			if (isCoolerMobile == false) {
				StringBuffer scriptyDraw = new StringBuffer();
				dh=(dh + (msgFont.getHeight()+2));
				msgFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				out.setFont(msgFont);
				if (The_vOICe_2.sayColorMode > 0) out.setColor(0x00ff00);
				else out.setColor(0xBFBFBF);

				if (The_vOICe_2.batMode) scriptyDraw.append("Bat call off: long-press FIRE ");
				else if (The_vOICe_2.pausedScan) scriptyDraw.append("Paused. Unpause: press 0 ");
				else if (The_vOICe_2.muted) scriptyDraw.append("Muted. To unmute: press 0 ");
				else if (The_vOICe_2.hideMiddle) scriptyDraw.append("Blinders ON. Undo: press ## ");
				else if (The_vOICe_2.sayColorMode > 0) scriptyDraw.append("Off: *   RGB=(" + r + "," +g + "," + b
				 +")");
				else if (msgFont.stringWidth("Talking color identifier: press * ") > width) {
					scriptyDraw.append("Talking color identifier: * ");
				} else
					scriptyDraw.append("Talking color identifier: press * ");
				out.drawString(scriptyDraw.toString(),
									The_vOICe_2.displayX, The_vOICe_2.lineHeight + The_vOICe_2.displayYOffset + scaledHeight + dh, Graphics.TOP | Graphics.LEFT);
			}
			out.setFont(Font.getDefaultFont());

			// update contrast progress bar
			j = 255;
			// The bar's brightness follows contrast: level 2 gives 191, level 1 gives 127, any
			// other level 255. The bar is white when colorBuffer exists, blue with anti-stutter,
			// otherwise green.
			if (The_vOICe_2.contrastLevel==2) j=191; if (The_vOICe_2.contrastLevel==1) j=127;
			if (The_vOICe_2.colorBuffer != null) out.setColor(255, 255, 255);
				else if (The_vOICe_2.antiStutter) out.setColor(0, 0, j);
				else out.setColor(0, j, 0);
			if (The_vOICe_2.batMode) {
				// The 2-pixel bar covers the level's percentage of the width; volume 50 on a
				// 240-pixel screen gives 120 pixels.
				out.fillRect(0, height - 2, The_vOICe_2.batteryLevel * width / 100, 2);
			} else {
				out.fillRect(0, height - 2, The_vOICe_2.volumeLevel * width / 100, 2);
			}
			The_vOICe_2.audioActive = true;
		}

		// The finished off-screen buffer is copied to the screen in one draw.
		if (!isDoubleBuffered())
			o.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
}
