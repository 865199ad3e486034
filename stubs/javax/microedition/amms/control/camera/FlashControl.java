// Stand-in: declaration of the AMMS (JSR-234) FlashControl, which no package serves.
// Only the members that the MIDlet calls; the camera stand-in offers no AMMS controls.
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface FlashControl extends Control {

	int OFF = 1;
	int FORCE = 4;

	void setMode(int mode) throws MediaException;

	boolean isFlashReady();
}
