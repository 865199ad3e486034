// Stand-in: declaration of the Nokia UI API's DirectGraphics; DirectUtils hands out the one that works.
package com.nokia.mid.ui;

public interface DirectGraphics {

	int TYPE_INT_888_RGB = 888;

	void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
