/*
 * Gives the host app one static entry point that forwards Application and Activity lifecycle
 * calls, initialization, payment and exit to the EntryEx instance. The callbacks passed to sdkInit
 * and exitGame are stored in public static fields before the call is forwarded, so other code can
 * reach them through this class. The Application-level wrappers catch and print any exception so
 * that app startup keeps going. The Activity-level wrappers and sPayEntry let exceptions reach the
 * caller.
 */
package com.android.inf.ref.google;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;

import com.brivador.app.Print;
import com.brivador.inf.LoginCallback;

/**
* 接入方对外接口定义类
*/
public class GOOGLEEntry {

private static final String TAG = GOOGLEEntry.class.getSimpleName();

public static final String LOGIN_SDK_TYPE = "google";

/**
 * Shared login state kept as public statics; this class only declares them and never assigns them.
 */
public static String mUserid;
public static String mToken;

public static String mPublicKey;

/**
 * Each sdkInit call overwrites all three callbacks, including with null.
 */
public static SdkInitCallback mSdkInitCallback;
public static LoginCallback mLoginCallback;
public static LogoutCallback mLogoutCallback = null;
public static ExitCallback mExitCallback = null;

//横竖屏控制
public static int SCREEN_ORIENTATION_PORTRAIT = 1; //竖屏
public static int SCREEN_ORIENTATION_LANDSCAPE = 2; //横屏
public static int SCREEN_ORIENTATION_SENSOR = 3; //指横屏或竖屏

/**
 * Starts as landscape (2); the orientation constants are not final, so any code can reassign them.
 */
public static int mOrientation = SCREEN_ORIENTATION_LANDSCAPE;

/**
* 记录登录的类型
*/
public static int LOGIN_TYPE_INIT = 0; //默认
public static int LOGIN_TYPE_CUS = 1;  //切换账户登录
public static int LOGIN_TYPE_PAY = 4; // 支付触发登录

public static int mLoginType = LOGIN_TYPE_INIT;

/**
* 应用的初始化
* @param application Application
*/
public static void appInit(Application application) {

Print.printFunc();

mPublicKey = "";
// A failure inside EntryEx is printed and swallowed, so Application.onCreate-style startup
// continues.
try {
EntryEx.appInit(application);
} catch (Exception e) {
e.printStackTrace();
}
}

/**
* 应用的注册
* @param application Application
*/
public static void appReg(Application application) {

Print.printFunc();

try {
EntryEx.appReg(application);
} catch (Exception e) {
e.printStackTrace();
}
}

/**
* 对应Application的attachBaseContext()
* @param application Application
* @param base
*/
public static void attachBaseContext(Application application, Context base) {
try {
EntryEx.attachBaseContext(application, base);
} catch (Exception e) {
e.printStackTrace();
}
}

/**
* 对应Application的onConfigurationChanged()
* @param application Application
* @param newConfig
*/
public static void onConfigurationChanged(Application application, Configuration newConfig) {
try {
EntryEx.onConfigurationChanged(application, newConfig);
} catch (Exception e) {
e.printStackTrace();
}
}

/**
* 对应Application的onTerminate()
* @param application Application
*/
public static void onTerminate(Application application) {
try {
EntryEx.onTerminate(application);
} catch (Exception e) {
e.printStackTrace();
}
}

/**
* 支付
* @param handler Handler
* @param activity Activity
* @param content
* @param schedule
* @param paypoint
* @param paytype
* @param uuid
* @param productname
*/
public static void sPayEntry(Handler handler, Activity activity, String content, String schedule, String paypoint, String paytype, String uuid, String productname) {
	// setParam returns the object whose pay() starts the purchase; productname is not among the
	// values handed to setParam.
	EntryEx.getInstance(activity).setParam(handler, activity, content, schedule, paypoint, paytype, uuid).pay();
}

/**
 * Returns a fixed code whatever the arguments, and forwards nothing to EntryEx.
 */
public static String locPay(Activity activity, Handler handler, String processName, String cporderid, String price, String rate, String productname) {
	return "200008";
}

/**
* 初始化
* @param activity 必须是处于活动状态的activity
*/
public static void sdkInit(Activity activity) {
	// Passing nulls clears any callbacks stored by an earlier sdkInit call.
	sdkInit(activity, null, null, null);
}

/**
* 初始化
* @param activity 必须是处于活动状态的activity
* @param cb 初始化回调
* @param lcb 登录回调
* @param llcb 注销回调
*/
public static void sdkInit(Activity activity, SdkInitCallback cb, LoginCallback lcb, LogoutCallback llcb) {
	// The fields are set before forwarding so they are already in place while EntryEx.sdkInit
	// runs.
	mLoginCallback = lcb;
	mSdkInitCallback = cb;
	mLogoutCallback = llcb;
	EntryEx.getInstance(activity).sdkInit(activity);
}

/**
* 返回SDK初始化状态
*/
public static int getInitStatus() {
	// Always reports 0; no state is consulted.
	return 0;
}

/**
* 服务端sdk初始化回调
*/
static public interface SdkInitCallback {
	public void success();

	public void fail();
}

//注销
public interface LogoutCallback {
	void onLogout();
}

//退出
public interface ExitCallback {
	public void exit();
}

/**
* 获取EntryEx的实例
* @param activity 必须是处于活动状态的activity
*/
public static EntryEx getInstance(Activity activity) {
	return EntryEx.getInstance(activity);
}

/**
* Activity退出
* @param activity
* @param cb
*/
public static int exitGame(Activity activity, ExitCallback cb) {

	// Stays 0 when the forwarded call throws, so the caller cannot tell a failure from a plain 0
	// result.
	int ret = 0;

	// Stored statically first, then the same field is passed on, so the stored callback and the
	// one EntryEx receives are the same object.
	mExitCallback = cb;
	try {
		ret = getInstance(activity).exitGame(activity, mExitCallback);
	} catch (Exception e) {
		e.printStackTrace();
	}

	return ret;
}

/**
* Activity的onResume()
* @param activity
*/
public static void onResume(Activity activity) {
	// Unlike the Application wrappers, these lifecycle forwards have no try/catch.
	EntryEx.getInstance(activity).onResume(activity);
}

/**
* Activity的onPause()
* @param activity
*/
public static void onPause(Activity activity) {
	EntryEx.getInstance(activity).onPause(activity);
}

/**
* Activity的onDestroy()
* @param activity
*/
public static void onDestroy(Activity activity) {
	EntryEx.getInstance(activity).onDestroy(activity);
}

/**
* Activity的onStart()
* @param activity
*/
public static void onStart(Activity activity) {
	EntryEx.getInstance(activity).onStart(activity);
}

/**
* Activity的onRestart()
* @param activity
*/
public static void onRestart(Activity activity) {
	EntryEx.getInstance(activity).onRestart(activity);
}

/**
* Activity的onStop()
* @param activity
*/
public static void onStop(Activity activity) {
	EntryEx.getInstance(activity).onStop(activity);
}

public static void onNewIntent(Activity activity, Intent intent) {
	EntryEx.getInstance(activity).onNewIntent(activity, intent);
}

public static void onRequestPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
	EntryEx.getInstance(activity).onRequestPermissionResult(activity, requestCode, permissions, grantResults);
}

public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	EntryEx.getInstance(activity).onActivityResult(activity, requestCode, resultCode, data);
}

}
