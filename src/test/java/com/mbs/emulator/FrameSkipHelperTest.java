/*
 * Runs FrameSkipHelper against the real clock. frame mimics one emulation step: start, ask whether
 * to draw, work for workMs, then end. Audio is null except in the fast-forward test.
 */
package com.mbs.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import nes.emulator.Emulator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameSkipHelperTest {
	private final FrameSkipHelper helper = new FrameSkipHelper();

	/** Runs one frame that takes workMs and tells whether it was drawn. */
	private boolean frame(long workMs) {
		helper.notifyStartFrame();
		boolean draw = helper.shouldDrawFrame();
		helper.sleep(workMs);
		helper.notifyEndFrame();
		return draw;
	}

	@Test
	public void autoSkipsDrawingWhileLateAndDrawsAgainOnceCaughtUp() {
		helper.init(Emulator.FRAME_SKIP_AUTO, null);
		assertTrue(frame(0));
		// The 60 ms of work must leave emulation more than a frame behind for the next frame to be
		// skipped.
		assertTrue(frame(60));
		assertFalse(frame(0));
		boolean drawn = false;
		// Zero-work frames skip the sleep until the deficit is gone, after which drawing resumes.
		for (int i = 0; i < 10 && !drawn; i++) drawn = frame(0);
		assertTrue(drawn);
	}

	@Test
	public void fixedSkipDrawsOneFrameInNPlusOne() {
		helper.init(2, null);
		StringBuilder drawn = new StringBuilder();
		for (int i = 0; i < 7; i++) drawn.append(frame(0) ? 'D' : '-');
		// With frameSkip 2 a frame is drawn when count % 3 == 0: frames 0, 3 and 6.
		assertEquals("D--D--D", drawn.toString());
	}

	@Test
	public void fastForwardNeitherSleepsNorWritesAudio() {
		helper.init(0, new EmuAudio(RuntimeEnvironment.getApplication(), true));
		long start = System.nanoTime();
		frame(0);
		frame(0);
		// Without fast-forward, notifyEndFrame sleeps out the rest of each frame, so two frames
		// take over 25 ms.
		assertTrue(System.nanoTime() - start > 25000000L);
		assertTrue(helper.shouldWriteAudio());

		helper.setFastForward(true);
		start = System.nanoTime();
		for (int i = 0; i < 10; i++) frame(0);
		// In fast-forward each frame resets the schedule instead of sleeping.
		assertTrue(System.nanoTime() - start < 100000000L);
		assertFalse(helper.shouldWriteAudio());
	}
}
