/*
 * Robolectric tests of the purchase flow driven through JSConnect. setUp binds a
 * PlayBillingService with two catalogue products under the Play Store billing component and
 * registers onItems and onPurchase as the script callbacks. Each test reads what was sent to a
 * callback from the scripts AppHost.js() recorded, decoding the JSON argument with lastSentTo.
 */
package com.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayBillingService;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import nes.emulator.AppHost;
import nes.emulator.JSConnect;
import nes.emulator.NES;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAPTest {
	@Rule
	public final AppHost app = new AppHost();
	private PlayBillingService service;

	@Before
	public void setUp() throws Exception {
		Map<String, String[]> catalogue = new HashMap<String, String[]>();
		catalogue.put("coins", new String[] {"$0.99", "Coins"});
		catalogue.put("lives", new String[] {"$1.99", "Lives"});
		service = new PlayBillingService(app.nes, catalogue);
		// Mapped under the package and service name that IabHelper's bind intent targets.
		shadowOf(app.nes.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
		JSConnect.setIAPCallback("onItems", "onPurchase");
	}

	private void openIAP() throws Exception {
		JSConnect.openIAP("coins,lives");
		// The first recorded script is the answer to this open.
		AppHost.waitFor(() -> !AppHost.js().isEmpty());
	}

	/** The JSON that the last script sent to func. */
	private JSONObject lastSentTo(String func) throws Exception {
		String script = AppHost.js().get(AppHost.js().size() - 1);
		assertTrue(script, script.startsWith(func + "(\""));
		// Skips the function name, parenthesis and quote, drops the last three characters, then
		// URL-decodes the JSON between them.
		return new JSONObject(URLDecoder.decode(script.substring(func.length() + 2, script.length() - 3), "UTF-8"));
	}

	@Test
	public void openIAPSendsTheProductsDetails() throws Exception {
		openIAP();
		JSONObject items = lastSentTo("onItems");
		// Each product's entry is itself a JSON string, so it is parsed a second time.
		assertEquals("$0.99", new JSONObject(items.getString("coins")).getString("price"));
		assertEquals("Lives", new JSONObject(items.getString("lives")).getString("title"));
	}

	@Test
	public void purchaseScreenCancelledOrUnverifiedIsReported() throws Exception {
		openIAP();
		JSConnect.purchaseItem("coins");
		assertNotNull(shadowOf(app.nes).getLastIntentSenderRequest());
		// Expects result 4 for a cancelled screen and, below, 3 for a purchase that fails its
		// signature check.
		app.nes.onActivityResult(IAPMgr.IAP_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertEquals(4, lastSentTo("onPurchase").getInt("result"));

		// Paid, test-only: the screen answers with a purchase whose signature does not verify.
		JSConnect.purchaseItem("coins");
		Intent paid = new Intent()
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		app.nes.onActivityResult(IAPMgr.IAP_REQUEST_CODE, Activity.RESULT_OK, paid);
		assertEquals(3, lastSentTo("onPurchase").getInt("result"));
	}

	@Test
	public void purchaseBeforeOpenIAPDoesNothing() {
		// Without openIAP no purchase screen is started and no script is sent.
		JSConnect.purchaseItem("coins");
		AppHost.idle();
		assertNull(shadowOf(app.nes).getLastIntentSenderRequest());
		assertTrue(AppHost.js().isEmpty());
	}

	@Test
	public void consumeItemReachesTheServiceAndEmptiesTheQueue() throws Exception {
		openIAP();
		// The entry that is not JSON is dropped, so only t1 reaches the service; the queue empties
		// either way.
		JSConnect.consumeItem("not json", "sig");
		JSConnect.consumeItem("{\"productId\":\"coins\",\"purchaseToken\":\"t1\"}", "sig");
		AppHost.waitFor(() -> IAPMgr.instance().queueConsume.isEmpty());
		assertEquals("[t1]", service.consumeRequests.toString());
	}
}
