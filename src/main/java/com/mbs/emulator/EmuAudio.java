package com.mbs.emulator;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import nes.emulator.engine.EmuEngine;

/**
 * Streams the engine's 16-bit PCM through an AudioTrack. The track exists only between init and
 * uninit; the other calls do nothing outside that span.
 */
public class EmuAudio {
	private static final int SAMPLE_RATE = 22050;
	private static final int SAMPLE_BITS = 16;

	private boolean mEnabled;
	private AudioTrack mTrack = null;
	private byte[] mBuffer = null;
	private int mBufferLen = 0;

	public EmuAudio(Context context, boolean enabled) {
		this.mEnabled = enabled;
	}

	/**
	 * The engine makes sound whenever a buffer reaches doFrame, which isEnabled governs, so its
	 * own sound setting is always on.
	 */
	public void init(Context context) {
		uninit();
		EmuEngine.setSoundSettings(true, SAMPLE_RATE, SAMPLE_BITS, false);
		this.mBufferLen = EmuEngine.getSoundBufferLength();
		this.mBuffer = new byte[this.mBufferLen];
		int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		this.mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, this.mBufferLen * 4), AudioTrack.MODE_STREAM);
		this.mTrack.play();
	}

	public void uninit() {
		if (this.mTrack != null) {
			this.mTrack.stop();
			this.mTrack.release();
			this.mTrack = null;
		}
	}

	/**
	 * 1 turns the sound on; any other value turns it off.
	 */
	public void setEnable(int enable) {
		this.mEnabled = enable == 1;
	}

	public boolean isEnabled() {
		return this.mEnabled;
	}

	public byte[] getBuffer() {
		return this.mBuffer;
	}

	public int getBufferLen() {
		return this.mBufferLen;
	}

	public void write() {
		if (this.mTrack != null) {
			this.mTrack.write(this.mBuffer, 0, this.mBufferLen);
		}
	}

	public void pause() {
		if (this.mTrack != null) {
			this.mTrack.pause();
		}
	}

	public void resume() {
		if (this.mTrack != null) {
			this.mTrack.play();
		}
	}

	public void reset() {
		if (this.mTrack != null) {
			this.mTrack.flush();
		}
	}
}
