/*
 * Tests NES right after start-up: the emulator view in the layout, the store link, the manifest
 * values and the lookup and launch of installed apps, each against a fresh activity from the
 * AppHost rule.
 */
package nes.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.mbs.emulator.EmuView;

import nes.emulator.engine.EmuEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Rule
	public final AppHost app = new AppHost();

	@Test
	public void startPutsTheEmulatorViewIntoTheContent() {
		ViewGroup content = app.nes.findViewById(android.R.id.content);
		EmuView view = null;
		// Keeps the last EmuView among the content's children; with none, view stays null and the
		// next line fails the test.
		for (int i = 0; i < content.getChildCount(); i++) {
			View child = content.getChildAt(i);
			if (child instanceof EmuView) view = (EmuView) child;
		}
		// The view's bitmap is expected to match the engine's frame size, 256 by 240 in the engine
		// shadow.
		assertEquals(EmuEngine.getBitmapWidth(), view.getBitmap().getWidth());
		assertEquals(EmuEngine.getBitmapHeight(), view.getBitmap().getHeight());
		assertTrue(app.nes.mGLSurfaceView.isAttachedToWindow());
		assertFalse(EmuEngine.isOpened());
	}

	@Test
	public void openInStoreStartsTheMarketPage() {
		JSConnect.openInStore();
		Intent intent = shadowOf(app.nes).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=nes.emulator.brosclassic.arcade.game", intent.getDataString());
	}

	@Test
	public void versionsAndKeyComeFromTheManifest() {
		// The test expects versionCode, versionName and the package name as the key.
		assertEquals("1", JSConnect.getVersionShort());
		assertEquals("1.0", JSConnect.getBuildVersion());
		assertEquals("nes.emulator.brosclassic.arcade.game", JSConnect.getAppKey());
	}

	@Test
	public void checkAppExistAndOpenApp() {
		// Returns 1 for an installed package and 0 otherwise, not a boolean.
		assertEquals(1, JSConnect.checkAppExist(app.nes.getPackageName()));
		assertEquals(0, JSConnect.checkAppExist("no.such.app"));

		JSConnect.openApp("no.such.app");
		assertNull(shadowOf(app.nes).getNextStartedActivity());
		JSConnect.openApp(app.nes.getPackageName());
		Intent launch = shadowOf(app.nes).getNextStartedActivity();
		assertEquals(NES.class.getName(), launch.getComponent().getClassName());
	}
}
