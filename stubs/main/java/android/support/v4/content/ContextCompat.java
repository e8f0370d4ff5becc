// Stand-in for the support-v4 ContextCompat, which is served only as an AAR: it hands on to the
// framework's own call.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
