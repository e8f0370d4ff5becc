/*
 * Asks at runtime for external storage read and write permission through the NES activity, and
 * once it is granted, starts the download manager and runs a stored JavaScript callback.
 * requestPermissionStorage grants right away if both permissions are held; otherwise the system
 * prompt's answer must be passed to onPermissionResult to finish the flow. A denial either shows a
 * dialog that asks again or, after tolerated denials, opens the app's settings page. The static
 * fields callbackJS, nTimeRequest and isWaitingStoragePermission hold the state shared across
 * these calls.
 */
package nes.emulator;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.valranex.download.DownloadMgr;

public class PermisionUtil {
    /**
     * Request code sent with the system prompt; onPermissionResult handles a result only when it
     * carries this value.
     */
    public static final int PERMISSION_STORAGE_RESPONSE = 1639831;
	
	// Denials without rationale tolerated before sending the user to the app settings
	public static int nTimeRequest = 1;
	/**
	 * Set when the settings page is opened and cleared when a storage permission result arrives.
	 */
	public static boolean isWaitingStoragePermission = false;
		
	/**
	 * Persists across calls, so the retry from the dialog, which passes an empty string, still
	 * runs the callback from the first request.
	 */
	public static String  callbackJS = "";
	public static void requestPermissionStorage()
	{
		requestPermissionStorage("");
	}
	
	public static void requestPermissionStorage(String callback)
	{
		NES.Log("--Do Request Permission--");
		// An empty string keeps the stored callback; a null argument would throw here.
		if(!callback.equals(""))
			callbackJS = callback;
		// True only when both permissions are already held; otherwise the request is posted and
		// success arrives later through onPermissionResult.
		if (checkRequestPermission(PERMISSION_STORAGE_RESPONSE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
			onPermissionSuccess();
		}
	}	
	
	public static void onPermissionSuccess(){
		NES.Log("Storage Granted !!!");
		// The download manager is started before the callback runs.
		DownloadMgr.instance().init();
		NES.instance.callJS(callbackJS);
    }
	
	
	public static void openAppSetting()
	{
		isWaitingStoragePermission = true;
		try{
		    Intent intent = new Intent();
		    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		    Uri uri = Uri.fromParts("package", NES.instance.getPackageName(), null);
		    intent.setData(uri);
		    NES.instance.startActivity(intent);
		}catch (Exception e) {
			NES.makeToast("App Settings Error ! Please try again.");
		}
	}

	

	public static void dialogStorage()
	{
		// The dialog is built and shown on the UI thread, whatever thread this is called from.
		NES.instance.runOnUiThread(new Runnable() {
		    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
		    @Override
		    public void run() {
		    	
		    	AlertDialog.Builder builder;
		    	// The Material alert theme is used only from API 21.
		    	if(Build.VERSION.SDK_INT >= 21)
		    		builder = new AlertDialog.Builder(NES.instance, android.R.style.Theme_Material_Dialog_Alert);
		    	else
		    		builder = new AlertDialog.Builder(NES.instance);
		        builder.setTitle("NES Emulator")
		            .setMessage("NES Emulator need storage permission to load and save rom files.\nPlease enable in App Settings !")
		            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	// The dialog cannot be cancelled, so this button is the only way out,
		                	// and it asks again.
		                	dialog.cancel();
		                	requestPermissionStorage();
		                }
		            })
		            .setIcon(android.R.drawable.ic_dialog_alert)
		            .setCancelable(false)
					.show();
					
					
		    }
		});
	}
	
	
	public static boolean checkPermission(String permission) {
		// Below Lollipop, any permission counts as granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return true;
		} else {
			if (ContextCompat.checkSelfPermission(NES.instance,
					permission) == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static boolean checkPermissions(String...permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			for(String permission : permissions){
				if(!checkPermission(permission))
					return false;
			}
			return true;
		}
		return true;
	}

	

	public static boolean checkRequestPermission(int responseCode, String...permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if(!checkPermissions(permissions)){
				ActivityCompat.requestPermissions(NES.instance,
						permissions,
						responseCode);
				return false;
			}
			return true;
		}
		
		return true;
	}
	
	
	@TargetApi(Build.VERSION_CODES.M)
    public static void onPermissionResult(int requestCode ,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The request code must match the one passed to requestPermissions in requestPermissionStorage.
            case PERMISSION_STORAGE_RESPONSE: {
            	isWaitingStoragePermission = false;
                // Only the first result is checked, which belongs to WRITE_EXTERNAL_STORAGE, the
                // first permission requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	onPermissionSuccess();
                } else {
                	// False marks a denial without rationale. With nTimeRequest starting at 1, the
                	// first such denial only lowers it to 0, and the next one opens the settings
                	// page.
                	boolean isShowRequest = NES.instance.shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                	if(!isShowRequest){
                		if(nTimeRequest > 0){
                			nTimeRequest --;
                		}else
                			openAppSetting();
                	}else{
                		dialogStorage();
                	}
                }
                return;
            }
        }
    }
}
