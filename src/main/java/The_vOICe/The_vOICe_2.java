/*
 * Turns camera frames into sound. A worker loop started from startApp captures a snapshot, reduces
 * it to a 64 by 64 grid of brightness values, and synthesizes one sine tone per grid row whose
 * loudness follows brightness, playing the columns one after another over the scan time. Each
 * frame passes through decodeBmpGrid or decodeImage, then adjustContrast and stabilize, then
 * synthesizeAudio and encodeSamples, and is wrapped in a WAV or AU header for a Player; color
 * names are spoken from bundled clips through playSound. Nearly all state is static and shared
 * between that loop, the command callbacks and the canvas. Menu choices that change buffer sizes
 * are staged in pending fields and applied only when the loop restarts after restartRequested is
 * set, and settings persist in a record store that the constructor reads once.
 */
package The_vOICe;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.amms.control.camera.CameraControl;
import javax.microedition.amms.control.camera.FlashControl;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ScanCanvas;
import unnamed.ScanThread;

/**
 * Acts as the MIDlet, as the Runnable whose run method is the capture-to-sound loop, as the
 * listener for every command on the canvas, alerts and menu screens, and as the listener for
 * events from the audio player.
 */
public class The_vOICe_2 extends MIDlet implements Runnable, CommandListener, PlayerListener {

	private Thread mainThread = null;
	/**
	 * Started only on MIDP-2 devices, in the constructor; it is given this MIDlet and is never
	 * joined or stopped in this class.
	 */
	private Thread soundThread = null;
	public static boolean audioActive;
	/**
	 * Cleared just before every immediate repaint that this class requests.
	 */
	public static boolean redrawPending = false;
	public static int lastCaptureMs;
	public static int lastSampleMs;
	private Display display;
	public Canvas canvas;
	/**
	 * Canvas size captured once in the constructor; the main loop compares the live canvas height
	 * with canvasHeight to find offsetY.
	 */
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * The last offsetY applied to the video overlay, so that setDisplayLocation is called only
	 * when the shift changes.
	 */
	private int lastOffsetY;
	public int offsetY;
	private String platformName;
	/**
	 * Names the menu screen on display so commandAction knows how to read it. For the paired menus
	 * (fm, am, vm, cm, fsm, tm, rt) a trailing 0 marks the List form and 1 the TextBox form; "hm"
	 * is the help box, "rm0" the resolution form, and null means the canvas is showing.
	 */
	private String currentMenuId;
	private Player videoPlayer;
	private Player audioPlayer;
	/**
	 * Limits the capture-failure warning to a single showing; it is never reset.
	 */
	private static boolean cameraErrorShown = false;
	/**
	 * Set by the pause key; the main loop releases the camera when it enters the pause and clears
	 * the flag after reopening the camera on resume.
	 */
	private static boolean stopCameraFlag = false;
	private VideoControl videoControl;
	private CameraControl cameraControl;
	public VolumeControl volumeControl;

	// Model
	public static int sayColorMode = 0;
	/**
	 * Average color of the 3 x 3 cells at the grid centre, written by whichever decoder ran last
	 * and read by playFeedback to name a color.
	 */
	public static int avgRed = 0;
	public static int avgGreen = 0;
	public static int avgBlue = 0;
	/**
	 * Largest sample spread seen by encodeSamples. It only ever grows, so a quiet frame after a
	 * loud one plays quieter instead of being stretched to full scale.
	 */
	private static int peakRange = 0;
	/**
	 * 0 shows settings as List screens, 1 as TextBox screens with a '*' marker; toggled with 1 -
	 * menuStyle and stored with the settings.
	 */
	private static int menuStyle = 0;
	/**
	 * Per-channel white balance divisors in 16.16 fixed point: 1 << 16 leaves a channel unchanged,
	 * and a calibration frame in either decoder writes new values.
	 */
	private static int whiteScaleR;
	private static int whiteScaleG;
	private static int whiteScaleB;
	/**
	 * Reference skin tone as the red share of R+G+B in millionths, so 475000 means 47.5%;
	 * classifyColor drifts it toward skin-like pixels while the skin filter is on.
	 */
	private static int skinRedRef = 475000;
	private static int skinGreenRef = 280000;
	/**
	 * Brightness grid indexed [column][row] with values 0..255. Row 0 is the bottom of the
	 * picture, which synthesizeAudio pairs with the lowest tone.
	 */
	public static int[][] imageGrid;
	/**
	 * The grid whose sound currently sits in soundSamples. synthesizeAudio adds only the
	 * difference between the new grid and this one, so it must be updated after every synthesis
	 * that ran.
	 */
	private static int[][] prevFrame;
	private static int[][] prevColorFrame; // second decoded frame
	private static int[][] prevColorSnapshot; // previous state of the second frame
	/**
	 * Sample accumulator holding samplesPerColumn samples per column; it is kept between frames
	 * because synthesis updates it incrementally, and it is reallocated, zeroed, on each restart.
	 */
	private static int[] soundSamples;
	private static int[] colorSoundSamples; // used for 4D audio
	/**
	 * Calibrated per-cell colors. Once a calibration frame has filled it, its non-null value also
	 * switches on white-balance renormalization in both decoders; resetSettings clears it.
	 */
	public static int[][] colorBuffer = null;
	/**
	 * Pixel buffer handed to decodeImage when direct graphics is in use; allocated only on isNokia
	 * platforms where both vendor UI classes load.
	 */
	public static int[] rgbBuffer;
	/**
	 * Brightness-to-amplitude table built in startApp: entry 255 is 4096 and each step down
	 * multiplies by 64136/65536, so loudness halves about every 32 levels; entry 0 is silence.
	 */
	private static int[] gammaTable;
	/**
	 * Player volume on the 0..100 scale of VolumeControl.setLevel; the volume menus offer 13, 25,
	 * 50 and 100.
	 */
	public static int volumeLevel;
	/**
	 * Volume used instead of volumeLevel for a bat sound when batMode was already on for the
	 * previous sound.
	 */
	public static int batteryLevel;
	/**
	 * Contrast multiplier, 1..3, used by adjustContrast.
	 */
	public static int contrastLevel;
	/**
	 * How many times the current sound plays, 1 or 2, set by playFeedback from how far processing
	 * lags behind the scan time.
	 */
	private static int loopCount;
	/**
	 * Bytes of the last snapshot. It stays null when direct graphics supplies the pixels, and the
	 * loop clears it after each frame.
	 */
	private static byte[] imageBytes;
	/**
	 * Complete sound file, a header followed by sampleBytes, sized for the 44-byte WAV header.
	 */
	private static byte[] wavBytes;
	private static byte[] sampleBytes;
	/**
	 * Seeded with a fixed value, so randomTable holds the same start phases on every run.
	 */
	private static Random random;

	// Control
	public static boolean midp2;
	/**
	 * Also set on isSonyEricsson platforms; gates the direct graphics probe, the black-frame test
	 * in adjustContrast and the Images/ folder for saved snapshots.
	 */
	private static boolean isNokia;
	private static boolean isSonyEricsson;
	/**
	 * Set after the first completed frame.
	 */
	private static boolean initialized;
	/**
	 * Polled at several checkpoints in run; when set, the current frame is abandoned and the outer
	 * loop applies the pending settings.
	 */
	public static boolean restartRequested;
	/**
	 * Ends both loops in run, which then calls shutdown.
	 */
	public static boolean quitting;
	/**
	 * Chooses a WAV container with unsigned 8-bit samples or an AU container with signed ones;
	 * playFeedback flips it each time the player rejects the current one.
	 */
	private static boolean wavFormat;
	public static boolean negativeVideo; // inverse video
	private static boolean negativeApplied; // negative mode already announced
	private static boolean detectChange; // incoming video difference
	private static boolean flashSupported = false;
	private static boolean flashEnabled = false;
	/**
	 * True once the explicitly numbered camera device opened; only then are the camera toggle
	 * commands offered.
	 */
	private static boolean cameraStarted = false;
	public static boolean scanlineOn = true;
	private static boolean useSecondCamera = false;
	/**
	 * True when frames come from rgbBuffer rather than from snapshot bytes; the 'z' key turns it
	 * off, and so does an all-black first frame on an isNokia platform.
	 */
	public static boolean directGraphics = false;
	/**
	 * Makes the all-black test in adjustContrast apply to the first processed frame only.
	 */
	private static boolean silenceChecked = false;
	/**
	 * True when a still resolution was chosen through CameraControl; captureSnapshot then requests
	 * file snapshots without an explicit width and height.
	 */
	private static boolean cameraResolutionSet = false;
	private static boolean fileIoSupported;
	private static boolean unusedFlagF = false;
	public static boolean muted;
	private static boolean mutedBeforeBatch;
	private static boolean lastMuted;
	public static boolean pausedScan;
	private static boolean audioEnded;
	private static boolean unusedFlagJ;
	/**
	 * A request to save the next snapshot to a file; captureSnapshot clears it at the end of the
	 * frame whatever the outcome.
	 */
	private static boolean saveRequested;
	/**
	 * Cleared for the rest of the session after a JPEG snapshot fails for a reason other than
	 * security.
	 */
	private static boolean useJpegSnapshot = true;
	/**
	 * Set only by the 'p' save key; while it is false, a capture that took more than 10 seconds
	 * ends in the settings error alert.
	 */
	private static boolean calibrated;
	/**
	 * When set, the loop sleeps for the whole playback after starting it, so the next frame's
	 * capture does not run during the sound.
	 */
	public static boolean antiStutter;
	public static boolean speechEnabled;
	public static boolean batMode;
	public static boolean helpRequested; // short FIRE press: open the quick help
	/**
	 * batMode as it was for the previous sound; batteryLevel replaces volumeLevel only when this
	 * and batMode are both true.
	 */
	private static boolean prevBatSoundMode = false;
	public static boolean batSoundVariant = true; // selects one of two bat sounds
	/**
	 * Two-step calibration: a command sets calibrateNext, and the next decoder call turns it into
	 * calibrating for that one frame, clearing calibrating before it returns.
	 */
	private static boolean calibrateNext;
	private static boolean calibrating;
	/**
	 * False while showError or showWarning waits; commandAction sets it when the alert's dismiss
	 * command arrives.
	 */
	private static boolean alertDismissed = true;
	/**
	 * Set when a flash frame unmutes for a moment; speakColorName then restores muted from
	 * mutedBeforeBatch and clears this.
	 */
	private static boolean muteRestorePending = false;
	/**
	 * Request for a flash-lit capture on the next frame; the loop clears it right after that
	 * capture.
	 */
	public static boolean flashOn = false;
	public static boolean hideMiddle; // grey out the left and right quarters of
										// the view
	public static String statusText;
	/**
	 * "defaults" makes the next restart call resetSettings; any other text is only shown in the
	 * restart status line.
	 */
	public static String pendingSetting;
	/**
	 * Non-null means the decoders treat a snapshot as exactly grid-sized and read cells one to
	 * one. It is set to null the first time a decoded image has another size, after which images
	 * are stretched onto the grid; it is also stored as imageType.
	 */
	private static String snapshotEncoding;
	/**
	 * File system root for saved snapshots, looked up on the first save and then reused.
	 */
	private static String cachedRootsStr = "";
	/**
	 * Wall time of the last frame from capture to finished sound file; it drives loopCount and the
	 * CPU figure shown when speech is off.
	 */
	private long captureDurationMs;
	/**
	 * Snapshot size requested when saving to a file; the resolution form clamps it to 160..2592 by
	 * 120..1944.
	 */
	private static int captureWidth = 640;
	private static int captureHeight = 480;
	/**
	 * Fields of the resolution form, kept so that commandAction can read them after OK.
	 */
	private static TextField widthField;
	private static TextField heightField;

	// View
	public static int displayX;
	/**
	 * One grid width when the canvas can hold two grids side by side, otherwise 0.
	 */
	public static int rightMargin;
	public static int displayYOffset;
	public static int scaleFactor;

	// Menus
	private TextBox helpBox;

	/**
	 * classifyColor returns these indices 0..10; colorFilter uses 0..7 of them as the hue or skin
	 * to keep and 8 to mean no filter.
	 */
	public static final String[] colorNames = { "red", // detection order sync
														// with classifyColor()
														// return value
			"orange", // detection order modulo 7 is color wheel order
			"yellow", "green", "cyan", "blue", "magenta", "skin", "white", "grey", "black" };

	// Controller commands
	private Command calibrateCommand, colorFilterCommand;
	/**
	 * Toggle commands come in pairs of equal priority; updateMenuCommands swaps in the member of
	 * each pair that matches the current state.
	 */
	private Command volumeCommand, channelsCommand, contrastCommand, sampleRateCommand, scanTimeCommand,
			rotationCommand, resolutionCommand;
	private Command muteCommand, unmuteCommand, negativeCommand, positiveCommand, detectCommand, noDetectCommand,
			antiStutterCommand, noAntiStutterCommand, colorNamesCommand, noColorNamesCommand;
	private Command disableFlashCommand, enableFlashCommand, secondCameraCommand, mainCameraCommand;
	private Command textualMenuCommand, normalMenuCommand;
	private Command resetCommand, helpCommand, aboutCommand, exitCommand;
	private Command okCommand, cancelCommand;

	// Audio and image parameters
	private static long[] sampleRates = new long[] { 32768000, 33987792, 35252991, 36565287, 37926433, 39338248,
			40802618, 42321499, 43896921, 45530988, 47225884, 48983872, 50807301, 52698608, 54660318, 56695054,
			58805533, 60994574, 63265103, 65620153, 68062869, 70596516, 73224478, 75950266, 78777522, 81710023,
			84751686, 87906576, 91178906, 94573050, 98093541, 101745082, 105532553, 109461012, 113535709, 117762086,
			122145791, 126692680, 131408827, 136300533, 141374333, 146637006, 152095583, 157757355, 163629888,
			169721026, 176038908, 182591973, 189388976, 196438999, 203751460, 211336127, 219203135, 227362992,
			235826601, 244605269, 253710724, 263155129, 272951104, 283111735, 293650596, 304581768, 315919853,
			327680000 };
	/**
	 * Phase steps per row for the current sampleRate, rebuilt at the top of each restart pass.
	 */
	private static int[] scaledFrequencies;
	/**
	 * Height of the status line at the top of the canvas; the video overlay is placed below it.
	 */
	public static int lineHeight;
	public static int gridWidth;
	public static int gridHeight;
	/**
	 * Duration of one sound scan across all columns; it changes only through pendingScanTimeMs at
	 * a restart.
	 */
	public static long scanTimeMs;
	public static long pendingScanTimeMs;
	/**
	 * Output sample rate; the menus stage a new value in pendingSampleRate, which run copies here
	 * on restart.
	 */
	public static int sampleRate;
	public static int pendingSampleRate;
	private static int channels; // 1 for mono encoding, 2 for stereo
									// encoding
	private static int channelsSetting; // pending channel count
	private static int audioMode; // 0 = mono, 1 = stereo encoding, 2 =
									// spatial encoding, 3 = 4D audio
	private static int pendingAudioMode;
	private static int rotationDeg;
	/**
	 * Samples per grid column, sampleRate * scanTimeMs / gridWidth / 1000: 16000 * 1000 / 64 /
	 * 1000 = 250.
	 */
	private static int samplesPerColumn;

	/**
	 * Side outputs of the last classifyColor call: the color code, and -1, 0 or 1 when the hue
	 * leans toward the previous or next hue on the wheel.
	 */
	private static int detectedColor;
	private static int colorShift;
	/**
	 * Hue kept by the decoders, in colorNames indices; 8 keeps every pixel.
	 */
	public static int colorFilter = 8;
	/**
	 * Filter whose name was last spoken, so playFeedback says it once per change; -1 lets the next
	 * single-hue filter be spoken.
	 */
	private static int lastColorFilter = -1;
	/**
	 * -1 when analyzer mode is off; otherwise the hue index, 0..6, that playFeedback advances each
	 * frame.
	 */
	private static int analyzeIndex = -1;

	// Related to audio synthesis
	private static int[] sineTable = { 0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115,
			121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209, 213,
			216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255,
			256, 256, 256, 256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 245, 243, 241, 239, 237, 234, 231,
			229, 226, 223, 220, 216, 213, 209, 206, 202, 198, 194, 190, 185, 181, 177, 172, 167, 162, 157, 152, 147,
			142, 137, 132, 126, 121, 115, 109, 104, 98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6, 0,
			-6, -13, -19, -25, -31, -38, -44, -50, -56, -62, -68, -74, -80, -86, -92, -98, -104, -109, -115, -121,
			-126, -132, -137, -142, -147, -152, -157, -162, -167, -172, -177, -181, -185, -190, -194, -198, -202, -206,
			-209, -213, -216, -220, -223, -226, -229, -231, -234, -237, -239, -241, -243, -245, -247, -248, -250, -251,
			-252, -253, -254, -255, -255, -256, -256, -256, -256, -256, -255, -255, -254, -253, -252, -251, -250, -248,
			-247, -245, -243, -241, -239, -237, -234, -231, -229, -226, -223, -220, -216, -213, -209, -206, -202, -198,
			-194, -190, -185, -181, -177, -172, -167, -162, -157, -152, -147, -142, -137, -132, -126, -121, -115, -109,
			-104, -98, -92, -86, -80, -74, -68, -62, -56, -50, -44, -38, -31, -25, -19, -13, -6 };
	/**
	 * Random start phase for each row, in sine table entries; only the first gridHeight entries
	 * are read.
	 */
	private static int[] randomTable;

	/**
	 * Channel count for an audio mode: mode 0 gives 1, every other mode gives 2.
	 */
	private static int channelCount(int audioMode) {

		if (audioMode > 0) {

			return 2;
		} else {

			return 1;
		}
	}

	/**
	 * Puts the live settings back to their defaults and copies them into the pending fields, so a
	 * restart right after applies nothing new. Called by the constructor before loadSettings and
	 * by run when a restart carries "defaults"; it leaves the record store, menuStyle, the camera
	 * choice and the capture size alone.
	 */
	private void resetSettings() {

		negativeApplied = false;
		negativeVideo = false;
		detectChange = false;
		calibrating = false;
		calibrateNext = false;
		// 1 << 16 is a divisor of one in the decoders' fixed point, and the decoders skip such a
		// channel outright.
		whiteScaleB = whiteScaleG = whiteScaleR = 1 << 16;
		// With colorBuffer null, the decoders skip white-balance renormalization until the next
		// calibration.
		colorBuffer = null;
		pausedScan = false;
		lastMuted = false;
		muted = false;
		unusedFlagJ = false;
		calibrated = false;
		saveRequested = false;
		antiStutter = false;
		hideMiddle = false;
		audioActive = false;
		scanlineOn = true;
		flashEnabled = true;
		speechEnabled = true;
		prevBatSoundMode = false;
		batMode = false;
		colorFilter = 8; // white = all
		lastColorFilter = -1;
		analyzeIndex = -1; // filter analyzer mode off
		statusText = "";
		pendingSetting = "";
		scanTimeMs = 1000;
		captureDurationMs = 0;
		rotationDeg = 0;
		sampleRate = 16000;
		audioMode = 0;
		channels = channelCount(audioMode);
		pendingSampleRate = sampleRate;
		pendingAudioMode = audioMode;
		channelsSetting = channels;
		pendingScanTimeMs = scanTimeMs;
		volumeLevel = 25;
		batteryLevel = 100;
		sayColorMode = 0;
		contrastLevel = 3;
	}

