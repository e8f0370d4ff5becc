/*
 * Drives the emulation core through EmuEngine, using a view, an audio output, a frame-skip helper
 * and one worker thread. openGame stops any running game, opens the ROM and starts the worker. The
 * worker loops over emulateFrame, which sleeps while mPause is above zero and otherwise runs
 * doFrame. doFrame hands the engine the combined key state, a bitmap when the frame is drawn, and
 * the audio buffer. A failed frame posts to mHandler, which stops emulation on the main thread.
 * Reset, save, load, frame, fast-forward and save-RAM flush all synchronize on the instance, so
 * none of them interleaves with a frame.
 */
package nes.emulator;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.valranex.download.DownloadMgr;
import com.mbs.emulator.EmuAudio;
import com.mbs.emulator.EmuView;
import com.mbs.emulator.FrameSkipHelper;

import java.io.File;

import nes.emulator.engine.EmuEngine;

import org.json.JSONArray;
import org.json.JSONObject;

public class Emulator {
	/**
	 * Message codes for mHandler: the first stops emulation after a worker error, the second makes
	 * the view recompute its rect.
	 */
	public static final int HANDLER_THREAD_ERROR_STOP = 1;
    public static final int HANDLER_NEED_UPDATE_SIZE = 2;
    
    /**
     * -1 selects automatic frame skipping when passed to FrameSkipHelper.init.
     */
    public static final int FRAME_SKIP_AUTO = -1;
    public static final int DEF_FRAMESKIP = FRAME_SKIP_AUTO;

    /**
     * Passed to FrameSkipHelper.sleep on each loop pass while paused, so a paused worker does not
     * spin.
     */
    private static final int THREAD_PAUSE_INTERVAL = 10; /* sleep while paused */

    private static Emulator _instance = null; 
    
    private EmuView mView = null;
    private EmuAudio mAudio = null;
    private EmuThread mThread = null;
    
    private FrameSkipHelper mFrameSkipHelper = null;
    
    private boolean hasInit = false;

    /**
     * Above zero, it idles the worker loop and makes emulatorAction drop key input.
     */
    private int mPause = 0;
    /**
     * Key bits set from the script side; each frame ORs them with the view's own key state.
     */
    private int keyState = 0;
    /**
     * Toggled by resizeScreen and passed to EmuEngine.setGraphicSettings.
     */
    private boolean mPal = true;
    private int mFrameSkip = DEF_FRAMESKIP;
    
    /**
     * Filled from the default display only on the first startEmulation, so the constructor's
     * mView.init sees the density of unfilled metrics.
     */
    DisplayMetrics mDisplayMetrics = new DisplayMetrics();
    
    /**
     * The view is attached to the activity's content layout and given mHandler. The thread object
     * is built but not started, and the engine is initialized once here.
     */
    public Emulator(){
    	NES.Log("Init Emulator View ");
    	 FrameLayout layout = NES.instance.findViewById(android.R.id.content);
    	 this.mView = new EmuView(NES.instance, layout, mHandler);
    	 this.mView.init(NES.instance, this.mDisplayMetrics.density);
    	 
    	 this.mAudio = new EmuAudio(NES.instance, false);
         this.mThread = new EmuThread();
         
         this.mFrameSkipHelper = new FrameSkipHelper();
    	
         EmuEngine.initEngine();
         NES.instance.mGLSurfaceView.setZOrderOnTop(true);
    }
    
    /**
     * A press that arrives while paused is dropped, not applied on resume; the last accepted state
     * stays in effect until replaced.
     */
    public void emulatorAction(int state){
    	if(this.mPause <= 0){
    		this.keyState = state;
    	}
	}
    /**
     * The thread is stopped and the ROM closed before uninitEngine, so the engine is not torn down
     * under a running frame.
     */
    public void destroy(){
    	this.stopEmulation();
    	EmuEngine.uninitEngine();
    	
    	this.mView = null;
   	 	this.mAudio = null;
        this.mThread = null;
        this.mFrameSkipHelper = null;
        
        System.gc();
    }
    /**
     * On regaining focus, the view is reset before emulation resumes.
     */
    public void focusChange(boolean hasFocus){
    	if(hasFocus){
    		this.mView.reset();
    		this.resumeEmulation();
       	}
       	else{
       		this.pauseEmulation();
       	}
    }
    /**
     * Emulation starts only if openRom succeeds. openRom stops the previous game first, so a
     * failed open leaves nothing running.
     */
    public void openGame(String game){
    	NES.Log("Open Game " + game);
    	
    	if(this.openRom(game)){
    		this.startEmulation();
    	}
    }
    public void closeGame(){
    	NES.Log("closeGame");
    	stopEmulation();
    }
    
