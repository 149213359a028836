/*
 * Debug logging helpers under one tag. printFunc and printStr do nothing when isDebug is false,
 * while logException logs at error level regardless.
 */
package com.brivador.app;

import android.util.Log;

public class Print {
	private static final String TAG = "Print";
	public static boolean isDebug = true;

	public static void printFunc() {
		if (!isDebug) return;
		StackTraceElement[] st = new Throwable().getStackTrace();
		// Index 0 is printFunc itself, so index 1 is its caller.
		if (st.length > 1) {
			Log.d(TAG, st[1].getClassName() + "." + st[1].getMethodName());
		}
	}

	public static void printStr(String... strs) {
		if (!isDebug || strs == null) return;
		StringBuilder sb = new StringBuilder();
		for (String s : strs) {
			// Each part, null included, is followed by one space, so ("a", null) logs "a null ".
			sb.append(s).append(' ');
		}
		Log.d(TAG, sb.toString());
	}

	public static void logException(Exception e) {
		logException(TAG, e);
	}

	public static void logException(String tag, Exception e) {
		Log.e(tag, String.valueOf(e), e);
	}
}
