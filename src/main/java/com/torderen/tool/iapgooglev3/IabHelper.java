/*
 * Binds the store app's billing service, asks it whether in-app items can be billed, and reads the
 * owned in-app items, plus the asked products' details, into an Inventory. startSetup must come
 * first: it stores the service binder in mService, which queryInventory later reads on a worker
 * thread. Only one inventory query may run at a time; mQuerying, guarded by the helper's monitor,
 * enforces that. Each owned item is checked against the app's base64 public key, and the first one
 * that fails ends the query with IABHELPER_VERIFICATION_FAILED. dispose unbinds the service and
 * stops any later query result from reaching its listener.
 */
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
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds the store's billing service, checks that it bills in-app items, and reads the owned
 * items and the asked products' details into an {@link Inventory}. An owned item counts only if
 * its signature matches the app's public key; one that does not is left out and fails the query.
 */
public class IabHelper {
	/**
	 * The codes from 0 upwards come from the billing service itself. The negative codes are this
	 * helper's own, so they can never clash with a store code in an IabResult.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	private static final String TAG = "IabHelper";
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int API_VERSION = 3;

	private final Context mContext;
	private final String mPublicKey;
	private boolean mDebugLog;
	/**
	 * Guarded by synchronized(this) in queryInventoryAsync and by synchronized(IabHelper.this) on
	 * the worker thread. It is true only while a query is running.
	 */
	private boolean mQuerying;
	/**
	 * Volatile because the worker thread and the main-thread runnables read these two fields,
	 * while dispose and the service callbacks write them.
	 */
	private volatile boolean mDisposed;
	private volatile IInAppBillingService mService;
	private ServiceConnection mConnection;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept rather than ctx, so the binding and this helper do not
		// hold on to an activity.
		mContext = ctx.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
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

	/** Binds the billing service; the listener hears on the main thread whether it bills in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose is ignored, and the listener never hears
				// from it.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e) {
					// A RemoteException becomes a result code, so the listener always gets an
					// IabResult rather than an exception.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				finished(listener, new IabResult(response, "Setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// The explicit package restricts the bind to the store app's own service.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// If bindService returns false, onServiceConnected will never come, so the listener is
		// told at once that billing is unavailable.
		if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE))
			finished(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Setup"));
	}

	private void finished(OnIabSetupFinishedListener listener, IabResult result) {
		if (mDebugLog) Log.d(TAG, result.toString());
		listener.onIabSetupFinished(result);
	}

	/** Unbinds the billing service; a query still running reports nothing. */
	public void dispose() {
		// mDisposed is set before unbinding, so a query result that is still being posted sees it
		// and is dropped.
		mDisposed = true;
		mService = null;
		if (mConnection != null) mContext.unbindService(mConnection);
	}

	/** This helper starts no purchase, so no activity result is its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Reads the owned in-app items and, if asked, the details of itemSkus on a thread of its own,
	 * and hands the result, with the inventory if it succeeded, to the listener on the main thread.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus,
			final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// Checking and setting the flag under one lock lets only one of two concurrent callers
		// start a query; the other gets IabAsyncInProgressException.
		synchronized (this) {
			if (mQuerying) throw new IabAsyncInProgressException("An inventory query is still running.");
			mQuerying = true;
		}
		// A null skus list tells queryInventory to stop after reading the owned items.
		final List<String> skus = querySkuDetails ? itemSkus : null;
		final Handler mainThread = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try {
					response = queryInventory(inventory, skus);
				}
				catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				// The flag is cleared before the result is posted, so the listener can start the
				// next query straight from its callback.
				synchronized (IabHelper.this) {
					mQuerying = false;
				}
				final IabResult result = new IabResult(response, "Inventory");
				if (mDebugLog) Log.d(TAG, result.toString());
				mainThread.post(new Runnable() {
					public void run() {
						// A failed query hands over null rather than a partly filled inventory.
						if (!mDisposed) listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
					}
				});
			}
		}, "IabHelper-queryInventory").start();
	}

	private int queryInventory(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		// A local copy is taken because onServiceDisconnected or dispose may set mService to null
		// while this worker thread is running.
		IInAppBillingService service = mService;
		if (service == null) return BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
		Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The data list and the signature list must pair up index by index; a missing list or a
		// length mismatch counts as a bad response.
		if (data == null || signatures == null || signatures.size() != data.size()) return IABHELPER_BAD_RESPONSE;
		for (int i = 0; i < data.size(); i++) {
			if (!verify(data.get(i), signatures.get(i))) {
				Log.w(TAG, "An owned item's signature does not match the app's key; it is left out.");
				return IABHELPER_VERIFICATION_FAILED;
			}
			inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i)));
		}
		if (skus == null) return BILLING_RESPONSE_RESULT_OK;
		Bundle asked = new Bundle();
		// The skus are copied into an ArrayList because putStringArrayList takes only that type.
		asked.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, asked);
		response = details.getInt("RESPONSE_CODE");
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		if (list == null) return IABHELPER_BAD_RESPONSE;
		for (String json : list) inventory.addSkuDetails(new SkuDetails(json));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Whether signature is the app key's SHA1withRSA signature of data, both base64 in the store's answer. */
	private boolean verify(String data, String signature) {
		try {
			// Both the key and the object are rebuilt on every call. Base64.decode throws
			// IllegalArgumentException on bad base64, so that case also returns false below.
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			check.update(data.getBytes(StandardCharsets.UTF_8));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	/** What a code from the billing service, or one of this helper's own, means. */
	public static String getResponseDescription(int code) {
		switch (code) {
			case BILLING_RESPONSE_RESULT_OK: return "done";
			case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "the store is not reachable";
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "the store does not bill in-app items here";
			case 5: return "the store refused the request";
			case 6: return "the store failed";
			case IABHELPER_REMOTE_EXCEPTION: return "the store's service went away";
			case IABHELPER_BAD_RESPONSE: return "the store's answer could not be read";
			case IABHELPER_VERIFICATION_FAILED: return "an owned item's signature does not match";
			default: return "store code " + code;
		}
	}
}
