package com.valranex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import nes.emulator.AppHost;
import nes.emulator.JSConnect;
import nes.emulator.NES;
import nes.emulator.PermisionUtil;
import nes.emulator.engine.EmuEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
	@Rule
	public final AppHost app = new AppHost();

	private void deny() {
		// Answers with the storage request code, so the activity takes this as the result of the
		// last requestPermission call.
		app.nes.onRequestPermissionsResult(PermisionUtil.PERMISSION_STORAGE_RESPONSE, AppHost.STORAGE, DENIED);
	}

	/** The app settings page that was started since the last call, or null. */
	private Intent startedSettings() {
		Intent settings = null;
		// Drains every started activity and keeps the last settings page, so a later call sees
		// only activities started after this one.
		for (Intent i; (i = shadowOf(app.nes).getNextStartedActivity()) != null;) {
			if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction())) settings = i;
		}
		return settings;
	}

	@Test
	public void grantedStorageSetsUpTheDownloaderAndCallsBack() {
		app.allowStorage();
		assertEquals("onStorage();", AppHost.js().get(0));
		assertTrue(new File(DownloadMgr.instance().getFolderStorage()).isDirectory());
	}

	@Test
	public void deniedWithoutRationaleCountsThenOpensTheAppSettings() {
		// AppHost resets PermisionUtil.nTimeRequest to 1 before each test; the test expects the
		// first refusal to start nothing and the second to open the settings page.
		JSConnect.requestPermission("onStorage");
		assertEquals(PermisionUtil.PERMISSION_STORAGE_RESPONSE, shadowOf(app.nes).getLastRequestedPermission().requestCode);
		deny();
		assertNull(startedSettings());
		JSConnect.requestPermission("onStorage");
		deny();
		Intent settings = startedSettings();
		assertEquals("package:" + app.nes.getPackageName(), settings.getDataString());
		assertTrue(AppHost.js().isEmpty());
	}

	@Test
	public void deniedWithRationaleShowsTheDialogWhoseButtonAsksAgain() {
		shadowOf(app.nes.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		JSConnect.requestPermission("onStorage");
		deny();
		// Runs the tasks posted to the main looper, so the dialog is up before it is read.
		AppHost.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// Granted before the click, so the request the button repeats finds the permission held
		// and its callback is the first script.
		shadowOf(app.nes.getApplication()).grantPermissions(AppHost.STORAGE);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("onStorage();", AppHost.js().get(0));
	}

	@Test
	public void openGameDownloadsAUrlIntoStorageAndRunsIt() throws Exception {
		byte[] rom = app.bundledGame();
		// Port 0 lets the system pick a free port; any other path has no context and gets a 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/roms/game.nes", exchange -> {
			exchange.sendResponseHeaders(200, rom.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(rom);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			app.allowStorage();
			JSConnect.setDownloaderCallback("onStart", "onProgress", "onSuccess", "onFail");

			JSConnect.openGame("bad", base + "/roms/missing.nes");
			assertEquals("onFail(\"bad\");", AppHost.js().get(1));

			JSConnect.openGame("dl", base + "/roms/game.nes");
			// The download runs off the test thread; waitFor polls every 10 ms, up to 500 times,
			// idling the main looper so posted callbacks reach the log.
			AppHost.waitFor(() -> AppHost.js().contains("onSuccess(\"dl\");"));
		} finally {
			server.stop(0);
		}
		List<String> js = AppHost.js();
		assertEquals("onStart(\"dl\");", js.get(2));
		// Progress carries percent-encoded JSON with the id and a per field, and one report must
		// reach 100.
		assertTrue(js.get(3).startsWith("onProgress(\"%7B%22id%22%3A%22dl%22%2C%22per%22%3A"));
		assertTrue(js.contains("onProgress(\"%7B%22id%22%3A%22dl%22%2C%22per%22%3A100%7D\");"));
		assertEquals(rom.length, new File(DownloadMgr.instance().getGamePath("dl")).length());

		// The game is already stored, so the test expects this unreachable port 1 address not to
		// be fetched and the stored file to open.
		JSConnect.openGame("dl", "http://127.0.0.1:1/not/used");
		assertEquals("dl.nes", EmuEngine.getROMNameExt());
	}

	@Test
	public void openGameCopiesABundledAssetAndRunsIt() {
		app.allowStorage();
		JSConnect.setDownloaderCallback("onStart", "onProgress", "onSuccess", "onFail");
		// A path with no scheme is taken as an asset, and the test expects the game open as soon
		// as openGame returns.
		JSConnect.openGame("a1", "roms/demo.nes");
		assertTrue(EmuEngine.isOpened());
		assertEquals("a1.nes", EmuEngine.getROMNameExt());

		JSConnect.openGame("a2", "roms/none.nes");
		assertEquals("onFail(\"a2\");", AppHost.js().get(1));
		assertFalse(new File(DownloadMgr.instance().getGamePath("a2")).exists());
	}
}
