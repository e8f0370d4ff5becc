/*
 * Gets NES game files into a folder on external storage and opens them in the Emulator. openGame
 * opens a game that is already stored; otherwise it downloads from a URL through
 * DownloadManagerPro or copies a file from the app's assets. Download tasks are kept in a map from
 * task token to DownloadState, so the download manager's callbacks can be turned into JS calls
 * that carry the game uid. init must run before any download, since it creates the manager and
 * sets the folder. setCallback names the JS functions that receive the start, progress, success
 * and fail events.
 */
package com.valranex.download;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.valranex.download.core.DownloadManagerPro;
import com.valranex.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import nes.emulator.Emulator;
import nes.emulator.NES;

import org.json.JSONObject;

public class DownloadMgr implements DownloadManagerListener {
	private static DownloadMgr _inst = null;
	public static final String DOWNLOAD_TAG = "StorageNES";
	public static final String DOWNLOAD_FOLDER = "/" + DOWNLOAD_TAG + "/";

	private static final int MAX_FILE_DOWNLOAD = 10;
	
	private DownloadManagerPro dm = null ;
	
	private String folderStorage = "";
	private String startCB = "";
	private String progressCB = "";
	private String successCB = "";
	private String failCB = "";
	
	/**
	 * Keyed by the task token that addTask returns; entries are added before a download starts and
	 * removed when it completes or fails to start.
	 */
	private Map<Long, DownloadState> downloads;
	@SuppressLint("UseSparseArrays")
	public DownloadMgr ()
    {
		downloads = new HashMap<Long, DownloadState>();
		
    }
    public static DownloadMgr instance()
    {
        if (_inst == null)
        {
            _inst = new DownloadMgr();
        }
        return _inst;
    }
    
    public void init()
    {
    	 Log.i(DOWNLOAD_TAG, "init Downloader");
		// The folder is the external storage root followed by "/StorageNES/"; all game paths below
		// are built by appending to it.
		folderStorage = Environment.getExternalStorageDirectory().getAbsolutePath() + DOWNLOAD_FOLDER;
		
		dm = new DownloadManagerPro(NES.instance.getApplicationContext());
		dm.init(folderStorage, MAX_FILE_DOWNLOAD, this);
    }
    
    public void setCallback(String sCB, String pCB, String cCB, String fCB)
    {
    	startCB = sCB;
    	progressCB = pCB;
    	successCB = cCB;
    	failCB = fCB;
    	
    }
    
    public void openGame(String uid, String data)
    {
    	// Checks run in order: a game file already on disk, then data that looks like a URL, and
    	// otherwise data taken as an asset path.
    	if(isGameExists(uid)) Emulator.instance().openGame(getGamePath(uid));
    	else if(isGameDownload(data))
    	{
    		downloadFile(uid, data);
    	}
    	else
    	{
    		moveFile(uid, data);
    	}
    }
    
    public void downloadFile(String uid, String url)
    {
    	Log.i(DOWNLOAD_TAG, "DownloadFile " + uid + " : " + url);
    	// The uid and URL are handed to the manager; the two true flags are passed through as they
    	// stand.
    	int token = dm.addTask(uid, url, true, true);
    	
    	DownloadState nState = new DownloadState(uid, url);
    	// The int token is cast to long so the key boxes as a Long and matches the long taskId
    	// given to the listener callbacks; an Integer key would never match in get or remove.
    	downloads.put((long) token, nState);
		
    	try {
    		// The map entry is put in first, so that OnDownloadStarted can find the uid for this
    		// token.
    		dm.startDownload(token);
			Log.i(DOWNLOAD_TAG, "StartDownload " + token + " | " + nState.toString());
		} catch (IOException e) {
			e.printStackTrace();
			downloads.remove((long) token);
			failDownloadCB(uid);
		}
    }
    
    public void moveFile(String uid, String url)
    {
    	Log.i(DOWNLOAD_TAG, "MoveFile " + uid + " : " + url);
    	try{
	    	AssetManager aMgr = NES.instance.getAssets();
	    	// The copy writes to the same path that openGame checks, so later calls open the
	    	// stored file directly.
	    	if(copyAsset(aMgr, url, getGamePath(uid)))
	    	{
	    		Emulator.instance().openGame(getGamePath(uid));
	    		return;
	    	}
    	}
    	catch(Exception e){}
    	
    	// Any failure in the copy or the open ends here and reports the uid to the fail callback.
    	failDownloadCB(uid);
    }
    
