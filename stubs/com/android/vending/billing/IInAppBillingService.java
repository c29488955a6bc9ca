// Stands in for the Play Store's in-app billing service AIDL interface
// (com.android.vending.billing.IInAppBillingService, billing API v3), which the store serves
// over a bound service and which is not on the build's class path. Only the methods the app's
// IabHelper calls are declared. Stub.asInterface gives a local in-process store instead of a
// proxy for the binder: billing is supported, every requested product has details with a plain
// price, and nothing is owned (unpaid). Only a test's own call to Stub.addPurchase puts an owned
// item in; nothing at start or from a setting does. The store makes no key and no signature;
// a purchase carries the signature its caller gives, and the app's own check decides.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	abstract class Stub implements IInAppBillingService {
		private static final int RESULT_OK = 0;
		private static final int RESULT_BILLING_UNAVAILABLE = 3;
		private static final int RESULT_DEVELOPER_ERROR = 5;
		private static final String PLAIN_PRICE = "$0.99";

		private static final class OwnedItem {
			final String type, json, signature;

			OwnedItem(String type, String json, String signature) {
				this.type = type;
				this.json = json;
				this.signature = signature;
			}
		}

		private static final List<OwnedItem> owned = new ArrayList<OwnedItem>();

		private static final IInAppBillingService STORE = new Stub() {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				boolean known = "inapp".equals(type) || "subs".equals(type);
				return apiVersion >= 3 && known ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				Bundle out = new Bundle();
				ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
				if (skus == null) {
					out.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
					return out;
				}
				ArrayList<String> details = new ArrayList<String>();
				for (String sku : skus) {
					try {
						details.add(new JSONObject()
								.put("productId", sku)
								.put("type", type)
								.put("price", PLAIN_PRICE)
								.put("price_amount_micros", 990000L)
								.put("price_currency_code", "USD")
								.put("title", sku)
								.put("description", sku)
								.toString());
					}
					catch (JSONException e) {
						throw new IllegalStateException(e);
					}
				}
				out.putInt("RESPONSE_CODE", RESULT_OK);
				out.putStringArrayList("DETAILS_LIST", details);
				return out;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				ArrayList<String> skus = new ArrayList<String>();
				ArrayList<String> data = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				synchronized (owned) {
					for (OwnedItem item : owned) {
						if (!item.type.equals(type)) continue;
						String sku = "";
						try { sku = new JSONObject(item.json).optString("productId"); }
						catch (JSONException e) { /* passed on as given */ }
						skus.add(sku);
						data.add(item.json);
						signatures.add(item.signature);
					}
				}
				Bundle out = new Bundle();
				out.putInt("RESPONSE_CODE", RESULT_OK);
				out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return out;
			}
		};

		/** Returns the local stand-in store, whatever binder the bind delivered (often null). */
		public static IInAppBillingService asInterface(IBinder obj) {
			return STORE;
		}

		/** For tests only: makes the store report an owned in-app item with the given purchase JSON and signature. */
		public static void addPurchase(String purchaseJson, String signature) {
			addPurchase("inapp", purchaseJson, signature);
		}

		/** For tests only: as {@link #addPurchase(String, String)} for the given item type ("inapp" or "subs"). */
		public static void addPurchase(String type, String purchaseJson, String signature) {
			synchronized (owned) {
				owned.add(new OwnedItem(type, purchaseJson, signature));
			}
		}

		/** For tests only: back to unpaid, nothing owned. */
		public static void clearPurchases() {
			synchronized (owned) {
				owned.clear();
			}
		}
	}
}
