package nes.emulator.engine;

import android.graphics.Bitmap;

/**
 * Static facade over NesEngine. Every method forwards to a static native call, so engine state is
 * process-wide and shared by all callers. The first call also triggers NesEngine's static
 * initializer, which loads the native library.
 */
public final class EmuEngine {

    /**
     * These format ids keep the same values as NES_BITMAP_FORMAT_* in NesEngine.
     */
    public static final int EMU_BITMAP_FORMAT_RGB565    = 0;
    public static final int EMU_BITMAP_FORMAT_RGBA8888  = 1;
    /**
     * Marcas de bits para el estado de los botones del control que se pasa a doFrame.
     */
    public static final int EMU_BUTTON_PRESS_A      = 0x01;
    /**
     * Each button owns one bit, so held buttons combine with OR. For example, A plus START is 0x01
     * | 0x08 = 0x09. doFrame passes this mask to the native engine unchanged, so the values must
     * stay equal to NES_BUTTON_PRESS_*.
     */
    public static final int EMU_BUTTON_PRESS_B      = 0x02;
    public static final int EMU_BUTTON_PRESS_SELECT = 0x04;
    public static final int EMU_BUTTON_PRESS_START  = 0x08;
    public static final int EMU_BUTTON_PRESS_UP     = 0x10;
    public static final int EMU_BUTTON_PRESS_DOWN   = 0x20;
    public static final int EMU_BUTTON_PRESS_LEFT   = 0x40;
    public static final int EMU_BUTTON_PRESS_RIGHT  = 0x80;
    
    /*
        **********************************************
        *                                            *
        *       General Functions                    *
        *                                            *
        **********************************************
    */
    /**
     * Inicializa el emulador.
     *
     * Debe volver a llamarse si se ha llamado a uninitEngine.
     */
    static public void initEngine()
    {
        NesEngine.initEngine();
    }

    /**
     * Carga el archivo en la ruta 'romname' en el emulador.
     * Devuelve true si tuvo éxito, y false en otro caso.
     */
    static public boolean openROM(String romname)
    {
        return NesEngine.openROM(romname);
    }

    /**
     * Cierra un ROM abierto previamente por openROM.
     */
    static public void closeROM()
    {
        NesEngine.closeROM();
    }

    /**
     * Comprueba si un ROM ha sido previamente abierto por openROM.
     */
    static public boolean isOpened()
    {
        return NesEngine.isOpened();
    }

    /**
     * Cierra el emulador y libera sus recursos.
     * Después de llamar a uninitEngine, puede llamar a initEngine para volver a inicializar
     * el emulador y continuar usándolo.
     */
    static public void uninitEngine()
    {
        NesEngine.uninitEngine();
    }

    /**
     * Reinicia el ROM abierto.
     */
    static public void reset()
    {
        NesEngine.reset();
    }
    
    /*
        **********************************************
        *                                            *
        *       Video and Bitmap Functions           *
        *                                            *
        **********************************************
    */
    /**
     * Obtiene el ancho del mapa de bits del emulador.
     */
    static public int getBitmapWidth()
    {
        return NesEngine.getBitmapWidth();
    }

    /**
     * Obtiene la altura del mapa de bits del emulador.
     */
    static public int getBitmapHeight()
    {
        return NesEngine.getBitmapHeight();
    }
    
    /*
        **********************************************
        *                                            *
        *       State Functions                      *
        *                                            *
        ***********************************************/
    
    /**
     * Guarda el estado actual del emulador en el archivo en la ruta 'filename'.
     * El retorno es true si tuvo éxito, y falso eoc.
     */
    static public boolean saveState(String filename)
    {
        return NesEngine.saveState(filename);
    }
    
    /**
     * Carga el archivo en la ruta 'filename' en el emulador, 
     * para que el emulador represente el estado cargado.
     * El retorno es true si tuvo éxito, y falso eoc.
     */
    static public boolean loadState(String filename)
    {
        return NesEngine.loadState(filename);
    }
    
    /**
     * Se llena el mapa de bits 'target_bitmap' con la captura de estado 'filename'.
     * El retorno es true si tuvo éxito, y falso eoc.
     * 
     * @param filename Es el nombre del archivo de estado a cargar para la captura.
     * @param target_bitmap Es la variable de la imagen que vamos a cargar.
     */
    static public boolean getStateBitmap(String filename, Bitmap target_bitmap)
    {
        return NesEngine.getStateBitmap(filename, target_bitmap);
    }
    
    /*
        **********************************************
        *                                            *
        *       Archivos y filtros                   *
        *                                            *
        ********************************************** 
    */
    /**
     * Establece los ajustes gráficos.
     * Especifica si se debe o no forzar la emulación del sistema PAL.
     * 
     * @param force_pal Si true, se fuerza la emulación PAL.
     */
    static public void setGraphicSettings(boolean force_pal)
    {
        NesEngine.setGraphicSettings(force_pal);
    }
    
