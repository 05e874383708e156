/*
 * Stand-in for the log viewer hook of the Android IDE the app was written in. That IDE is a host
 * program and is not rebuilt here: the hook does nothing.
 */
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

	public static void onContext(Context context, String idePackage) {
	}
}
