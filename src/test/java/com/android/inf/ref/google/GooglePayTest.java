/*
 * Robolectric tests of the Google Play pay path against the local pay server and the
 * BillingService class. SDK init must consume owned items and upload saved records. A paid
 * purchase must be consumed, reported and passed to JavaCallCpp as success, and a cancelled one
 * must fail. A sku that is still owned must be consumed instead of opening a purchase screen, and
 * saved records must stay one per order. setUp starts the servers and launches the activity, and
 * the tests wait with TestSupport.await for work that finishes on other threads.
 */
package com.android.inf.ref.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.googleplay.util.BillingService;
import com.android.googleplay.util.Purchase;
import com.brivador.app.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.CppCallJava;
import org.cocos2dx.cpp.TestSupport;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
	private AppActivity act;

	@Before
	public void setUp() throws Exception {
		TestSupport.servers();
		act = TestSupport.launch();
	}

	private static String purchase(String sku, String orderid) throws Exception {
		// Builds purchase JSON with the order id as developerPayload. The token comes from the
		// order id, so "o1" gives "tok-o1".
		return new JSONObject().put("productId", sku).put("developerPayload", orderid).put("purchaseToken", "tok-" + orderid).toString();
	}

	private static boolean reported(String orderid) {
		// reports is filled from the server side, so it is read under its own lock.
		synchronized (PayServer.reports) {
			for (Map<String, String> r : PayServer.reports) {
				// An order counts as reported when its id appears, in quotes, inside the 3rd_org
				// field that carries the purchase JSON.
				if (r.get("3rd_org").contains("\"" + orderid + "\"")) return true;
			}
		}
		return false;
	}

	/**
	 * A saved record with a fixed sign; each test varies status and org.
	 */
	private static Map<String, String> item(String orderid, String status, String org) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("orderid", orderid);
		m.put("status", status);
		m.put("org", org);
		m.put("sign", "sig");
		return m;
	}

	private void sdkInit() throws Exception {
		CppCallJava.sendMessageSdkInitLogin();
		// Init runs through the handler and other threads. The test waits until EntryEx's helper
		// exists, then idles the main looper to run the work posted to it.
		TestSupport.await(() -> EntryEx.mEntry != null && EntryEx.mEntry.mHelper != null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private IntentForResult purchaseScreen() throws Exception {
		IntentForResult[] screen = new IntentForResult[1];
		// Polls until the activity has started an activity for result, which is the purchase
		// screen.
		TestSupport.await(() -> (screen[0] = shadowOf(act).getNextStartedActivityForResult()) != null);
		return screen[0];
	}

	@Test
	public void sdkInitConsumesOwnedAndUploadsSavedRecords() throws Exception {
		// One purchase is owned before init and one record is saved from an earlier run. After
		// init both must reach the server, the saved list must read "[]", and nothing may stay
		// owned.
		BillingService.own(new Purchase("inapp", purchase("sku_9", "owned-1"), "sig"));
		JSONObject saved = new JSONObject(item("saved-1", "2", purchase("sku_3", "saved-1")));
		Util.saveParam(act, IabDataMgr.KEY_STORE_POST_DATA, new JSONArray().put(saved).toString());
		sdkInit();
		TestSupport.await(() -> reported("owned-1") && reported("saved-1")
				&& "[]".equals(Util.loadParam(act, IabDataMgr.KEY_STORE_POST_DATA, "")));
		assertTrue(BillingService.owned().isEmpty());
	}

	@Test
	public void paidPurchaseIsConsumedReportedAndSucceeds() throws Exception {
		sdkInit();
		// Pay point 5 must map to sku_5. The order id travels to the purchase screen as
		// developerPayload and comes back inside the purchase data.
		CppCallJava.pay(7, 100, 5, 1, 0, 1);
		IntentForResult screen = purchaseScreen();
		assertEquals(EntryEx.REQUEST_CODE_FOR_PAY, screen.requestCode);
		String orderid = screen.intent.getStringExtra("developerPayload");
		Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", purchase(screen.intent.getStringExtra("sku"), orderid))
				.putExtra("INAPP_DATA_SIGNATURE", "sig");
		shadowOf(act).receiveResult(screen.intent, Activity.RESULT_OK, paid);
		// The last argument 1 is payResult's success code.
		TestSupport.await(() -> TestSupport.printed().contains("JavaCallCpp.payEntryCb(7,100,5,1,0,1,1)"));
		assertTrue(reported(orderid));
		assertEquals("sku_5", screen.intent.getStringExtra("sku"));
		assertTrue(BillingService.owned().isEmpty());
	}

	@Test
	public void cancelledPurchaseFails() throws Exception {
		sdkInit();
		CppCallJava.pay(8, 50, 2, 1, 0, 1);
		// RESULT_CANCELED from the purchase screen ends with code 0, fail, not code 2.
		shadowOf(act).receiveResult(purchaseScreen().intent, Activity.RESULT_CANCELED, new Intent());
		TestSupport.await(() -> TestSupport.printed().contains("JavaCallCpp.payEntryCb(8,50,2,1,0,1,0)"));
	}

	@Test
	public void skuStillOwnedIsConsumedFirst() throws Exception {
		sdkInit();
		// Owned after init, so pay must consume it, report it and succeed without opening a
		// purchase screen.
		BillingService.own(new Purchase("inapp", purchase("sku_6", "earlier-order"), "sig"));
		CppCallJava.pay(9, 30, 6, 1, 0, 1);
		TestSupport.await(() -> TestSupport.printed().contains("JavaCallCpp.payEntryCb(9,30,6,1,0,1,1)"));
		assertTrue(reported("earlier-order"));
		assertNull(shadowOf(act).getNextStartedActivityForResult());
		assertTrue(BillingService.owned().isEmpty());
	}

	@Test
	public void recordsOnePerOrderSavedAndRemovedOnlyOnResult1() throws Exception {
		IabDataMgr mgr = new IabDataMgr(act);
		// Two records for "bad" and one for "good". One record is kept per order, so two remain,
		// and after a reload index 0 is "bad" with the later status 2.
		mgr.addItem(item("bad", "1", "not a purchase"));
		mgr.addItem(item("bad", "2", "not a purchase"));
		mgr.addItem(item("good", "2", purchase("sku_1", "good")));
		assertEquals(2, new JSONArray(Util.loadParam(act, IabDataMgr.KEY_STORE_POST_DATA, "")).length());
		IabDataMgr loaded = new IabDataMgr(act);
		assertEquals(2, loaded.mNeedPostData.size());
		assertEquals("2", loaded.mNeedPostData.get(0).status);
		// Uploading "good", whose org is valid purchase JSON, removes it from memory and from the
		// store; "bad" stays in both.
		loaded.upload(loaded.mNeedPostData.get(1).toMap());
		TestSupport.await(() -> loaded.mNeedPostData.size() == 1);
		assertEquals("bad", loaded.mNeedPostData.get(0).orderid);
		JSONArray left = new JSONArray(Util.loadParam(act, IabDataMgr.KEY_STORE_POST_DATA, ""));
		assertEquals("bad", left.getJSONObject(0).getString("orderid"));
		assertEquals(1, left.length());
	}

	@Test
	public void cbSplitsCodeAndDescription() throws Exception {
		List<Map<String, String>> got = new ArrayList<Map<String, String>>();
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got.add((Map<String, String>) msg.obj);
			}
		};
		// Content holds orderid and sku as key="value"& pairs.
		EntryEx e = EntryEx.getInstance(act).setParam(h, act, "orderid=\"o-7\"&sku=\"s\"&", "7", "5", "100", "o-7");
		// Code 0 fails, with rsltCode and rsltDesc split at "|||". Code 3 posts nothing. Code 1
		// succeeds, and with no "|||" its description is empty.
		e.cb(0, EntryEx.THD_MODULE, "E01|||bad sku");
		e.cb(3, EntryEx.THD_MODULE, "WAIT");
		e.cb(1, EntryEx.THD_MODULE, "OK");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, got.size());
		assertEquals("fail", got.get(0).get("result"));
		assertEquals("E01", got.get(0).get("rsltCode"));
		assertEquals("bad sku", got.get(0).get("rsltDesc"));
		assertEquals("success", got.get(1).get("result"));
		assertEquals("OK", got.get(1).get("rsltCode"));
		assertEquals("", got.get(1).get("rsltDesc"));
		// The failure is also uploaded to the pay server, with the order id appended after another
		// "|||".
		TestSupport.await(() -> PayServer.results.stream().anyMatch(r -> "E01|||bad sku|||o-7".equals(r.get("data"))));
	}
}
