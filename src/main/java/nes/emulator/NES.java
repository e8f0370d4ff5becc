/*
 * The main activity, built on Cocos2dxActivity. onCreate stores the activity in the static
 * instance field before creating the Ads and Emulator singletons, because both read it. Lifecycle
 * events go to Emulator, activity results to IAPMgr, and permission results to PermisionUtil.
 * callJS turns a function name and optional argument into a script call evaluated on the GL
 * thread. Other helpers post toasts, dialogs and URL intents to the UI thread. The static block
 * loads the native library when the class initializes.
 */
package nes.emulator;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.iap.IAPMgr;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class NES extends Cocos2dxActivity {	
	public static final String TAG_GAME = "cocos2d-x\u00a0debug\u00a0info";
	
	public static final String INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
	
	public static final String IAP_BASE_64 = "YOUR_IAP_BASE64_PUBLIC_KEY";
	
	/**
	 * Set in onCreate; the other classes reach the activity through this field.
	 */
	public static NES instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		instance = this;
		
		// Keeps the screen on while the activity is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Create the ads and emulator singletons
		Ads.instance();
		Emulator.instance();
		
    }
	/**
	 * A linear scan of installed applications; any exception makes the result false.
	 */
	public boolean isPackageExisted(String targetPackage){
	    boolean res = false;
	    
	    
	    try {
		    List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
		    for (ApplicationInfo packageInfo : packages) {
		        if(packageInfo.packageName.equals(targetPackage)){
		        	res = true;
		        	break;
		        }
		    }
	    }
	    catch (Exception e) {}
	    
	    return res;
	}
	/**
	 * IAP cleanup runs first, then Emulator.destroy stops the worker and releases the engine.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
    	Log("onDestroy");
    	
    	IAPMgr.instance().destroy();
        Emulator.instance().destroy();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        IAPMgr.instance().onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Paired with onPause, whose pauseEmulation also flushes save RAM.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Emulator.instance().resumeEmulation();
    }
    
	@Override
    protected void onPause() {
		super.onPause();
		Emulator.instance().pauseEmulation();
	}
	/**
	 * Regaining focus also resets the view; losing it pauses, as onPause does.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    Log("onWindowFocusChanged " + hasFocus);
	    Emulator.instance().focusChange(hasFocus);
	}
	@TargetApi(Build.VERSION_CODES.M) @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	     PermisionUtil.onPermissionResult(requestCode, permissions, grantResults);
	}
	
	public void openURL(final String url){
		runOnUiThread(new Runnable() {
			   public void run() {
				   Intent i = new Intent(Intent.ACTION_VIEW);
			      	i.setData(Uri.parse(url));
			      	startActivity(i);
			   }
			});
	}
	
	/**
	 * The flags keep the store page out of this app's back stack and let it open in its own task.
	 */
	public void openInStore(){
		runOnUiThread(new Runnable() {
			   public void run() {
				   Uri uri = Uri.parse("market://details?id=" + getPackageName());
				   Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				   goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				         Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				   try {
				       startActivity(goToMarket);
				   } catch (ActivityNotFoundException e) {
					   // No market app: fall back to the web store page
					   String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
					   openURL(url);
				   }
			   }
			});
		
	}
	
	
	/**
	 * The argument is URL-encoded before being quoted, so quotes in it cannot end the string
	 * literal; for example {"a":1} becomes %7B%22a%22%3A1%7D, which the script must decode. func
	 * is inserted as-is. The work is queued to the GL thread, so callers may be on any thread.
	 */
	public void callJS(final String func , final String obj){
		NES.Log("callJS : " + func + " : " + obj);
		runOnGLThread(new Runnable() {
			   public void run() {
					try {
						String params = URLEncoder.encode(obj, "UTF-8");
						String callback = func + "(\"" + params + "\");";
						Cocos2dxJavascriptJavaBridge.evalString(callback);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
			   }
			});
		
	}
	
	/**
	 * The no-argument form evaluates "func();" on the GL thread.
	 */
	public void callJS(final String func){
		NES.Log("callJS : " + func);
		runOnGLThread(new Runnable() {
			   public void run() {
				   	try {
						String callback = func + "();";
						Cocos2dxJavascriptJavaBridge.evalString(callback);
					} catch (Exception e) {
						e.printStackTrace();
					}
			   }
			});
	}
	
	/**
	 * All logging goes through this at info level under TAG_GAME.
	 */
	public static void Log(String message){
		Log.i(TAG_GAME, message);
	}
	
	public static void makeToast(final String msg){
		NES.instance.runOnUiThread(new Runnable() {      
			public void run() {
		        Toast.makeText(NES.instance, msg, Toast.LENGTH_LONG).show();
		    }
		});
		
	}
	/**
	 * Uses the Material alert theme on API 21 and above; the single positive button only cancels
	 * the dialog.
	 */
	public static void createDialog(final String title, final String msg){
		NES.instance.runOnUiThread(new Runnable() {
			
			

			@TargetApi(Build.VERSION_CODES.LOLLIPOP) 
			@Override
			public void run() {
				
				AlertDialog.Builder builder;
				
				if (Build.VERSION.SDK_INT >= 21)
					builder = new AlertDialog.Builder(NES.instance, android.R.style.Theme_Material_Dialog_Alert);
				else
					builder = new AlertDialog.Builder(NES.instance);
				
				builder.setTitle(title)
					    .setMessage(msg)
					    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					        	dialog.cancel();
					        }
					     })
					   
					    
					    .setIcon(android.R.drawable.ic_dialog_alert)
					     .show();
				
			}
		});
	}
	
	static {
		// Loaded when the class initializes, before onCreate runs.
		System.loadLibrary("cocos2djs");
	}
}
