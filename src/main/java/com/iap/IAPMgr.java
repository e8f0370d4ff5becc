/*
 * Runs in-app purchases for the emulator's JavaScript side through an IabHelper held in a single
 * shared instance. initBilling stores the product ids and starts setup. Setup success sets hasInit
 * and queries the inventory, which sends product details and any unconsumed purchases to the JS
 * callbacks set by setJSCallback. Purchases go out through the helper's flow, and consumes run one
 * at a time from queueConsume, which also blocks new purchases while it is not empty. Replies are
 * JSON strings whose "result" field holds one of the RESULT_ codes, or 4 for a user cancel.
 */
package com.iap;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import nes.emulator.NES;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPMgr implements IabHelper.QueryInventoryFinishedListener,
								IabHelper.OnIabPurchaseFinishedListener,
								IabHelper.OnConsumeFinishedListener,
								IabHelper.OnIabSetupFinishedListener{
	
	static final int RESULT_PURCHASE_ERROR = 3;
	static final int RESULT_PURCHASE_SUCCESS = 1;
	static final int RESULT_PURCHASE_WAITING = 2;
	
	static final int IAP_REQUEST_CODE = 16398;
	static final String TAG = "IAPMgr";
	static final String IAP_PRODUCT_DETAILS = "iap_products_detail";
	static final String CLIENT_REQUEST_PURCHASE = "iap_purchase_state";
	
	/**
	 * Created lazily by instance(); every helper call passes instance() as the listener, so
	 * callbacks come back to this object.
	 */
	static IAPMgr _inst = null;
	IabHelper mHelper;
	
	/**
	 * Names of JS functions passed to NES.instance.callJS; both stay empty until setJSCallback is
	 * called.
	 */
	String jsIAPDetails = "";
	String jsIAPSuccess = "";
	boolean hasInit = false;
	
	/**
	 * Purchases waiting to be consumed; index 0 is the one in progress and stays in the list until
	 * onConsumeFinished removes it.
	 */
	List<Purchase> queueConsume = new ArrayList<Purchase>();
	
	/**
	 * Ids are appended on each initBilling call and are later used both for the details query and
	 * as the keys of the details reply.
	 */
	List<String> productIds = new ArrayList<String>();
	String iapBaseCode = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
	public static IAPMgr instance()
    {
        if (_inst == null)
        {
            _inst = new IAPMgr();
        }
        return _inst;
    }
	
	public void initBilling(String pIds){
		Log.i(TAG, "Request Product Info " + pIds);
		// An empty id string returns here, before any helper is created or set up.
		if(pIds.equalsIgnoreCase("")) return;
		
		// The limit -1 keeps empty trailing parts, which the loop then skips: "a,,b," splits into
		// a, "", b, "" and adds only a and b.
		String [] array = pIds.split(",", -1);
		
		for(int i = 0;i<array.length;i++) if(array[i].equalsIgnoreCase("") == false) productIds.add(array[i]);
		NES.instance.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	 try {
	        		mHelper = new IabHelper(NES.instance, iapBaseCode);
	 				mHelper.enableDebugLogging(true);
	 				// hasInit turns true only in onIabSetupFinished, once setup reports success.
	 				mHelper.startSetup(instance());
	 				
	 				hasInit = false;
	        	 } catch (Exception e) {
	        		Log.i(TAG, "initBilling error " + e.getMessage());
				 }
	        }
	    });
		
	}
	
	public void setJSCallback(String details, String success)
	{
		jsIAPDetails = details;
		jsIAPSuccess = success;
	}
	
	@Override
	public void onIabSetupFinished(IabResult result) {
		if(mHelper == null || result == null) {
			hasInit = false;
			return;
		}
		
		if (result.isSuccess() == false) {
			hasInit = false;
			return;
		}
		//Call detail prices products
		hasInit = true;
		try{
			// Its result arrives in onQueryInventoryFinished.
			mHelper.queryInventoryAsync(this);
		}
		catch(Exception e)
		{
			Log.i(TAG, "queryInventoryAsync error " + e.getMessage());
		}
		
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if(mHelper != null && result.isSuccess()) 
		{
			Log.i(TAG,"Purchase " + info.getSku() + "\n ## OrderId : " + info.getOrderId());
			callbackPurchaseSuccess(info);
		}
		else{
			int error = RESULT_PURCHASE_ERROR;
			// A cancel is reported as 4 instead of 3, so the JS side can tell it apart from other
			// failures.
			if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
				error = 4;//User cancel
			}
			//Fail
			JSONObject obj = new JSONObject();
			try{
				obj.put("result", error);
				NES.instance.callJS(jsIAPSuccess, obj.toString());
			}
			catch(Exception e){}
			
		}
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		//Remove consume Queue
		int n = queueConsume.size();
		for(int i = n - 1; i >= 0;i--)
		{
			// Matching is by reference, and the loop runs backwards so that removing an item does
			// not shift the indices still to be checked.
			if(queueConsume.get(i) == purchase){
				queueConsume.remove(i);
			}
		}
		
		// Starts the next queued consume; this chain is the only place where items after the first
		// get consumed.
		if(queueConsume.size() > 0){
			final Purchase p = queueConsume.get(0);
			//consumeAsync item
			NES.instance.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	try{
		        		mHelper.consumeAsync(p, instance());
		        	}
		        	catch(Exception e){
		        		Log.i(TAG, "consume item " + p.getSku() + " error " + e.getMessage());
		        	}
		        }
		    });
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if(mHelper == null || result == null || inv == null){
			return;
		}
		
		if (result.isSuccess() == false){
			return;
		}
		//Call detail prices products
		try{
			// Fills inv with details for productIds; a details reply is sent only when the
			// response code is OK.
			int response = mHelper.querySkuDetails(IabHelper.ITEM_TYPE_INAPP, inv, productIds);
            if(response == IabHelper.BILLING_RESPONSE_RESULT_OK)
            {
            	callbackProductsDetail(inv);
            }
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		// Purchases still in the inventory are sent every time, even when the details query failed
		// or threw.
		List<Purchase> p = inv.getAllPurchases();
		if(p.size() > 0){
			callbackPurchaseWaitSuccess(p);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try{
			// The activity must forward its results here so the helper can finish a purchase
			// started with IAP_REQUEST_CODE.
			if(mHelper != null) mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		catch(Exception e){}
	}
	
	public void destroy()
	{
		try{
			if(null != mHelper) {
	            mHelper.dispose();
	            // Clearing the field makes the callbacks that check mHelper return early or take
	            // their failure path.
	            mHelper = null;
	            Log.d(TAG, "IAP destroy");
	        }
		}
		catch(Exception e){
			Log.i(TAG, "Destroy Billing Error " + e.getMessage());
		}
	}
	
	public void onPurchaseItem(final String id){
		if(hasInit) {
			// While a consume is pending, no purchase flow is launched and the JS side gets
			// RESULT_PURCHASE_WAITING (2).
			if(queueConsume.size() > 0){
				//Do not start purchase to consume items and send response schedule
				JSONObject obj = new JSONObject();
				try{
					obj.put("result", RESULT_PURCHASE_WAITING);
					NES.instance.callJS(jsIAPSuccess, obj.toString());
				}
				catch(Exception e){}
				
				
			}else{
				NES.instance.runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			        	try {
			        		mHelper.launchPurchaseFlow(NES.instance, id, IAP_REQUEST_CODE, instance(), "");
			        	} catch (Exception e) {
			        		Log.e(TAG, "purchase item error " + id);
			        	}
			        }
			    });
			}
		}
		else{
			// With an empty string, initBilling returns at once.
			initBilling("");
		}
	}
	
	public void onOpenBilling(){
		NES.instance.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	if(hasInit == false) {
	  	        	initBilling("");
	  	        	return;
	  	        }
	        	
	        	try{
	  				// Re-queries the inventory, so unconsumed purchases are reported again through
	  				// onQueryInventoryFinished.
	  				mHelper.queryInventoryAsync(instance());
	  			}
	  			catch(Exception e)
	  			{
	  				Log.i(TAG, "queryInventoryAsync error " + e.getMessage());
	  			}
	        }
	    });
	}
	
	public void onConsumeItem(final Purchase p){
		//Add queue
		queueConsume.add(p);
        // Only the first queued item is started here; the rest wait for onConsumeFinished.
        if(queueConsume.size() > 1){
        	Log.i(TAG, "Queue consume " + p.getSku());
        	
        }
        else
        {
        	//consumeAsync item
        	NES.instance.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	try{
		        		mHelper.consumeAsync(p, instance());
		        	}
		        	catch(Exception e){
		        		Log.i(TAG, "consumeAsync " + p.getSku() + " error " + e.getMessage());
		        	}
		        }
		    });
        }
	}
    
	/**********************************************************************************
	 * RESPONSE CALLBACK
	 **********************************************************************************/
	public void callbackPurchaseSuccess(Purchase p)
	{
		//Generate json response
		JSONObject obj = new JSONObject();
		try{
			obj.put("result", RESULT_PURCHASE_SUCCESS);
			// Keys are numbered like those in callbackPurchaseWaitSuccess, so the JS side can read
			// both replies the same way, with a count of 1.
			obj.put("num", 1);
			obj.put("productId0", p.getSku());
			obj.put("data0", p.getOriginalJson());
			obj.put("signature0", p.getSignature());
			
			//Response
			NES.instance.callJS(jsIAPSuccess, obj.toString());
			
		}
		catch(Exception e){
			Log.e(TAG,"generate purchase response error " + e.toString());
		}
	}
	
	public void callbackPurchaseWaitSuccess(List<Purchase> list)
	{
		//Generate json response
		JSONObject obj = new JSONObject();
		try{
			obj.put("result", RESULT_PURCHASE_SUCCESS);
			obj.put("num", list.size());
			
			// Each purchase i adds keys with suffix i: two purchases give productId0, data0,
			// signature0, productId1, data1, signature1.
			for(int i = 0;i<list.size();i++)
			{
				obj.put("productId" + i, list.get(i).getSku());
				obj.put("data" + i, list.get(i).getOriginalJson());
				obj.put("signature" + i, list.get(i).getSignature());
			}
			
			NES.instance.callJS(jsIAPSuccess, obj.toString());
		}
		catch(Exception e){
			Log.e(TAG,"callbackPurchaseWaitSuccess " + e.toString());
		}
	}
	
	public void callbackProductsDetail(Inventory inv)
	{
		try{
			//Generate JSON 
			JSONObject obj = new JSONObject();
			for(int i= 0;i<productIds.size();i++)
			{
				// An exception while building the object is caught below and logged, and then no
				// details reply is sent.
				SkuDetails sku = inv.getSkuDetails(productIds.get(i));
				obj.put(productIds.get(i), sku.mJson);
			}
			
			//Response
			NES.instance.callJS(jsIAPDetails, obj.toString());
		}
		catch(Exception e){
			Log.e(TAG,"callbackProductsDetail " + e.toString());
		}
	}
}
