package nes.emulator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.iap.IAPMgr;
import com.valranex.download.DownloadMgr;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part for the tests, as a rule: starts nes.emulator.NES as Robolectric hosts it, with
 * the app's process-wide singletons dropped first, ends it after the test, and reads the scripts
 * that reached the JS side.
 */
public final class AppHost extends ExternalResource {
	public static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

	public ActivityController<NES> controller;
	public NES nes;

	@Override
	protected void before() throws Exception {
		NES.instance = null;
		for (Class<?> c : new Class<?>[] {Emulator.class, Ads.class, DownloadMgr.class, IAPMgr.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		PermisionUtil.nTimeRequest = 1;
		PermisionUtil.callbackJS = "";
		controller = Robolectric.buildActivity(NES.class).setup();
		nes = controller.get();
	}

	@Override
	protected void after() {
		if (!nes.isDestroyed()) controller.pause().stop().destroy();
	}

	/** The user allows storage when asked. */
	public void allowStorage() {
		JSConnect.requestPermission("onStorage");
		shadowOf(nes.getApplication()).grantPermissions(STORAGE);
		nes.onRequestPermissionsResult(PermisionUtil.PERMISSION_STORAGE_RESPONSE, STORAGE,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
	}

	/** The bytes of the game bundled in the assets. */
	public byte[] bundledGame() throws Exception {
		try (InputStream in = nes.getAssets().open("roms/demo.nes")) {
			return in.readAllBytes();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The scripts evaluated in the JS engine so far. */
	public static List<String> js() {
		idle();
		List<String> scripts = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
			scripts.add(item.msg);
		}
		return scripts;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** {frames, input} of a state file that the engine saved through the app. */
	public static long[] savedState(String path) throws Exception {
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			in.readInt();
			return new long[] {in.readLong(), in.readInt()};
		}
	}
}
