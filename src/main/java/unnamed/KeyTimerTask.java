/*
 * Timer task that, when it fires, makes the given canvas act on its pending multi-tap key.
 */
package unnamed;

import java.util.TimerTask;

final class KeyTimerTask extends TimerTask {

	private final ScanCanvas canvas;

	public KeyTimerTask(ScanCanvas c) {
		canvas = c;
	}

	public final void run() {
		canvas.processKey();
	}
}
