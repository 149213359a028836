/* Stand-in for Google Play billing's inventory: the purchases that are owned. */
package com.android.googleplay.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addPurchase(Purchase p) {
		mPurchases.add(p);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}
}
