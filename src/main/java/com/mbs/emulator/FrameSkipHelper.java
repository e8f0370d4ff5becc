package com.mbs.emulator;

import nes.emulator.Emulator;
import nes.emulator.engine.EmuEngine;

/**
 * Keeps emulation at the engine's frame rate and decides which frames are drawn. With
 * Emulator.FRAME_SKIP_AUTO a frame is not drawn while emulation is more than a frame behind time;
 * with N >= 0 one frame in N+1 is drawn.
 */
public class FrameSkipHelper {
	/** Behind by more than this many frames, the lost time is given up. */
	private static final int MAX_LAG_FRAMES = 10;

	private int mFrameSkip = Emulator.FRAME_SKIP_AUTO;
	private EmuAudio mAudio = null;
	private long mFrameTime = 0; /* nanoseconds */
	private long mNextFrameTime = 0;
	private long mFrameCount = 0;
	private boolean mDrawFrame = true;
	private volatile boolean mFastForward = false;

	public void init(int frameSkip, EmuAudio audio) {
		this.mFrameSkip = frameSkip;
		this.mAudio = audio;
		this.mFrameTime = (long) (1000000000L / EmuEngine.getFrameRate());
		this.mNextFrameTime = System.nanoTime();
		this.mFrameCount = 0;
		this.mDrawFrame = true;
	}

	public void uninit() {
		this.mAudio = null;
	}

	public void notifyStartFrame() {
		if (this.mFrameSkip == Emulator.FRAME_SKIP_AUTO) {
			this.mDrawFrame = System.nanoTime() <= this.mNextFrameTime + this.mFrameTime;
		} else {
			this.mDrawFrame = this.mFrameCount % (this.mFrameSkip + 1) == 0;
		}
		this.mFrameCount++;
	}

	/**
	 * Sleeps the rest of the frame, except in fast-forward.
	 */
	public void notifyEndFrame() {
		long now = System.nanoTime();
		this.mNextFrameTime += this.mFrameTime;
		long wait = this.mNextFrameTime - now;
		if (this.mFastForward || wait < -MAX_LAG_FRAMES * this.mFrameTime) {
			this.mNextFrameTime = now;
		} else if (wait > 0) {
			sleep(wait / 1000000L);
		}
	}

	public boolean shouldDrawFrame() {
		return this.mDrawFrame;
	}

	public boolean shouldWriteAudio() {
		return !this.mFastForward && this.mAudio != null && this.mAudio.isEnabled();
	}

	public void setFastForward(boolean fastForward) {
		this.mFastForward = fastForward;
	}

	public boolean getFastForward() {
		return this.mFastForward;
	}

	public void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
