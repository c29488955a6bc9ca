package com.torderen.tool.iapgooglev3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listing details of an in-app product, parsed from the billing service's JSON.
 */
public class SkuDetails {
	private final String mItemType;
	private final String mSku;
	private final String mPrice;
	private final String mJson;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mItemType = itemType;
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getItemType() { return mItemType; }
	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }

	@Override
	public String toString() { return "SkuDetails:" + mJson; }
}
