/*
 * Robolectric tests of the static CppCallJava bridge, each starting from a freshly launched
 * AppActivity. Robolectric shadows supply permissions, telephony ids, network state, memory info,
 * alarms and started intents, so each bridge call's result or side effect can be asserted. Several
 * tests set AppActivity.mInstance to null to check the fixed values the getters return without an
 * activity.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brivador.app.Util;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CppCallJavaTest {
	private AppActivity act;
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		act = TestSupport.launch();
	}

	/**
	 * Grants READ_PHONE_STATE and sets the IMEI, IMSI and ANDROID_ID that the id getters should
	 * then return.
	 */
	private void phoneStatus() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setImei("861234567890123");
		shadowOf(tm).setSubscriberId("460001234567890");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
	}

	/**
	 * Makes a connected network of the given type the active one. extra is its extra-info string,
	 * which the mobile cases below vary.
	 */
	private void network(int type, String extra) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(ni).setExtraInfo(extra);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ni);
	}

	@Test
	public void storageControlAndPath() throws Exception {
		// Without WRITE_EXTERNAL_STORAGE storageReadable is "0", and granting the permission turns
		// it to "1".
		assertEquals("0", new JSONObject(CppCallJava.getControlJson()).getString("storageReadable"));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		JSONObject control = new JSONObject(CppCallJava.getControlJson());
		assertEquals("1", control.getString("storageReadable"));
		assertEquals("1", control.getString("istc"));
		// With storage removed, isSDExist is 0 and the path is empty. Once storage is mounted, the
		// path ends in the package name and the directory exists.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(0, CppCallJava.isSDExist());
		assertEquals("", CppCallJava.getSDPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(1, CppCallJava.isSDExist());
		String path = CppCallJava.getSDPath();
		assertTrue(path.endsWith("/org.cocos2dx.cpp"));
		assertTrue(new File(path).isDirectory());
	}

	@Test
	public void phoneIdsAndFallbacks() {
		// Without the phone permission the getters fall back to "0000" for the IMEI and "0" for
		// the IMSI.
		assertEquals("0000", CppCallJava.getPhoneIMEI());
		assertEquals("0", CppCallJava.getPhoneIMSI());
		phoneStatus();
		assertEquals("861234567890123", CppCallJava.getPhoneIMEI());
		assertEquals("460001234567890", CppCallJava.getPhoneIMSI());
		assertEquals("a1b2c3", CppCallJava.getDeviceID());
		// With no activity instance the same fallbacks apply, even though the permission and
		// values are still set. getDeviceID then gives "0000" too.
		AppActivity.mInstance = null;
		assertEquals("0000", CppCallJava.getPhoneIMEI());
		assertEquals("0000", CppCallJava.getDeviceID());
		assertEquals("0", CppCallJava.getPhoneIMSI());
	}

	@Test
	public void manifestParametersAndDefaults() {
		// While an activity exists each getter returns a configured value. With mInstance null
		// each returns its own fixed default instead.
		assertEquals("cocosgame", CppCallJava.getVtname());
		assertEquals("L1", CppCallJava.getChargeVer());
		assertEquals("E2", CppCallJava.getEdition());
		assertEquals("U1", CppCallJava.getUiTag());
		assertEquals("2", CppCallJava.getSvid());
		assertEquals("7001", CppCallJava.getVtid());
		AppActivity.mInstance = null;
		assertEquals("VT_XC_NEED_PREV", CppCallJava.getVtname());
		assertEquals("L0", CppCallJava.getChargeVer());
		assertEquals("E1", CppCallJava.getEdition());
		assertEquals("U0", CppCallJava.getUiTag());
		assertEquals("01", CppCallJava.getSvid());
		assertEquals("9508", CppCallJava.getVtid());
	}

	@Test
	public void versionAndPlatform() {
		assertEquals("1.2.0", CppCallJava.getVersionName());
		assertEquals(3, CppCallJava.getVersionCode());
		assertEquals("org.cocos2dx.cpp", CppCallJava.getPackageName());
		assertEquals(android.os.Build.VERSION.RELEASE, CppCallJava.getPlatformVer());
	}

	@Test
	public void connectStateAndAppParams() {
		// A mobile network with extra info "3gnet" maps to 3, "4g" to 4 and no extra info to 2.
		// Wi-Fi maps to 1.
		network(ConnectivityManager.TYPE_MOBILE, "3gnet");
		assertEquals(3, CppCallJava.getConnectState());
		network(ConnectivityManager.TYPE_MOBILE, "4g");
		assertEquals(4, CppCallJava.getConnectState());
		network(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals(2, CppCallJava.getConnectState());
		network(ConnectivityManager.TYPE_WIFI, null);
		assertEquals(1, CppCallJava.getConnectState());
		// Without the phone permission the parameter string is empty. With it, the string carries
		// the vendor fields, the three ids and connectivity=1 from the Wi-Fi network set last.
		assertEquals("", CppCallJava.getAppPramas());
		phoneStatus();
		assertEquals("&company_name=cocosgame&vendor_id=7001&pacth_id=2&imei=861234567890123&imsi=460001234567890"
				+ "&deviceId=a1b2c3&connectivity=1", CppCallJava.getAppPramas());
	}

	@Test
	public void notchAndMemory() {
		// The notch check gives 1 once the package manager reports that system feature.
		assertEquals(0, CppCallJava.isHasLiuHaiScrn());
		shadowOf(app.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
		assertEquals(1, CppCallJava.isHasLiuHaiScrn());
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// The expected result is in KB: 3221225472 bytes / 1024 = 3145728.
		info.availMem = 3221225472L;
		shadowOf(am).setMemoryInfo(info);
		assertEquals(3145728, CppCallJava.getAvailMem());
		// For 3L << 40 bytes the KB count would be 3221225472, beyond the int range, and the
		// expected result is 1048576 instead.
		info.availMem = 3L << 40;
		shadowOf(am).setMemoryInfo(info);
		assertEquals(1048576, CppCallJava.getAvailMem());
	}

	@Test
	public void browserAndDialer() {
		// openBrowser must start an ACTION_VIEW intent for the given URL unchanged.
		CppCallJava.openBrowser("http://127.0.0.1/help");
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/help", view.getDataString());
		CppCallJava.makeTelePhoneCalls("12345");
		assertEquals("tel:12345", shadowOf(act).getNextStartedActivity().getDataString());
		// A null number must still dial, using ACTION_DIAL on a fixed number.
		CppCallJava.makeTelePhoneCalls(null);
		Intent dial = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
	}

	@Test
	public void installStartsInstallerAndExits() throws Exception {
		TestSupport.ExitTrap trap = new TestSupport.ExitTrap();
		System.setSecurityManager(trap);
		try {
			// A missing file must neither exit nor start any activity.
			CppCallJava.install(new File(act.getCacheDir(), "missing.apk").getPath());
			assertNull(trap.status);
			assertNull(shadowOf(act).getNextStartedActivity());
			File apk = File.createTempFile("game", ".apk");
			Files.write(apk.toPath(), new byte[] { 1, 2 });
			// For an existing file, install starts the installer and then exits with 0, which the
			// trap turns into the expected SecurityException. The installer intent must carry a
			// content Uri under the file-provider authority that ends with the file's name.
			assertThrows(SecurityException.class, () -> CppCallJava.install(apk.getPath()));
			assertEquals(Integer.valueOf(0), trap.status);
			Intent install = shadowOf(act).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals("content", install.getData().getScheme());
			assertEquals("org.cocos2dx.cpp.gmosdk.fileprovider", install.getData().getAuthority());
			assertTrue(install.getData().getPath().endsWith(apk.getName()));
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void restartFinishesAndSetsAlarm() {
		long before = System.currentTimeMillis();
		// reStartPkg must finish the activity and schedule a one-shot RTC alarm, at least one
		// second ahead, that relaunches this activity's component.
		CppCallJava.reStartPkg();
		assertTrue(act.isFinishing());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmManager.RTC, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 1000);
		assertEquals(act.getComponentName(), shadowOf(alarm.operation).getSavedIntent().getComponent());
		assertEquals(PendingIntent.FLAG_ONE_SHOT, shadowOf(alarm.operation).getFlags() & PendingIntent.FLAG_ONE_SHOT);
	}

	@Test
	public void breakPointsKeepTheLast128Characters() {
		StringBuilder old = new StringBuilder();
		// pr6 starts with 130 letters. saveBreakPoint keeps the last 128 characters of the old
		// value and appends "x" plus the number. Saving 42 gives old.substring(2) + "x42", 131
		// characters. Saving 7 then trims that to its last 128, old.substring(5) + "x42", and
		// appends "x7".
		for (int i = 0; i < 130; i++) old.append((char) ('a' + i % 26));
		Util.saveParam(act, "pr6", old.toString());
		CppCallJava.saveBreakPoint(42);
		assertEquals(old.substring(2) + "x42", Util.loadParam(act, "pr6", ""));
		CppCallJava.saveBreakPoint(7);
		assertEquals(old.substring(5) + "x42x7", Util.loadParam(act, "pr6", ""));
	}
}
