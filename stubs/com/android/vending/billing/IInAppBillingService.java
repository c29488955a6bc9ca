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
		private static final String PLAIN_PRICE = "$0.99";

		/** The owned in-app items: each one's purchase JSON and its signature. */
		private static final List<String[]> owned = new ArrayList<String[]>();

		private static final IInAppBillingService STORE = new Stub() {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				// Only "inapp" at API 3 or higher is supported here; "subs" and every other type
				// get 3, billing unavailable.
				return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				ArrayList<String> details = new ArrayList<String>();
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					try {
						details.add(new JSONObject().put("productId", sku).put("price", PLAIN_PRICE).toString());
					}
					catch (JSONException e) {
						throw new IllegalStateException(e);
					}
				}
				Bundle out = new Bundle();
				out.putInt("RESPONSE_CODE", RESULT_OK);
				out.putStringArrayList("DETAILS_LIST", details);
				return out;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				ArrayList<String> data = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				synchronized (owned) {
					for (String[] item : owned) {
						data.add(item[0]);
						signatures.add(item[1]);
					}
				}
				Bundle out = new Bundle();
				out.putInt("RESPONSE_CODE", RESULT_OK);
				out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return out;
			}
		};

		/** Returns the local stand-in store, whatever binder the bind delivered (often null). */
		public static IInAppBillingService asInterface(IBinder obj) {
			// Unlike the AIDL-generated asInterface, which gives null for a null binder, this
			// returns the store for any argument.
			return STORE;
		}

		/** For tests only: makes the store report an owned in-app item with the given purchase JSON and signature. */
		public static void addPurchase(String purchaseJson, String signature) {
			synchronized (owned) {
				owned.add(new String[] { purchaseJson, signature });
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
