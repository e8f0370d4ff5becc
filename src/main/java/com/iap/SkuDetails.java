package com.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service gives them; mJson is that JSON as given.
 */
public class SkuDetails {
	String mItemType;
	String mSku;
	String mJson;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mItemType = itemType;
		mJson = jsonSkuDetails;
		mSku = new JSONObject(mJson).optString("productId");
	}

	public String getSku() {
		return mSku;
	}
}