	/**
	 * Builds the commands and help box, loads defaults and then stored settings, probes the
	 * platform for optional APIs, creates the canvas and lays out the video area. display is not
	 * assigned here; startApp sets it before anything that needs it.
	 */
	public The_vOICe_2() {

		Display.getDisplay(this).getCurrent();
		lastOffsetY = 0;
		offsetY = 0;
		currentMenuId = null;
		videoPlayer = null;
		audioPlayer = null;
		videoControl = null;
		cameraControl = null;
		volumeControl = null;
		// Lower priority values are offered first by LCDUI, so Mute and the video toggles head the
		// canvas menu.
		resetCommand = new Command("Reset", Command.ITEM, 19);
		calibrateCommand = new Command("Calibrate white", Command.ITEM, 10);
		colorFilterCommand = new Command("Color filter...", Command.ITEM, 9);
		volumeCommand = new Command("Volume...", Command.ITEM, 11);
		channelsCommand = new Command("Channels...", Command.ITEM, 12);
		contrastCommand = new Command("Contrast...", Command.ITEM, 4);
		sampleRateCommand = new Command("Sample rate...", Command.ITEM, 14);
		scanTimeCommand = new Command("Scan time...", Command.ITEM, 13);
		rotationCommand = new Command("View rotation...", Command.ITEM, 15);
		resolutionCommand = new Command("Resolution...", Command.ITEM, 7);
		muteCommand = new Command("Mute", Command.ITEM, 1);
		unmuteCommand = new Command("Unmute", Command.ITEM, 1);
		negativeCommand = new Command("Negative video", Command.ITEM, 2);
		positiveCommand = new Command("Positive video", Command.ITEM, 2);
		detectCommand = new Command("Detect change", Command.ITEM, 3);
		noDetectCommand = new Command("No detect change", Command.ITEM, 3);
		antiStutterCommand = new Command("Anti-stutter", Command.ITEM, 16);
		noAntiStutterCommand = new Command("No anti-stutter", Command.ITEM, 16);
		colorNamesCommand = new Command("Color names", Command.ITEM, 5);
		noColorNamesCommand = new Command("No color names", Command.ITEM, 5);
		disableFlashCommand = new Command("Disable flash", Command.ITEM, 6);
		enableFlashCommand = new Command("Enable flash", Command.ITEM, 6);
		secondCameraCommand = new Command("Second camera", Command.ITEM, 8);
		mainCameraCommand = new Command("Main camera", Command.ITEM, 8);
		textualMenuCommand = new Command("Textual menus", Command.ITEM, 18);
		normalMenuCommand = new Command("Normal menus", Command.ITEM, 18);
		helpCommand = new Command("Help...", Command.HELP, 20);
		aboutCommand = new Command("About...", Command.HELP, 21);
		exitCommand = new Command("Exit", Command.EXIT, 17);
		okCommand = new Command("OK", Command.OK, 17);
		cancelCommand = new Command("Cancel", Command.CANCEL, 17);
		String helpText = "0" + " mute/unmute,\n" + "1" + " neg/pos video,\n" + "3" + " speech on/off,\n" + "7"
				+ " anti-stutter on/off,\n" + "9" + " cycle contrast,\n" + "*" + " color names on/off,\n" + "#"
				+ " cycle volume,\n" + "UP sample rate,\n" + "DOWN sample rate,\n" + "LEFT 0.5|1 second,\n"
				+ "RIGHT 2|1 seconds,\n" + "r find red,\n" + "g find green,\n" + "b find blue,\n" + "c find cyan,\n"
				+ "y find yellow,\n" + "o find orange,\n" + "m find magenta,\n" + "s find skin,\n"
				+ "w white = find all,\n" + "11" + " find skin,\n" + "**" + " color names only,\n" + "00"
				+ " pause/unpause,\n" + "l scanline on/off. \n\n" + "\u00A9 2010 Sam Sample,\n\n"
				+ "www.vision-app.example";
		// The text length is used as the box's maximum size, so the whole help fits.
		helpBox = new TextBox("Quick help", helpText, helpText.length(), TextField.UNEDITABLE);
		audioEnded = true;
		displayX = 5;
		rightMargin = 0;
		displayYOffset = 5;
		snapshotEncoding = null;
		scaleFactor = 1;
		midp2 = false;
		initialized = false;
		restartRequested = false;
		quitting = false;
		wavFormat = true;
		random = new Random(711); // with predefined seed
		// Must follow the seeding of random, which createRandomTable draws from.
		randomTable = createRandomTable();
		// Status line height: the default font height plus 2 pixels.
		lineHeight = Font.getDefaultFont().getHeight() + 2;
		gridWidth = 64;
		// One grid row per table entry, so the grid height follows the length of sampleRates.
		gridHeight = sampleRates.length;
		// Defaults first, so that stored values then override them.
		resetSettings();
		loadSettings();

		// platform specific
		try {

			// getProperty may return null; indexOf then throws, and the catch treats the platform
			// as unknown.
			platformName = System.getProperty("microedition.platform");
			isNokia = (platformName.indexOf("Nokia") != -1);
			isSonyEricsson = (platformName.indexOf("SonyEricsson") != -1);
			if (isSonyEricsson) {

				isNokia = true; // treat as special case of Nokia
			}
		} catch (Exception e) {

			platformName = "Unknown";
			isNokia = false;
		}
		try {

			// Set before each probe so that only a thrown ClassNotFoundException or Error clears
			// it.
			flashSupported = true;
			Class.forName("javax.microedition.amms.control.camera.FlashControl");
		} catch (ClassNotFoundException e) {

			flashSupported = false;
		} catch (Error e) {

			flashSupported = false;
		}
		try {

			fileIoSupported = true;
			Class.forName("javax.microedition.io.file.FileConnection");
		} catch (ClassNotFoundException e) {

			fileIoSupported = false;
		} catch (Error e) {

			fileIoSupported = false;
		}
		rgbBuffer = null;
		// Direct graphics is tried only on isNokia platforms, and rgbBuffer exists only when both
		// vendor UI classes load.
		if (isNokia) {

			try {

				directGraphics = true;
				Class.forName("com.nokia.mid.ui.DirectGraphics");
				Class.forName("com.nokia.mid.ui.DirectUtils");
				rgbBuffer = new int[gridWidth * gridHeight];
			} catch (ClassNotFoundException e) {

				directGraphics = false;
			} catch (Error e) {

				directGraphics = false;
			}
		}

		// showStatus repaints the canvas, so no status may be shown before this point.
		canvas = new ScanCanvas(this);
		canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();
		canvas.addCommand(resetCommand);
		canvas.addCommand(calibrateCommand);
		canvas.addCommand(muteCommand);
		canvas.addCommand(negativeCommand);
		// Detect change is offered only with direct graphics, where run allocates the second grid
		// that it needs.
		if (directGraphics) {

			canvas.addCommand(detectCommand);
		}
		canvas.addCommand(antiStutterCommand);
		canvas.addCommand(colorNamesCommand);
		canvas.addCommand(textualMenuCommand);
		canvas.addCommand(colorFilterCommand);
		canvas.addCommand(volumeCommand);
		canvas.addCommand(channelsCommand);
		canvas.addCommand(contrastCommand);
		canvas.addCommand(sampleRateCommand);
		canvas.addCommand(scanTimeCommand);
		canvas.addCommand(rotationCommand);
		canvas.addCommand(resolutionCommand);
		canvas.addCommand(helpCommand);
		canvas.addCommand(aboutCommand);
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);
		helpBox.addCommand(okCommand);
		// GameCanvas exists only from MIDP-2.0 on, so loading it decides midp2.
		try {

			Class.forName("javax.microedition.lcdui.game.GameCanvas");
			midp2 = true;
			showStatus("Starting MIDP-2.0");
		} catch (ClassNotFoundException e) {

			midp2 = false;
			showStatus("Starting MIDP-1.0");
		}
		// With a 64-wide grid and 5-pixel margins the test is 2 * 64 + 2 * 5 = 138: a narrower
		// canvas drops both margins.
		if (2 * gridWidth + 2 * displayX > canvasWidth) {

			displayX = 0;
			displayYOffset = 0;
		}
		// At scale 1 a canvas of 128 pixels or more gets a right margin of one grid width.
		if (canvasWidth >= 2 * scaleFactor * gridWidth) {

			rightMargin = scaleFactor * gridWidth;
		} else {

			rightMargin = 0;
		}
		if (midp2) {

			soundThread = new ScanThread(this);
			soundThread.start();
		}
		audioActive = true;
	}

	/**
	 * About screen listing the platform, configuration and profiles properties for 3 seconds; it
	 * needs display, which startApp sets.
	 */
	private void showSystemInfo() {

		String sysProp = System.getProperty("microedition.platform") + "\n"
				+ System.getProperty("microedition.configuration") + "\n"
				+ System.getProperty("microedition.profiles");
		Alert al = new Alert("The vOICe", sysProp, null, AlertType.INFO);
		al.setTimeout(3000);
		display.setCurrent(al);
	}

	/**
	 * Prints the message and draws it in the status line with an immediate repaint of that strip.
	 * With speech off the message is replaced by a load figure: a 600 ms frame at a 1000 ms scan
	 * shows CPU 60%.
	 */
	private void showStatus(String message) {

		System.out.println(message);
		if (!speechEnabled) {

			message = "No speech, CPU " + (100 * captureDurationMs / scanTimeMs) + "%";
		}
		// While muted, the status line is not updated, except for the notice of the change to muted.
		if (!muted || (muted != lastMuted)) {

			statusText = message;
			redrawPending = false; // immediate repaint
			canvas.repaint(0, 0, canvasWidth, lineHeight);
			canvas.serviceRepaints();
		}
	}

	/**
	 * Shows a modal error and blocks the calling thread, polling every 250 ms, until commandAction
	 * sets alertDismissed, so it has to be called from a thread other than the one delivering
	 * commands. Afterwards it sets quitting and restartRequested, so run leaves both loops and
	 * shuts down.
	 */
	public final void showError(String message) {

		alertDismissed = false;
		// Collects garbage first, since several callers report an OutOfMemoryError.
		System.gc();
		Alert alert = new Alert("Error", message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		alert.setString(message);
		alert.setCommandListener(this);
		display.setCurrent(alert);
		// wait until the user dismisses the alert
		while (!alertDismissed) {

			try {

				Thread.sleep(250);
			} catch (Exception e) {
			}
		}
		// Unpausing lets a loop that waits in its pause reach the quitting check.
		pausedScan = false;
		quitting = true;
		restartRequested = true;
	}

	/**
	 * Same blocking wait as showError, but scanning goes on afterwards: the canvas becomes current
	 * again.
	 */
	private void showWarning(String message) {

		alertDismissed = false;
		System.gc();
		Alert alert = new Alert("Warning", message, null, AlertType.WARNING);
		alert.setTimeout(Alert.FOREVER);
		alert.setString(message);
		alert.setCommandListener(this);
		display.setCurrent(alert);
		// wait until the user dismisses the alert
		while (!alertDismissed) {

			try {

				Thread.sleep(250);
			} catch (Exception e) {
			}
		}
		canvas.setCommandListener(this);
		display.setCurrent(canvas);
	}

	/**
	 * Stops the preview and releases the player, ignoring any failure, then clears the player and
	 * both controls so that startCamera builds them anew; the result is always true.
	 */
	private boolean stopCamera() {

		try {

			setCameraRunning(false);
		} catch (Throwable t) {

			printError(t);
		}
		try {

			if (videoPlayer != null) {

				videoPlayer.deallocate();
				videoPlayer.close();
			}
		} catch (Exception e) {
		}
		videoPlayer = null;
		videoControl = null;
		cameraControl = null;
		return true;
	}

	/**
	 * Opens a capture player by trying the numbered camera device, then the image and then the
	 * video capture locator, and returns false if none realizes. It then picks the widest still
	 * resolution, turns shutter feedback off when direct graphics is not used, binds video to the
	 * canvas, starts the preview and probes a grid-sized snapshot. Any later failure clears the
	 * player and controls and returns false.
	 */
	private boolean startCamera() {

		// first try the explicitly numbered camera device
		if (videoPlayer == null) {

			try {

				// Success records through cameraStarted that the device exists, which makes the
				// camera toggle commands appear.
				videoPlayer = Manager.createPlayer("capture://devcam1");
				videoPlayer.realize();
				cameraStarted = true;
			} catch (Exception e) {

				videoPlayer = null;
			}
		}
		// keep that device only when the second camera is selected
		if ((cameraStarted) && (videoPlayer != null) && (!useSecondCamera)) {

			try {

				videoPlayer.deallocate();
				videoPlayer.close();
				videoPlayer = null;
			} catch (Exception e) {

				videoPlayer = null;
			}
		}
		// fall back to the default capture devices
		if (videoPlayer == null) {

			try {

				videoPlayer = Manager.createPlayer("capture://image");
				videoPlayer.realize();
			} catch (Exception e) {

				videoPlayer = null;
			}
		}
		if (videoPlayer == null) {

			try {

				videoPlayer = Manager.createPlayer("capture://video");
				videoPlayer.realize();
			} catch (Exception e) {

				videoPlayer = null;
			}
		}
		if (videoPlayer == null) {

			return false;
		}
		try {

			// Cleared first, so a failure anywhere below leaves file snapshots at the requested
			// capture size.
			cameraResolutionSet = false;
			try {

				int count = 0;
				int maxWidth = 0;
				Class.forName("javax.microedition.amms.control.camera.CameraControl");
				if (cameraControl == null) {

					cameraControl = (CameraControl) videoPlayer
							.getControl("javax.microedition.amms.control.camera.CameraControl");
				}
				// select the widest supported still resolution
				int[] resolutions = cameraControl.getSupportedStillResolutions();
				// Resolutions come as width, height pairs, so entry r belongs to pair r / 2: for
				// {320, 240, 640, 480} the loop picks 640 at pair 1.
				for (int r = 0; r < resolutions.length; r += 2) {

					if (resolutions[r] > maxWidth) {

						maxWidth = resolutions[r];
						count = r / 2;
					}
				}
				cameraControl.setStillResolution(count);
				cameraResolutionSet = true;
			} catch (Error e) {
			} catch (Exception e) {
			}
			// Shutter feedback is turned off only when frames come from snapshots, that is without
			// direct graphics.
			if (!directGraphics) {

				// disable the camera shutter sound
				try {

					Class.forName("javax.microedition.amms.control.camera.CameraControl");
					if (cameraControl == null) {

						cameraControl = (CameraControl) videoPlayer
								.getControl("javax.microedition.amms.control.camera.CameraControl");
					}
					if (cameraControl.isShutterFeedbackEnabled()) {

						cameraControl.enableShutterFeedback(false);
					}
				} catch (Error e) {
				} catch (Exception e) {
				}
			}
			videoControl = (VideoControl) videoPlayer.getControl("VideoControl");
			// Video is drawn straight onto the canvas; setCameraRunning then sizes it to the grid
			// and places it.
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
			setCameraRunning(true);
			// On MIDP-2 a snapshot probe decides snapshotEncoding; if the probe fails, the
			// decoders stretch whatever size arrives.
			if (midp2) {

				snapshotEncoding = "width=" + gridWidth + "&height=" + gridHeight;
				if (!captureSnapshot(true)) {

					snapshotEncoding = null;
				}
			} else {

				// On MIDP-1 a grid-sized BMP snapshot is tried; if it is refused, the encoding
				// falls back to BMP at the default size.
				snapshotEncoding = "encoding=bmp&width=" + gridWidth + "&height=" + gridHeight;
				try {

					videoControl.getSnapshot(snapshotEncoding);
				} catch (Exception e) {

					snapshotEncoding = "encoding=bmp"; // try system-default
														// resolution
				}
			}
		} catch (Exception e) {

			videoPlayer = null;
			videoControl = null;
			cameraControl = null;
			return false;
		}
		return true;
	}

	/**
	 * Runs at launch and again on every resume. It sets display, opens the camera (showing a
	 * failure notice for 3 seconds if none opens), builds gammaTable, starts the main loop once
	 * and refreshes the menu.
	 */
	public void startApp() {

		restartRequested = false;
		quitting = false;
		display = Display.getDisplay(this);
		// display must already be set here, because starting the preview makes the canvas current.
		if (!startCamera()) {

			display.setCurrent(canvas);
			showStatus("Video capture failed");
			try {

				Thread.sleep(3000);
			} catch (Exception e) {
			}
		}
		// exponentially decaying loudness table, indexed by brightness
		long fixGamma = 1 << (16 + 12);
		// Walking down from 255: entry 255 is (1 << 28) >> 16 = 4096, and each lower entry is the
		// previous one times 64136 / 65536, about 0.9786, so entry 223 is near 2050 and entry 1
		// near 17.
		gammaTable = new int[256];
		for (int i = 255; i > 0; --i) {

			gammaTable[i] = (int) fixGamma >> 16;
			// fixGamma starts at 1 << 28 and only shrinks, so the int cast above never overflows.
			fixGamma = 64136L * fixGamma >> 16;
		}
		// The loop stops at 1, so black is set to silence here.
		gammaTable[0] = 0;
		// startApp runs again when the host resumes the MIDlet; the main loop is started once.
		if (mainThread == null) {

			mainThread = new Thread(this);
			mainThread.start();
		}
		updateMenuCommands();
		showStatus("Initialization done");
	}

	private static void printError(Throwable t) {

		t.printStackTrace();
	}

	/**
	 * Main loop. The outer loop applies pending settings and sizes the buffers for the current
	 * sample rate and scan time; the inner loop handles one frame per pass: capture, decode to the
	 * grid, contrast and stabilization, synthesis, 8-bit encoding, file header, repaint and
	 * playback, then pause handling. restartRequested is checked between stages, so a settings
	 * change abandons the frame early. On quitting it calls shutdown, and any Throwable that
	 * escapes is only printed.
	 */
	public void run() {

		System.gc();
		try {

			Thread.sleep(100);
		} catch (Exception e) {
		}
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// synthesizeAudio uses frameCounter to choose the column it rebuilds, so counting starts
		// at 1.
		frameCounter = 1;
		try {

			imageGrid = new int[gridWidth][gridHeight];
			prevFrame = new int[gridWidth][gridHeight];
		} catch (java.lang.OutOfMemoryError e) {

			showError("Out of memory");
		}
		try {

			while (!quitting) {

				if (restartRequested) {

					restartRequested = false;
					showStatus("Restart " + pendingSetting);
					Thread.sleep(250);
					// Lets the playing sound finish, for at most about 10 seconds, and releases
					// the player before the settings change.
					stopAudio(true);
					// A camera released by the camera toggle is reopened here.
					if (videoPlayer == null) {

						startCamera();
					}
					if (pendingSetting.equals("defaults")) {

						resetSettings();
					}
					updateMenuCommands();
					// The sample buffer allocated below starts at zero, so a zeroed prevFrame
					// makes the first synthesis add every cell's full amplitude.
					for (int column = 0; column < gridWidth; ++column) {

						for (int row = 0; row < gridHeight; ++row) {

							prevFrame[column][row] = 0;
						}
					}
					// Pending values become live here, before the frequencies and buffers below
					// are sized from them.
					sampleRate = pendingSampleRate;
					audioMode = pendingAudioMode;
					channels = channelsSetting;
					scanTimeMs = pendingScanTimeMs;
					pendingSetting = "";
				}
				scaledFrequencies = new int[sampleRates.length];
				for (int row = 0; row < sampleRates.length; ++row) {

					scaledFrequencies[row] = (int) (sampleRates[row] / sampleRate);
				}
				// For example 22050 Hz and 500 ms give 22050 * 500 / 64 / 1000 = 172 samples per
				// column, 11008 in all.
				samplesPerColumn = (int) (sampleRate * scanTimeMs / gridWidth / 1000);
				try {

					// colorSoundSamples shares this array unless 4D audio gives it its own below.
					soundSamples = new int[samplesPerColumn * gridWidth];
					colorSoundSamples = soundSamples;
					// Allocated wherever Detect change can be chosen: the command turns it on at
					// once, before the restart that it requests.
					if (audioMode == 3 || directGraphics) {

						prevColorFrame = new int[gridWidth][gridHeight];
						prevColorSnapshot = new int[gridWidth][gridHeight];
					}
					if (audioMode == 3) {

						colorSoundSamples = new int[samplesPerColumn * gridWidth];
					}
					// One byte per sample and channel, since output is 8-bit.
					sampleBytes = new byte[channels * soundSamples.length];
					wavBytes = new byte[44 + channels * soundSamples.length];
				} catch (java.lang.OutOfMemoryError e) {

					showError("Out of memory");
				}
				while ((!quitting) && (!restartRequested)) {

					// Below about 100 kB of free memory, collect garbage and wait half a second
					// before capturing.
					if (Runtime.getRuntime().freeMemory() < 100 * 1000) {

						System.gc();
						try {

							Thread.sleep(500);
						} catch (Exception e) {
						}
					}
					// Help requested from the canvas is opened from this thread by replaying the
					// help command.
					if (helpRequested) {

						helpRequested = false;
						commandAction(helpCommand, canvas);
					}
					System.out.println("Visual sound " + frameCounter);
					// Start of the span that becomes captureDurationMs.
					long firstCaptureTime = System.currentTimeMillis();
					imageBytes = null;
					if (videoControl != null) {

						// Times the capture, any flash wait included, for the slow-capture check
						// below.
						long startFlash = System.currentTimeMillis();
						boolean success = false;
						if (flashOn) {

							try {

								Class.forName("javax.microedition.amms.control.camera.FlashControl");
								FlashControl fc = null;
								fc = (FlashControl) videoPlayer
										.getControl("javax.microedition.amms.control.camera.FlashControl");
								if (fc != null) {

									if (flashEnabled) {

										fc.setMode(FlashControl.FORCE);
										showStatus("Charging flash...");
										// Polls every 100 ms until the flash is charged; there is
										// no time limit.
										while (!fc.isFlashReady()) {

											Thread.sleep(100);
										}
										showStatus("");
									} else {

										showStatus("Flash disabled");
									}
									// Flash is forced only for this capture and switched off again
									// right after.
									success = captureSnapshot(false);
									fc.setMode(FlashControl.OFF);
								} else {

									throw new Exception("No flash");
								}
							} catch (Exception e) {

								// The notice appears only where the FlashControl class loads but
								// no usable control was obtained; the frame is still captured
								// without flash.
								if (flashSupported) {

									showStatus("Flash not supported");
								}
								success = captureSnapshot(false);
							}
						} else {

							success = captureSnapshot(false);
						}
						long endFlash = System.currentTimeMillis();
						// A capture that took more than 10 seconds while calibrated is false ends
						// in an error alert naming the settings path, and that alert stops the
						// application.
						if (success && (!calibrated) && (endFlash - startFlash) > 10000) {

							showError("Set Tools/Manager/The vOICe/Options/Suite settings/Multimedia/Ask first time");
						}
						// How much the canvas has shrunk since startup; shifts above 30 pixels,
						// and any shift on isSonyEricsson platforms, are ignored.
						offsetY = canvasHeight - canvas.getHeight();
						if (offsetY > 30) {

							offsetY = 0;
						}
						if (isSonyEricsson) {

							offsetY = 0;
						}
						if (offsetY != lastOffsetY) {

							lastOffsetY = offsetY;
							videoControl.setDisplayLocation(displayX, offsetY + lineHeight + displayYOffset);
						}
					}
					if (flashOn) {

						// speak the colour of the flash-lit frame even when muted
						flashOn = false;
						mutedBeforeBatch = muted;
						muted = false;
						muteRestorePending = true;
					}
					if (restartRequested) {

						break;
					}
					if (!midp2) {

						// BMP header: "BM" at offset 0, width at 18, height at
						// 22, bit depth read from bytes 27 and 28

						if (imageBytes == null) {

							throw new IllegalArgumentException("No image");
						}
						// The first two bytes must be the BMP signature.
						if (!"BM".equals(new String(imageBytes, 0, 2))) {

							throw new IllegalArgumentException("No BMP image");
						}
						// Only 8- and 24-bit images pass this check; decodeBmpGrid reads both.
						int bitDepth = (0xff & imageBytes[27 + 1]) + ((0xff & imageBytes[27]) << 8);
						if ((bitDepth != 8) && (bitDepth != 24)) {

							throw new IllegalArgumentException("Unsupported color depth: " + bitDepth + "bit");
						}
						// readIntLE decodes the little-endian width and height fields.
						int width = readIntLE(imageBytes, 18);
						int height = readIntLE(imageBytes, 22);
						if ((height < gridWidth) || (width < gridHeight)) {

							throw new IllegalArgumentException("Image too small");
						}
					}
					if (restartRequested) {

						break;
					}
					showStatus("Image processing");
					Thread.sleep(100);
					// MIDP-1 decodes the BMP bytes itself; MIDP-2 goes through Image decoding or
					// the direct graphics buffer.
					if (!midp2) {

						imageGrid = decodeBmpGrid(imageBytes);
					} else {

						imageGrid = decodeImage(imageBytes, rgbBuffer);
					}
					// Contrast is stretched before stabilize compares the grid with prevFrame,
					// which holds stretched values as well.
					adjustContrast(imageGrid);
					stabilize(imageGrid, prevFrame);
					if (midp2) {

						// 4D audio and Detect change need a second grid, decoded again from the
						// same snapshot bytes and stabilized against its own history.
						if ((audioMode == 3) || detectChange) {

							Thread.sleep(100);
							showStatus("Image processing");
							prevColorFrame = decodeImage(imageBytes, rgbBuffer);
							adjustContrast(prevColorFrame);
							stabilize(prevColorFrame, prevColorSnapshot);
						}
					}
					// Detect change replaces each cell with the absolute difference between the
					// two grids and keeps that difference in the second grid too.
					if (detectChange) {

						for (int column = 0; column < gridWidth; ++column) {

							for (int row = 0; row < gridHeight; ++row) {

								imageGrid[column][row] = Math.abs(prevColorFrame[column][row] - imageGrid[column][row]);
								prevColorFrame[column][row] = imageGrid[column][row];
							}
						}
					}
					if (restartRequested) {

						break;
					}
					// prevFrame must follow the grid whose sound is in soundSamples; in bat mode
					// it is copied even though no synthesis ran.
					if (batMode || synthesizeAudio(imageGrid, prevFrame, soundSamples)) {

						for (int column = 0; column < gridWidth; ++column) {

							System.arraycopy(imageGrid[column], 0, prevFrame[column], 0, gridHeight);
						}
					}
					// For 4D audio the right-channel buffer starts as a copy of the main sound and
					// the second grid's history is set to this frame's main grid, so the synthesis
					// below adds the difference and colorSoundSamples ends up as the sound of the
					// second grid.
					if (audioMode == 3) {

						for (int column = 0; column < gridWidth; ++column) {

							System.arraycopy(imageGrid[column], 0, prevColorSnapshot[column], 0, gridHeight);
						}
						System.arraycopy(soundSamples, 0, colorSoundSamples, 0, soundSamples.length);
					}
					if ((audioMode == 3) && synthesizeAudio(prevColorFrame, prevColorSnapshot, colorSoundSamples)) {

						for (int column = 0; column < gridWidth; ++column) {

							System.arraycopy(prevColorFrame[column], 0, prevColorSnapshot[column], 0, gridHeight);
						}
					}
					if (restartRequested) {

						break;
					}
					// Scales the accumulated samples to 8-bit bytes in sampleBytes, interleaving
					// two channels for stereo modes.
					encodeSamples();
					if (restartRequested) {

						break;
					}
					if (wavFormat) {

						try {

							// Canonical 44-byte WAV header: RIFF size of 36 plus the data, a
							// 16-byte PCM fmt chunk with format 1, channels, rate, byte rate,
							// block alignment and 8 bits per sample, then the data chunk. Each
							// char carries one header byte, and the 44-byte copy expects getBytes
							// to turn each into exactly one byte.
							StringBuffer wavBuff = new StringBuffer();
							wavBuff.append("RIFF");
							wavBuff.append(littleEndian32(44 - 8 + sampleBytes.length));
							wavBuff.append("WAVEfmt ");
							wavBuff.append(littleEndian32(16));
							wavBuff.append(littleEndian16(1));
							wavBuff.append(littleEndian16(channels));
							wavBuff.append(littleEndian32(sampleRate));
							wavBuff.append(littleEndian32(channels * sampleRate)); // byte rate
							// Block alignment: one byte per sample times the channel count.
							wavBuff.append(littleEndian16(channels));
							wavBuff.append(littleEndian16(8));
							StringBuffer dat = new StringBuffer(8);
							dat.append("data");
							dat.append(littleEndian32(sampleBytes.length));
							// dat holds the 8-byte header of the data chunk, appended after the
							// fmt chunk.
							byte[] waBytes = wavBuff.append((Object) dat).toString().getBytes();
							System.arraycopy(waBytes, 0, wavBytes, 0, 44);
							System.arraycopy(sampleBytes, 0, wavBytes, 44, sampleBytes.length);
						} catch (java.lang.OutOfMemoryError e) {

							showError("Out of memory");
						}
					} else {

						try {

							// 24-byte AU header: magic, data offset, data size, encoding 2 (8-bit
							// linear PCM), sample rate and channel count, all big-endian.
							StringBuffer wavBuff = new StringBuffer();
							wavBuff.append(".snd");
							wavBuff.append(bigEndian32(24)); // offset to
																// sound data
																// in bytes
							wavBuff.append(bigEndian32(sampleBytes.length));
							wavBuff.append(bigEndian32(2));
							wavBuff.append(bigEndian32(sampleRate));
							wavBuff.append(bigEndian32(channels)); // audio
																	// channels
							byte[] waBytes = wavBuff.toString().getBytes();
							System.arraycopy(waBytes, 0, wavBytes, 0, 24);
							System.arraycopy(sampleBytes, 0, wavBytes, 24, sampleBytes.length);
						} catch (java.lang.OutOfMemoryError e) {

							showError("Out of memory");
						}
					}
					if (restartRequested) {

						break;
					}
					// Measured up to the finished sound file, before drawing and playback.
					captureDurationMs = System.currentTimeMillis() - firstCaptureTime;
					redrawPending = false; // immediate repaint
					canvas.repaint(0, 0, canvasWidth, canvasHeight);
					canvas.serviceRepaints(); // frame before audio
					// Starts the sound only after the frame has been drawn.
					playFeedback();
					imageBytes = null;
					if (antiStutter) {

						// Waits out the whole playback, loops included: at 1000 ms and two loops,
						// 2000 ms.
						Thread.sleep(scanTimeMs * loopCount);
					}
					// The muted notice is shown once, on the frame where muting begins.
					if ((muted != lastMuted) && muted) {

						showStatus("Muted...");
					}
					lastMuted = muted;
					// While paused the loop redraws once, optionally releases the camera, and then
					// only polls every 250 ms at minimum priority.
					if (pausedScan) {

						redrawPending = false; // immediate repaint
						canvas.repaint(0, 0, canvasWidth, canvasHeight);
						canvas.serviceRepaints();
						if (stopCameraFlag) {

							stopCamera();
						}
						Thread.currentThread().setPriority(Thread.MIN_PRIORITY); // lower
																					// thread
																					// priority
																					// during
																					// pause
						while (pausedScan) {

							try {

								Thread.sleep(250);
							} catch (Exception e) {
							}
						}
						Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
						// Reopens a camera that was released during the pause.
						if (videoPlayer == null) {

							startCamera();
						}
						stopCameraFlag = false;
					}
					if (!muted) {

						try {

							// Keeps display light 0 at level 50 on each unmuted frame where the
							// com.nokia.mid.ui classes exist; elsewhere the probe fails quietly.
							Class.forName("com.nokia.mid.ui.DeviceControl");
							DeviceControl.setLights(0, 50);
						} catch (Error e) {
						} catch (Exception e) {
						}
					}
					if (!initialized) {

						initialized = true;
					}
					// The next frame rebuilds the next column from scratch in synthesizeAudio.
					++frameCounter;
				}
			}
			shutdown();
		} catch (Throwable t) {

			printError(t);
		}
	}

	/**
	 * Settings are saved before audio and camera are released, and the process then exits.
	 * Exit calls it and so does the main loop it ends: one at a time, so neither saves over the other.
	 */
	private synchronized void shutdown() {

		saveSettings();
		stopAudio(false);
		stopCamera();
		canvas = null;
		System.out.println("The vOICe finished");
		notifyDestroyed();
		System.exit(1);
	}

	/**
	 * Called by the host and by the Exit command: it marks the loops to end, releases a paused
	 * loop and shuts down at once, without waiting for run.
	 */
	public void destroyApp(boolean unconditional) {

		showStatus("Quitting...");
		pausedScan = false; // resume when quitting
		quitting = true;
		restartRequested = true; // hint to exit main loop quickly
		shutdown();
	}

	/**
	 * Takes one snapshot into imageBytes, first serving a pending save: JPEG at captureWidth x
	 * captureHeight (or at the still resolution chosen in startCamera), else PNG, each written
	 * through saveSnapshotFile. Without direct graphics a default snapshot is then taken for the
	 * sound. On failure imageBytes is cleared and false returned; startUpCall suppresses the
	 * alerts so the startup probe fails quietly.
	 */
	private boolean captureSnapshot(boolean startUpCall) {

		boolean success = false;
		try {

			if (saveRequested) {

				if (useJpegSnapshot) { // try to get JPEG output, if supported
										// by platform

					try {

						if (!cameraResolutionSet) {

							imageBytes = videoControl.getSnapshot("encoding=jpeg&width="
									+ Integer.toString(captureWidth) + "&height="
									+ Integer.toString(captureHeight));
						} else {

							imageBytes = videoControl.getSnapshot("encoding=jpeg");
						}
						saveSnapshotFile(".jpg");
						saveRequested = false;
					} catch (SecurityException e) {

						saveRequested = false;
					} catch (Exception e) {

						// Any other JPEG failure disables JPEG for the session and leaves the
						// request to the PNG attempt below.
						useJpegSnapshot = false;
					}
				}
				if (saveRequested && (!useJpegSnapshot)) { // try PNG output
															// next

					try {

						if (!cameraResolutionSet) {

							imageBytes = videoControl.getSnapshot("width="
									+ Integer.toString(captureWidth) + "&height="
									+ Integer.toString(captureHeight));
						} else {

							imageBytes = videoControl.getSnapshot(null);
						}
						saveSnapshotFile(".png");
						saveRequested = false;
					} catch (SecurityException e) {

						saveRequested = false;
					} catch (Exception e) {

						// A refused size falls back to 640 x 480 for later requests; this one
						// continues with the default snapshot below.
						captureWidth = 640;
						captureHeight = 480; // fall back to VGA
					}
				}
			}
			// With direct graphics no snapshot is needed for the sound, unless a save is still
			// pending.
			if (!directGraphics || saveRequested) {

				imageBytes = videoControl.getSnapshot(null); // default
																// resolution
																// snapshot
			}
			// Last resort for a save: the default snapshot is written as PNG.
			if (saveRequested) {

				saveSnapshotFile(".png");
				saveRequested = false;
			}
			success = true;
		} catch (SecurityException e1) {

			imageBytes = null;
			if (!startUpCall) {

				showError("Permission is required");
			}
		} catch (Exception e2) {

			imageBytes = null;
			if (!startUpCall) {

				if (!cameraErrorShown) {

					showWarning("Capture failed: not supported or other camera app active");
				}
				cameraErrorShown = true;
			}
		} catch (Error e) {

			imageBytes = null;
		}
		// A save request lasts one frame, whether or not it succeeded.
		saveRequested = false;
		return success;
	}

	/**
	 * Tracks only the current audio player: end of media releases the wait in stopAudio, while an
	 * error or a lost device drops the player so that the next playback creates a new one.
	 */
	public void playerUpdate(Player player, String event, Object data) {

		if (player == audioPlayer) {

			if (event == PlayerListener.ERROR) {

				showStatus("Audio error");
				audioPlayer = null;
			}
			if (event == PlayerListener.END_OF_MEDIA) {

				audioEnded = true;
			}
			if (event == PlayerListener.DEVICE_UNAVAILABLE) {

				showStatus("Audio device not available");
				audioPlayer = null;
			}
		}
	}

	/**
	 * Stops and releases the audio player. With startLoop true it first waits in 100 ms steps for
	 * END_OF_MEDIA, giving up after 100 steps (about 10 seconds) with a hang notice. A failure
	 * still leaves no player and audioEnded true, so later waits do not block.
	 */
	private void stopAudio(boolean startLoop) {

		int t = 0;
		try {

			if (audioPlayer != null) {

				if (startLoop) {

					// wait for the current sound to end, at most about 10 s
					while (!audioEnded) {

						Thread.sleep(100);
						++t;
						if (t == 100) {

							showStatus("Audio hangs!");
							audioEnded = true;
						}
					}
				}
				volumeControl = null;
				audioPlayer.stop();
				audioPlayer.removePlayerListener(this);
				audioPlayer.close();
				audioPlayer = null;
			}
		} catch (Exception e) {

			audioEnded = true;
			audioPlayer = null;
		}
	}

	/**
	 * Plays a bundled WAV resource once the previous sound has ended; since every call waits,
	 * consecutive calls speak their clips one after another. A muted call returns at once, and
	 * with speech off it only sleeps a second. Returns false only when the player setup threw.
	 */
	private boolean playSound(String wavFileName) {

		try {

			stopAudio(true);
			if (muted) {

				return true;
			}
			// Clips are resources packaged with the application, looked up by absolute path.
			InputStream inputStream = this.getClass().getResourceAsStream(wavFileName);
			if (speechEnabled) {

				audioPlayer = Manager.createPlayer(inputStream, "audio/x-wav");
				if (audioPlayer == null) {

					throw new MediaException("Audio player failed");
				}
				audioPlayer.addPlayerListener(this);
				audioPlayer.realize();
				audioPlayer.prefetch();
				volumeControl = (VolumeControl) audioPlayer.getControl("VolumeControl");
				// The bat volume applies only when bat mode was also on for the previous sound.
				if (muted) {

					volumeControl.setLevel(0);
				} else if (batMode && prevBatSoundMode) {

					volumeControl.setLevel(batteryLevel);
				} else {

					volumeControl.setLevel(volumeLevel);
				}
				prevBatSoundMode = batMode;
				audioEnded = false;
				audioPlayer.start();
			} else {

				try {

					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
			return true;
		} catch (Exception e) {

			showStatus("Could not play audio sample");
			return false;
		}
	}

	/**
	 * Runs after the frame is drawn: announces a change of video polarity, speaks or shows color
	 * names or the active filter, steps the analyzer, plays the bat sound in bat mode, and
	 * otherwise plays the frame's sound file, looping it when processing lags. A player that
	 * rejects the format flips wavFormat for the next frame.
	 */
	private void playFeedback() {

		boolean soundStarted = false;
		// The cue plays once, when negativeVideo differs from the state last announced.
		if (negativeVideo != negativeApplied) {

			if (negativeVideo) {

				soundStarted = playSound("/negative.wav");
			} else {

				soundStarted = playSound("/positive.wav");
			}
			if (soundStarted) {

				negativeApplied = negativeVideo;
				// Takes a second off the measured frame time after a cue; loopCount and the CPU
				// figure are derived from it.
				if (captureDurationMs > 1000) {

					captureDurationMs -= 1000;
				}
			}
		}
		// Color names, or a flash frame, speak the centre color; otherwise a single-hue filter has
		// its name spoken once per change.
		if ((sayColorMode > 0) || muteRestorePending) {

			classifyColor(avgRed, avgGreen, avgBlue);
			speakColorName(avgRed, avgGreen, avgBlue, detectedColor, colorShift);
		} else if ((sayColorMode == 0) && (colorFilter != 8) && (colorFilter != 7)) {

			if (colorFilter != lastColorFilter) {

				// Grey 128 values keep the dark and light prefixes out of the spoken filter name.
				speakColorName(128, 128, 128, colorFilter, 0);
			}
			lastColorFilter = colorFilter;

			// in analyzer mode, step through the hues
			if (analyzeIndex != -1) {

				// Cycles the filter through the seven hues 0..6, one per frame.
				++analyzeIndex;
				if (analyzeIndex > 6) {

					analyzeIndex = 0;
				}
				colorFilter = analyzeIndex;
			}
		}
		if ((sayColorMode == 0) && (colorFilter == 8)) {

			if (midp2) {

				canvas.setTitle("The vOICe");
			}
		}
		if (batMode) {

			if (batSoundVariant) {

				playSound("/bat16khz2.wav");
			} else {

				playSound("/bat16khz1.wav");
			}
			// Pads the bat cycle to the scan time with 210 ms allowed for the clip: at 1000 ms the
			// loop sleeps 790 ms.
			if (scanTimeMs > 210) {

				try {

					Thread.sleep(scanTimeMs - 210);
				} catch (Exception e) {
				}
			}
		}
		if ((!batMode) && (sayColorMode != 2)) {

			// loop the sound while processing lags behind, at most twice
			loopCount = 1 + (int) (((captureDurationMs > scanTimeMs) ? captureDurationMs - scanTimeMs : 0L)
					/ scanTimeMs);
			// At a 1000 ms scan, 1500 ms of processing gives 1 + 500 / 1000 = 1 play, 2500 ms
			// gives 1 + 1500 / 1000 = 2, and anything slower is capped at 2.
			if (loopCount > 2) {

				loopCount = 2;
			}
			if (speechEnabled) {

				if (loopCount > 1) {

					showStatus("Looping " + loopCount + " times");
				} else {

					showStatus("Visual sound " + frameCounter);
				}
			}
			try {

				// The previous frame's sound has to end first, so frames never overlap.
				stopAudio(true);
				if (muted) {

					return;
				}
				// The whole wavBytes array is the stream, header included.
				ByteArrayInputStream bais = new ByteArrayInputStream(wavBytes);
				if (wavFormat) {

					audioPlayer = Manager.createPlayer(bais, "audio/x-wav");
				} else {

					audioPlayer = Manager.createPlayer(bais, "audio/au");
				}
				audioPlayer.addPlayerListener(this);
				audioPlayer.realize();
				audioPlayer.prefetch();
				volumeControl = (VolumeControl) audioPlayer.getControl("VolumeControl");
				if (muted) {

					volumeControl.setLevel(0);
				} else if (batMode && prevBatSoundMode) {

					volumeControl.setLevel(batteryLevel);
				} else {

					volumeControl.setLevel(volumeLevel);
				}
				prevBatSoundMode = batMode;
				audioActive = true;
				// Plays the same file loopCount times.
				audioPlayer.setLoopCount(loopCount);
				audioEnded = false;
				audioPlayer.start();
			} catch (Exception e) {

				// The container is switched for the next frame; this frame stays silent.
				showStatus("Unsupported audio");
				wavFormat = !wavFormat;
				if (wavFormat) {

					showStatus("Now try WAV format");
				} else {

					showStatus("Now try AU format");
				}
			}
		}
	}

	/**
	 * Starts or stops the preview, doing nothing until both the player and VideoControl exist.
	 * Starting also reclaims command handling, shows the canvas, sizes the video to the grid and
	 * places it below the status line.
	 */
	private void setCameraRunning(boolean startOrStop) throws MediaException {

		if (videoPlayer == null || videoControl == null) {

			return;
		}
		if (startOrStop) {

			canvas.setCommandListener(this);
			// Made current only when it is not: MicroEmulator answers setCurrent of the current
			// canvas with a late hideNotify, which would pause the scan.
			if (display.getCurrent() != canvas) {

				display.setCurrent(canvas);
			}
			videoPlayer.start();
			videoControl.setVisible(true);
			videoControl.setDisplaySize(gridWidth, gridHeight);
			videoControl.setDisplayLocation(displayX, offsetY + lineHeight + displayYOffset);
		} else {

			videoControl.setVisible(false);
			videoPlayer.stop();
		}
	}

	/**
	 * Reads a little-endian 32-bit int: bytes 0x40, 0x01, 0, 0 give 320.
	 */
	private static int readIntLE(byte[] b, int offset) {

		return (0xff & b[offset++]) + ((0xff & b[offset++]) << 8) + ((0xff & b[offset++]) << 16)
				+ ((0xff & b[offset]) << 24);
	}

	/**
	 * Decodes a BMP snapshot with an 8-bit palette or 24-bit pixels into a gridWidth x gridHeight
	 * brightness grid, stretching the bitmap onto the grid. Along the way it applies negative
	 * video, side masking, white-balance calibration or renormalization and the color filter, and
	 * it leaves the average centre color in avgRed, avgGreen and avgBlue. An allocation failure
	 * raises the error alert, which stops the application.
	 */
	private int[][] decodeBmpGrid(byte[] bmpimage) {

		int gray, column, row, columnOff, rowOff, colorIndex, colorValue;
		int[][] gridData = null;
		int r, g, b;
		int sumR = 0;
		int sumG = 0;
		int sumB = 0;
		int halfGridWidth = gridWidth >> 1;
		int halfGridHeight = gridHeight >> 1;
		int grangeSize = gridHeight * gridWidth;
		int[] rgbData = null;
		// A pending calibration takes effect for exactly this frame; calibrating is cleared before
		// returning.
		if (calibrateNext) {

			calibrating = true;
			calibrateNext = false;
		}
		// offset 10: pixel data offset, 18: width, 22: height,
		// 50: number of palette colors, 54: palette
		int width = readIntLE(bmpimage, 18);
		int height = readIntLE(bmpimage, 22);
		int dataOffset = readIntLE(bmpimage, 10);
		int numColors = readIntLE(bmpimage, 50);
		int bitDepth = 0xff & bmpimage[28]; // offset 28: bits per pixel
		int palIndex, palOffset;
		int[] redPattern = null;
		int[] greenPattern = null;
		int[] bluePattern = null;
		// A count of 0 is taken as a full 256-entry palette.
		if (numColors == 0) {

			numColors = 256;
		}
		try {

			redPattern = new int[numColors];
			greenPattern = new int[numColors];
			bluePattern = new int[numColors];
		} catch (java.lang.OutOfMemoryError e) {

			showError("Out of memory");
		}
		for (palIndex = 0; palIndex < numColors; ++palIndex) {

			// Palette entries are 4 bytes each, starting at offset 54.
			palOffset = 54 + palIndex * 4;
			// palette order is blue, green, red
			b = 0xff & bmpimage[palOffset++];
			g = 0xff & bmpimage[palOffset++];
			r = 0xff & bmpimage[palOffset++];
			redPattern[palIndex] = r;
			greenPattern[palIndex] = g;
			bluePattern[palIndex] = b;
		}
		try {

			// Holds the original pixels at their bitmap positions for the centre-color average
			// below.
			rgbData = new int[width * height];
		} catch (java.lang.OutOfMemoryError e) {

			showError("Out of memory");
		}
		if (snapshotEncoding != null) {

			if ((width != gridWidth) || (height != gridHeight)) {

				showStatus("W x H = " + width + " x " + height);
				snapshotEncoding = null;
			}
		}
		try {

			gridData = new int[gridWidth][gridHeight];
		} catch (java.lang.OutOfMemoryError e) {

			showError("Out of memory");
		}
		if (calibrating) {

			try {

				colorBuffer = new int[gridWidth][gridHeight];
			} catch (java.lang.OutOfMemoryError e) {

				showError("Out of memory");
			}
		}
		avgRed = avgGreen = avgBlue = 0;
		for (column = 0; column < gridWidth; ++column) {

			// stretch given bitmap over the desired fixed grid
			columnOff = (width - 1) * column / (gridWidth - 1);
			for (row = 0; row < gridHeight; ++row) {

				// For a 120-row bitmap, grid row 32 maps to 119 * 32 / 63 = 60.
				rowOff = (height - 1) * row / (gridHeight - 1);
				if (bitDepth == 24) {

					// blue, green, red bytes; each row is padded to a multiple of 4 bytes
					colorIndex = dataOffset + rowOff * ((3 * width + 3) & ~3) + 3 * columnOff;
					b = 0xff & bmpimage[colorIndex];
					g = 0xff & bmpimage[colorIndex + 1];
					r = 0xff & bmpimage[colorIndex + 2];
				} else {

					// 8 bit index color
					colorIndex = 0xff & bmpimage[dataOffset + rowOff * width + columnOff];
					r = redPattern[colorIndex];
					g = greenPattern[colorIndex];
					b = bluePattern[colorIndex];
				}
				// rgbData keeps the raw color, before inversion or masking.
				rgbData[rowOff * width + columnOff] = (r << 16) + (g << 8) + b;
				if (negativeVideo) {

					r = 255 - r;
					g = 255 - g;
					b = 255 - b;
				}
				if (hideMiddle) {

					if ((column < gridWidth / 4) || (column > 3 * gridWidth / 4)) {

						r = g = b = 128;
					}
				}
				gray = (r * 306 + g * 601 + b * 117) >> 10; // rec601 luma
				// In the calibration frame raw sums are collected and colors stored unchanged for
				// the scaling pass below.
				if (calibrating) {

					sumR += r;
					sumG += g;
					sumB += b;
					colorBuffer[column][row] = (r << 16) + (g << 8) + b;
				} else if (colorBuffer != null) {

					// renormalize to calibrated values
					if ((whiteScaleR > 0) && (whiteScaleR != (1 << 16))) {

						// With whiteScaleR at 32640 a red of 100 becomes 100 * 65536 / 32640 =
						// 200; results above 255 clip.
						r = (r << 16) / whiteScaleR;
						if (r > 255) {

							r = 255;
						}
					}
					if ((whiteScaleG > 0) && (whiteScaleG != (1 << 16))) {

						g = (g << 16) / whiteScaleG;
						if (g > 255) {

							g = 255;
						}
					}
					if ((whiteScaleB > 0) && (whiteScaleB != (1 << 16))) {

						b = (b << 16) / whiteScaleB;
						if (b > 255) {

							b = 255;
						}
					}
					colorBuffer[column][row] = (r << 16) + (g << 8) + b;
					gray = (r * 306 + g * 601 + b * 117) >> 10;
				}
				gridData[column][row] = gray;
				// The skin filter keeps only pixels classified as skin and drops all others to 0.
				if (colorFilter == 7) {

					if (colorFilter != classifyColor(r, g, b)) {

						gridData[column][row] = 0;
					}
				} else if (colorFilter != 8) {

					// neighbouring hues leaning towards the filter hue are
					// kept at half brightness
					int nextHue = colorFilter + 1;
					if (nextHue > 6) {

						nextHue = 0;
					}
					int previousHue = colorFilter - 1;
					if (previousHue < 0) {

						previousHue = 6;
					}
					// For a green filter (3), a yellow pixel (2) leaning up the wheel toward green
					// keeps half its brightness, as does a cyan pixel (4) leaning down toward
					// green; any other hue goes dark.
					int classifiedHue = classifyColor(r, g, b);
					if ((classifiedHue == nextHue) && (colorShift < 0)) {

						gridData[column][row] = gridData[column][row] >> 1;
					} else if ((classifiedHue == previousHue) && (colorShift > 0)) {

						gridData[column][row] = gridData[column][row] >> 1;
					} else if (colorFilter != classifiedHue) {

						gridData[column][row] = 0;
					}
				}
			}
		}
		// Each channel is scaled so that its frame average maps to 255, the clipped maxima are
		// found, and each divisor becomes maximum times average: an average red of 128 whose
		// scaled maximum clips at 255 gives whiteScaleR = 255 * 128 = 32640.
		if (calibrating) {

			int maxR = 0;
			int maxG = 0;
			int maxB = 0;
			// scale each channel by its average
			for (column = 0; column < gridWidth; ++column) {

				for (row = 0; row < gridHeight; ++row) {

					r = (colorBuffer[column][row] >> 16) & 255;
					g = (colorBuffer[column][row] >> 8) & 255;
					b = colorBuffer[column][row] & 255;
					if (sumR > 0) {

						// Scales r by 255 over the channel's frame average, sumR / grangeSize.
						r = (255 * r * grangeSize) / sumR;
					}
					if (r > 255) {

						r = 255;
					}
					if (sumG > 0) {

						g = (255 * g * grangeSize) / sumG;
					}
					if (g > 255) {

						g = 255;
					}
					if (sumB > 0) {

						b = (255 * b * grangeSize) / sumB;
					}
					if (b > 255) {

						b = 255;
					}
					colorBuffer[column][row] = (r << 16) + (g << 8) + b;
				}
			}
			// and find the channel maxima
			for (column = 0; column < gridWidth; ++column) {

				for (row = 0; row < gridHeight; ++row) {

					r = (colorBuffer[column][row] >> 16) & 255;
					g = (colorBuffer[column][row] >> 8) & 255;
					b = colorBuffer[column][row] & 255;
					if (r > maxR) {

						maxR = r;
					}
					if (g > maxG) {

						maxG = g;
					}
					if (b > maxB) {

						maxB = b;
					}
				}
			}
			if (maxR > 0) {

				whiteScaleR = ((maxR * sumR) / grangeSize);
			}
			if (maxG > 0) {

				whiteScaleG = ((maxG * sumG) / grangeSize);
			}
			if (maxB > 0) {

				whiteScaleB = ((maxB * sumB) / grangeSize);
			}
		}
		// average color of the 3 x 3 center of the view
		avgRed = avgGreen = avgBlue = 0;
		// Columns and rows 31..33 for a 64 x 64 grid.
		for (column = halfGridWidth - 1; column < halfGridWidth + 2; ++column) {

			if (snapshotEncoding == null) {

				columnOff = (width - 1) * column / (gridWidth - 1);
			} else {

				columnOff = column;
			}
			for (row = halfGridHeight - 1; row < halfGridHeight + 2; ++row) {

				// After calibration the renormalized colors in colorBuffer are averaged; otherwise
				// the raw bitmap colors are.
				if ((!calibrating) && (colorBuffer != null)) {

					r = (colorBuffer[column][row] >> 16) & 255;
					g = (colorBuffer[column][row] >> 8) & 255;
					b = colorBuffer[column][row] & 255;
				} else {

					if (snapshotEncoding == null) {

						// BMP rows are stored bottom-up, as the grid rows are, so no flip.
						rowOff = (height - 1) * row / (gridHeight - 1);
					} else {

						rowOff = row;
					}
					colorValue = rgbData[rowOff * width + columnOff];
					r = (colorValue >> 16) & 255;
					g = (colorValue >> 8) & 255;
					b = colorValue & 255;
				}
				avgRed += r;
				avgGreen += g;
				avgBlue += b;
			}
		}
		avgRed /= 9;
		avgGreen /= 9;
		avgBlue /= 9;
		if (negativeVideo) {

			avgRed = 255 - avgRed;
			avgGreen = 255 - avgGreen;
			avgBlue = 255 - avgBlue;
		}
		calibrating = false;
		return gridData;
	}

	/**
	 * Same job as decodeBmpGrid on MIDP-2: pixels come from the direct graphics buffer or from
	 * decoding the snapshot bytes with Image, falling back to a bundled PNG when there are none.
	 * It flips rows so row 0 is the bottom, applies the view rotation, and filters by hue, halving
	 * pixels of the filter hue that lean toward a neighbour.
	 */
	private int[][] decodeImage(byte[] imageBytes, int[] directPixels) {

		int gray, column, row, columnOff, rowOff;
		int[][] gridData = null;
		int r, g, b;
		int sumR = 0;
		int sumG = 0;
		int sumB = 0;
		int halfGridWidth = gridWidth >> 1;
		int halfGridHeight = gridHeight >> 1;
		int grangeSize = gridHeight * gridWidth;
		int[] rgbData = null;
		int colorValue = 0;
		int width, height;
		if (calibrateNext) {

			calibrating = true;
			calibrateNext = false;
		}
		// The buffer is read as gridHeight pixels wide and gridWidth tall.
		if (directGraphics) {

			// pixels come from the caller's buffer
			width = gridHeight;
			height = gridWidth;
			try {

				int[] scratch = new int[width * height];
				rgbData = directPixels;
			} catch (java.lang.OutOfMemoryError e) {

				showError("Out of memory");
			}
		} else {

			Image image = null;
			if (imageBytes != null) {

				try {

					image = Image.createImage(imageBytes, 0, imageBytes.length);
				} catch (java.lang.OutOfMemoryError e) {

					showError("Out of memory");
				}
			} else {

				try {

					// Used only when capture gave no bytes.
					image = Image.createImage("/winkever.png");
				} catch (IOException e) {
				}
			}
			width = image.getWidth();
			height = image.getHeight();
			try {

				rgbData = new int[width * height];
			} catch (java.lang.OutOfMemoryError e) {

				showError("Out of memory");
			}
			if (snapshotEncoding != null) {

				if ((width != gridWidth) || (height != gridHeight)) {

					showStatus("W x H = " + width + " x " + height);
					snapshotEncoding = null;
				}
			}
			// getRGB fills rgbData with packed ARGB ints, row by row from the top.
			image.getRGB(rgbData, 0, width, 0, 0, width, height);
		}
		try {

			gridData = new int[gridWidth][gridHeight];
		} catch (java.lang.OutOfMemoryError e) {

			showError("Out of memory");
		}
		if (calibrating) {

			try {

				colorBuffer = new int[gridWidth][gridHeight];
			} catch (java.lang.OutOfMemoryError e) {

				showError("Out of memory");
			}
		}
		avgRed = avgGreen = avgBlue = 0;
		for (column = 0; column < gridWidth; ++column) {

			// A grid-sized image is read cell for cell; otherwise it is stretched onto the grid.
			if (snapshotEncoding == null) {

				// stretch given bitmap over the desired fixed grid
				columnOff = (width - 1) * column / (gridWidth - 1);
			} else {

				columnOff = column;
			}
			for (row = 0; row < gridHeight; ++row) {

				if (snapshotEncoding == null) {

					// Image rows run top-down, so the row is flipped to put grid row 0 at the
					// bottom.
					rowOff = (height - 1) * row / (gridHeight - 1);
					rowOff = height - 1 - rowOff;
				} else {

					rowOff = gridHeight - 1 - row;
				}
				// view rotation swaps the image axes
				if (rotationDeg == -90) {

					// -90 swaps the axes: grid row r reads image column r and grid column c reads
					// image row c.
					if (snapshotEncoding == null) {

						columnOff = (width - 1) * row / (gridHeight - 1);
						rowOff = (height - 1) * column / (gridWidth - 1);
					} else {

						columnOff = row;
						rowOff = column;
					}
				}
				// +90 swaps the axes and mirrors both, reading from the opposite corner.
				if (rotationDeg == 90) {

					if (snapshotEncoding == null) {

						columnOff = width - 1 - (width - 1) * row / (gridHeight - 1);
						rowOff = height - 1 - (height - 1) * column / (gridWidth - 1);
					} else {

						columnOff = gridHeight - 1 - row;
						rowOff = gridWidth - 1 - column;
					}
				}
				colorValue = rgbData[rowOff * width + columnOff];
				r = (colorValue >> 16) & 255;
				g = (colorValue >> 8) & 255;
				b = (colorValue) & 255;
				if (negativeVideo) {

					r = 255 - r;
					g = 255 - g;
					b = 255 - b;
				}
				if (hideMiddle) {

					if ((column < gridWidth / 4) || (column > 3 * gridWidth / 4)) {

						r = g = b = 128;
					}
				}
				gray = (r * 306 + g * 601 + b * 117) >> 10;
				if (calibrating) {

					sumR += r;
					sumG += g;
					sumB += b;
					colorBuffer[column][row] = (r << 16) + (g << 8) + b;
				} else if (colorBuffer != null) {

					// renormalize to calibrated colors
					if ((whiteScaleR > 0) && (whiteScaleR != (1 << 16))) {

						r = (r << 16) / whiteScaleR;
						if (r > 255) {

							r = 255;
						}
					}
					if ((whiteScaleG > 0) && (whiteScaleG != (1 << 16))) {

						g = (g << 16) / whiteScaleG;
						if (g > 255) {

							g = 255;
						}
					}
					if ((whiteScaleB > 0) && (whiteScaleB != (1 << 16))) {

						b = (b << 16) / whiteScaleB;
						if (b > 255) {

							b = 255;
						}
					}
					colorBuffer[column][row] = (r << 16) + (g << 8) + b;
					gray = (r * 306 + g * 601 + b * 117) >> 10; // update
				}
				gridData[column][row] = gray; // grayscale image value
				// Pixels of another hue are dropped; pixels of the filter hue that lean toward a
				// neighbour keep half their brightness.
				if (colorFilter != 8) {

					if (colorFilter != classifyColor(r, g, b)) {

						gridData[column][row] = 0;
					} else if (colorShift != 0) {

						gridData[column][row] = gridData[column][row] >> 1;
					}
				}
			}
		}
		// Same calibration pass as in decodeBmpGrid.
		if (calibrating) {

			int maxR = 0;
			int maxG = 0;
			int maxB = 0;
			// scale each channel by its average
			for (column = 0; column < gridWidth; ++column) {

				for (row = 0; row < gridHeight; ++row) {

					r = (colorBuffer[column][row] >> 16) & 255;
					g = (colorBuffer[column][row] >> 8) & 255;
					b = colorBuffer[column][row] & 255;
					if (sumR > 0) {

						r = (255 * r * grangeSize) / sumR;
					}
					if (r > 255) {

						r = 255;
					}
					if (sumG > 0) {

						g = (255 * g * grangeSize) / sumG;
					}
					if (g > 255) {

						g = 255;
					}
					if (sumB > 0) {

						b = (255 * b * grangeSize) / sumB;
					}
					if (b > 255) {

						b = 255;
					}
					colorBuffer[column][row] = (r << 16) + (g << 8) + b;
				}
			}
			// and find the channel maxima
			for (column = 0; column < gridWidth; ++column) {

				for (row = 0; row < gridHeight; ++row) {

					r = (colorBuffer[column][row] >> 16) & 255;
					if (r > maxR) {

						maxR = r;
					}
					g = (colorBuffer[column][row] >> 8) & 255;
					if (g > maxG) {

						maxG = g;
					}
					b = colorBuffer[column][row] & 255;
					if (b > maxB) {

						maxB = b;
					}
				}
			}
			if (maxR > 0) {

				whiteScaleR = ((maxR * sumR) / grangeSize);
			}
			if (maxG > 0) {

				whiteScaleG = ((maxG * sumG) / grangeSize);
			}
			if (maxB > 0) {

				whiteScaleB = ((maxB * sumB) / grangeSize);
			}
		}
		// average color of the 3 x 3 center of the view
		avgRed = avgGreen = avgBlue = 0;
		for (column = halfGridWidth - 1; column < halfGridWidth + 2; ++column) {

			if (snapshotEncoding == null) {

				columnOff = (width - 1) * column / (gridWidth - 1);
			} else {

				columnOff = column;
			}
			for (row = halfGridHeight - 1; row < halfGridHeight + 2; ++row) {

				if ((!calibrating) && (colorBuffer != null)) {

					r = (colorBuffer[column][row] >> 16) & 255;
					g = (colorBuffer[column][row] >> 8) & 255;
					b = colorBuffer[column][row] & 255;
				} else {

					if (snapshotEncoding == null) {

						rowOff = (height - 1) * row / (gridHeight - 1);
						rowOff = height - 1 - rowOff;
					} else {

						rowOff = row;
					}
					colorValue = rgbData[rowOff * width + columnOff];
					r = (colorValue >> 16) & 255;
					g = (colorValue >> 8) & 255;
					b = colorValue & 255;
				}
				avgRed += r;
				avgGreen += g;
				avgBlue += b;
			}
		}
		avgRed /= 9;
		avgGreen /= 9;
		avgBlue /= 9;
		if (negativeVideo) {

			avgRed = 255 - avgRed;
			avgGreen = 255 - avgGreen;
			avgBlue = 255 - avgBlue;
		}
		calibrating = false;
		return gridData;
	}

	/**
	 * Stretches each cell away from the frame mean by contrastLevel and clips to 0..255: with mean
	 * 100 and level 3, 150 becomes 150 + 3 * 50 = 300, clipped to 255, and 80 becomes 80 - 60 =
	 * 20. It also notes in quite whether every input cell was 0.
	 */
	private static void adjustContrast(int[][] gridData) {

		int column, row, gray, average;
		boolean quite;
		int sum = 0;
		quite = true;
		for (column = 0; column < gridWidth; ++column) {

			int[] gridRow = gridData[column];
			for (row = 0; row < gridHeight; ++row) {

				sum += gridRow[row];
			}
		}
		average = sum / (gridWidth * gridHeight);
		for (column = 0; column < gridWidth; ++column) {

			int[] gridRow = gridData[column];
			for (row = 0; row < gridHeight; ++row) {

				gray = gridRow[row];
				if (gray != 0) {

					quite = false;
				}
				gray = gray + contrastLevel * (gray - average);
				if (gray > 255) {

					gray = 255;
				}
				if (gray < 0) {

					gray = 0;
				}
				gridRow[row] = gray;
			}
		}
		// an all-black first frame on Nokia disables direct graphics capture
		if (isNokia) {

			if ((!silenceChecked) && quite) {

				directGraphics = false;
			}
		}
		// From here on the black-frame test is skipped.
		silenceChecked = true;
	}

	/**
	 * Cells within 15 of their previous value take the previous value, so small sensor noise
	 * changes no sound: with 100 before, 110 stays 100 and 116 becomes 116.
	 */
	private static void stabilize(int[][] frame, int[][] prevFrame) {

		int column, row, difference;
		for (column = 0; column < gridWidth; ++column) {

			int[] frameRow = frame[column];
			int[] prevFrameRow = prevFrame[column];
			for (row = 0; row < gridHeight; ++row) {

				difference = frameRow[row] - prevFrameRow[row];
				if (difference < 0) {

					difference = -difference;
				}
				if (difference < 16) {

					frameRow[row] = prevFrameRow[row]; // freeze at previously
														// processed image
														// brightness value
				}
			}
		}
	}

	/**
	 * Adds the frame's sound into soundSamples column by column: each row contributes a sine at
	 * its own phase step, weighted by gammaTable of the cell brightness. A row's waveform in a
	 * column depends only on the column and row, so adding the difference of the new and old
	 * weights turns the old sound into the new one. Returns false, leaving the samples alone, in
	 * bat mode, color-names-only mode or when muted.
	 */
	private static boolean synthesizeAudio(int[][] frame, int[][] prevFrame, int[] soundSamples) {

		if ((!batMode) && (sayColorMode != 2) && (!muted)) {

			int column, row, startIndex, endIndex, n;
			int frequency, phase, amplitude;
			for (column = 0; column < gridWidth; ++column) {

				int[] frameRow = frame[column];
				int[] prevFrameRow = prevFrame[column];
				// Each column owns samplesPerColumn consecutive samples: at 250 per column, column
				// 2 covers 500..749.
				startIndex = column * samplesPerColumn;
				endIndex = startIndex + samplesPerColumn;
				// one column per frame is rebuilt from scratch, the others
				// only add the change since the previous frame
				boolean fixedAmplitude = ((frameCounter % gridWidth) == column);
				if (fixedAmplitude) {

					for (n = startIndex; n < startIndex + samplesPerColumn; ++n) {

						soundSamples[n] = 0;
					}
				}
				for (row = 0; row < gridHeight; ++row) {

					// Phase steps are in 1/65536 of a sine table entry.
					frequency = scaledFrequencies[row] << 8;
					// The start phase depends on the row and the column's first sample, never on
					// the frame, so a cell always yields the same waveform. int overflow does no
					// harm, since only bits 16..23 are read.
					phase = (randomTable[row] << 16) + startIndex * frequency;
					if (fixedAmplitude) {

						// Weights up to 4096 times sine values up to 256 stay near one million per
						// row, so 64 rows fit in an int.
						amplitude = gammaTable[frameRow[row]];
					} else {

						amplitude = gammaTable[frameRow[row]] - gammaTable[prevFrameRow[row]];
					}
					// Unchanged cells, common after stabilize, cost no work.
					if (amplitude != 0) {

						for (n = startIndex; n < endIndex; ++n) {

							phase += frequency;
							soundSamples[n] += sineTable[(phase >> 16) & 0xff] * amplitude;
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Converts the int sample accumulators to 8-bit samples in sampleBytes. The range of the
	 * buffers sets the gain, which never falls below peakRange. In stereo the left channel reads
	 * the main buffer and the right the 4D buffer (the same array otherwise), each resampled at a
	 * slightly skewed time and faded across the scan; mono output gets a short noise burst at its
	 * start. Nothing is written in bat or color-names-only mode.
	 */
	private static void encodeSamples() {

		int[] monoSoundSamples = soundSamples;
		int[] colorMonoSoundSamples;
		if (audioMode == 3) {

			colorMonoSoundSamples = colorSoundSamples;
		} else {

			colorMonoSoundSamples = soundSamples;
		}
		if ((!batMode) && (sayColorMode != 2)) {

			// scale to 8 bit samples
			int maxSample = Integer.MIN_VALUE;
			int minSample = Integer.MAX_VALUE;
			for (int n = 0; n < monoSoundSamples.length; ++n) {

				if (maxSample < monoSoundSamples[n]) {

					maxSample = monoSoundSamples[n];
				}
				if (minSample > monoSoundSamples[n]) {

					minSample = monoSoundSamples[n];
				}
			}
			// For 4D audio both buffers share one gain, so both channels are scaled alike.
			if (audioMode == 3) {

				for (int n = 0; n < monoSoundSamples.length; ++n) {

					if (maxSample < colorMonoSoundSamples[n]) {

						maxSample = colorMonoSoundSamples[n];
					}
					if (minSample > colorMonoSoundSamples[n]) {

						minSample = colorMonoSoundSamples[n];
					}
				}
			}
			// Samples from -300000 to 500000 give a gain of 800000, so 100000 encodes as (100000 +
			// 300000) * 255 / 800000 = 127.
			int gain = maxSample - minSample;
			if (gain > peakRange) {

				peakRange = gain;
			}
			if (gain < peakRange) {

				gain = peakRange;
			}
			if (gain == 0) {

				gain = 1; // avoid division by zero
			}
			if (channels == 2) {

				// stereo: time-shifted and panned left and right channels
				int encIndex = 0;
				int maxIndex = monoSoundSamples.length - 1;
				int unfocusStrength = 0;
				long lastIndex = monoSoundSamples.length - 1L;
				if (audioMode > 1) {

					// For 3D audio the right channel reads 1048576 / 64 = 16384 time units
					// earlier, which at 16000 Hz is 16384 * 16000 >> 20 = 250 samples.
					unfocusStrength = 1048576 / gridWidth;
				}
				for (int n = 0; n < monoSoundSamples.length; ++n) {

					// At n = 0 the left channel reads 1470 time units later than the right, and at
					// the last sample the right reads 1470 units later, so the delay swings from
					// one side to the other over the scan; at 16000 Hz, 1470 units are 1470 *
					// 16000 >> 20 = 22 samples.
					long leftTime = ((scanTimeMs << 10) - 1470L) * n / lastIndex + 1470L;
					long rightTime = ((scanTimeMs << 10) + 1470L) * n / lastIndex - unfocusStrength;
					// Linear interpolation between neighbouring samples, with the fraction in
					// steps of 1/1048576.
					int leftIndex = (int) ((leftTime * sampleRate) >> 20);
					long leftFraction = leftTime * sampleRate - ((long) leftIndex << 20);
					if (leftIndex < 0) {

						leftIndex = 0;
					}
					if (leftIndex > maxIndex) {

						leftIndex = maxIndex;
					}
					int leftSample = (int) (((1048576L - leftFraction) * monoSoundSamples[leftIndex]
							+ leftFraction * monoSoundSamples[leftIndex + 1]) >> 20);
					int rightIndex = (int) ((rightTime * sampleRate) >> 20);
					long rightFraction = rightTime * sampleRate - ((long) rightIndex << 20);
					if (rightIndex < 0) {

						rightIndex = 0;
					}
					if (rightIndex > maxIndex) {

						rightIndex = maxIndex;
					}
					int rightSample = (int) (((1048576L - rightFraction) * colorMonoSoundSamples[rightIndex]
							+ rightFraction * colorMonoSoundSamples[rightIndex + 1]) >> 20);
					// The left weight falls from 1 at n = 0 to 3/16 at the end while the right
					// rises from 3/16 to 1, panning the scan from left to right.
					long leftFade = (13L * leftSample * n) >> 4;
					long rightFade = (13L * rightSample * (lastIndex - n)) >> 4;
					int monoLeftVal = (int) ((lastIndex * leftSample - leftFade) / lastIndex);
					int monoRightVal = (int) ((lastIndex * rightSample - rightFade) / lastIndex);
					int sampleValue = (int) (((monoLeftVal - minSample) * 255L) / gain);
					if (!wavFormat) {

						// AU takes signed bytes: 0 becomes 128, stored as -128, and 255 becomes
						// 127.
						sampleValue = (sampleValue < 128) ? sampleValue + 128 : sampleValue - 128;
					}
					sampleBytes[encIndex] = (byte) (sampleValue);
					encIndex++;
					sampleValue = (int) (((monoRightVal - minSample) * 255L) / gain);
					if (!wavFormat) {

						sampleValue = (sampleValue < 128) ? sampleValue + 128 : sampleValue - 128;
					}
					sampleBytes[encIndex] = (byte) (sampleValue);
					encIndex++;
				}
			} else if (wavFormat) {

				for (int n = 0; n < monoSoundSamples.length; ++n) {

					// WAV 8-bit samples are unsigned, 0..255.
					sampleBytes[n] = (byte) (int) (((monoSoundSamples[n] - minSample) * 255L) / gain);
				}
			} else {

				// AU samples are signed
				for (int n = 0; n < monoSoundSamples.length; ++n) {

					int sampleValue = (int) (((monoSoundSamples[n] - minSample) * 255L) / gain);
					sampleBytes[n] = (byte) ((sampleValue < 128) ? sampleValue + 128 : sampleValue - 128);
				}
			}
			// mono: overwrite the first samples with a rising noise burst
			int rampLength = sampleRate >> 7;
			// At 16000 Hz the burst is 16000 >> 7 = 125 samples, about 8 ms, scaled by the gamma
			// entry for the current volume: at volume 25 that is entry 63, near 64, so the burst
			// stays within a few steps.
			if (channels == 1) {

				for (int n = 0; n < rampLength; ++n) {

					int noise = (int) (0xffL & (1L * n * random.nextInt() / rampLength));
					int sampleValue = noise * gammaTable[255 * volumeLevel / 100] / 4096;
					if (wavFormat) {

						sampleBytes[n] = (byte) sampleValue;
					} else {

						sampleBytes[n] = (byte) ((sampleValue < 128) ? sampleValue + 128 : sampleValue - 128);
					}
				}
			}
		}
	}

	/**
	 * Two chars holding the low and then the high byte of bint: 16000 gives 0x80, 0x3E.
	 */
	private static char[] littleEndian16(int bint) {

		char ch01 = (char) (0xFF & bint);
		return new char[] { ch01, (char) (0xFF & (bint >> 8)) };
	}

	/**
	 * Four chars, least significant first: 16000 gives 0x80, 0x3E, 0, 0.
	 */
	private static char[] littleEndian32(int bint) {

		char ch01 = (char) (0xFF & bint);
		char ch02 = (char) (0xFF & (bint >> 8));
		char ch03 = (char) (0xFF & (bint >> 16));
		char ch04 = (char) (0xFF & (bint >>> 24));
		return new char[] { ch01, ch02, ch03, ch04 };
	}

	/**
	 * Four chars, most significant first, as the AU header needs: 24 gives 0, 0, 0, 24.
	 */
	private static char[] bigEndian32(int bint) {

		char ch01 = (char) (0xFF & (bint >>> 24));
		char ch02 = (char) (0xFF & (bint >> 16));
		char ch03 = (char) (0xFF & (bint >> 8));
		char ch04 = (char) (0xFF & bint);
		return new char[] { ch01, ch02, ch03, ch04 };
	}

	/**
	 * Start phases 0..255 taken as the absolute remainder of a random int, one per sine table
	 * entry.
	 */
	private static int[] createRandomTable() {

		int n;
		int[] rndTab = new int[sineTable.length];
		for (n = 0; n < rndTab.length; ++n) {

			// random start phase per row
			rndTab[n] = Math.abs((random.nextInt() % sineTable.length));
		}
		return rndTab;
	}

	/**
	 * Brings the canvas menu in line with the current state by removing one command of each toggle
	 * pair and adding the other; LCDUI ignores removing an absent command and adding a present
	 * one. Skipped once quitting, since shutdown drops the canvas.
	 */
	public final void updateMenuCommands() {

		if (quitting) {

			return;
		}
		if (muted) {

			canvas.removeCommand(muteCommand);
			canvas.addCommand(unmuteCommand);
		} else {

			canvas.removeCommand(unmuteCommand);
			canvas.addCommand(muteCommand);
		}
		if (negativeVideo) {

			canvas.removeCommand(negativeCommand);
			canvas.addCommand(positiveCommand);
		} else {

			canvas.removeCommand(positiveCommand);
			canvas.addCommand(negativeCommand);
		}
		// The detect pair exists only with direct graphics, as in the constructor.
		if (directGraphics) {

			if (detectChange) {

				canvas.removeCommand(detectCommand);
				canvas.addCommand(noDetectCommand);
			} else {

				canvas.removeCommand(noDetectCommand);
				canvas.addCommand(detectCommand);
			}
		}
		if (antiStutter) {

			canvas.removeCommand(antiStutterCommand);
			canvas.addCommand(noAntiStutterCommand);
		} else {

			canvas.removeCommand(noAntiStutterCommand);
			canvas.addCommand(antiStutterCommand);
		}
		if (sayColorMode > 0) {

			canvas.removeCommand(colorNamesCommand);
			canvas.addCommand(noColorNamesCommand);
		} else {

			canvas.removeCommand(noColorNamesCommand);
			canvas.addCommand(colorNamesCommand);
		}
		if (cameraStarted) {

			if (useSecondCamera) {

				canvas.removeCommand(secondCameraCommand);
				canvas.addCommand(mainCameraCommand);
			} else {

				canvas.removeCommand(mainCameraCommand);
				canvas.addCommand(secondCameraCommand);
			}
		}
		// With the second camera and flash enabled, flash is turned off and both flash commands
		// are withdrawn.
		if ((cameraStarted) && (useSecondCamera) && (flashSupported) && (flashEnabled)) {

			flashEnabled = false;
			canvas.removeCommand(disableFlashCommand);
			canvas.removeCommand(enableFlashCommand);
		} else if (flashSupported) {

			if (!flashEnabled) {

				canvas.removeCommand(disableFlashCommand);
				canvas.addCommand(enableFlashCommand);
			} else {

				canvas.removeCommand(enableFlashCommand);
				canvas.addCommand(disableFlashCommand);
			}
		}
		if (menuStyle > 0) {

			canvas.removeCommand(textualMenuCommand);
			canvas.addCommand(normalMenuCommand);
		} else {

			canvas.removeCommand(normalMenuCommand);
			canvas.addCommand(textualMenuCommand);
		}
	}

	/**
	 * List form of the audio mode menu; 4D audio is listed only with direct graphics. The current
	 * mode is preselected by its index, and commandAction maps the chosen label to a pending mode.
	 */
	private void showChannelsList() {

		int n = 0;
		currentMenuId = "am0"; // set the current screen ID
		List interList = new List("Audio mode", Choice.IMPLICIT);
		interList.append("Mono", null);
		interList.append("Stereo", null);
		interList.append("3D audio", null);
		if (directGraphics) {

			interList.append("4D audio", null);
		}
		interList.append("Cancel", null);
		switch (audioMode) {

			case 0:
				n = 0;
				break;
			case 1:
				n = 1;
				break;
			case 2:
				n = 2;
				break;
			case 3:
				n = 3;
				break;
		}
		interList.setSelectedIndex(n, true);
		interList.addCommand(cancelCommand);
		interList.setCommandListener(this);
		display.setCurrent(interList);
	}

	/**
	 * TextBox form: each option takes 10 characters including its newline, so the '*' at n * 10
	 * replaces the leading space of line n and commandAction maps caret position / 10 back to a
	 * mode; a caret at 14 means Stereo.
	 */
	private void showChannelsBox() {

		currentMenuId = "am1"; // set the current screen ID
		StringBuffer optionBox = new StringBuffer();
		optionBox.append(" Mono    ");
		optionBox.append("\n Stereo  ");
		optionBox.append("\n 3D audio");
		if (directGraphics) {

			optionBox.append("\n 4D audio");
		}
		int n = 0;
		switch (audioMode) {

			case 0:
				n = 0;
				break;
			case 1:
				n = 1;
				break;
			case 2:
				n = 2;
				break;
			case 3:
				n = 3;
				break;
		}
		optionBox.setCharAt(n * 10, '*');
		TextBox interBox = new TextBox("Audio mode", "", optionBox.length(), TextField.UNEDITABLE);
		interBox.setString(optionBox.toString());
		interBox.addCommand(okCommand);
		interBox.addCommand(cancelCommand);
		interBox.setCommandListener(this);
		display.setCurrent(interBox);
	}

	/**
	 * Contrast menu as a List; without a match the third entry is preselected.
	 */
	private void showContrastList() {

		int n = 2;
		currentMenuId = "cm0"; // set the current screen ID
		List interList = new List("Contrast level", Choice.IMPLICIT);
		interList.append(" 1", null);
		interList.append(" 2", null);
		interList.append(" 3", null);
		interList.append("Cancel", null);
		switch (contrastLevel) {

			case 1:
				n = 0;
				break;
			case 2:
				n = 1;
				break;
			case 3:
				n = 2;
				break;
		}
		interList.setSelectedIndex(n, true);
		interList.addCommand(cancelCommand);
		interList.setCommandListener(this);
		display.setCurrent(interList);
	}

	/**
	 * Contrast menu as a TextBox with 3-character lines, so '*' lands at n * 3 and caret positions
	 * 0..2, 3..5 and 6..8 choose 1, 2 and 3.
	 */
	private void showContrastBox() {

		int n = 2;
		currentMenuId = "cm1"; // set the current screen ID
		StringBuffer optionBox = new StringBuffer();
		optionBox.append(" 1\n 2\n 3");
		switch (contrastLevel) {

			case 1:
				n = 0;
				break;
			case 2:
				n = 1;
				break;
			case 3:
				n = 2;
				break;
		}
		optionBox.setCharAt(n * 3, '*');
		TextBox interBox = new TextBox("Contrast level", "", optionBox.length(), TextField.UNEDITABLE);
		interBox.setString(optionBox.toString());
		interBox.addCommand(okCommand);
		interBox.addCommand(cancelCommand);
		interBox.setCommandListener(this);
		display.setCurrent(interBox);
	}

	/**
	 * Sample rate List; the pick is staged in pendingSampleRate and applied by a restart.
	 */
	private void showSampleRateList() {

		int n = 0;
		currentMenuId = "fsm0"; // set the current screen ID
		List interList = new List("Sample rate (Hz)", Choice.IMPLICIT);
		interList.append("8000", null);
		interList.append("11025", null);
		interList.append("16000", null);
		interList.append("22050", null);
		interList.append("Cancel", null);
		switch (sampleRate) {

			case 8000:
				n = 0;
				break;
			case 11025:
				n = 1;
				break;
			case 16000:
				n = 2;
				break;
			case 22050:
				n = 3;
				break;
		}
		interList.setSelectedIndex(n, true);
		interList.addCommand(cancelCommand);
		interList.setCommandListener(this);
		display.setCurrent(interList);
	}

	/**
	 * Sample rate TextBox with 7-character lines; '*' goes at n * 7, index 14 for 16000.
	 */
	private void showSampleRateBox() {

		currentMenuId = "fsm1"; // set the current screen ID
		StringBuffer optionBox = new StringBuffer();
		optionBox.append("  8000");
		optionBox.append("\n 11025");
		optionBox.append("\n 16000");
		optionBox.append("\n 22050");
		int n = 0;
		switch (sampleRate) {

			case 8000:
				n = 0;
				break;
			case 11025:
				n = 1;
				break;
			case 16000:
				n = 2;
				break;
			case 22050:
				n = 3;
				break;
		}
		optionBox.setCharAt(n * 7, '*');
		TextBox interBox = new TextBox("Sample rate (Hz)", "", optionBox.length(), TextField.UNEDITABLE);
		interBox.setString(optionBox.toString());
		interBox.addCommand(okCommand);
		interBox.addCommand(cancelCommand);
		interBox.setCommandListener(this);
		display.setCurrent(interBox);
	}

	/**
	 * Scan time List; the pick is staged in pendingScanTimeMs and applied by a restart.
	 */
	private void showScanTimeList() {

		int n = 0;
		currentMenuId = "tm0"; // set the current screen ID
		List interList = new List("Scan time (ms)", Choice.IMPLICIT);
		interList.append("500", null);
		interList.append("1000", null);
		interList.append("2000", null);
		interList.append("Cancel", null);
		switch ((int) scanTimeMs) {

			case 500:
				n = 0;
				break;
			case 1000:
				n = 1;
				break;
			case 2000:
				n = 2;
				break;
		}
		interList.setSelectedIndex(n, true);
		interList.addCommand(cancelCommand);
		interList.setCommandListener(this);
		display.setCurrent(interList);
	}

	/**
	 * Scan time TextBox with 6-character lines and '*' at n * 6.
	 */
	private void showScanTimeBox() {

		currentMenuId = "tm1"; // set the current screen ID
		StringBuffer optionBox = new StringBuffer();
		optionBox.append("  500");
		optionBox.append("\n 1000");
		optionBox.append("\n 2000");
		int n = 0;
		switch ((int) scanTimeMs) {

			case 500:
				n = 0;
				break;
			case 1000:
				n = 1;
				break;
			case 2000:
				n = 2;
				break;
		}
		optionBox.setCharAt(n * 6, '*');
		TextBox interBox = new TextBox("Scan time (ms)", "", optionBox.length(), TextField.UNEDITABLE);
		interBox.setString(optionBox.toString());
		interBox.addCommand(okCommand);
		interBox.addCommand(cancelCommand);
		interBox.setCommandListener(this);
		display.setCurrent(interBox);
	}

	/**
	 * Rotation List; rotationDeg takes effect in decodeImage on the next frame, without a restart.
	 */
	private void showRotationList() {

		int n = 0;
		currentMenuId = "rt0"; // set the current screen ID
		List interList = new List("Rotation (deg)", Choice.IMPLICIT);
		interList.append("-90", null);
		interList.append("0", null);
		interList.append("+90", null);
		interList.append("Cancel", null);
		switch (rotationDeg) {

			case -90:
				n = 0;
				break;
			case 0:
				n = 1;
				break;
			case 90:
				n = 2;
				break;
		}
		interList.setSelectedIndex(n, true);
		interList.addCommand(cancelCommand);
		interList.setCommandListener(this);
		display.setCurrent(interList);
	}

	/**
	 * Rotation TextBox with 5-character lines and '*' at n * 5.
	 */
	private void showRotationBox() {

		currentMenuId = "rt1"; // set the current screen ID
		StringBuffer optionBox = new StringBuffer();
		optionBox.append(" -90");
		optionBox.append("\n   0");
		optionBox.append("\n +90");
		int n = 0;
		switch (rotationDeg) {

			case -90:
				n = 0;
				break;
			case 0:
				n = 1;
				break;
			case 90:
				n = 2;
				break;
		}
		optionBox.setCharAt(n * 5, '*');
		TextBox interBox = new TextBox("Rotation (deg)", "", optionBox.length(), TextField.UNEDITABLE);
		interBox.setString(optionBox.toString());
		interBox.addCommand(okCommand);
		interBox.addCommand(cancelCommand);
		interBox.setCommandListener(this);
		display.setCurrent(interBox);
	}

	/**
	 * Form with numeric fields for the capture-to-file size; commandAction reads the kept fields
	 * on OK.
	 */
	private void showResolutionForm() {

		currentMenuId = "rm0"; // set the current screen ID
		widthField = new TextField("width", Integer.toString(captureWidth), 4, TextField.NUMERIC);
		heightField = new TextField("height", Integer.toString(captureHeight), 4, TextField.NUMERIC);
		Form resxForm = new Form("Snapshot");
		resxForm.append("Capture-to-file resolution");
		resxForm.append(widthField);
		resxForm.append(heightField);
		resxForm.append("set a supported format,\ne.g. 640 x 480 for VGA");
		resxForm.addCommand(okCommand);
		resxForm.addCommand(cancelCommand);
		resxForm.setCommandListener(this);
		display.setCurrent(resxForm);
	}

	/**
	 * Help as an alert with the application image; a missing image is ignored.
	 */
	private void showHelpAlert() {

		Alert helpAlert = new Alert("Quick help:");
		helpAlert.setTimeout(Alert.FOREVER);
		try {

			helpAlert.setImage(Image.createImage("/The_vOICe.png"));
		} catch (IOException e) {
		}
		helpAlert.setString("0" + " mute/unmute,\n" + "1" + " neg/pos video,\n" + "3" + " speech on/off,\n" + "7"
				+ " anti-stutter on/off,\n" + "9" + " cycle contrast,\n" + "*" + " color names on/off,\n" + "#"
				+ " cycle volume,\n" + "UP sample rate,\n" + "DOWN sample rate,\n" + "LEFT 0.5|1 second,\n"
				+ "RIGHT 2|1 seconds,\n" + "r find red,\n" + "g find green,\n" + "b find blue,\n" + "c find cyan,\n"
				+ "y find yellow,\n" + "o find orange,\n" + "m find magenta,\n" + "s find skin,\n"
				+ "w white = find all,\n" + "11" + " find skin,\n" + "**" + " color names only,\n" + "00"
				+ " pause/unpause,\n" + "l scanline on/off. \n\n" + "\u00A9 2010 Sam Sample,\n\n"
				+ "www.vision-app.example");
		display.setCurrent(helpAlert);
	}

	private void showHelpBox() {

		currentMenuId = "hm";
		helpBox.setCommandListener(this);
		display.setCurrent(helpBox);
	}

	/**
	 * Applies the mute state to the current player, if any; failures are ignored.
	 */
	private void updateVolumeMute() {

		if (audioPlayer != null) {

			try {

				volumeControl = (VolumeControl) audioPlayer.getControl("VolumeControl");
				if (volumeControl != null) {

					volumeControl.setMute(muted);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Applies one action named by a label: single characters are the keys listed in the help text,
	 * longer labels match menu commands. Hue keys toggle between that hue and no filter. After
	 * every action an active filter turns off color names and negative video, and the player mute
	 * and menu are brought in line.
	 */
	public final void handleCommand(String label) {

		if (label.equals("a")) {

			if (analyzeIndex == -1) {

				colorFilter = 0;
				analyzeIndex = 0;
			} else {

				colorFilter = 8; // analyzer mode toggle
				analyzeIndex = -1;
			}
		} else if (label.equals("r")) {

			if (colorFilter == 0) {

				colorFilter = 8;
			} else {

				colorFilter = 0;
			}
		} else if (label.equals("o")) {

			if (colorFilter == 1) {

				colorFilter = 8;
			} else {

				colorFilter = 1;
			}
		} else if (label.equals("y")) {

			if (colorFilter == 2) {

				colorFilter = 8;
			} else {

				colorFilter = 2;
			}
		} else if (label.equals("g")) {

			if (colorFilter == 3) {

				colorFilter = 8;
			} else {

				colorFilter = 3;
			}
		} else if (label.equals("c")) {

			if (colorFilter == 4) {

				colorFilter = 8;
			} else {

				colorFilter = 4;
			}
		} else if (label.equals("b")) {

			if (colorFilter == 5) {

				colorFilter = 8;
			} else {

				colorFilter = 5;
			}
		} else if (label.equals("p")) {

			// Saving needs the optional file API; without it a notice stays for 2 seconds.
			if (fileIoSupported) {

				saveRequested = true; // snapshot saving done in
										// captureSnapshot()
				calibrated = true;
			} else {

				showStatus("File I/O not supported");
				try {

					Thread.sleep(2000);
				} catch (Exception e) {
				}
			}
		} else if (label.equals("^")) {

			hideMiddle = !hideMiddle;
		} else if (label.equals("m")) {

			if (colorFilter == 6) {

				colorFilter = 8;
			} else {

				colorFilter = 6;
			}
		} else if (label.equals("!")) {

			if (colorFilter == 7) {

				colorFilter = 8;
			} else {

				colorFilter = 7; // skin
			}
		} else if (label.equals("w")) {

			colorFilter = 8; // white (non-filtering)
		} else if (label.equals("l")) {

			scanlineOn = !scanlineOn;
		} else if (label.equals("z")) {

			// Turns direct graphics off; later frames take snapshots instead.
			directGraphics = false;
		} else if (label.equals("%")) {

			// Pausing or resuming also unmutes.
			pausedScan = !pausedScan;
			muted = false;
			stopCameraFlag = true; // only release camera once paused
		} else if (label.equals("+")) {

			// Color-names-only mode (2) toggles with off; in it no scan sound is synthesized, and
			// filter and negative video are cleared.
			negativeVideo = false;
			sayColorMode = (sayColorMode == 2) ? 0 : 2;
			colorFilter = 8;
			lastColorFilter = 8;
			analyzeIndex = -1;
		} else if (label.equals("Reset")) {

			// Unpausing lets a paused loop reach the restart check.
			pausedScan = false;
			pendingSetting = "defaults";
			restartRequested = true; // restart main loop with default values
		} else if (label.equals("Calibrate white")) {

			// Picked up by the next decoder call.
			calibrateNext = true;
		} else if (label.equals("Color filter...")) {

			if (menuStyle == 0) {

				int n = 0;
				currentMenuId = "fm0"; // set the current screen ID
				List interList = new List("Color filters", Choice.IMPLICIT);
				interList.append("Analyze", null);
				interList.append("Red", null);
				interList.append("Green", null);
				interList.append("Blue", null);
				interList.append("Cyan", null);
				interList.append("Yellow", null);
				interList.append("Orange", null);
				interList.append("Magenta", null);
				interList.append("Skin", null);
				interList.append("White", null);
				interList.append("Cancel", null);
				if (analyzeIndex != -1) {

					n = 0;
				} else {

					// Filter codes map to list positions whose order differs from the code order:
					// red 1, green 2, blue 3, cyan 4, yellow 5, orange 6, magenta 7, skin 8, white
					// 9.
					switch (colorFilter) {

					case 0:
						n = 1;
						break;
					case 1:
						n = 6;
						break;
					case 2:
						n = 5;
						break;
					case 3:
						n = 2;
						break;
					case 4:
						n = 4;
						break;
					case 5:
						n = 3;
						break;
					case 6:
						n = 7;
						break;
					case 7:
						n = 8;
						break;
					case 8:
						n = 9;
						break;
					}
				}
				interList.setSelectedIndex(n, true);
				interList.addCommand(cancelCommand);
				interList.setCommandListener(this);
				display.setCurrent(interList);
			} else {

				int n = 0;
				currentMenuId = "fm1"; // set the current screen ID
				StringBuffer optionBox = new StringBuffer();
				optionBox.append(" Analyze");
				optionBox.append("\n Red    ");
				optionBox.append("\n Green  ");
				optionBox.append("\n Blue   ");
				optionBox.append("\n Cyan   ");
				optionBox.append("\n Yellow ");
				optionBox.append("\n Orange ");
				optionBox.append("\n Magenta");
				optionBox.append("\n Skin   ");
				optionBox.append("\n White  ");
				if (analyzeIndex != -1) {

					n = 0;
				} else {

					switch (colorFilter) {

					case 0:
						n = 1;
						break;
					case 1:
						n = 6;
						break;
					case 2:
						n = 5;
						break;
					case 3:
						n = 2;
						break;
					case 4:
						n = 4;
						break;
					case 5:
						n = 3;
						break;
					case 6:
						n = 7;
						break;
					case 7:
						n = 8;
						break;
					case 8:
						n = 9;
						break;
					}
				}
				// Each option takes 9 characters, so '*' at n * 9 marks it and commandAction reads
				// caret position / 9.
				optionBox.setCharAt(n * 9, '*');
				TextBox interBox = new TextBox("Color filters", "", optionBox.length(), TextField.UNEDITABLE);
				interBox.setString(optionBox.toString());
				interBox.addCommand(okCommand);
				interBox.addCommand(cancelCommand);
				interBox.setCommandListener(this);
				display.setCurrent(interBox);
			}
		} else if (label.equals("Volume...")) {

			if (menuStyle == 0) {

				int n = 2;
				currentMenuId = "vm0"; // set the current screen ID
				List interList = new List("Sound volume", Choice.IMPLICIT);
				interList.append(" 1", null);
				interList.append(" 2", null);
				interList.append(" 3", null);
				interList.append(" 4", null);
				interList.append("Cancel", null);
				// Volumes 13, 25, 50 and 100 show as 1 to 4; any other value preselects 3.
				switch (volumeLevel) {

					case 13:
						n = 0;
						break;
					case 25:
						n = 1;
						break;
					case 50:
						n = 2;
						break;
					case 100:
						n = 3;
						break;
				}
				interList.setSelectedIndex(n, true);
				interList.addCommand(cancelCommand);
				interList.setCommandListener(this);
				display.setCurrent(interList);
			} else {

				int n = 2;
				currentMenuId = "vm1"; // set the current screen ID
				StringBuffer optionBox = new StringBuffer();
				optionBox.append(" 1\n 2\n 3\n 4");
				switch (volumeLevel) {

					case 13:
						n = 0;
						break;
					case 25:
						n = 1;
						break;
					case 50:
						n = 2;
						break;
					case 100:
						n = 3;
						break;
				}
				optionBox.setCharAt(n * 3, '*');
				TextBox interBox = new TextBox("Sound volume", "", optionBox.length(), TextField.UNEDITABLE);
				interBox.setString(optionBox.toString());
				interBox.addCommand(okCommand);
				interBox.addCommand(cancelCommand);
				interBox.setCommandListener(this);
				display.setCurrent(interBox);
			}
		} else if (label.equals("Channels...")) {

			if (menuStyle == 0) {

				showChannelsList();
			} else {

				showChannelsBox();
			}
		} else if (label.equals("Contrast...")) {

			if (menuStyle == 0) {

				showContrastList();
			} else {

				showContrastBox();
			}
		} else if (label.equals("Sample rate...")) {

			if (menuStyle == 0) {

				showSampleRateList();
			} else {

				showSampleRateBox();
			}
		} else if (label.equals("Scan time...")) {

			if (menuStyle == 0) {

				showScanTimeList();
			} else {

				showScanTimeBox();
			}
		} else if (label.equals("View rotation...")) {

			if (menuStyle == 0) {

				showRotationList();
			} else {

				showRotationBox();
			}
		} else if (label.equals("Resolution...")) {

			if (menuStyle == 0) {

				showResolutionForm();
			} else {

				showResolutionForm();
			}

		} else if (label.equals("Mute")) {

			// Muting while paused unpauses instead and leaves sound on.
			muted = !muted;
			if (pausedScan) {

				muted = false;
			}
			pausedScan = false; // always resume when muting
		} else if (label.equals("Negative video")) {

			negativeVideo = !negativeVideo;
			sayColorMode = 0; // override
			colorFilter = 8; // override
			lastColorFilter = 8;
			analyzeIndex = -1;
		} else if (label.equals("Detect change")) {

			// Detect change takes effect at once and also restarts the loop so its buffers are
			// sized.
			detectChange = !detectChange;
			sayColorMode = 0; // override
			colorFilter = 8; // override
			lastColorFilter = 8;
			analyzeIndex = -1;
			restartRequested = true;
		} else if (label.equals("Anti-stutter")) {

			antiStutter = !antiStutter;
		} else if (label.equals("Color names")) {

			negativeVideo = false;
			sayColorMode = (sayColorMode == 1) ? 0 : 1;
			colorFilter = 8;
			lastColorFilter = 8;
			analyzeIndex = -1;
		} else if (label.equals("Second camera")) {

			// Switching releases the current camera; the restart reopens one for the new choice.
			useSecondCamera = !useSecondCamera;
			stopCamera();
			restartRequested = true;
		} else if (label.equals("Disable flash")) {

			flashEnabled = !flashEnabled;
		}
		// Shared tail: a filter other than 8 excludes color names and negative video; with no
		// filter, lastColorFilter becomes 8 so no filter name is spoken.
		if (colorFilter != 8) {

			sayColorMode = 0;
			negativeVideo = false;
		} else {

			lastColorFilter = colorFilter;
		}
		updateVolumeMute();
		updateMenuCommands();
	}

	/**
	 * Single listener for the canvas, the alerts and every menu screen. Exit comes first, then a
	 * pending alert's dismissal, then the screen named by currentMenuId, whose choice is applied
	 * before the canvas returns; otherwise the command object is matched to its handleCommand
	 * label. Cancel leaves settings unchanged.
	 */
	public void commandAction(Command command, Displayable displayable) {

		int i;
		command.getLabel();
		// Exit is checked before any menu screen, so it works from anywhere.
		if (command == exitCommand) {

			destroyApp(true);
			return;
		}
		// Only the dismiss command counts, and only while showError or showWarning is waiting.
		if ((alertDismissed == false) && (command == Alert.DISMISS_COMMAND)) {

			// modal Alert from showWarning()/showError() dismissed
			alertDismissed = true;
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
		} else if ((currentMenuId != null) && (currentMenuId.equals("fm0"))) {

			// An IMPLICIT List reports a pick through its select command rather than
			// cancelCommand, so choosing the Cancel entry matches no label below and changes
			// nothing.
			if (command != cancelCommand) {

				List interList = (List) display.getCurrent();
				i = interList.getSelectedIndex();
				String sel = interList.getString(i);
				if (sel.equals("Analyze")) {

					handleCommand("a");
				}
				if (sel.equals("Red")) {

					handleCommand("r");
				}
				if (sel.equals("Green")) {

					handleCommand("g");
				}
				if (sel.equals("Blue")) {

					handleCommand("b");
				}
				if (sel.equals("Cyan")) {

					handleCommand("c");
				}
				if (sel.equals("Yellow")) {

					handleCommand("y");
				}
				if (sel.equals("Orange")) {

					handleCommand("o");
				}
				if (sel.equals("Magenta")) {

					handleCommand("m");
				}
				if (sel.equals("Skin")) {

					handleCommand("!");
				}
				if (sel.equals("White")) {

					handleCommand("w");
				}
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
		} else if ((currentMenuId != null) && (currentMenuId.equals("fm1"))) {

			if (command != cancelCommand) {

				TextBox interBox = (TextBox) display.getCurrent();
				i = interBox.getCaretPosition();
				// Caret position / 9 gives the line, matching the 9-character options of the box.
				if (i < 9) {

					handleCommand("a");
				} else if (i < 18) {

					handleCommand("r");
				} else if (i < 27) {

					handleCommand("g");
				} else if (i < 36) {

					handleCommand("b");
				} else if (i < 45) {

					handleCommand("c");
				} else if (i < 54) {

					handleCommand("y");
				} else if (i < 63) {

					handleCommand("o");
				} else if (i < 72) {

					handleCommand("m");
				} else if (i < 81) {

					handleCommand("!");
				} else if (i < 90) {

					handleCommand("w");
				}
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
		} else if ((currentMenuId != null) && (currentMenuId.equals("am0"))) {

			if (command != cancelCommand) {

				List interList = (List) display.getCurrent();
				i = interList.getSelectedIndex();
				String sel = interList.getString(i);
				if (sel.equals("Mono")) {

					pendingAudioMode = 0;
					channelsSetting = channelCount(0);
					restartRequested = true;
				}
				if (sel.equals("Stereo")) {

					pendingAudioMode = 1;
					channelsSetting = channelCount(1);
					restartRequested = true;
				}
				if (sel.equals("3D audio")) {

					pendingAudioMode = 2;
					channelsSetting = channelCount(2);
					restartRequested = true;
				}
				if (sel.equals("4D audio")) {

					pendingAudioMode = 3;
					channelsSetting = channelCount(3);
					restartRequested = true;
				}
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
		} else if ((currentMenuId != null) && (currentMenuId.equals("am1"))) {

			if (command != cancelCommand) {

				TextBox interBox = (TextBox) display.getCurrent();
				i = interBox.getCaretPosition();
				if (i < 10) {

					pendingAudioMode = 0;
					channelsSetting = channelCount(0);
					restartRequested = true;
				} else if (i < 20) {

					pendingAudioMode = 1;
					channelsSetting = channelCount(1);
					restartRequested = true;
				} else if (i < 30) {

					pendingAudioMode = 2;
					channelsSetting = channelCount(2);
					restartRequested = true;
				} else if (i < 40) {

					pendingAudioMode = 3;
					channelsSetting = channelCount(3);
					restartRequested = true;
				}
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
		} else if ((currentMenuId != null) && (currentMenuId.equals("vm0"))) {

			if (command != cancelCommand) {

				List interList = (List) display.getCurrent();
				i = interList.getSelectedIndex();
				String sel = interList.getString(i);
				if (sel.equals(" 1")) {

					volumeLevel = 13;
				}
				if (sel.equals(" 2")) {

					volumeLevel = 25;
				}
				if (sel.equals(" 3")) {

					volumeLevel = 50;
				}
				if (sel.equals(" 4")) {

					volumeLevel = 100;
				}
				// The new volume is stored at once.
				saveSettings();
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
		} else if ((currentMenuId != null) && (currentMenuId.equals("vm1"))) {

			if (command != cancelCommand) {

				TextBox interBox = (TextBox) display.getCurrent();
				i = interBox.getCaretPosition();
				if (i < 3) {

					volumeLevel = 13;
				} else if (i < 6) {

					volumeLevel = 25;
				} else if (i < 9) {

					volumeLevel = 50;
				} else if (i < 12) {

					volumeLevel = 100;
				}
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
		} else if ((currentMenuId != null) && (currentMenuId.equals("cm0"))) {

			if (command != cancelCommand) {

				List interList = (List) display.getCurrent();
				i = interList.getSelectedIndex();
				String sel = interList.getString(i);
				if (sel.equals(" 1")) {

					contrastLevel = 1;
				}
				if (sel.equals(" 2")) {

					contrastLevel = 2;
				}
				if (sel.equals(" 3")) {

					contrastLevel = 3;
				}
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
		} else if ((currentMenuId != null) && (currentMenuId.equals("cm1"))) {

			if (command != cancelCommand) {

				TextBox interBox = (TextBox) display.getCurrent();
				i = interBox.getCaretPosition();
				if (i < 3) {

					contrastLevel = 1;
				} else if (i < 6) {

					contrastLevel = 2;
				} else if (i < 9) {

					contrastLevel = 3;
				}
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
		} else if ((currentMenuId != null) && currentMenuId.equals("fsm0")) {

			if (command != cancelCommand) {

				List interList = (List) display.getCurrent();
				i = interList.getSelectedIndex();
				String sel = interList.getString(i);
				if (sel.equals("8000")) {

					pendingSampleRate = 8000;
				}
				if (sel.equals("11025")) {

					pendingSampleRate = 11025;
				}
				if (sel.equals("16000")) {

					pendingSampleRate = 16000;
				}
				if (sel.equals("22050")) {

					pendingSampleRate = 22050;
				}
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
			// The restart runs on Cancel too, with the staged rate unchanged.
			pendingSetting = "" + pendingSampleRate + " Hz";
			restartRequested = true;
		} else if ((currentMenuId != null) && currentMenuId.equals("fsm1")) {

			if (command != cancelCommand) {

				TextBox interBox = (TextBox) display.getCurrent();
				i = interBox.getCaretPosition();
				if (i < 7) {

					pendingSampleRate = 8000;
				} else if (i < 14) {

					pendingSampleRate = 11025;
				} else if (i < 21) {

					pendingSampleRate = 16000;
				} else if (i < 28) {

					pendingSampleRate = 22050;
				}
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
			pendingSetting = "" + pendingSampleRate + " Hz";
			restartRequested = true;
		} else if ((currentMenuId != null) && currentMenuId.equals("tm0")) {

			if (command != cancelCommand) {

				List interList = (List) display.getCurrent();
				i = interList.getSelectedIndex();
				String sel = interList.getString(i);
				if (sel.equals("500")) {

					pendingScanTimeMs = 500;
				}
				if (sel.equals("1000")) {

					pendingScanTimeMs = 1000;
				}
				if (sel.equals("2000")) {

					pendingScanTimeMs = 2000;
				}
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
			pendingSetting = "" + (int) pendingScanTimeMs + " ms";
			restartRequested = true;
		} else if ((currentMenuId != null) && currentMenuId.equals("tm1")) {

			if (command != cancelCommand) {

				TextBox interBox = (TextBox) display.getCurrent();
				i = interBox.getCaretPosition();
				if (i < 6) {

					pendingScanTimeMs = 500;
				} else if (i < 12) {

					pendingScanTimeMs = 1000;
				} else if (i < 18) {

					pendingScanTimeMs = 2000;
				}
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
			pendingSetting = "" + (int) pendingScanTimeMs + " ms";
			restartRequested = true;

		} else if ((currentMenuId != null) && currentMenuId.equals("rt0")) {

			if (command != cancelCommand) {

				List interList = (List) display.getCurrent();
				i = interList.getSelectedIndex();
				String sel = interList.getString(i);
				if (sel.equals("-90")) {

					rotationDeg = -90;
				}
				if (sel.equals("0")) {

					rotationDeg = 0;
				}
				if (sel.equals("+90")) {

					rotationDeg = 90;
				}
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;

		} else if ((currentMenuId != null) && currentMenuId.equals("rt1")) {

			if (command != cancelCommand) {

				TextBox interBox = (TextBox) display.getCurrent();
				i = interBox.getCaretPosition();
				if (i < 5) {

					rotationDeg = -90;
				} else if (i < 10) {

					rotationDeg = 0;
				} else if (i < 15) {

					rotationDeg = 90;
				}
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;

		} else if ((currentMenuId != null) && currentMenuId.equals("rm0")) {

			if (command != cancelCommand) {

				display.getCurrent();
				// An empty field changes neither size.
				try {

					int width = Integer.parseInt(widthField.getString());
					captureHeight = Integer.parseInt(heightField.getString());
					captureWidth = width;
				} catch (NumberFormatException e) {
				}
				// Clamped to 160..2592 by 120..1944.
				if (captureWidth > 2592) {

					captureWidth = 2592;
				}
				if (captureHeight > 1944) {

					captureHeight = 1944;
				}
				if (captureWidth < 160) {

					captureWidth = 160;
				}
				if (captureHeight < 120) {

					captureHeight = 120;
				}
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
		} else if ((currentMenuId != null) && currentMenuId.equals("rm1")) {

			if (command != cancelCommand) {

				display.getCurrent();
				captureWidth = Integer.parseInt(widthField.getString());
				captureHeight = Integer.parseInt(heightField.getString());
				if (captureWidth > 2592) {

					captureWidth = 2592;
				}
				if (captureHeight > 1944) {

					captureHeight = 1944;
				}
				if (captureWidth < 160) {

					captureWidth = 160;
				}
				if (captureHeight < 120) {

					captureHeight = 120;
				}
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
		} else if ((currentMenuId != null) && currentMenuId.equals("hm")) {

			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
		} else if ((currentMenuId != null) && currentMenuId.equals("sc")) {

			if (command == cancelCommand) {

				sayColorMode = 0;
			}
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			currentMenuId = null;
		} else if (command == resetCommand) {

			handleCommand("Reset");
		} else if (command == calibrateCommand) {

			handleCommand("Calibrate white");
		} else if (command == colorFilterCommand) {

			handleCommand("Color filter...");
		} else if (command == volumeCommand) {

			handleCommand("Volume...");
		} else if (command == channelsCommand) {

			handleCommand("Channels...");
		} else if (command == contrastCommand) {

			handleCommand("Contrast...");
		} else if (command == sampleRateCommand) {

			handleCommand("Sample rate...");
		} else if (command == scanTimeCommand) {

			handleCommand("Scan time...");
		} else if (command == rotationCommand) {

			handleCommand("View rotation...");
		} else if (command == resolutionCommand) {

			handleCommand("Resolution...");
		} else if ((command == muteCommand) || (command == unmuteCommand)) {

			handleCommand("Mute");
		} else if ((command == negativeCommand) || (command == positiveCommand)) {

			handleCommand("Negative video");
		} else if ((command == detectCommand) || (command == noDetectCommand)) {

			handleCommand("Detect change");
		} else if ((command == antiStutterCommand) || (command == noAntiStutterCommand)) {

			handleCommand("Anti-stutter");
		} else if ((command == colorNamesCommand) || (command == noColorNamesCommand)) {

			handleCommand("Color names");
		} else if ((command == disableFlashCommand) || (command == enableFlashCommand)) {

			handleCommand("Disable flash");
		} else if ((command == secondCameraCommand) || (command == mainCameraCommand)) {

			handleCommand("Second camera");
		} else if ((command == textualMenuCommand) || (command == normalMenuCommand)) {

			// The menu style is stored at once and shapes the next menu opened.
			menuStyle = 1 - menuStyle; // toggle menu type
			saveSettings();
		} else if (command == helpCommand) {

			if (menuStyle == 0) {

				showHelpAlert();
			} else {

				showHelpBox();
			}
		} else if (command == aboutCommand) {

			showSystemInfo();
		}
		updateVolumeMute();
		updateMenuCommands();
	}

	private static int min(int x, int y) {

		if (x < y) {

			return x;
		} else {

			return y;
		}
	}

	private static int max(int x, int y) {

		if (x > y) {

			return x;
		} else {

			return y;
		}
	}

	/**
	 * Classifies an RGB color into colorNames codes through a fixed-point HLS conversion: 10
	 * black, 8 white or 9 grey by luma and saturation, else one of seven hue bands 0..6, with the
	 * edges of each band flagged in colorShift as -1 or 1. With the skin filter on, pixels near
	 * the adapting skin reference become 7. The result also goes to detectedColor.
	 */
	private int classifyColor(int R, int G, int B) {

		// RGB scaled to [0..1000000] for fixed-point HLS conversion
		int xR = R * 1000000 >> 8;
		int xG = G * 1000000 >> 8;
		int xB = B * 1000000 >> 8;
		int xH, xS;
		int xV = max(xR, max(xG, xB));
		int xW = min(xR, min(xG, xB));
		int xM = xV + xW >> 1; // lightness
		if (xV == xW) { // grey: no saturation, no hue

			xS = 0;
			xH = 0;
		} else {

			// HLS saturation: divided by V + W below half lightness and by 2 - V - W above it.
			if (xM < 500000) {

				xS = (int) (1000000L * (xV - xW) / (xV + xW));
			} else {

				xS = (int) (1000000L * (xV - xW) / (2000000 - xV - xW));
			}
			int xF = xV - xW;
			// Hue in sixths of the wheel, starting from red, green or blue at 0, 2 or 4, then
			// divided by 6 onto a wheel of 1000000.
			if (xR == xV) {

				xH = (int) (1000000L * (xG - xB) / xF);
			} else if (xG == xV) {

				xH = (int) (2000000L + 1000000L * (xB - xR) / xF);
			} else {

				xH = (int) (4000000L + 1000000L * (xR - xG) / xF);
			}
			xH = xH / 6; // hue on the color wheel [0..1000000]
			if (xH < 0) {

				xH = xH + 1000000;
			}
		}
		int xY = (R * 299000 + G * 587000 + B * 114000) >> 8; // luma
		int color;
		int fix24 = 0; // -1 or 1 when leaning towards a neighbouring hue
		// Luma under 5% is black and over 95% white; darker colors need 5% saturation and others
		// 20% before a hue is named.
		if (xY < 50000) {

			color = 10; // black
		} else if (xY > 950000) {

			color = 8; // white
		} else if ((xY < 250000) && (xS < 50000)) {

			color = 9; // grey
		} else if ((xY >= 250000) && (xS < 200000)) {

			color = 9; // grey
		} else if (xH < 41830) {

			color = 0; // red
			if (xH > 20915) {

				fix24 = 1;
			}
		} else if (xH < 125490) {

			color = 1; // orange
			if (xH < 62745) {

				fix24 = -1;
			}
			if (xH > 104575) {

				fix24 = 1;
			}
		} else if (xH < 249673) {

			color = 2; // yellow
			if (xH < 146405) {

				fix24 = -1;
			}
			if (xH > 207843) {

				fix24 = 1;
			}
		} else if (xH < 416993) {

			color = 3; // green
			if (xH < 291503) {

				fix24 = -1;
			}
			if (xH > 375163) {

				fix24 = 1;
			}
		} else if (xH < 583007) {

			color = 4; // cyan
			if (xH < 458824) {

				fix24 = -1;
			}
			if (xH > 541176) {

				fix24 = 1;
			}
		} else if (xH < 750327) {

			color = 5; // blue
			if (xH < 624837) {

				fix24 = -1;
			}
			if (xH > 708497) {

				fix24 = 1;
			}
		} else if (xH < 916340) {

			color = 6; // magenta
			if (xH < 792157) {

				fix24 = -1;
			}
			if (xH > 874510) {

				fix24 = 1;
			}
		} else {

			color = 0; // red
			if (xH < 958170) {

				fix24 = -1;
			}
		}
		// skin filter on normalized red and green, with a slowly adapting
		// reference skin tone
		if (colorFilter == 7) {

			fix24 = 0;
			// Dark pixels, with R+G+B of 90 or less, are never skin.
			int sum = R + G + B;
			if (sum > 90) {

				int nR = R * 1000000 / sum;
				int nG = G * 1000000 / sum;
				if ((nR > 400000) && (nR < 550000) && (nG > 230000) && (nG < 330000)) {

					// The reference moves a small step per matching pixel: on a 64 x 64 grid,
					// 75000 / 4096 = 18 for red and 50000 / 4096 = 12 for green.
					skinRedRef += 75000 * (nR > skinRedRef ? 1 : -1) / (gridWidth * gridHeight);
					skinGreenRef += 50000 * (nG > skinGreenRef ? 1 : -1) / (gridWidth * gridHeight);
				}
				// (200, 120, 80): sum 400, red share 500000, green 300000; with the references
				// near 475000 and 280000 both gaps fall inside 37500 and 25000, so the pixel is
				// skin.
				if ((Math.abs(nR - skinRedRef) < 37500) && (Math.abs(nG - skinGreenRef) < 25000)) {

					color = 7;
				}
			}
		}
		detectedColor = color;
		colorShift = fix24;
		return color;
	}

	/**
	 * Speaks a color by chaining clips: an optional dark or light, the neighbour it leans from,
	 * the color and the neighbour it leans toward; each playSound waits for the last, so they play
	 * in order. The text becomes the canvas title on MIDP-2, and a pending mute restore is
	 * applied. Skin (7) has no clip, and bat mode says nothing.
	 */
	private void speakColorName(int r, int g, int b, int color, int fix24) {

		if (batMode) {

			return;
		}
		StringBuffer mt = new StringBuffer();
		// All channels below 128 count as dark unless the color is black; any channel above 223
		// counts as light unless it is white.
		if ((max(r, max(g, b)) < 128) && (color != 10)) {

			mt.append("dark ");
			playSound("/dark.wav");
		}
		if ((max(r, max(g, b)) > 223) && (color != 8)) {

			mt.append("light ");
			playSound("/light.wav");
		}
		switch (color) {

		case 0:
			if (fix24 == -1) {

				mt.append("magenta-");
				playSound("/magenta.wav");
			}
			mt.append("red");
			playSound("/red.wav");
			if (fix24 == 1) {

				mt.append("-orange");
				playSound("/orange.wav");
			}
			break;
		case 1:
			if (fix24 == -1) {

				mt.append("red-");
				playSound("/red.wav");
			}
			mt.append("orange");
			playSound("/orange.wav");
			if (fix24 == 1) {

				mt.append("-yellow");
				playSound("/yellow.wav");
			}
			break;
		case 2:
			if (fix24 == -1) {

				mt.append("orange-");
				playSound("/orange.wav");
			}
			mt.append("yellow");
			playSound("/yellow.wav");
			if (fix24 == 1) {

				mt.append("-green");
				playSound("/green.wav");
			}
			break;
		case 3:
			if (fix24 == -1) {

				mt.append("yellow-");
				playSound("/yellow.wav");
			}
			mt.append("green");
			playSound("/green.wav");
			if (fix24 == 1) {

				mt.append("-cyan");
				playSound("/cyan.wav");
			}
			break;
		case 4:
			if (fix24 == -1) {

				mt.append("green-");
				playSound("/green.wav");
			}
			mt.append("cyan");
			playSound("/cyan.wav");
			if (fix24 == 1) {

				mt.append("-blue");
				playSound("/blue.wav");
			}
			break;
		case 5:
			if (fix24 == -1) {

				mt.append("cyan-");
				playSound("/cyan.wav");
			}
			mt.append("blue");
			playSound("/blue.wav");
			if (fix24 == 1) {

				mt.append("-magenta");
				playSound("/magenta.wav");
			}
			break;
		case 6:
			if (fix24 == -1) {

				mt.append("blue-");
				playSound("/blue.wav");
			}
			mt.append("magenta");
			playSound("/magenta.wav");
			if (fix24 == 1) {

				mt.append("-red");
				playSound("/red.wav");
			}
			break;
		case 8:
			mt.append("white");
			playSound("/white.wav");
			break;
		case 9:
			mt.append("grey");
			playSound("/grey.wav");
			break;
		case 10:
			mt.append("black");
			playSound("/black.wav");
			break;
		}
		// A flash frame's temporary unmute ends once its color has been spoken.
		if (muteRestorePending) {

			muteRestorePending = false;
			muted = mutedBeforeBatch;
		}
		if (midp2) {

			canvas.setTitle(mt.toString());
		}
	}

	/**
	 * Only the preview is stopped; startApp runs startCamera again on resume.
	 */
	public void pauseApp() {

		showStatus("Pausing...");
		try {

			setCameraRunning(false);
		} catch (Throwable th) {

			printError(th);
		}
	}

	/**
	 * Rewrites the "settings" record store from scratch: it is deleted, reopened and filled with
	 * one text record per setting, a key followed by its value. A failure is printed and the store
	 * closed, keeping whatever records were already written.
	 */
	public static void saveSettings() {

		String name = new String("settings");
		try {

			// Deleting first leaves no records from earlier saves.
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException rse) {
		}
		RecordStore rstores = null;
		try {

			rstores = RecordStore.openRecordStore(name, true);
			int size;
			String str01 = new String("Volume" + Integer.toString(volumeLevel));
			byte[] rec01 = str01.getBytes();
			size = rstores.addRecord(rec01, 0, rec01.length);
			String str02 = new String("BatLevel" + Integer.toString(batteryLevel));
			byte[] rec02 = str02.getBytes();
			size = rstores.addRecord(rec02, 0, rec02.length);
			String str03 = new String("Rotation" + Integer.toString(rotationDeg));
			byte[] rec03 = str03.getBytes();
			size = rstores.addRecord(rec03, 0, rec03.length);
			String str04 = new String("SayColor" + Integer.toString(sayColorMode));
			byte[] rec04 = str04.getBytes();
			size = rstores.addRecord(rec04, 0, rec04.length);
			String str05 = new String("MenuStyle" + Integer.toString(menuStyle));
			byte[] rec05 = str05.getBytes();
			size = rstores.addRecord(rec05, 0, rec05.length);
			String str06 = new String("AudioMode" + Integer.toString(audioMode));
			byte[] rec06 = str06.getBytes();
			size = rstores.addRecord(rec06, 0, rec06.length);
			String str07 = new String("FS" + Integer.toString(sampleRate));
			byte[] rec07 = str07.getBytes();
			size = rstores.addRecord(rec07, 0, rec07.length);
			String str08 = new String("NegativeVideo" + Integer.toString(negativeVideo ? 1 : 0));
			byte[] rec08 = str08.getBytes();
			size = rstores.addRecord(rec08, 0, rec08.length);
			String str09 = new String("NoStutter" + Integer.toString(antiStutter ? 1 : 0));
			byte[] rec09 = str09.getBytes();
			size = rstores.addRecord(rec09, 0, rec09.length);
			String str10 = new String("useScanline" + Integer.toString(scanlineOn ? 1 : 0));
			byte[] rec10 = str10.getBytes();
			size = rstores.addRecord(rec10, 0, rec10.length);
			String str11 = new String("use2ndCam" + Integer.toString(useSecondCamera ? 1 : 0));
			byte[] rec11 = str11.getBytes();
			size = rstores.addRecord(rec11, 0, rec11.length);
			String str12 = new String("useFlash" + Integer.toString(flashEnabled ? 1 : 0));
			byte[] rec12 = str12.getBytes();
			size = rstores.addRecord(rec12, 0, rec12.length);
			String str13 = new String("Contrast" + Integer.toString(contrastLevel));
			byte[] rec13 = str13.getBytes();
			size = rstores.addRecord(rec13, 0, rec13.length);
			String str14 = new String("Tms" + Integer.toString((int) scanTimeMs));
			byte[] rec14 = str14.getBytes();
			size = rstores.addRecord(rec14, 0, rec14.length);
			String str15 = new String("capWidth" + Integer.toString(captureWidth));
			byte[] rec15 = str15.getBytes();
			size = rstores.addRecord(rec15, 0, rec15.length);
			String str16 = new String("capHeight" + Integer.toString(captureHeight));
			byte[] rec16 = str16.getBytes();
			size = rstores.addRecord(rec16, 0, rec16.length);
			// A null snapshotEncoding is written as the text null.
			String str17 = new String("imageType" + snapshotEncoding);
			byte[] rec17 = str17.getBytes();
			size = rstores.addRecord(rec17, 0, rec17.length);
			rstores.closeRecordStore();
		} catch (Exception e) {

			// a failed write is reported, and the store is closed so the next save can rebuild it
			printError(e);
			try {

				if (rstores != null) {

					rstores.closeRecordStore();
				}
			} catch (Exception ce) {
			}
		}
	}

	/**
	 * Reads each record and matches it by key prefix in a fixed order, so a new key must not begin
	 * with an existing key's name. Some written keys are skipped here, and imageType has no
	 * branch. A malformed value stops reading the remaining records without notice.
	 */
	private void loadSettings() {

		RecordEnumeration enumerator = null;
		String name = new String("settings");
		RecordStore rstores = null;
		try {

			rstores = RecordStore.openRecordStore(name, true);
		} catch (Exception pe) {

			return;
		}
		try {

			enumerator = rstores.enumerateRecords(null, null, false);
			// Matching is by key, so the order in which records are enumerated does not matter.
			while (enumerator.hasNextElement()) {

				String recstring = new String(enumerator.nextRecord());
				if (recstring.startsWith("Volume")) {

					volumeLevel = Integer.valueOf((recstring.substring("Volume".length())));
				} else if (recstring.startsWith("BatLevel")) {

					batteryLevel = Integer.valueOf(recstring.substring("BatLevel".length()));
				} else if (recstring.startsWith("Rotation")) {

					rotationDeg = Integer.valueOf(recstring.substring("Rotation".length()));
				} else if (recstring.startsWith("SayColor")) {

					sayColorMode = Integer.valueOf(recstring.substring("SayColor".length()));
				} else if (recstring.startsWith("MenuStyle")) {

					menuStyle = Integer.valueOf(recstring.substring("MenuStyle".length()));
				} else if (recstring.startsWith("AudioMode")) {

					// Also sets the pending mode and a matching channel count, so the first pass
					// of run keeps them.
					audioMode = pendingAudioMode = Integer.valueOf(recstring.substring("AudioMode".length()));
					channels = channelsSetting = (audioMode > 0) ? 2 : 1;
				} else if (recstring.startsWith("FS")) {

					// not restored
				} else if (recstring.startsWith("NegativeVideo")) {

					// not restored
				} else if (recstring.startsWith("NoStutter")) {

					// not restored
				} else if (recstring.startsWith("useScanline")) {

					scanlineOn = Integer.valueOf((recstring.substring("useScanline".length()))).intValue() == 1;
				} else if (recstring.startsWith("use2ndCam")) {

					useSecondCamera = Integer.valueOf((recstring.substring("use2ndCam".length()))).intValue() == 1;
				} else if (recstring.startsWith("useFlash")) {

					flashEnabled = Integer.valueOf((recstring.substring("useFlash".length()))).intValue() == 1;
				} else if (recstring.startsWith("Contrast")) {

					contrastLevel = Integer.valueOf((recstring.substring("Contrast".length())));
				} else if (recstring.startsWith("Tms")) {

					// not restored
				} else if (recstring.startsWith("capWidth")) {

					captureWidth = Integer.valueOf((recstring.substring("capWidth".length())));
				} else if (recstring.startsWith("capHeight")) {

					captureHeight = Integer.valueOf((recstring.substring("capHeight".length())));
				}
			}
		} catch (Exception e) {
		}
		try {

			if (enumerator != null) {

				enumerator.destroy();
			}
		} catch (Exception e) {
		}
		try {

			if (rstores != null) {

				rstores.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private void saveSnapshotFile(String format) {

		FileConnection fc = null;
		OutputStream outputStream = null;
		try {

			StringBuffer fullName = new StringBuffer(80);
			StringBuffer fileName = new StringBuffer(40);
			fullName.append("file:///");
			// Compared by reference with the empty literal it starts as, so roots are listed only
			// until one has been found.
			if (cachedRootsStr == "") {

				// use the last listed file system root
				Enumeration e = FileSystemRegistry.listRoots();
				while (e.hasMoreElements()) {

					cachedRootsStr = (String) e.nextElement();
				}
			}
			fullName.append(cachedRootsStr);
			// isNokia platforms save into an Images/ folder under the root.
			if (isNokia) {

				fullName.append("Images/");
			}
			fileName.append("vOICe_");
			// The millisecond time in the name keeps successive snapshots from sharing a file.
			fileName.append(Long.toString(System.currentTimeMillis()));
			fileName.append(format);
			fullName.append((Object) fileName);
			showStatus(fullName.toString().substring("file:///".length()));
			fc = (FileConnection) Connector.open(fullName.toString(), Connector.READ_WRITE);
			if (!fc.exists()) {

				fc.create();
			}
			outputStream = fc.openOutputStream();
			outputStream.write(imageBytes);
			outputStream.close();
			fc.close();
		} catch (Exception e) {

			saveRequested = false;
			showStatus("I/O: " + e.getMessage());
			// a failed write still releases the stream and the file
			try {

				if (outputStream != null) {

					outputStream.close();
				}
				if (fc != null) {

					fc.close();
				}
			} catch (Exception ce) {
			}
		}
	}

	/**
	 * Frames processed, starting at 1; synthesizeAudio rebuilds column frameCounter % gridWidth
	 * from scratch.
	 */
	private static int frameCounter;

}
