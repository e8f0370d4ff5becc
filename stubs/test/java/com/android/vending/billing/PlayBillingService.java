// Stand-in for the Play billing service (the host the app's billing client binds to), answering
// unpaid: billing is supported, the catalogue it was built with has details, nothing is owned, the
// purchase screen is only a PendingIntent (the run delivers that screen's answer), and nothing can
// be consumed (8, item not owned).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
	public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	/** product id -> {price, title} */
	private final Map<String, String[]> catalogue;
	/** The purchase tokens the app asked to consume, in order. */
	public final List<String> consumeRequests = new ArrayList<String>();

	public PlayBillingService(Context context, Map<String, String[]> catalogue) {
		this.context = context;
		this.catalogue = catalogue;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] item = catalogue.get(id);
			if (item == null) continue;
			try {
				details.add(new JSONObject().put("productId", id).put("type", type).put("price", item[0]).put("title", item[1]).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle b = response(RESULT_OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalogue.containsKey(sku)) return response(RESULT_ITEM_UNAVAILABLE);
		Intent screen = new Intent(ACTION_PURCHASE_SCREEN).putExtra("sku", sku).putExtra("payload", developerPayload);
		Bundle b = response(RESULT_OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = response(RESULT_OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		synchronized (consumeRequests) {
			consumeRequests.add(purchaseToken);
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
