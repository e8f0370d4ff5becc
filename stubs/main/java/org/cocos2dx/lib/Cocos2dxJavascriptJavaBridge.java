// Stand-in for the Cocos2d-x JS bridge. There is no JS engine here: each script the app sends is
// logged under TAG, so a run can read every callback.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
	public static final String TAG = "Cocos2dxJS";

	public static int evalString(String script) {
		Log.i(TAG, script);
		return 0;
	}
}
