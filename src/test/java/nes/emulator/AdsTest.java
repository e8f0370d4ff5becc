package nes.emulator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private ActivityController<NES> controller;

	@Before
	public void setUp() throws Exception {
		controller = AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop(controller);
	}

	@Test
	public void openAdsLoadsThenShowsAndLoadsTheNext() {
		JSConnect.setAdsCallback("adState", "adLoaded", "adClosed");
		JSConnect.setAds("");
		JSConnect.openAds();
		assertEquals(Arrays.asList("adState(\"0\");", "adLoaded();"), AppHost.js());

		// A second setAds is ignored: the loaded ad stays and is shown.
		JSConnect.setAds("another-unit");
		JSConnect.openAds();
		assertEquals(Arrays.asList("adState(\"0\");", "adLoaded();", "adState(\"1\");", "adClosed();", "adLoaded();"), AppHost.js());
	}
}
