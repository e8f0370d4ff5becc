/*
 * Wraps the Play billing service for one-time products. startSetup binds the service and stores it
 * in mService, which the query, purchase and consume calls then use. mService is null before the
 * bind connects and after dispose. The two async methods run on a new thread each and post their
 * listener call to the main looper through mHandler. A purchase spans two calls:
 * launchPurchaseFlow stores the request code and listener, and handleActivityResult picks them up
 * when the screen answers. Both result paths accept a purchase only after verifyPurchase checks
 * its signature.
 */
package com.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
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

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the Play billing service (API version 3). Purchases are trusted only when their
 * signature verifies against the app's base64 X.509 public key.
 */
public class IabHelper {
	/**
	 * Codes the service itself returns; getResponseCode treats a Bundle with no code as 0.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * The helper's own failure codes are negative, so they stand apart from the service codes
	 * above when both reach listeners inside an IabResult.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	public static final String ITEM_TYPE_INAPP = "inapp";

	static final int API_VERSION = 3;
	/**
	 * Keys of the Bundles and Intent extras exchanged with the billing service.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	static final String DETAILS_LIST = "DETAILS_LIST";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context mContext;
	String mSignatureBase64;
	/**
	 * Bound to the main looper, so callbacks posted from worker threads run on the UI thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	IInAppBillingService mService = null;
	ServiceConnection mServiceConn = null;
	boolean mDebugLog = false;

	/**
	 * Pending purchase state, set by launchPurchaseFlow and read by handleActivityResult; one flow
	 * can be pending at a time, and a second launch replaces the first listener.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept, so binding and unbinding go through the same context
		// and no activity is held.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds to the billing service; the listener gets the service's answer for "inapp", or
	 * BILLING_UNAVAILABLE when there is no service.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Kept in a field so dispose can unbind the same connection.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Stays BILLING_UNAVAILABLE when asInterface gives back no service.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				if (mService != null) {
					try {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					} catch (RemoteException e) {
						response = IABHELPER_REMOTE_EXCEPTION;
					}
				}
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the service is dropped; the connection stays for dispose to unbind.
				mService = null;
			}
		};
		// The explicit package limits the bind to the Play Store's service.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// A false return means nothing was bound, so the connection is cleared and dispose will
		// not unbind it.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	/**
	 * Can be called more than once. Dropping the listener makes a later handleActivityResult
	 * return false.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Queries the owned purchases on a worker thread; the listener runs on the UI thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// Created before the query, so the listener always gets an Inventory, possibly
				// filled from pages read before a failure.
				final Inventory inv = new Inventory();
				int response;
				try {
					response = queryPurchases(inv, ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, "Inventory refresh");
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Adds the details of the given products to the inventory and returns the service's response.
	 */
	public int querySkuDetails(String itemType, Inventory inv, List<String> skus) throws RemoteException, JSONException {
		// Runs on the caller's thread and blocks on the service call. The list is copied because
		// the Bundle takes an ArrayList.
		Bundle query = new Bundle();
		query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
		int response = getResponseCode(details);
		if (response != BILLING_RESPONSE_RESULT_OK) return response;
		ArrayList<String> list = details.getStringArrayList(DETAILS_LIST);
		// An OK answer without the list counts as a bad response.
		if (list == null) return IABHELPER_BAD_RESPONSE;
		for (String json : list) {
			// A malformed entry throws JSONException to the caller, and entries added before it
			// stay in inv.
			inv.addSkuDetails(new SkuDetails(itemType, json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Starts the service's purchase screen; its answer comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buy);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable(BUY_INTENT);
			// Stored before the screen starts, because its answer comes later through
			// handleActivityResult.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so a later activity result is not delivered to a listener already told of
			// this failure.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
		} catch (RemoteException e) {
			// Only getBuyIntent throws this, and it runs before the listener is stored, so nothing
			// needs clearing.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception"), null);
		}
	}

	/**
	 * False when the result is not the purchase screen's; else the purchase listener gets it.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when the request code differs, or when no purchase is pending, for example
		// after dispose or once the result was already handled.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a listener that starts another purchase keeps its
		// new pending state.
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response");
		} else {
			// A missing Intent or extra leaves purchase null and gives IABHELPER_BAD_RESPONSE.
			String purchaseData = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
			String signature = data == null ? null : data.getStringExtra(INAPP_DATA_SIGNATURE);
			try {
				purchase = purchaseData == null || signature == null ? null : new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
			} catch (JSONException e) {
				purchase = null;
			}
			if (purchase == null) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data");
			} else if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchase.getSku());
			} else {
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
			}
		}
		logDebug(result.toString());
		// Runs on the thread that delivered the activity result.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes the purchase on a worker thread; the listener runs on the UI thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// The token comes from the purchase JSON; Purchase stores an empty string when the JSON
		// has none.
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Follows the continuation tokens; a purchase whose signature does not verify is left out.
	 */
	int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		// A null token asks for the first page.
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
			int response = getResponseCode(owned);
			// A failing later page returns its code; purchases from earlier pages stay in inv.
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			if (dataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
			// The two lists are parallel: signature i belongs to data entry i.
			for (int i = 0; i < dataList.size(); i++) {
				if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
					// A JSONException here ends the whole query; queryInventoryAsync reports it as
					// IABHELPER_BAD_RESPONSE.
					inv.addPurchase(new Purchase(itemType, dataList.get(i), signatureList.get(i)));
				} else {
					logDebug("Purchase not verified: " + dataList.get(i));
				}
			}
			// A null or empty token ends the loop.
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * SHA1withRSA over the purchase data, against the app's key. A key or signature that does not
	 * decode verifies nothing.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded on every call. Bad base64, a bad key or null data all throw, land
			// in the catch and give false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	/**
	 * Bundle.getInt returns the default when the key is absent, so no code means OK.
	 */
	static int getResponseCode(Bundle b) {
		return b.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
	}

	/**
	 * Logs only after enableDebugLogging(true).
	 */
	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
