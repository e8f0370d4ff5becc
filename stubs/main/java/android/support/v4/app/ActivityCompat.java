// Stand-in for the support-v4 ActivityCompat, which is served only as an AAR: it hands on to the
// framework's own call.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
