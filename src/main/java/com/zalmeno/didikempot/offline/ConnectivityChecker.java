/*
 * Answers, from static state, whether the device has a connected active network and whether the
 * app cache directory is writable; init must run first, since every check returns false while no
 * context is set.
 */
package com.zalmeno.didikempot.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * <h1>ConnectivityChecker</h1>
 * Tells whether the network and the file cache can be used.
 **/
public class ConnectivityChecker {
	// application context, set by init
	static Context context;

	public static void init(final Context ctx) {
		// Keeping the application context rather than the caller's means no activity is held in
		// this static field.
		context = ctx.getApplicationContext();
	}

	public static boolean isConnected() {
		if (context == null)
			return false;
		final ConnectivityManager cm =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	// downloads need only a connection
	public static boolean isDownloadAllowed() {
		return isConnected();
	}

	// the cache files live in the app's cache dir, so it must be writable
	public static boolean isFileCacheEnabled() {
		if (context == null)
			return false;
		final File dir = context.getCacheDir();
		return dir != null && dir.canWrite();
	}
}
