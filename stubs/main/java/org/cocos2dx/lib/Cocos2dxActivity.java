// Stand-in for the Cocos2d-x engine's host activity (org.cocos2dx.lib.Cocos2dxActivity). The engine
// and its GL renderer are not rebuilt here: this holds only what the app calls.
package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	public GLSurfaceView mGLSurfaceView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		mGLSurfaceView = new GLSurfaceView(this);
		frame.addView(mGLSurfaceView);
		setContentView(frame);
	}

	/** No GL thread runs here, so the task runs on the UI thread. */
	public void runOnGLThread(Runnable task) {
		runOnUiThread(task);
	}
}
