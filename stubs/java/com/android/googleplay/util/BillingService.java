/*
 * Stand-in for the Google Play billing service (not rebuilt here). It keeps the purchases that are
 * owned until they are consumed. Nothing is bought unless a test's own call delivers a paid result.
 */
package com.android.googleplay.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingService {
	private static final List<Purchase> sOwned = new ArrayList<Purchase>();

	/** Records a paid purchase as owned. */
	public static synchronized void own(Purchase p) {
		sOwned.add(p);
	}

	public static synchronized boolean isOwned(String sku) {
		for (Purchase p : sOwned) {
			if (p.getSku().equals(sku)) return true;
		}
		return false;
	}

	public static synchronized List<Purchase> owned() {
		return new ArrayList<Purchase>(sOwned);
	}

	/** Consumes the purchase with this token, or "inapp:package:sku"; 0 on success, 8 when not owned. */
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		Iterator<Purchase> it = sOwned.iterator();
		while (it.hasNext()) {
			Purchase p = it.next();
			if (purchaseToken.equals(p.getToken()) || purchaseToken.equals("inapp:" + packageName + ":" + p.getSku())) {
				it.remove();
				return IabHelper.BILLING_RESPONSE_RESULT_OK;
			}
		}
		return IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}
}
