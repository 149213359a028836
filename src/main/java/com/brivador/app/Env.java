/*
 * Keeps one shared instance, creating it on first use. Every getInstance call rebuilds its
 * phoneStatus map and isSimCT flag from TelephonyManager and the secure settings. load fills a
 * fresh map and assigns it only at the end, so the old map is replaced, not edited in place. Each
 * identifier is read under its own try, so one that throws drops only its own key.
 */
package com.brivador.app;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.LinkedHashMap;
import java.util.Map;

/** The device's phone status, read again on every getInstance. */
public class Env {
	private static Env mInstance = null;
	/**
	 * Insertion order is kept, so present keys come out as imei, imsi, deviceId. Keys whose value
	 * is null or empty are left out.
	 */
	public Map<String, String> phoneStatus = new LinkedHashMap<String, String>();
	public boolean isSimCT = false;

	public static synchronized Env getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new Env();
		}
		mInstance.load(context);
		return mInstance;
	}

	private void load(Context context) {
		Map<String, String> ps = new LinkedHashMap<String, String>();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// getImei and getSubscriberId throw a SecurityException without the phone-state
			// permission; the key is then skipped and only logged.
			put(ps, "imei", tm.getImei());
		} catch (Exception e) {
			Print.printStr("no imei", e.toString());
		}
		try {
			put(ps, "imsi", tm.getSubscriberId());
		} catch (Exception e) {
			Print.printStr("no imsi", e.toString());
		}
		try {
			put(ps, "deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
			Print.printStr("no deviceId", e.toString());
		}
		// This read has no try around it. An exception here leaves load, and out of getInstance,
		// before phoneStatus is replaced, so the old map stays.
		String op = tm.getSimOperator();
		// True only when the operator code equals one of the three listed values exactly; a null
		// or empty code gives false.
		isSimCT = "46003".equals(op) || "46005".equals(op) || "46011".equals(op);
		phoneStatus = ps;
	}

	/**
	 * Skips null and empty values so the map never holds blank entries.
	 */
	private static void put(Map<String, String> ps, String key, String value) {
		if (!Util.isEmpty(value)) {
			ps.put(key, value);
		}
	}
}
