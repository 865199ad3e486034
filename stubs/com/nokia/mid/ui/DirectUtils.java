// Stand-in for the Nokia UI API's DirectUtils: its DirectGraphics reads what the phone screen shows,
// the canvas pixels that MicroEmulator drew with the camera stand-in's visible preview over them.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.CapturePlayer;

import org.microemu.device.DisplayGraphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {

		return new DirectGraphics() {

			public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {

				((DisplayGraphics) g).getImage().getRGB(pixels, offset, scanlength, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
				CapturePlayer.drawPreview(pixels, offset, scanlength, x, y, width, height);
			}
		};
	}
}
