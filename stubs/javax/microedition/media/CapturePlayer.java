// Stand-in for a phone camera, made by the stand-in Manager for "capture://NAME". The device exists
// only when the system property capture.NAME names a picture file; each snapshot reads that file
// again, so the scene can change while the MIDlet runs. Offers a VideoControl, no AMMS controls.
package javax.microedition.media;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

public class CapturePlayer extends BasicPlayer implements VideoControl {

	/** The camera whose preview is on the screen now, for the direct-graphics stand-in. */
	private static CapturePlayer shown;

	private final String device;
	private String picture;
	private int x, y, width, height;

	CapturePlayer(String device) {

		this.device = device;
	}

	public void realize() throws MediaException {

		picture = System.getProperty("capture." + device);
		if (picture == null || !new File(picture).isFile()) {

			throw new MediaException("No camera at capture://" + device);
		}
		super.realize();
	}

	public void close() {

		setVisible(false);
		setState(CLOSED);
	}

	public String getContentType() {

		return "image/png";
	}

	public Control getControl(String type) {

		return (type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl")) ? this : null;
	}

	public Control[] getControls() {

		return new Control[] { this };
	}

	public Object initDisplayMode(int mode, Object arg) {

		return null;
	}

	public void setDisplayLocation(int x, int y) {

		this.x = x;
		this.y = y;
	}

	public void setDisplaySize(int width, int height) {

		this.width = width;
		this.height = height;
	}

	public void setVisible(boolean visible) {

		if (visible) {

			shown = this;
		} else if (shown == this) {

			shown = null;
		}
	}

	/** Reads the picture file, scaled to width x height when both are above 0. */
	private BufferedImage picture(int width, int height) throws MediaException {

		try {

			BufferedImage image = ImageIO.read(new File(picture));
			if (width <= 0 || height <= 0) {

				width = image.getWidth();
				height = image.getHeight();
			}
			BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, width, height, null);
			g.dispose();
			return rgb;
		} catch (Exception e) {

			throw new MediaException("Capture failed: " + e);
		}
	}

	/** Takes "encoding=E&width=W&height=H", each part optional; png when no encoding is named. */
	public byte[] getSnapshot(String imageType) throws MediaException {

		if (getState() == CLOSED || picture == null) {

			throw new MediaException("Camera not realized");
		}
		String encoding = "png";
		int w = 0, h = 0;
		String[] parts = (imageType == null) ? new String[0] : imageType.split("&");
		for (int i = 0; i < parts.length; i++) {

			String[] pair = parts[i].split("=", 2);
			if (pair.length < 2) {

				continue;
			}
			if (pair[0].equals("encoding")) {

				encoding = pair[1];
			} else if (pair[0].equals("width")) {

				w = Integer.parseInt(pair[1]);
			} else if (pair[0].equals("height")) {

				h = Integer.parseInt(pair[1]);
			}
		}
		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(picture(w, h), encoding, out)) {

				throw new MediaException("Unsupported encoding: " + encoding);
			}
			return out.toByteArray();
		} catch (java.io.IOException e) {

			throw new MediaException(e.toString());
		}
	}

	/**
	 * Draws the visible camera preview over the given screen pixels (canvas coordinates), as a
	 * phone's direct video lies over the canvas.
	 */
	public static void drawPreview(int[] pixels, int offset, int scanlength, int left, int top, int w, int h) {

		CapturePlayer camera = shown;
		if (camera == null || camera.width <= 0 || camera.height <= 0) {

			return;
		}
		BufferedImage preview;
		try {

			preview = camera.picture(camera.width, camera.height);
		} catch (MediaException e) {

			return;
		}
		for (int row = 0; row < h; row++) {

			for (int column = 0; column < w; column++) {

				int px = left + column - camera.x;
				int py = top + row - camera.y;
				if (px >= 0 && py >= 0 && px < camera.width && py < camera.height) {

					pixels[offset + row * scanlength + column] = preview.getRGB(px, py) & 0xffffff;
				}
			}
		}
	}
}