    /**
     * Devuelve el nombre del ROM abierto, sin extensión.
     */
    static public String getROMName()
    {
        return NesEngine.getROMName();
    }

    /**
     * Devuelve la ruta, sin incluir el nombre del archivo, del ROM abierto.
     */
    static public String getROMPath()
    {
        return NesEngine.getROMPath();
    }

    /**
     * Devuelve el nombre del ROM abierto, con extensión.
     */
    static public String getROMNameExt()
    {
        return NesEngine.getROMNameExt();
    }

    
    /**
     * Detecta si la ruta hace referencia a una ROM del emulador.
     * Devuelve true si la ruta hace referencia a una ROM,
     * y False eoc.
     *
     * @param filepath Es la ruta de archivo de una ROM.
     */
     static public boolean isROM(String filepath)
    {
        return NesEngine.isROM(filepath);
    }
    
     /**
      * Obtiene la velocidad de imagenes por segundo.
      * @return La velocidad en relación al ROM abierto.
      */
    static public float getFrameRate()
    {
        return NesEngine.getFrameRate();
    }
    
    
    /*
        **********************************************
        *                                            *
        *       Sound Settings and Frames            *
        *                                            *
        **********************************************
    */
    /**
     * Establece los valores para procesar el sonido.
     * El valor de 'stereo' no se usa; siempre se pasa 1 al motor.
     */
    static public void setSoundSettings (
        boolean enable_sound, int sound_sample_rate, int sound_bits, boolean stereo)
    {
        NesEngine.setSoundSettings
            (
                enable_sound, sound_sample_rate, sound_bits, 1
            );
    }
    
    /**
     * Obtiene la longitud del buffer de sonido.
     */
    static public int getSoundBufferLength()
    {
        return NesEngine.getSoundBufferLength();
    }
    
    /**
     * Ejecuta el emulador por un "frame".
     * 
     * Si se pasa un buffer de sonido no vacío, también se genera el sonido del frame.
     * Si target_bitmap no es null, el frame se dibuja en él.
     * 
     * @param key_state Es el estado de los botones del control.
     * @param target_bitmap Es la variable de la imagen que vamos a cargar los contenidos de la pantalla.
     * @param sound_buf Es el buffer de almacenamiento del sound effect.
     * @param sound_buf_len Es la longitud del buffer del sound effect.
     * @return devuelve true si se producen con éxito los efectos de imagen y sonido,
     *  false en otro caso.
     */ 
    static public boolean doFrame(
        int key_state, Bitmap target_bitmap, byte[] sound_buf, int sound_buf_len)
    {
        boolean out = true;

        // Sound is produced only when a buffer is given and its length is nonzero. A null array or
        // a zero length runs the silent frame instead, so passing null is how a caller skips
        // audio.
        if (sound_buf != null && sound_buf_len != 0) {
            // The draw flag is true exactly when target_bitmap is non-null. This tells the engine
            // whether the frame will be copied out afterwards.
            out = NesEngine.doFrameWithSound
            (
                target_bitmap != null, key_state, sound_buf, sound_buf_len
            );
        } else {
            // This path has the same draw rule as the sound path, but no buffer reaches the
            // engine.
            out = NesEngine.doFrame
            (
                target_bitmap != null, key_state
            );
        }

        // Drawing is attempted only after a successful frame. A failed frame returns false and
        // leaves target_bitmap untouched.
        if (out) {
            // When a bitmap is given, the result of drawBitmap replaces the frame result. A false
            // return can therefore come from either the frame or the copy into the bitmap.
            if (target_bitmap != null)
                out = NesEngine.drawBitmap(target_bitmap);
        }

        return out;
    }
    
    /*
        **********************************************
        *                                            *
        *       Sound Functions                      *
        *                                            *
        **********************************************
    */
    /**
     * Devuelve la longitud del buffer de sonido, igual que getSoundBufferLength.
     */
    static public int getSoundLastWrittenSize()
    {
        // This calls the same native method as getSoundBufferLength, so both methods always return
        // the same value.
        return NesEngine.getSoundBufferLength();
    }



    /*
        **********************************************
        *                                            *
        *       Battery/Save RAM Functions           *
        *                                            *
        **********************************************
    */
    /**
     * Fuerza al emulador a escribir la información de SavedRAM en el archivo.
     */  
    static public void flushSaveRAM()
    {
        NesEngine.flushSaveRAM();
    }
    
    /*
        **********************************************
        *                                            *
        *       Genie Function                       *
        *                                            *
        **********************************************
    */
    /**
     * Carga los cod. Game Genie del archivo en 'filepath'.
     */
    static public boolean loadGenie(String filepath)
    {
        return NesEngine.loadGenie(filepath);
    }

}
