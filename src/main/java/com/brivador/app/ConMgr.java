/*
 * Reads the device's active network through ConnectivityManager. One method tells whether a mobile
 * connection runs over an APN whose name contains "wap"; the other tells whether any network is
 * connected. Both catch every exception and fall back to 0 or false.
 */
package com.brivador.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConMgr {
	private static final String TAG = ConMgr.class.getSimpleName();

	/** 1 when the active network is a mobile WAP APN (proxy needed), 0 otherwise. */
	public static int getInternetState(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
				// For mobile networks getExtraInfo gives the APN name. The match ignores case, so
				// "WAP" and "my.wap.net" both count, while a null name gives 0.
				String apn = ni.getExtraInfo();
				if (apn != null && apn.toLowerCase().contains("wap")) {
					return 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** Reports whether the network is connected; it switches nothing. */
	public static boolean checkOpenGprs(Context context, int connType) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			boolean connected = ni != null && ni.isConnected();
			// connType is only logged and does not change the result.
			Print.printStr(TAG, "connType=" + connType, "connected=" + connected);
			return connected;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
