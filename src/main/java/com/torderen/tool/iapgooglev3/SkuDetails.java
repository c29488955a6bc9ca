package com.torderen.tool.iapgooglev3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listing details of an in-app product, parsed from the billing service's JSON.
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		// Missing fields read as empty strings; JSON that does not parse throws, which
		// queryInventory reports as a bad response.
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
}
