package nes.emulator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@Rule
	public final AppHost app = new AppHost();

	@Test
	public void openAdsLoadsThenShowsAndLoadsTheNext() {
		JSConnect.setAdsCallback("adState", "adLoaded", "adClosed");
		JSConnect.setAds("");
		JSConnect.openAds();
		// State 0 is reported before the load finishes.
		assertEquals(Arrays.asList("adState(\"0\");", "adLoaded();"), AppHost.js());

		// A second setAds is ignored: the loaded ad stays and is shown.
		JSConnect.setAds("another-unit");
		JSConnect.openAds();
		assertEquals(Arrays.asList("adState(\"0\");", "adLoaded();", "adState(\"1\");", "adClosed();", "adLoaded();"), AppHost.js());
	}
}
