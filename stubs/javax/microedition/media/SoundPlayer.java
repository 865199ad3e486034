// Stand-in for a phone's WAV and AU player, made by the stand-in Manager: plays through javax.sound
// (a Clip), with a VolumeControl, loop counts and END_OF_MEDIA to the listeners after the last loop.
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.microemu.midp.media.BasicPlayer;

public class SoundPlayer extends BasicPlayer implements VolumeControl, LineListener {

	private final byte[] data;
	private final String type;
	private Clip clip;
	private int level = 100;
	private boolean mute, stopping;
	private long endTime; // when the last loop ends at the sound's own pace

	SoundPlayer(InputStream stream, String type) throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = stream.read(buffer)) > 0; ) {

			out.write(buffer, 0, n);
		}
		data = out.toByteArray();
		this.type = type;
	}

	public void realize() throws MediaException {

		prefetch();
	}

	/** Decodes the sound and opens it on the default output line. */
	public synchronized void prefetch() throws MediaException {

		if (clip != null) {

			return;
		}
		try {

			clip = AudioSystem.getClip();
			clip.addLineListener(this);
			clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
		} catch (Exception e) {

			clip = null;
			throw new MediaException("Unsupported audio: " + e);
		}
		setState(PREFETCHED);
		applyVolume();
	}

	public synchronized void start() throws MediaException {

		prefetch();
		stopping = false;
		clip.setFramePosition(0);
		int loops = getLoopCount();
		clip.loop(loops > 1 ? loops - 1 : 0);
		endTime = System.currentTimeMillis() + clip.getMicrosecondLength() / 1000 * Math.max(loops, 1);
		System.out.println("Playing " + clip.getFrameLength() + " frames, " + (int) clip.getFormat().getSampleRate() + " Hz, "
				+ clip.getFormat().getChannels() + " ch, " + Math.max(loops, 1) + " times");
		setState(STARTED);
	}

	public synchronized void stop() {

		if (clip != null && getState() == STARTED) {

			stopping = true;
			clip.stop();
		}
		setState(PREFETCHED);
	}

	public synchronized void close() {

		if (clip != null) {

			stopping = true;
			clip.close();
			clip = null;
		}
		setState(CLOSED);
	}

	public String getContentType() {

		return type;
	}

	public Control getControl(String name) {

		return (name.equals("VolumeControl") || name.equals("javax.microedition.media.control.VolumeControl")) ? this : null;
	}

	public Control[] getControls() {

		return new Control[] { this };
	}

	/**
	 * Clip STOP after the last loop, not after stop() or close(), ends the media; no sooner than
	 * the sound's duration, as an output with no sound card may take the samples faster.
	 */
	public void update(LineEvent event) {

		if (event.getType() == LineEvent.Type.STOP && !stopping) {

			try {

				Thread.sleep(Math.max(0, endTime - System.currentTimeMillis()));
			} catch (InterruptedException e) {
			}
			setState(PREFETCHED);
			Enumeration e = getListenersVector().elements();
			while (e.hasMoreElements()) {

				((PlayerListener) e.nextElement()).playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(getMediaTime()));
			}
		}
	}

	private void applyVolume() {

		if (clip == null) {

			return;
		}
		if (clip.isControlSupported(BooleanControl.Type.MUTE)) {

			((BooleanControl) clip.getControl(BooleanControl.Type.MUTE)).setValue(mute);
		}
		if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {

			FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
			float db = (level > 0) ? (float) (20 * Math.log10(level / 100.0)) : gain.getMinimum();
			gain.setValue(Math.max(gain.getMinimum(), db));
		}
	}

	public void setMute(boolean mute) {

		this.mute = mute;
		applyVolume();
	}

	public boolean isMuted() {

		return mute;
	}

	public int setLevel(int level) {

		this.level = Math.max(0, Math.min(100, level));
		applyVolume();
		return this.level;
	}

	public int getLevel() {

		return level;
	}
}
