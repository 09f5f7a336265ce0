/*
 * The prefix is one static value shared by all callers; each report logs at info level.
 */
package com.renletro.reader;

import android.util.Log;

/**
 * 状态信息输出，init 设置状态行的前缀
 */
public class StatusReporter {
	private static String prefix = "";

	public static void init(String prefix) {
		StatusReporter.prefix = null == prefix ? "" : prefix;
	}

	public static void report(String status) {
		Log.i("ReaderStatus", prefix + status);
	}
}
