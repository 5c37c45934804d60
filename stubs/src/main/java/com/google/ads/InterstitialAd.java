/*
 * Stand-in for the Google AdMob SDK (com.google.ads), written for this project: no ad server
 * exists here, so a load reports through the listener, on the main looper, that no ad is
 * available. Nothing ever reports a click.
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private AdListener listener;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Always reports NO_FILL on the main looper; the SDK requests an ad.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onFailedToReceiveAd(InterstitialAd.this, AdRequest.ErrorCode.NO_FILL);
				}
			}
		});
	}

	/** Never reached: no ad is ever received. */
	public void show() {
	}
}
