/*
 * Robolectric tests of the web page pay path. The order reply names module wvp2, the activity
 * shows a WebViewDialog with a page URL, and the dialog's confirm or cancel decides the code sent
 * to JavaCallCpp. A paid order must succeed and an unpaid one fail, and a cancel must give code 2.
 * A server outage must fail and later upload HTTP_CONN_ERR, and missing content must fail with
 * PARAM_ERROR.
 */
package com.android.inf.ref.wvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.brivador.app.Util;
import com.brivador.cfg.ConstCfg;
import com.brivador.entry.ui.WebViewDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.CppCallJava;
import org.cocos2dx.cpp.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class WebPayTest {
	private AppActivity act;

	@Before
	public void setUp() throws Exception {
		TestSupport.servers();
		act = TestSupport.launch();
	}

	/**
	 * Depth-first search of the view tree that returns the first view of the given type, or null.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static Dialog payDialog() throws Exception {
		// Waits until the newest dialog is a WebViewDialog and is showing.
		TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof WebViewDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String pageUrl(Dialog d) {
		// Robolectric's WebView shadow records the last URL passed to loadUrl without loading it.
		return shadowOf(find(d.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
	}

	private static String get(String url) throws Exception {
		// A blocking HTTP GET, read whole and decoded as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "utf-8");
		}
	}

	private static void awaitResult(String args) throws Exception {
		TestSupport.await(() -> TestSupport.printed().contains("JavaCallCpp.payEntryCb(" + args + ")"));
	}

	@Test
	public void urlInContentAndPaidOrderSucceeds() throws Exception {
		// chargeType 2 here against 3 in the unpaid test. The page URL must sit on the main host
		// and carry the order id.
		CppCallJava.pay(21, 100, 3, 2, 0, 1);
		Dialog d = payDialog();
		String url = pageUrl(d);
		assertTrue(url.startsWith(ConstCfg.URL_HOST + "/wvp/page?orderid="));
		// Counts hits on "/" before the page is used, so the check afterwards can show that
		// confirm adds none.
		int fetched = PayServer.hits.containsKey("/") ? PayServer.hits.get("/").get() : 0;
		get(ConstCfg.URL_HOST + Util.getMidStr(get(url), "href=\"", "\""));
		// The dialog's only Button is confirm.
		find(d.getWindow().getDecorView(), Button.class).performClick();
		awaitResult("21,100,3,2,0,1,1");
		assertEquals(fetched, PayServer.hits.containsKey("/") ? PayServer.hits.get("/").get() : 0);
	}

	@Test
	public void urlFetchedAndUnpaidOrderFails() throws Exception {
		CppCallJava.pay(22, 100, 3, 3, 0, 1);
		Dialog d = payDialog();
		// The order id is everything after "orderid=" in the page URL; the +8 skips that text.
		String orderid = pageUrl(d).substring(pageUrl(d).indexOf("orderid=") + 8);
		assertEquals("wvp2", PayServer.orders.get(orderid).get("module"));
		find(d.getWindow().getDecorView(), Button.class).performClick();
		awaitResult("22,100,3,3,0,1,0");
	}

	@Test
	public void cancelledDialogCancels() throws Exception {
		CppCallJava.pay(23, 100, 3, 3, 0, 1);
		// Cancelling the dialog must give code 2.
		payDialog().cancel();
		awaitResult("23,100,3,3,0,1,2");
	}

	@Test
	public void serverFailureFailsWithConnError() throws Exception {
		int orders = PayServer.orders.size();
		CppCallJava.pay(24, 100, 3, 3, 0, 1);
		long end = System.currentTimeMillis() + 10000;
		// Waits until the server has stored a new order and the main looper has queued work, then
		// stops the servers. The 10-second limit fails the test if that never happens.
		while (PayServer.orders.size() == orders || shadowOf(Looper.getMainLooper()).isIdle()) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		TestSupport.stop(true);
		awaitResult("24,100,3,3,0,1,0");
		// The servers are restarted so the failure report can reach them.
		TestSupport.servers();
		TestSupport.await(() -> PayServer.results.stream().anyMatch(r -> r.get("data").startsWith("HTTP_CONN_ERR|||")));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void missingContentFailsWithParamErrorEvenAfterAnOrder() throws Exception {
		Message[] got = new Message[1];
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Message.obtain(msg) keeps a copy, since the original message is recycled after
				// handleMessage returns.
				got[0] = Message.obtain(msg);
			}
		};
		WVPEntryEx entry = WVPEntryEx.getInstance(act);
		// A first call with valid content, then a second with null content. The second must still
		// fail with PARAM_ERROR after the earlier order was set.
		entry.setParam(h, act, "orderid=\"o1\"&", "25", "3", "100", "u1");
		entry.setParam(h, act, null, "25", "3", "100", "u1").getUrl();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("fail", ((Map<String, String>) got[0].obj).get("result"));
		TestSupport.await(() -> PayServer.results.stream().anyMatch(r -> r.get("data").equals("PARAM_ERROR|||")));
	}
}
