// Stand-in for Google Mobile Ads' interstitial: no network and no views. A load ends on the main
// thread's next turn, and a shown ad closes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener = new AdListener();
	private String adUnitId;
	private boolean loading = false;
	private boolean loaded = false;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadAd(AdRequest request) {
		loading = true;
		handler.post(new Runnable() {
			public void run() {
				loading = false;
				loaded = true;
				listener.onAdLoaded();
			}
		});
	}

	public void show() {
		if (!loaded) return;
		loaded = false;
		handler.post(new Runnable() {
			public void run() {
				listener.onAdClosed();
			}
		});
	}
}
