// Stand-in for the native NES core (lib nesengine) behind NesEngine's native methods; Robolectric
// runs it in their place (robolectric.properties names it). It emulates no CPU: it checks and
// remembers the ROM, counts frames, keeps the input bits and paints them as one solid colour.
package nesengine;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import nes.emulator.engine.NesEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps one ROM's state in static fields that every call shares: openROM sets the path, header,
 * frame count and input, doFrame counts a frame and stores the input, and drawBitmap and
 * getStateBitmap paint a colour taken from the input's low byte. A state file holds the magic int,
 * then the frame count as a long and the input as an int, the layout that AppHost.savedState reads
 * back.
 */
@Implements(NesEngine.class)
public class ShadowNesEngine {
	private static final byte[] INES_MAGIC = {'N', 'E', 'S', 0x1A};
	private static final int STATE_MAGIC = 0x4E535354; // "NSST"
	private static final int WIDTH = 256;
	private static final int HEIGHT = 240;
	private static final int SAVE_RAM_SIZE = 8192;

	private static String romPath = null;
	private static byte[] romHeader = null;
	private static long frames = 0;
	private static int input = 0;
	private static boolean forcePal = false;
	private static int sampleRate = 0;
	private static int sampleBits = 16;
	private static final byte[] saveRam = new byte[SAVE_RAM_SIZE];

	@Implementation
	protected static void initEngine() {
		uninitEngine();
	}

	@Implementation
	protected static void uninitEngine() {
		romPath = null;
		romHeader = null;
		frames = 0;
		input = 0;
	}

	@Implementation
	protected static boolean openROM(String path) {
		byte[] header = readHeader(path);
		if (header == null) return false;
		romPath = path;
		romHeader = header;
		frames = 0;
		input = 0;
		return true;
	}

	@Implementation
	protected static void closeROM() {
		romPath = null;
		romHeader = null;
	}

	@Implementation
	protected static boolean isOpened() {
		return romPath != null;
	}

	@Implementation
	protected static void reset() {
		frames = 0;
	}

	@Implementation
	protected static int getBitmapWidth() {
		return WIDTH;
	}

	@Implementation
	protected static int getBitmapHeight() {
		return HEIGHT;
	}

	@Implementation
	protected static boolean saveState(String statePath) {
		if (!isOpened()) return false;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(statePath))) {
			out.writeInt(STATE_MAGIC);
			out.writeLong(frames);
			out.writeInt(input);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Implementation
	protected static boolean loadState(String statePath) {
		long[] state = readState(statePath);
		if (state == null || !isOpened()) return false;
		frames = state[0];
		input = (int) state[1];
		return true;
	}

	@Implementation
	protected static boolean getStateBitmap(String statePath, Bitmap bitmap) {
		long[] state = readState(statePath);
		if (state == null || bitmap == null) return false;
		bitmap.eraseColor(colourOf((int) state[1]));
		return true;
	}

	@Implementation
	protected static void setGraphicSettings(boolean force_pal) {
		forcePal = force_pal;
	}

	@Implementation
	protected static String getROMPath() {
		return romPath == null ? "" : new File(romPath).getParent() + File.separator;
	}

	@Implementation
	protected static String getROMName() {
		String name = getROMNameExt();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	@Implementation
	protected static String getROMNameExt() {
		return romPath == null ? "" : new File(romPath).getName();
	}

	@Implementation
	protected static boolean isROM(String path) {
		return readHeader(path) != null;
	}

	@Implementation
	protected static float getFrameRate() {
		return forcePal ? 50f : 60f;
	}

	@Implementation
	protected static void setSoundSettings(boolean enable, int sample_rate, int sample_size, int stereo) {
		sampleRate = sample_rate;
		sampleBits = sample_size;
	}

	@Implementation
	protected static int getSoundBufferLength() {
		return (int) (sampleRate / getFrameRate()) * (sampleBits / 8);
	}

	@Implementation
	protected static boolean doFrame(boolean draw, int playerInput) {
		if (!isOpened()) return false;
		frames++;
		input = playerInput;
		return true;
	}

	@Implementation
	protected static boolean doFrameWithSound(boolean draw, int playerInput, byte[] snd, int len) {
		if (!doFrame(draw, playerInput)) return false;
		Arrays.fill(snd, 0, Math.min(len, snd.length), (byte) 0);
		return true;
	}

	@Implementation
	protected static boolean drawBitmap(Bitmap bitmap) {
		bitmap.eraseColor(colourOf(input));
		return true;
	}

	@Implementation
	protected static void flushSaveRAM() {
		// This writes only when header byte 6 sets the iNES battery flag, and what it writes is
		// all zeros, since nothing here fills saveRam.
		if (romPath == null || (romHeader[6] & 0x02) == 0) return;
		try (FileOutputStream out = new FileOutputStream(romPath.replaceAll("\\.nes$", ".sav"))) {
			out.write(saveRam);
		} catch (IOException e) {
		}
	}

	@Implementation
	protected static boolean loadGenie(String path) {
		try {
			String[] lines = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.US_ASCII).split("\\r?\\n");
			for (String line : lines) {
				if (!line.trim().matches("[APZLGITYEOXUKSVN]{6}([APZLGITYEOXUKSVN]{2})?")) return false;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The frames and input of a state file, or null when it is missing or not a state. */
	private static long[] readState(String statePath) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(statePath))) {
			if (in.readInt() != STATE_MAGIC) return null;
			return new long[] {in.readLong(), in.readInt()};
		} catch (IOException e) {
			return null;
		}
	}

	/** The 16-byte iNES header of the file, or null when it is missing or no iNES image. */
	private static byte[] readHeader(String path) {
		byte[] header = new byte[16];
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			in.readFully(header);
		} catch (IOException e) {
			return null;
		}
		return Arrays.equals(Arrays.copyOf(header, 4), INES_MAGIC) ? header : null;
	}

	private static int colourOf(int bits) {
		return Color.rgb(bits & 0xFF, 0x40, 0xFF - (bits & 0xFF));
	}
}
