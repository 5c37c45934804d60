/*
 * Stand-in for the InMobi SDK (com.inmobi), written for this project: no ad server exists here,
 * so a load reports through the listener, on the main looper, that no ad is available. Nothing
 * ever reports a click or a dismissal.
 */
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IMInterstitial {
	public enum State { INIT, LOADING, READY }

	private IMInterstitialListener listener;
	private State state = State.INIT;

	public IMInterstitial(Activity activity, String propertyId) {
	}

	public void setIMInterstitialListener(IMInterstitialListener listener) {
		this.listener = listener;
	}

	/**
	 * Always fails with NO_FILL on the main looper and returns to INIT; the SDK fetches an ad.
	 */
	public void loadInterstitial() {
		state = State.LOADING;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				state = State.INIT;
				if (listener != null) {
					listener.onInterstitialFailed(IMInterstitial.this, IMErrorCode.NO_FILL);
				}
			}
		});
	}

	public State getState() {
		return state;
	}

	/** Never reached: no ad ever loads. */
	public void show() {
	}

	public void stopLoading() {
	}

	public void destroy() {
		listener = null;
	}
}
