/*
 * Stand-in for Google Play in-app billing (not rebuilt here): only the members that EntryEx calls.
 * launchPurchaseFlow starts the purchase screen for result; the result comes back through
 * handleActivityResult. It answers unpaid: only a test's own call delivers a paid result.
 */
package com.android.googleplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final String ACTION_PURCHASE = "com.android.googleplay.util.PURCHASE";
	public static final String ITEM_TYPE_INAPP = "inapp";

	public BillingService mService;
	private Context mContext;
	private Handler mMain = new Handler(Looper.getMainLooper());
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The public key is ignored here, so no purchase signature is checked, unlike the real helper,
	 * which verifies each purchase with it.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
	}

	public void enableDebugLogging(boolean enable) {
	}

	/**
	 * Setup here succeeds at once on the calling thread, without binding to the billing service as
	 * the real helper does.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		mService = new BillingService();
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void dispose() {
		mService = null;
		mPurchaseListener = null;
	}

	public void flagEndAsync() {
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		if (BillingService.isOwned(sku)) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned"), null);
			return;
		}
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		Intent intent = new Intent(ACTION_PURCHASE);
		intent.putExtra("sku", sku);
		intent.putExtra("developerPayload", extraData);
		act.startActivityForResult(intent, requestCode);
	}

	/** Reads INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE; a cancelled or empty result is a failure. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String sign = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Every failure here, missing data included, is reported as a user cancel. The real helper
		// gives distinct error codes for null data and for missing purchase data.
		if (resultCode != Activity.RESULT_OK || json == null || sign == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		try {
			Purchase p = new Purchase(ITEM_TYPE_INAPP, json, sign);
			BillingService.own(p);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	public int queryPurchases(Inventory inv, String itemType) {
		for (Purchase p : BillingService.owned()) {
			inv.addPurchase(p);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		final int r = queryPurchases(inv, ITEM_TYPE_INAPP);
		mMain.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(r, "Inventory refresh"), inv);
			}
		});
	}

	/** Consumes on the billing service and reports back on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final int r = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
		mMain.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(r, "Consume " + purchase.getSku()));
			}
		});
	}
}
