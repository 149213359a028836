/*
 * Shared static helpers: preference storage in one private SharedPreferences file, and string and
 * number helpers. It also has the byte mask and the length-framed XOR used on server replies,
 * default HTTP headers, a sleep, opening a URL in a browser, and posting a pay result. getString,
 * getMidStr and strToInt return "" or 0 for a null input instead of throwing.
 */
package com.brivador.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.brivador.cfg.ConstCfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Util {
	private static final String TAG = Util.class.getSimpleName();
	private static final String PREF_NAME = "brivador_pay";
	/**
	 * The XOR mask for bitOp; applying bitOp twice gives back the input.
	 */
	private static final int BIT_MASK = 0x5A;

	public static String loadParam(Context context, String key, String def) {
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, def);
	}

	public static void saveParam(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously and blocks until the preference file is stored.
		sp.edit().putString(key, value).commit();
	}

	/** The text between the first start and the next end after it; "" when either is missing. */
	public static String getMidStr(String src, String start, String end) {
		if (src == null) return "";
		int s = src.indexOf(start);
		if (s < 0) return "";
		// Example: src "a=\"x\"&b", start "a=\"" and end "\"&" give "x". The search for end begins
		// after start, so an end that overlaps start is not matched.
		s += start.length();
		int e = src.indexOf(end, s);
		if (e < 0) return "";
		return src.substring(s, e);
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static String getString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	public static int strToInt(String str) {
		try {
			// trim allows surrounding spaces. Null, empty or non-numeric text, or a value beyond
			// int range, gives 0 through the catch.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Symmetric byte transform that the pay server applies to every reply body. */
	public static byte[] bitOp(byte[] src) {
		if (src == null) return null;
		byte[] out = new byte[src.length];
		for (int i = 0; i < src.length; i++) {
			// Every byte is XORed with the same mask, so the output length equals the input
			// length.
			out[i] = (byte) (src[i] ^ BIT_MASK);
		}
		return out;
	}

	/**
	 * Undoes the reply frame: a 4-byte big-endian length, then that many bytes XORed with the key.
	 * Returns null when the frame is malformed.
	 */
	public static byte[] decWithFrame(byte[] src, String key) {
		if (src == null || src.length < 4) return null;
		// Example: header bytes 00 00 01 02 give len 258, so the whole frame must be 262 bytes.
		// The & 0xFF stops sign extension of bytes above 0x7F.
		int len = ((src[0] & 0xFF) << 24) | ((src[1] & 0xFF) << 16) | ((src[2] & 0xFF) << 8) | (src[3] & 0xFF);
		if (len != src.length - 4) return null;
		// getBytes uses the platform default charset. A null or empty key leaves the payload bytes
		// unchanged.
		byte[] k = getString(key).getBytes();
		byte[] out = new byte[len];
		for (int i = 0; i < len; i++) {
			// The key repeats over the payload: with a 3-byte key, payload byte 4 uses key byte 1.
			out[i] = k.length == 0 ? src[i + 4] : (byte) (src[i + 4] ^ k[i % k.length]);
		}
		return out;
	}

	/** Stands for a hidden string: nothing is decoded, the argument comes back unchanged. */
	public static String decryptStr(String str) {
		return str;
	}

	public static Map<String, String> genDefaultHttpHeader() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "*/*");
		headers.put("Accept-Charset", "utf-8");
		headers.put("User-Agent", "Android/" + android.os.Build.VERSION.RELEASE);
		return headers;
	}

	public static void Delay(int ms) {
		// A zero or negative wait returns at once. An interrupt ends the sleep early and is only
		// printed, not passed on, so the thread's interrupt flag stays cleared.
		if (ms <= 0) return;
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void openBrowser(Context context, String url) {
		Print.printStr(TAG, "openBrowser", url);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a non-activity context, such as the application, start the browser.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Posts the pay result to the pay server. */
	public static void uploadAlipayRslt(int status, String schedule, String paypoint, String paytype, String module,
			String data, String uuid, String sdkver) {
		try {
			List<NameValuePairEx> list = new ArrayList<NameValuePairEx>();
			list.add(new NameValuePairEx("status", String.valueOf(status)));
			list.add(new NameValuePairEx("schedule", getString(schedule)));
			list.add(new NameValuePairEx("paypoint", getString(paypoint)));
			list.add(new NameValuePairEx("paytype", getString(paytype)));
			list.add(new NameValuePairEx("module", getString(module)));
			list.add(new NameValuePairEx("data", getString(data)));
			list.add(new NameValuePairEx("uuid", getString(uuid)));
			list.add(new NameValuePairEx("sdkver", getString(sdkver)));
			// The post uses the application instance. Any error is only logged and nothing is
			// returned, so the caller learns nothing of the outcome.
			new HttpNode(PayApp.getInstance()).post(ConstCfg.URL_HOST + "/m/f/payrslt.jsp", list, 0, 0);
		} catch (Exception e) {
			Print.logException(TAG, e);
		}
	}
}
