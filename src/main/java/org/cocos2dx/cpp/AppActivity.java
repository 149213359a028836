/*
 * Hosts the native game and bridges it to the pay modules. Work arrives as messages on mHandler,
 * which runs on the main looper: SDK init, two exit paths, clipboard copy and the pay flow. pay
 * stores its six arguments and sends an order request through LoadData, whose reply comes back to
 * the same handler as LOAD_OK or LOAD_FAIL. payOrder unmasks the reply and hands it to the module
 * it names, and that module later posts 703 with a result map. payResult reports to JavaCallCpp
 * with the stored arguments, so a second pay before the first ends replaces them.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.inf.ref.google.EntryEx;
import com.android.inf.ref.google.GOOGLEEntry;
import com.android.inf.ref.wvp.WVPEntryEx;
import com.brivador.app.KVMap;
import com.brivador.app.LoadData;
import com.brivador.app.PayCfg;
import com.brivador.app.Print;
import com.brivador.app.Util;
import com.brivador.cfg.ConstCfg;

import java.net.URLEncoder;
import java.util.Map;

/** The game's activity: it loads the C++ game and serves the messages that CppCallJava sends. */
public class AppActivity extends Activity {
	private static final String TAG = AppActivity.class.getSimpleName();
	public static AppActivity mInstance = null;
	/**
	 * 1 when WRITE_EXTERNAL_STORAGE was granted at onCreate, else 0. It is not refreshed after a
	 * later grant.
	 */
	public static int mIsStorageReadable = 0;
	/**
	 * Arguments of the current payment in pay's order: userId, gold, payPoint, chargeType,
	 * chargeEntrance, serverId. payResult reads them back by index.
	 */
	private int[] mPayArgs = new int[6];

	static {
		// Loaded in the static initializer, so the native library is in place before any instance
		// exists or any native call runs.
		System.loadLibrary("cocos2dcpp");
	}

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			Print.printStr(TAG, "what=" + msg.what);
			switch (msg.what) {
			case 153:
				GOOGLEEntry.sdkInit(AppActivity.this);
				break;
			case 257:
				GOOGLEEntry.getInstance(AppActivity.this).exitGameEx(AppActivity.this);
				break;
			case 258:
				// GOOGLEEntry.exitGame is asked first. When it returns 0 the exit runs here at
				// once; otherwise the exit is left to GOOGLEEntry, which was given cb.
				GOOGLEEntry.ExitCallback cb = new GOOGLEEntry.ExitCallback() {
					public void exit() {
						GOOGLEEntry.getInstance(AppActivity.this).exitGameEx(AppActivity.this);
					}
				};
				if (GOOGLEEntry.exitGame(AppActivity.this, cb) == 0) {
					cb.exit();
				}
				break;
			case 259:
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// The "content" string of the message's data bundle goes to the clipboard with the
				// label "content".
				cm.setPrimaryClip(ClipData.newPlainText("content", msg.getData().getString("content")));
				break;
			// LOAD_OK and LOAD_FAIL are LoadData's -2 and -1, so they cannot collide with the
			// positive codes above.
			case LoadData.LOAD_OK:
				payOrder((byte[]) msg.obj);
				break;
			case LoadData.LOAD_FAIL:
				payResult("fail");
				break;
			case 703:
				// A pay module posts 703 with a string map; its "result" value decides the code
				// passed to the native side.
				payResult(((Map<String, String>) msg.obj).get("result"));
				break;
			}
		}
	};

	public Handler getActivityHandler() {
		return mHandler;
	}

	/** Asks the pay server for an order; the order's content names the module that pays it. */
	public void pay(int userId, int gold, int payPoint, int chargeType, int chargeEntrance, int serverId) {
		// A new array on each call, replacing the arguments of any earlier payment.
		mPayArgs = new int[] { userId, gold, payPoint, chargeType, chargeEntrance, serverId };
		try {
			StringBuilder sb = new StringBuilder();
			String[] names = { "userid", "gold", "paypoint", "chargetype", "chargeentrance", "serverid" };
			for (int i = 0; i < names.length; i++) {
				// Example: pay(7,100,5,1,0,1) builds
				// "userid=7&gold=100&paypoint=5&chargetype=1&chargeentrance=0&serverid=1&" before
				// the modules field.
				sb.append(names[i]).append('=').append(mPayArgs[i]).append('&');
			}
			// The whole module list is URL-encoded as one value, so the commas become %2C. An
			// empty list sends "modules=".
			sb.append("modules=").append(URLEncoder.encode(String.join(",", PayCfg.thdModules), "utf-8"));
			KVMap kv = new KVMap();
			kv.getMap().put("cmdType", "208");
			kv.getMap().put("http_url", ConstCfg.URL_HOST + "/m/f/order.jsp");
			kv.getMap().put("http_type", "3");
			kv.getMap().put("http_data", sb.toString());
			new LoadData(this).load(mHandler, kv, null, false);
		} catch (Exception e) {
			Print.logException(TAG, e);
			payResult("fail");
		}
	}

	private void payOrder(byte[] data) {
		try {
			// The order reply is unmasked with Util.bitOp before it is read as UTF-8 text.
			String content = new String(Util.bitOp(data), "utf-8");
			Print.printStr(TAG, "order", content);
			// Fields are read as key="value"& pairs. Example: content module="wvp2"&orderid="o1"&
			// gives module "wvp2" and orderid "o1". A last field without a trailing & is not found
			// and gives "".
			String module = Util.getMidStr(content, "module=\"", "\"&");
			String orderid = Util.getMidStr(content, "orderid=\"", "\"&");
			String userId = String.valueOf(mPayArgs[0]), gold = String.valueOf(mPayArgs[1]);
			String payPoint = String.valueOf(mPayArgs[2]);
			// The module picks the pay path: EntryEx.THD_MODULE, "wvp2", or fail for anything
			// else, including an empty module.
			if (EntryEx.THD_MODULE.equals(module)) {
				EntryEx.sPayEntry(mHandler, this, content, userId, payPoint, gold, orderid, "");
			} else if ("wvp2".equals(module)) {
				WVPEntryEx.getInstance(this).setParam(mHandler, this, content, userId, payPoint, gold, orderid).getUrl();
			} else {
				payResult("fail");
			}
		} catch (Exception e) {
			Print.logException(TAG, e);
			payResult("fail");
		}
	}

	private void payResult(String result) {
		// Example: "success" gives 1, "cancel" gives 2, and "fail", null or any other text gives
		// 0.
		int code = "success".equals(result) ? 1 : "cancel".equals(result) ? 2 : 0;
		int[] a = mPayArgs;
		JavaCallCpp.payEntryCb(a[0], a[1], a[2], a[3], a[4], a[5], code);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		mIsStorageReadable = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ? 1 : 0;
	}

	@Override
	protected void onStart() {
		super.onStart();
		GOOGLEEntry.onStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		GOOGLEEntry.onRestart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GOOGLEEntry.onResume(this);
		// The native side learns of the move to foreground only after GOOGLEEntry has resumed.
		JavaCallCpp.appEnterFore();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GOOGLEEntry.onPause(this);
		JavaCallCpp.appEnterBack();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GOOGLEEntry.onStop(this);
	}

	@Override
	protected void onDestroy() {
		// GOOGLEEntry is told before the superclass tears the activity down, the reverse of the
		// other lifecycle callbacks.
		GOOGLEEntry.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		GOOGLEEntry.onNewIntent(this, intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GOOGLEEntry.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		GOOGLEEntry.onRequestPermissionResult(this, requestCode, permissions, grantResults);
	}
}
