/*
 * Sweeps a scan cursor across the grid columns over scanTimeMs, but only after the canvas has
 * painted a full image and set audioActive. Each step repaints just the scanned strip; when
 * scanning is off it polls every second until quitting.
 */
package unnamed;

import The_vOICe.The_vOICe_2;

public final class ScanThread extends Thread {
	
	private final The_vOICe_2 app;
	
	public ScanThread(The_vOICe_2 app) {
		this.app = app;
	}

	public final void run() {
		long startTime, slice; // ms
		while (!The_vOICe_2.quitting) {
			if (The_vOICe_2.scanlineOn) {
				// Step length example: a 1000 ms scan over 100 columns gives 50 ms, about five
				// columns per step.
				slice = 5L * The_vOICe_2.scanTimeMs / The_vOICe_2.gridWidth;
			} else {
				slice = 1000L; // idle polling interval
			}

			if (The_vOICe_2.scanlineOn && The_vOICe_2.audioActive) {
				startTime = System.currentTimeMillis();
				for (The_vOICe_2.lastCaptureMs = 0; The_vOICe_2.lastCaptureMs < The_vOICe_2.gridWidth - 1; ) {
					long current = System.currentTimeMillis();
					if (current - startTime > The_vOICe_2.scanTimeMs) current = startTime + The_vOICe_2.scanTimeMs;
					The_vOICe_2.lastSampleMs = The_vOICe_2.lastCaptureMs;
					// column reached by the scan at this time
					int column = (int) ((current - startTime) * The_vOICe_2.gridWidth / The_vOICe_2.scanTimeMs);
					// Elapsed time is capped at scanTimeMs and the column at the last one, so the
					// loop always ends.
					The_vOICe_2.lastCaptureMs = (column > The_vOICe_2.gridWidth - 1) ? The_vOICe_2.gridWidth - 1 : column;
					try { Thread.sleep(slice); }
					catch (Exception ex) { }
					if (The_vOICe_2.audioActive) {
						The_vOICe_2.redrawPending = true;
						// repaint only the columns scanned since the last step
						app.canvas.repaint(2 * The_vOICe_2.displayX + The_vOICe_2.rightMargin + The_vOICe_2.scaleFactor * The_vOICe_2.lastSampleMs,
												The_vOICe_2.lineHeight + The_vOICe_2.displayYOffset,
												The_vOICe_2.scaleFactor * (The_vOICe_2.lastCaptureMs - The_vOICe_2.lastSampleMs + 1),
												The_vOICe_2.scaleFactor * The_vOICe_2.gridHeight);
						app.canvas.serviceRepaints();
					}
					The_vOICe_2.redrawPending = false;
				}
				// The next scan waits until a full repaint sets this back to true.
				The_vOICe_2.audioActive = false;
			}
			try { Thread.sleep(slice); }
			catch (Exception ex) { }
		}
	}
}
