// Stand-in replacing MicroEmulator's javax.microedition.media.Manager (ahead of its jar on the class
// path), which has no camera and whose WAV player has no VolumeControl. Only the members that the
// MIDlet calls: a camera for "capture://NAME" locators and a javax.sound player for WAV and AU.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {

		if (locator != null && locator.startsWith("capture://")) {

			return new CapturePlayer(locator.substring("capture://".length()));
		}
		throw new MediaException("Unsupported locator: " + locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {

		if ("audio/x-wav".equals(type) || "audio/au".equals(type)) {

			return new SoundPlayer(stream, type);
		}
		throw new MediaException("Unsupported type: " + type);
	}
}