    public String getFolderStorage()
    {
    	return folderStorage;
    }
    
    public String getGamePath(String uid)
    {
    	// For uid "abc" this gives folderStorage + "abc.nes".
    	return folderStorage + uid + ".nes";
    }
    
    public String getGameSlotPath(String uid, String slotId)
	{
    	// For uid "abc" and slot "1" this gives folderStorage + "abc_1.bin"; the image path below
    	// gives "abc_1.png".
    	return folderStorage + uid + "_" + slotId + ".bin";
	}
    
    public String getGameImageSlotPath(String uid, String slotId)
	{
    	return folderStorage + uid + "_" + slotId + ".png";
	}
    
    private boolean isGameExists(String uId)
    {
    	File file = new File(getGamePath(uId));
    	if(file.exists()) return true;
    	return false;
    }
	
    private boolean isGameDownload(String data)
    {
    	// The text "http" may appear anywhere in the string, so "roms/http.nes" also counts as a
    	// download.
    	int idx = data.indexOf("http");
    	if(idx > -1) return true;
    	return false;
    }
    
    public void startDownloadCB(String uid)
    {
    	NES.instance.callJS(startCB, uid);
    }
    
    public void progressDownloadCB(String uid, double per)
    {
    	try{
	    	JSONObject obj = new JSONObject();
	    	obj.put("id", uid);
			obj.put("per", per);
			
			NES.instance.callJS(progressCB, obj.toString());
    	}
    	catch(Exception e){}
    }
    
    public void successDownloadCB(String uid, String url)
    {
    	NES.instance.callJS(successCB, uid);
    }
    
    public void failDownloadCB(String uid)
    {
    	NES.instance.callJS(failCB, uid);
    }
    
    private static boolean copyAsset(AssetManager assetManager,String fromAssetPath, String toPath) {
    	Log.i(DOWNLOAD_TAG, "Copy assest " + fromAssetPath + " -> " + toPath);
        boolean res = true;
        try (InputStream in = assetManager.open(fromAssetPath)) {
        	// If the copy fails, the partly written file is deleted so that isGameExists will not
        	// treat it as a game.
        	new File(toPath).createNewFile();
        	try (OutputStream out = new FileOutputStream(toPath)) {
	            copyFile(in, out);
	            out.flush();
        	}
        } catch (Exception e) {
            e.printStackTrace();
            new File(toPath).delete();
            res = false;
        }
        return res;
    }
    
    private static void copyFile(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = new byte[1024];
        int read;
        // Copies 1024 bytes at a time until read returns -1 at the end of the stream.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
    
    /**********************************************************************************
     * DOWNLOAD CALLBACK
     **********************************************************************************/
	@Override
	public void OnDownloadStarted(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadStarted " + taskId + " vs " + downloads.toString());
		
		DownloadState nState = downloads.get(taskId);
		
		startDownloadCB(nState.id);
	}

	@Override
	public void OnDownloadPaused(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadPaused " + taskId);
		
	}

	@Override
	public void onDownloadProcess(long taskId, double percent, long downloadedLength) {
		Log.i(DOWNLOAD_TAG, "onDownloadProcess " + taskId + " : " + percent + " : " + downloadedLength);
		
		DownloadState nState = downloads.get(taskId);
		// Records the latest percent in the stored state before forwarding it to the progress
		// callback.
		nState.per = percent;
		
		progressDownloadCB(nState.id, percent);
	}

	@Override
	public void OnDownloadFinished(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadFinished " + taskId);
		
	}

	@Override
	public void OnDownloadRebuildStart(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadRebuildStart " + taskId);
		
	}

	@Override
	public void OnDownloadRebuildFinished(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadRebuildFinished " + taskId);
		
	}

	@Override
	public void OnDownloadCompleted(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadCompleted " + taskId);
		DownloadState nState = downloads.get(taskId);
		
		// The success callback only gets the uid; the game is not opened here, and the url
		// argument is not used by successDownloadCB.
		successDownloadCB(nState.id, nState.url);
		
		downloads.remove(taskId);
	}

	@Override
	public void connectionLost(long taskId) {
		Log.i(DOWNLOAD_TAG, "connectionLost " + taskId);
		
	}
    
}
