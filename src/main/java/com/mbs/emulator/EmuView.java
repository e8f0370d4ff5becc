/*
 * Draws the engine's bitmap scaled to fit and centred on a surface, and keeps the pressed buttons
 * as a bitmask. init sizes the bitmap from the engine and computes the source and destination
 * rects. drawFrame reads them from the emulation thread. A size change is not handled here:
 * onSizeChanged sends a message to the handler. Key events set and clear bits in mKeyState, which
 * getKeyState exposes.
 */
package com.mbs.emulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import nes.emulator.Emulator;
import nes.emulator.engine.EmuEngine;

/**
 * Surface the emulator frames are drawn on. It also holds the state of the keys pressed on it.
 */
public class EmuView extends SurfaceView {
	private final Handler mHandler;
	/**
	 * Bitmap filtering smooths the image when it is scaled up.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mSrcRect = new Rect();
	private final Rect mDstRect = new Rect();
	private Bitmap mBitmap = null;
	/**
	 * volatile makes bits set by the key handlers visible to a thread that reads getKeyState.
	 */
	private volatile int mKeyState = 0;

	public EmuView(Context context, FrameLayout layout, Handler handler) {
		super(context);
		this.mHandler = handler;
		setFocusable(true);
		setFocusableInTouchMode(true);
		layout.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public void init(Context context, float density) {
		// RGB_565 uses two bytes per pixel, sized as the engine reports.
		this.mBitmap = Bitmap.createBitmap(EmuEngine.getBitmapWidth(), EmuEngine.getBitmapHeight(), Bitmap.Config.RGB_565);
		this.mSrcRect.set(0, 0, this.mBitmap.getWidth(), this.mBitmap.getHeight());
		// If the view is not laid out yet, updateRect leaves mDstRect unchanged.
		updateRect();
	}

	public void uninit() {
		// After this, drawFrame returns without drawing.
		this.mBitmap = null;
	}

	public Bitmap getBitmap() {
		return this.mBitmap;
	}

	/**
	 * Called on the emulation thread. Nothing is drawn while the surface is not there.
	 */
	public void drawFrame() {
		// A local copy, so an uninit between the null check and the draw cannot null it mid-draw.
		Bitmap bitmap = this.mBitmap;
		if (bitmap == null) return;
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		// lockCanvas gives null while the surface is not ready.
		if (canvas == null) return;
		try {
			// Black fills the bars left around the centred image.
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(bitmap, this.mSrcRect, this.mDstRect, this.mPaint);
		} finally {
			// In finally so the surface is unlocked even if drawing throws; a locked surface would
			// refuse later frames.
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * The largest rect of the bitmap's aspect, centred in the view.
	 */
	public void updateRect() {
		int viewW = getWidth();
		int viewH = getHeight();
		if (this.mBitmap == null || viewW == 0 || viewH == 0) return;
		// For a 256x240 bitmap in a 1080x1920 view, scale is min(4.21875, 8.0) = 4.21875, giving w
		// 1080, h round(1012.5) = 1013, left 0 and top (1920-1013)/2 = 453.
		float scale = Math.min((float) viewW / this.mBitmap.getWidth(), (float) viewH / this.mBitmap.getHeight());
		int w = Math.round(this.mBitmap.getWidth() * scale);
		int h = Math.round(this.mBitmap.getHeight() * scale);
		int left = (viewW - w) / 2;
		int top = (viewH - h) / 2;
		this.mDstRect.set(left, top, left + w, top + h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only notifies the handler; the new size is applied wherever that message is handled.
		this.mHandler.sendEmptyMessage(Emulator.HANDLER_NEED_UPDATE_SIZE);
	}

	public int getKeyState() {
		return this.mKeyState;
	}

	/**
	 * Releases every button at once.
	 */
	public void reset() {
		this.mKeyState = 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int bit = buttonOf(keyCode);
		// Keys that are not buttons go to the default handling and are not consumed.
		if (bit == 0) return super.onKeyDown(keyCode, event);
		this.mKeyState |= bit;
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int bit = buttonOf(keyCode);
		if (bit == 0) return super.onKeyUp(keyCode, event);
		// Clears only this button's bit, so other held buttons stay pressed; with A and B held
		// (A|B), releasing B leaves A.
		this.mKeyState &= ~bit;
		return true;
	}

	/**
	 * Gamepad and keyboard keys can map to the same button, and 0 means the key is no button.
	 * Holding both keys for one button and releasing either clears that button.
	 */
	private static int buttonOf(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP: return EmuEngine.EMU_BUTTON_PRESS_UP;
		case KeyEvent.KEYCODE_DPAD_DOWN: return EmuEngine.EMU_BUTTON_PRESS_DOWN;
		case KeyEvent.KEYCODE_DPAD_LEFT: return EmuEngine.EMU_BUTTON_PRESS_LEFT;
		case KeyEvent.KEYCODE_DPAD_RIGHT: return EmuEngine.EMU_BUTTON_PRESS_RIGHT;
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_A: return EmuEngine.EMU_BUTTON_PRESS_A;
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_B: return EmuEngine.EMU_BUTTON_PRESS_B;
		case KeyEvent.KEYCODE_BUTTON_START:
		case KeyEvent.KEYCODE_ENTER: return EmuEngine.EMU_BUTTON_PRESS_START;
		case KeyEvent.KEYCODE_BUTTON_SELECT:
		case KeyEvent.KEYCODE_SPACE: return EmuEngine.EMU_BUTTON_PRESS_SELECT;
		default: return 0;
		}
	}
}
