/*
 * Turns a filled KVMap into one HTTP request on HttpNode and relays the outcome to the caller's
 * handler. A relay handler on the main looper sits between HttpNode and the caller, so the caller
 * sees only LOAD_OK or LOAD_FAIL. Requests whose cmdType is not 208 are refused before any network
 * work.
 */
package com.brivador.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.Map;

/**
 * Runs a server command. For cmdType 208 it sends http_data to http_url through HttpNode
 * (http_type 3: POST of the bytes). The caller's handler gets what -2 with the reply bytes, or -1.
 */
public class LoadData {
	private static final String TAG = LoadData.class.getSimpleName();
	public static final int LOAD_OK = -2;
	public static final int LOAD_FAIL = -1;
	private Context mContext;

	public LoadData(Context context) {
		mContext = context;
	}

	/**
	 * file goes straight to HttpNode, and bakHost becomes 1 or 0. The cmdType check and the catch
	 * both post LOAD_FAIL with a String as obj.
	 */
	public void load(final Handler handler, KVMap kv, File file, boolean bakHost) {
		Map<String, String> map = kv.getMap();
		Print.printStr(TAG, "load", map.toString());
		if (!"208".equals(map.get("cmdType"))) {
			handler.sendMessage(Message.obtain(handler, LOAD_FAIL, "cmdType"));
			return;
		}
		Handler relay = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Only what -103 from HttpNode counts as success. msg.obj is passed on unchanged,
				// so on success it carries whatever HttpNode delivered.
				int what = msg.what == -103 ? LOAD_OK : LOAD_FAIL;
				handler.sendMessage(Message.obtain(handler, what, msg.obj));
			}
		};
		HttpNode node = new HttpNode(mContext, relay, file, bakHost ? 1 : 0);
		try {
			String url = map.get("http_url");
			if ("3".equals(map.get("http_type"))) {
				// A null http_data becomes an empty body through getString. The checked encoding
				// exception from getBytes is covered by the catch below.
				node.post(url, Util.getString(map.get("http_data")).getBytes("utf-8"), 0, 0);
			} else {
				// Any other http_type, including none, sends a GET to http_url and ignores
				// http_data.
				node.get(url, 0, 0);
			}
		} catch (Exception e) {
			Print.logException(TAG, e);
			handler.sendMessage(Message.obtain(handler, LOAD_FAIL, e.toString()));
		}
	}
}