    public void resetGame(String id, String game){
    	NES.Log("resetGame");
    	resetEmulation();
    }
    
    public void saveGame(String id, String slot){
    	String fileName = DownloadMgr.instance().getGameSlotPath(id, slot);
    	this.saveState(fileName);
    }
    public void loadGame(String id, String slot){
    	String fileName = DownloadMgr.instance().getGameSlotPath(id, slot);
    	this.loadState(fileName);
    }
    /**
     * Deletion is posted to the UI thread, so the file may still exist when this method returns.
     */
    public void deleteSlot(final String id, final String slot){
    	NES.instance.runOnUiThread(new Runnable() {
           public void run() {
           		String fileName = DownloadMgr.instance().getGameSlotPath(id, slot);
                
                File file = new File(fileName);
                if(file.exists()){
                	file.delete();	
                }
           }
       });
    	
    }
    
    public boolean checkGameSlotAvailable(String id, String slot){
    	String fileName = DownloadMgr.instance().getGameSlotPath(id, slot);
    	
    	File file = new File(fileName);
        return file.exists();
    }
    
    /**
     * Matches files whose name contains both the id and ".bin" anywhere, not only as a suffix. The
     * result looks like {"files":[{"name":..,"date":..}]}, where date is lastModified in epoch
     * milliseconds, as a string. A missing folder, which makes listFiles return null, gives an empty
     * list; any other exception skips the callback without a trace.
     */
    public void getSaveFiles(String id, String callback){
    	NES.Log("getSaveFiles " + id + "|" + callback);
    	String dir = DownloadMgr.instance().getFolderStorage();
    	
    	File folder = new File(dir);
    	
		try {
		    JSONArray ar = new JSONArray();
		    File[] files = folder.listFiles();
		    // listFiles returns null for a missing or unreadable folder; an empty array stands in
		    // so the loop simply adds nothing.
		    for (final File fileEntry : files == null ? new File[0] : files) {
		        if (!fileEntry.isDirectory()) {
			        String fName = fileEntry.getName();
			        // Example: id "mario" matches "mario_1.bin" and also "supermario.bin.old",
			        // because both tests are substring searches.
			        if(fName.indexOf(id) > -1 && fName.indexOf(".bin") > -1){
			        	JSONObject obj = new JSONObject();
			        	obj.put("name", fName);
			        	obj.put("date", String.valueOf(fileEntry.lastModified()));
			        	ar.put(obj);
			        }
		        }
		    }
		    
		    JSONObject obj = new JSONObject();
		    obj.put("files", ar);
		    
		    NES.instance.callJS(callback, obj.toString());
		} catch (Exception e) { }
		
    }
    
    /**
     * The value is forwarded as-is. doFrame checks isEnabled on every frame to decide whether to
     * pass the audio buffer.
     */
    public void enableSound(int sound){
    	NES.Log("enableSound " + sound);
    	this.mAudio.setEnable(sound);
    }
    
    /**
     * Toggles before applying: starting from true, the first call applies false and the next
     * applies true.
     */
    public void resizeScreen(){
    	NES.Log("resize screen " + this.mPal);
    	this.mPal = !this.mPal;
    	EmuEngine.setGraphicSettings(this.mPal);
    }
    
    /**
     * Only 1 pauses; any other value, such as 0 or 2, resumes.
     */
    public void doPauseEmulator(int pause){
    	if(pause == 1){
        	pauseEmulation();
        }
        else{
        	resumeEmulation();
        }
    }
    
