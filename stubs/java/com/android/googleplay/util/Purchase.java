/* Stand-in for Google Play billing's purchase: the purchase JSON and its signature. */
package com.android.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private String mItemType;
	private String mOriginalJson;
	private String mSignature;
	private String mSku;
	private String mDeveloperPayload;
	private String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// Only productId, developerPayload and purchaseToken are read. The real class also parses
		// orderId, purchase time and state.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String toString() {
		return "Purchase(type:" + mItemType + "):" + mOriginalJson;
	}
}
