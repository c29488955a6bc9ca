package com.torderen.tool.iapgooglev3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item as the billing service reports it, read from its purchase JSON.
 */
public class Purchase {
	String mItemType;
	String mSku;

	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		mItemType = itemType;
		// A missing productId reads as an empty string; only JSON that does not parse throws.
		mSku = new JSONObject(jsonPurchaseInfo).optString("productId");
	}

	public String getItemType() { return mItemType; }
	public String getSku() { return mSku; }
}
