package nes.emulator.engine;

import android.graphics.Bitmap;

/**
 * Contains the JNI connections to the native emulator.
 */
public class NesEngine {
    
    /**
     * These values are mirrored by EMU_BITMAP_FORMAT_* in EmuEngine, so keep both sets in step.
     */
    static protected final int NES_BITMAP_FORMAT_RGB565     = 0;
    static protected final int NES_BITMAP_FORMAT_RGBA8888   = 1;
    
    /**
     * EmuEngine.doFrame passes its key_state straight into doFrame and doFrameWithSound. These
     * bits must therefore match EMU_BUTTON_PRESS_*, because changing one set alone changes which
     * button the engine sees.
     */
    static protected final int NES_BUTTON_PRESS_A           = 0x01;
    static protected final int NES_BUTTON_PRESS_B           = 0x02;
    static protected final int NES_BUTTON_PRESS_SELECT      = 0x04;
    static protected final int NES_BUTTON_PRESS_START       = 0x08;
    static protected final int NES_BUTTON_PRESS_UP          = 0x10;
    static protected final int NES_BUTTON_PRESS_DOWN        = 0x20;
    static protected final int NES_BUTTON_PRESS_LEFT        = 0x40;
    static protected final int NES_BUTTON_PRESS_RIGHT       = 0x80;
    
    static protected final int NES_SOUND_FILTER_NONE                = 0;
    static protected final int NES_SOUND_FILTER_LOWPASS             = 1;
    static protected final int NES_SOUND_FILTER_LOWPASS_WEIGHTED    = 2;

    
    static {
        // Loads the native emulator library.
        System.loadLibrary("nesengine");
    }

    /*
        Engine
    */
    
    /**
     * Initializes the engine.
     */
    static protected native void initEngine();

    /**
     * Loads the file at 'romdir_path' into the emulator.
     *
     * Returns false if the file could not be opened.
     */
    static protected native boolean openROM(String romdir_path);

    /**
     * Close the opened rom.
     */
    static protected native void closeROM();

    /**
     * Check if a ROM has previously been opened by openROM.
     */
    static protected native boolean isOpened();

    /**
     * Free all resources.
     *
     * After calling uninitEngine, initEngine can be called to reinitialize the emulator.
     */
    static protected native void uninitEngine();

    /**
     * Restart the opened ROM.
     */
    static protected native void reset();
    
    /*
        Bitmap
    */
    
    //Size of the emulator screen bitmap
    static protected native int getBitmapWidth();
    static protected native int getBitmapHeight();
    
    /*
        State functions
    */
    
    //Save a state of an cartridge in memory using 'statePath'
    static protected native boolean saveState(String statePath);
    //Load a State of Cartridge using path given 'statePath'
    static protected native boolean loadState(String statePath);
    //Get a capture of bitmap from 'statePath'
    static protected native boolean getStateBitmap(String statePath, Bitmap bitmap);
    
    /*
        Graphic Filters
    */
    
    //Set graphic settings
    static protected native void setGraphicSettings(boolean force_pal);
    
    /*
        ROM
    */
    
    //Path and names of the opened cartridge file.
    static protected native String getROMPath();
    static protected native String getROMName();
    static protected native String getROMNameExt();

    //Check the file path ref is a game.
    static protected native boolean isROM(String romRef);
    
    //Obtain the emulator playback speed
    static protected native float getFrameRate();
    
    /*
        Sound
    */
    static protected native void setSoundSettings(boolean sound_enable, int sample_rate, int sample_size, int stereo);
    
    /**
     * This method also backs EmuEngine.getSoundLastWrittenSize, so both wrappers report this
     * value.
     */
    static protected native int getSoundBufferLength();
    
    /*
        DoFrame
    */
    
    static protected native boolean doFrame(boolean draw, int playerInput);
    
    /**
     * EmuEngine calls this only with a non-null snd_ptr and a nonzero len. Frames with no buffer
     * or a zero length go through doFrame(draw, playerInput) instead. The len value is passed
     * separately from the array length.
     */
    static protected native boolean doFrameWithSound(boolean draw, int playerInput, byte[] snd_ptr, int len);
    
    /*
        Draw Functions
    */
    
    static protected native boolean drawBitmap(Bitmap bitmap);
    
    /*
        Extra
    */
    //Flush save RAM/Battery State
    protected static native void flushSaveRAM();
    
    //Load Game Genie codes from the given file.
    static protected native boolean loadGenie(String path);
}
