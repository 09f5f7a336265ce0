/*
 * Thin static wrappers that pass tag, message and throwable to Android's Log.
 */
package com.renletro.reader;

import android.util.Log;

public class LogUtil {
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
