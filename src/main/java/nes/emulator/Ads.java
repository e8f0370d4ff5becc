/*
 * Wraps one interstitial ad and reports its lifecycle to script functions through NES.callJS.
 * initAds builds the ad object and its listener once, and setAdsCallback stores the names of the
 * script functions to call. showAds moves to the UI thread and either shows a loaded ad or
 * requests one. initAds must run before showAds or loadInterstitial, because mInterstitial stays
 * null until then.
 */
package nes.emulator;

import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Ads {
	
	/**
	 * Created on the first instance() call; the null check has no locking.
	 */
	private static Ads _inst = null;

    private InterstitialAd mInterstitial;
    /**
     * Makes initAds build the ad and its listener only on the first call, so any ID passed later
     * is ignored.
     */
    private boolean hasInit = false; 

    /**
     * Names of script functions passed to NES.callJS; they stay empty until setAdsCallback runs.
     */
    public String jsAdsPageState = "";
    public String jsAdsPageLoaded = "";
    public String jsAdsPageClosed = "";
    
    public Ads(){
    	this.hasInit = false;
    }
    
    public static Ads instance(){
    	if(_inst == null){
    		_inst = new Ads();
    	}
    	return _inst;
    }

    public void initAds(String interstitialID){
    	if(!this.hasInit){
    		this.hasInit = true;
    		
    		FrameLayout layout = NES.instance.findViewById(android.R.id.content);
            
        	// An empty ID falls back to NES.INTERSTITIAL_ID.
        	if("".equals(interstitialID)){
            	interstitialID = NES.INTERSTITIAL_ID;
            }
            
        	NES.Log("SetAds : " + interstitialID);
            mInterstitial = new InterstitialAd(NES.instance);
            mInterstitial.setAdUnitId(interstitialID);
            // After a close, a new load is requested so a later show can find an ad ready. A
            // failed load is reported through the same closed callback as a dismissal.
            mInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    onPageLoaded();
                }

                @Override
                public void onAdClosed() {
                    loadInterstitial();
                    onPageClosed();
                }

                @Override
                public void onAdFailedToLoad(int error) {
                    onPageClosed();
                }
            });
    	}
        
    }
    
    public void setAdsCallback(String pageState, String pageLoaded, String pageClosed) {
    	this.jsAdsPageState = pageState;
        this.jsAdsPageLoaded = pageLoaded;
        this.jsAdsPageClosed = pageClosed;
	}
    
    public void showAds(){
         // showInterstitial touches the ad object, so it is posted to the UI thread; the caller
         // returns before it runs.
         NES.instance.runOnUiThread(new Runnable(){
                                        public void run(){
                                            showInterstitial();
                                        }
         });
         
    }
    public void showInterstitial() {
        // Show the ad if it's ready, otherwise request a new one.
        if (mInterstitial.isLoaded()) {
        	NES.Log("Show Interstitial");
            mInterstitial.show();
            // The state callback gets "1" when an ad was shown and "0" when none was ready and a
            // load was requested instead.
            onPageState(true);
        } else {
            loadInterstitial();
            onPageState(false);
        }
    }
    
    public void loadInterstitial() {
        // Request a new ad unless one is already loading
    	if(!mInterstitial.isLoading()){
    		NES.Log("Load Interstitial");
    		AdRequest adRequest = new AdRequest.Builder().build();
	        mInterstitial.loadAd(adRequest);
    	}
    }
    
    public void onPageState(boolean loaded){
    	NES.instance.callJS(this.jsAdsPageState, String.valueOf((loaded ? 1 : 0)));
    }
    
    public void onPageLoaded(){
    	NES.instance.callJS(this.jsAdsPageLoaded);
    }

    public void onPageClosed(){
    	NES.instance.callJS(this.jsAdsPageClosed);
    }
    
    
}