	    /**
	     * Stops the current emulation before anything else. An empty path returns false without
	     * calling the engine.
	     */
	    private boolean openRom(String romFile){
	    	NES.Log("Open File Rom " + romFile);
	    	this.stopEmulation();
	    	if(romFile.length() != 0) {
	            if(EmuEngine.openROM(romFile)){         	
	            	return true;
	            }
	        }
	    	return false;
	    }
	    
	  	/**
	  	 * Graphics settings and display metrics are set only once; the view, audio and frame-skip
	  	 * helper are initialized on every start. EmuThread.start does nothing if a worker already
	  	 * runs, and mPause is cleared so the loop runs frames.
	  	 */
	  	private boolean startEmulation(){
	        NES.Log("Start Emulation");

	        if (!this.hasInit) {
	            this.hasInit = true;
	            EmuEngine.setGraphicSettings(this.mPal);

	            NES.instance.getWindowManager().getDefaultDisplay().getMetrics(this.mDisplayMetrics);
	        }
	        
	               
	        this.mView.init(NES.instance, this.mDisplayMetrics.density);
	        
	        this.mAudio.init(NES.instance);
	        this.mFrameSkipHelper.init(this.mFrameSkip, this.mAudio);
	        
	        this.mThread.start();
	        this.mPause = 0;
	        
	        this.mView.requestFocus();
	        
	        return true;
	    }	  	
	    
	    /**
	     * Does nothing unless a ROM is open. The worker is joined before closeROM, so no frame is
	     * mid-flight when the ROM closes.
	     */
	    private void stopEmulation(){
	    	NES.Log("Stop Emulation " + EmuEngine.isOpened());
	        if (EmuEngine.isOpened()) {
	            this.mThread.stop();

	            EmuEngine.closeROM();
	            
	            this.mView.uninit();
	            
	            this.mAudio.uninit();
	            this.mFrameSkipHelper.uninit();
	        }
	    }
	    
	    /**
	     * Pausing also flushes save RAM, so game saves reach storage whenever the activity pauses.
	     */
	    public void pauseEmulation(){
	    	 NES.Log("Pause Emulation " + this.mPause);
	        this.mPause = 1;
	        if (this.mPause == 1) {
	            this.mAudio.pause();
	            flushSaveRAM();
	        }
	    }
	    
	    /**
	     * Only audio is resumed here; the worker loop starts running frames on its next pass once
	     * it sees mPause at 0.
	     */
	    public void resumeEmulation(){
	    	 NES.Log("Resume Emulation " + this.mPause);
	    	 this.mPause = 0;
	        if (this.mPause == 0) {
	            this.mAudio.resume();
	        }
	    }
	   
	    /**
	     * Synchronized with doFrame, so a reset cannot interleave with a frame. The pause/resume
	     * pair flushes save RAM and leaves mPause at 0, even if the game was paused before.
	     */
	    private synchronized void resetEmulation(){
	    	NES.Log("Reset Emulation");
	    	
	        this.mView.reset();
	        this.mAudio.reset();
	        EmuEngine.reset();
	        
	        pauseEmulation();
	        resumeEmulation();
	    }
	 	
	    private synchronized boolean loadState(String fileName){
	    	return EmuEngine.loadState(fileName);
	    }
	    
	    private synchronized boolean saveState(String fileName){
	    	return EmuEngine.saveState(fileName);
	    } 
	    
	    /**
	     * Returns true while paused so the loop keeps waiting; only a failed doFrame ends the
	     * worker.
	     */
	    private boolean emulateFrame() {
	        boolean result;

	        if (this.mPause > 0) {
	            this.mFrameSkipHelper.sleep(THREAD_PAUSE_INTERVAL);
	            result = true;
	        } else {
	            this.mFrameSkipHelper.notifyStartFrame();
	            result = doFrame();
	            this.mFrameSkipHelper.notifyEndFrame();
	        }
	        
	        return result;
	    }

