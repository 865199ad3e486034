// Stand-in: declaration of the AMMS (JSR-234) CameraControl, which no package serves.
// Only the members that the MIDlet calls; the camera stand-in offers no AMMS controls.
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface CameraControl extends Control {

	int[] getSupportedStillResolutions();

	void setStillResolution(int index);

	boolean isShutterFeedbackEnabled();

	void enableShutterFeedback(boolean enable) throws MediaException;
}
