/*
 * Application subclass that stores itself as the process-wide instance in onCreate. It forwards
 * attach, configuration and terminate callbacks to GOOGLEEntry, and app init to both GOOGLEEntry
 * and WVPEntryEx. getInstance returns null until onCreate has run.
 */
package com.brivador.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.android.inf.ref.google.GOOGLEEntry;
import com.android.inf.ref.wvp.WVPEntryEx;

public class PayApp extends Application {
	private static PayApp mInstance = null;
	/** 1 while HttpNodeMgr has HTTP running. */
	public volatile int httpRun = 0;

	public static PayApp getInstance() {
		return mInstance;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs before onCreate, so getInstance still returns null while GOOGLEEntry handles this
		// call.
		GOOGLEEntry.attachBaseContext(this, base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		GOOGLEEntry.appInit(this);
		WVPEntryEx.appInit(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		GOOGLEEntry.onConfigurationChanged(this, newConfig);
	}

	@Override
	public void onTerminate() {
		GOOGLEEntry.onTerminate(this);
		super.onTerminate();
	}
}
