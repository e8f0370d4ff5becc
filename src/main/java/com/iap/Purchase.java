/*
 * Parses the purchase JSON once, at construction, keeping the raw string and signature. optString
 * turns a missing field into an empty string, while text that is not a JSON object throws
 * JSONException.
 */
package com.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON and the signature over that JSON.
 */
public class Purchase {
	String mItemType;
	String mOriginalJson;
	String mSignature;
	String mSku;
	String mOrderId;
	String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		// Kept unchanged because a signature checks the exact bytes of the text.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(mOriginalJson);
		mSku = o.optString("productId");
		mOrderId = o.optString("orderId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
