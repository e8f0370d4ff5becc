package nes.emulator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import nes.emulator.engine.EmuEngine;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start here: Robolectric hosts nes.emulator.NES. This does the hosts' part (the user
 * allows storage), calls JSConnect as the JS side would, and prints each script the JS side gets.
 * Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void run() throws Exception {
		NES nes = Robolectric.buildActivity(NES.class).setup().get();

		JSConnect.requestPermission("onStorageReady");
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		shadowOf(nes.getApplication()).grantPermissions(storage);
		nes.onRequestPermissionsResult(PermisionUtil.PERMISSION_STORAGE_RESPONSE, storage,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

		JSConnect.setDownloaderCallback("onStart", "onProgress", "onSuccess", "onFail");
		JSConnect.openGame("demo", "roms/demo.nes");
		JSConnect.gamePadPress(EmuEngine.EMU_BUTTON_PRESS_A | EmuEngine.EMU_BUTTON_PRESS_RIGHT);
		Thread.sleep(300);
		JSConnect.saveGame("demo", "1");
		JSConnect.getSaveFiles("demo", "onSaveFiles");
		JSConnect.closeGame();
		shadowOf(Looper.getMainLooper()).idle();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
			System.out.println("JS <- " + item.msg);
		}
	}
}
