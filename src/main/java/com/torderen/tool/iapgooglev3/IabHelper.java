package com.torderen.tool.iapgooglev3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper over the store's in-app billing service (API version 3): binds the service, checks
 * billing support, and queries owned items and product details into an {@link Inventory}.
 * Every owned item's signature is checked against the app's base64 public key; an item that
 * fails the check is left out and the query reports a verification failure.
 */
public class IabHelper {
	// Billing response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// Helper error codes
	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	// Keys of the billing service's bundles
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	// Item types
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";
	private static final int API_VERSION = 3;

	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	boolean mSetupDone = false;
	volatile boolean mDisposed = false;
	boolean mSubscriptionsSupported = false;
	final Object mAsyncInProgressLock = new Object();
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";
	Context mContext;
	volatile IInAppBillingService mService;
	ServiceConnection mServiceConn;
	String mSignatureBase64;

	public IabHelper(Context ctx, String base64PublicKey) {
		if (ctx == null) throw new IllegalArgumentException("Context must not be null.");
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		checkNotDisposed();
		mDebugLog = enable;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/**
	 * Binds the billing service and checks that it supports billing v3 for in-app items. The
	 * listener hears the result on the main thread; if the service cannot be bound it hears
	 * BILLING_UNAVAILABLE at once.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mDisposed) return;
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = mContext.getPackageName();
				try {
					int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						if (listener != null) listener.onIabSetupFinished(new IabResult(response,
								"Error checking for billing v3 support."));
						return;
					}
					logDebug("In-app billing version 3 supported for " + packageName);
					response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
					mSubscriptionsSupported = (response == BILLING_RESPONSE_RESULT_OK);
					mSetupDone = true;
				}
				catch (RemoteException e) {
					if (listener != null) listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent(BIND_ACTION);
		serviceIntent.setPackage(STORE_PACKAGE);
		boolean bound;
		try {
			bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e) {
			bound = false;
		}
		if (!bound && listener != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Unbinds the billing service; results of a query still running are dropped. */
	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null && mContext != null) {
			try { mContext.unbindService(mServiceConn); }
			catch (IllegalArgumentException e) { /* never bound */ }
		}
		mDisposed = true;
		mContext = null;
		mServiceConn = null;
		mService = null;
	}

	private void checkNotDisposed() {
		if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	/**
	 * Purchase results come back here; this helper launches no purchase flow, so no result is
	 * its own and it always answers false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Queries owned items (and, if asked, the details of the given products) on a background
	 * thread and posts the result to the listener on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		final Handler handler = new Handler(Looper.getMainLooper());
		checkNotDisposed();
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
				}
				catch (IabException ex) {
					result = ex.getResult();
				}
				flagEndAsync();

				final IabResult result_f = result;
				final Inventory inv_f = inv;
				if (!mDisposed && listener != null) {
					handler.post(new Runnable() {
						public void run() {
							if (!mDisposed) listener.onQueryInventoryFinished(result_f, inv_f);
						}
					});
				}
			}
		}, "IabHelper-queryInventory").start();
	}

	private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
			throws IabException {
		IInAppBillingService service = mService;
		Context context = mContext;
		if (service == null || context == null)
			throw new IabException(BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, "Billing service is not connected.");
		String packageName = context.getPackageName();
		try {
			Inventory inv = new Inventory();
			int r = queryPurchases(service, packageName, inv, ITEM_TYPE_INAPP);
			if (r != BILLING_RESPONSE_RESULT_OK)
				throw new IabException(r, "Error refreshing inventory (querying owned items).");
			if (querySkuDetails) {
				r = querySkuDetails(service, packageName, ITEM_TYPE_INAPP, inv, moreItemSkus);
				if (r != BILLING_RESPONSE_RESULT_OK)
					throw new IabException(r, "Error refreshing inventory (querying prices of items).");
			}
			if (mSubscriptionsSupported) {
				r = queryPurchases(service, packageName, inv, ITEM_TYPE_SUBS);
				if (r != BILLING_RESPONSE_RESULT_OK)
					throw new IabException(r, "Error refreshing inventory (querying owned subscriptions).");
				if (querySkuDetails) {
					r = querySkuDetails(service, packageName, ITEM_TYPE_SUBS, inv, moreSubsSkus);
					if (r != BILLING_RESPONSE_RESULT_OK)
						throw new IabException(r, "Error refreshing inventory (querying prices of subscriptions).");
				}
			}
			return inv;
		}
		catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		}
		catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
		catch (RuntimeException e) {
			throw new IabException(IABHELPER_UNKNOWN_ERROR, "Unexpected error while refreshing inventory.", e);
		}
	}

	private int queryPurchases(IInAppBillingService service, String packageName, Inventory inv, String itemType)
			throws JSONException, RemoteException {
		boolean verificationFailed = false;
		String continueToken = null;
		do {
			Bundle ownedItems = service.getPurchases(API_VERSION, packageName, itemType, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
				return IABHELPER_BAD_RESPONSE;

			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			if (purchaseDataList == null || signatureList == null || signatureList.size() < purchaseDataList.size())
				return IABHELPER_BAD_RESPONSE;
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
					inv.addPurchase(new Purchase(itemType, purchaseData, signature));
				}
				else {
					logWarn("Purchase signature verification FAILED; the purchase is not added.");
					verificationFailed = true;
				}
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(IInAppBillingService service, String packageName, String itemType, Inventory inv,
			List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skuList = new ArrayList<String>(inv.getOwnedSkus(itemType));
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) skuList.add(sku);
			}
		}
		// The service takes at most 20 SKUs per call.
		for (int start = 0; start < skuList.size(); start += 20) {
			ArrayList<String> batch = new ArrayList<String>(skuList.subList(start, Math.min(start + 20, skuList.size())));
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, batch);
			Bundle skuDetails = service.getSkuDetails(API_VERSION, packageName, itemType, querySkus);
			if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
				int response = getResponseCodeFromBundle(skuDetails);
				return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
			}
			ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
			if (responseList == null) return IABHELPER_BAD_RESPONSE;
			for (String json : responseList) {
				inv.addSkuDetails(new SkuDetails(itemType, json));
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Whether signature is a valid SHA1withRSA signature of signedData under the base64 public key. */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
			return false;
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException e) {
			return false;
		}
		catch (IllegalArgumentException e) {
			// Bad base64 in the key or the signature.
			return false;
		}
	}

	static int getResponseCodeFromBundle(Bundle b) {
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null) return BILLING_RESPONSE_RESULT_OK;  // no code means OK
		if (o instanceof Integer) return ((Integer) o).intValue();
		if (o instanceof Long) return (int) ((Long) o).longValue();
		return IABHELPER_BAD_RESPONSE;
	}

	/** A readable description of a billing response code or helper error code. */
	public static String getResponseDescription(int code) {
		String[] iabMsgs = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
				+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		String[] helperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
				+ "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
				+ "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
				+ "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
		if (code <= IABHELPER_ERROR_BASE) {
			int index = IABHELPER_ERROR_BASE - code;
			if (index < helperMsgs.length) return helperMsgs[index];
			return code + ":Unknown IAB Helper Error";
		}
		if (code < 0 || code >= iabMsgs.length) return code + ":Unknown";
		return iabMsgs[code];
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		synchronized (mAsyncInProgressLock) {
			if (mAsyncInProgress) {
				throw new IabAsyncInProgressException("Can't start async operation (" + operation
						+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
			}
			mAsyncOperation = operation;
			mAsyncInProgress = true;
		}
	}

	private void flagEndAsync() {
		synchronized (mAsyncInProgressLock) {
			mAsyncOperation = "";
			mAsyncInProgress = false;
		}
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}

	void logWarn(String msg) {
		Log.w(mDebugTag, "In-app billing warning: " + msg);
	}
}
