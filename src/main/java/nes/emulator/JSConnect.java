/*
 * Static entry points for the script layer, each forwarding to NES.instance or to the Ads,
 * Emulator, DownloadMgr or IAPMgr singletons. The callback setters pass script function names to
 * those singletons for later notifications. Game actions go to Emulator.instance(), except opening
 * a game, which goes through DownloadMgr.
 */
package nes.emulator;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.valranex.download.DownloadMgr;
import com.iap.IAPMgr;
import com.iap.Purchase;

public class JSConnect {
	public static void openInStore(){
		NES.instance.openInStore();
	}
	/**
	 * Returns versionCode as text, or "0" if the package lookup throws.
	 */
	public static String getVersionShort()
	{
	    String result = "0";
	    try {
	        PackageInfo pInfo =  NES.instance.getPackageManager().getPackageInfo(NES.instance.getPackageName(), 0);
	        result = "" + pInfo.versionCode;
	    }catch (Exception ex){}
	    
	    return result;
	}
	/**
	 * Returns versionName, or "0.0" on failure; a null versionName turns into the text "null"
	 * through concatenation.
	 */
	public static String getBuildVersion()
	{
	    String result = "0.0";
	    try {
	        PackageInfo pInfo = NES.instance.getPackageManager().getPackageInfo(NES.instance.getPackageName(), 0);
	        result = "" + pInfo.versionName;
	    }catch (Exception ex){}
	    
	    return result;
	}
	/**
	 * The fallback is used only if getPackageName throws.
	 */
	public static String getAppKey(){
		String key = "nes.bros";
		try{
			key = NES.instance.getPackageName();
		}
		catch(Exception ex){}
		return key;
	}
	/**
	 * Returns 1 or 0, taken from NES.isPackageExisted's scan of installed applications.
	 */
	public static int checkAppExist(String appKey){
		return NES.instance.isPackageExisted(appKey) ? 1 : 0;
	}
	/**
	 * Launches only installed packages; any exception from getting the intent or starting it is
	 * ignored.
	 */
	public static void openApp(String appKey){

		if(JSConnect.checkAppExist(appKey) != 0){
			try{
				Intent i = NES.instance.getPackageManager().getLaunchIntentForPackage(appKey);
		        NES.instance.startActivity(i);
		        
			}
			catch(Exception ex){
				
			}
		}
	}
	public static void requestPermission(String func){
		PermisionUtil.requestPermissionStorage(func);
	}
	public static void logScreen(String screenName){
	}
	public static void logGame(String gameName){
	}
	public static void requestGame(String gameName){
	}
	
	public static void openIAP(String fullJSon){
		IAPMgr.instance().initBilling(fullJSon);
		
	}
	public static void purchaseItem(String itemID){
		IAPMgr.instance().onPurchaseItem(itemID);
	}
	/**
	 * Builds the purchase with type "inapp" from the signed data and signature; if building or
	 * consuming throws, the trace is printed and nothing else happens.
	 */
	public static void consumeItem(String signData, String signature){
		try {
            Purchase p = new Purchase("inapp", signData, signature);
            IAPMgr.instance().onConsumeItem(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
		
	}
	
	/**
	 * Only the first call's ID takes effect, because initAds runs its setup once.
	 */
	public static void setAds(String interstitialID){
		Ads.instance().initAds(interstitialID);
	}
	
	/**
	 * The ad is created in setAds, so openAds needs setAds to have run first.
	 */
	public static void openAds(){
		Ads.instance().showAds();
	}
	
	public static void setDownloaderCallback(String startCB, String progressCB, String successCB, String failCB){
		DownloadMgr.instance().setCallback(startCB, progressCB, successCB, failCB);
	}
	
	public static void setAdsCallback(String adState, String adLoaded, String adClosed){
		Ads.instance().setAdsCallback(adState, adLoaded, adClosed);
	}
	public static void setIAPCallback(String items, String purchase){
		IAPMgr.instance().setJSCallback(items, purchase);
	}
	
	public static void pauseGame(int state) {
		Emulator.instance().doPauseEmulator(state);
	}

	public static void openGame(String uid, String data) {
		DownloadMgr.instance().openGame(uid, data);
	}

	public static void closeGame() {
		Emulator.instance().closeGame();
	}

	public static void resetGame(String id, String game) {
		Emulator.instance().resetGame(id, game);
	}

	public static void saveGame(String id, String slot) {
		Emulator.instance().saveGame(id, slot);
	}

	public static void loadGame(String id, String slot) {
		Emulator.instance().loadGame(id, slot);
	}
	
	public static void deleteSlot(String id, String slot){
		Emulator.instance().deleteSlot(id, slot);
	}

	public static void enableSound(int sound) {
		Emulator.instance().enableSound(sound);
	}


	/**
	 * The state replaces the previous key mask. It is ORed with the on-screen keys each frame and
	 * dropped while paused.
	 */
	public static void gamePadPress(int state){
		Emulator.instance().emulatorAction(state);
	}
	
	public static void resizeGame(){
		Emulator.instance().resizeScreen();
	}
	
	public static void getSaveFiles(String id, String callback) {
		Emulator.instance().getSaveFiles(id, callback);
	}


}
