/*
 * Static pay-side entry points: opening a URL in the browser, a bounded wait at exit for running
 * HTTP work, a customPay setting, and clearing PayApp's httpRun flag.
 */
package com.brivador.inf;

import android.content.Context;

import com.brivador.app.PayApp;
import com.brivador.app.Print;
import com.brivador.app.Util;

public class PayInf {
	private static final int EXIT_WAIT_MS = 3000;
	public static int customPay = 0;

	public static void openBrowser(Context context, String url) {
		Util.openBrowser(context, url);
	}

	/** Lets HTTP that is still running finish, for EXIT_WAIT_MS at most, before the process ends. */
	public static void exit() {
		Print.printFunc();
		PayApp app = PayApp.getInstance();
		// Polls every 100 ms, so there are at most 30 sleeps. With no PayApp instance, or httpRun
		// already 0, it returns at once. The counter adds 100 per round and does not count time
		// spent outside the sleep.
		for (int waited = 0; app != null && app.httpRun != 0 && waited < EXIT_WAIT_MS; waited += 100) {
			Util.Delay(100);
		}
	}

	public static void setCustomPay(int custom) {
		customPay = custom;
	}

	/**
	 * Clearing httpRun lets a waiting exit loop stop early.
	 */
	public static void httpRunEnd() {
		PayApp app = PayApp.getInstance();
		if (app != null) {
			app.httpRun = 0;
		}
	}
}