	    /**
	     * A null bitmap tells the engine not to render. Example: with audio enabled and a drawn
	     * frame, the engine gets keys, bitmap, buffer and length; the audio is written if
	     * shouldWriteAudio, then the view draws. With audio disabled, null and 0 replace the
	     * buffer and length.
	     */
	    private synchronized boolean doFrame(){
	    	boolean shouldDraw = this.mFrameSkipHelper.shouldDrawFrame();
	        
	        if(this.mAudio.isEnabled()){
	        	if(!EmuEngine.doFrame(mView.getKeyState() | keyState, shouldDraw ? this.mView.getBitmap() : null, this.mAudio.getBuffer(), this.mAudio.getBufferLen())){
	                return false;
	            }
	            if (this.mFrameSkipHelper.shouldWriteAudio()) { 
	                mAudio.write();
	            }
	        }
	        else{
	        	if(!EmuEngine.doFrame(this.mView.getKeyState() | keyState, shouldDraw ? this.mView.getBitmap() : null, null, 0)){
	                return false;
	            }
	        }
	        
	        if(shouldDraw){
	        	this.mView.drawFrame();
	        }
	        
	        return true;
	    }
	    
	   
	    /**
	     * Each call flips the helper's fast-forward flag.
	     */
	    public synchronized void setFastForward(){
	    	this.mFrameSkipHelper.setFastForward(!this.mFrameSkipHelper.getFastForward());
	    }
	    
	    public synchronized void flushSaveRAM(){
	        if (EmuEngine.isOpened()) {
	        	EmuEngine.flushSaveRAM();
	        }
	    }

	    
	    /**
	     * The no-argument Handler binds to the thread that builds the Emulator, which is the main
	     * thread via NES.onCreate. So stopEmulation, which joins the worker, never runs on the
	     * worker itself.
	     */
	    @SuppressLint("HandlerLeak")
	    Handler mHandler = new Handler(){
	        @Override
	        public void handleMessage(Message msg){
	            switch (msg.what) {
	            case HANDLER_THREAD_ERROR_STOP:
	                stopEmulation();
	                break;
	            case HANDLER_NEED_UPDATE_SIZE:
	                mView.updateRect();
	                break;
	            }
	        }
	    };
    
	    /**
	     * Runs emulation() on its own thread; mStop is volatile so the worker sees the flag that
	     * stop sets from another thread.
	     */
	    class EmuThread {
	        private Thread mThread = null;
	        private Runnable mRunnable = null;
	        private volatile boolean mStop = false;

	        
	        public EmuThread(){ 
	        	
	        }
	        
	        public void start(){
	        	NES.Log("++Start Thread++");
	            // Does nothing while a thread exists, so calling start twice cannot launch two
	            // workers.
	            if (this.mThread == null && this.mRunnable == null) {
	                this.mRunnable = new Runnable() {
	                    public void run() {
	                    	NES.Log("++Doinggggggggggggg++");
	                        emulation();
	                    }
	                };
	                
	                this.mThread = new Thread(this.mRunnable);
	                this.mStop = false;
	                this.mThread.start();
	            }
	        }

	        /**
	         * join blocks until the current frame finishes and the loop exits, so a stop returns
	         * only after the worker has ended.
	         */
	        public void stop(){
	            if (this.mThread != null && this.mRunnable != null) {
	                mStop = true;
	                try {
	                    this.mThread.join();
	                } catch (Exception e) {
	                }
	                this.mThread = null;
	                this.mRunnable = null;
	            }
	        }

	        private void emulation(){
	            while (!mStop) {
	                if (!emulateFrame()) {
	                    postError();
	                    break;
	                }
	                // Pacing is left to FrameSkipHelper; the yield lets other threads run between
	                // frames.
	                Thread.yield();
	            }
	        }
	        
	        private void postError(){
	            mHandler.sendEmptyMessage(HANDLER_THREAD_ERROR_STOP);
	        }
	    }

    /**
     * Built on first use; the constructor reads NES.instance, so the first call must come after
     * NES.onCreate sets it.
     */
    public static Emulator instance(){
    	if(_instance == null){
    		_instance = new Emulator();
    	}
    	return _instance;
    }
    
}
