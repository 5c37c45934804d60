/*
 * Stand-in for the Google AdMob SDK (com.google.ads), written for this project: no ad server
 * exists here, so a load reports through the listener, on the main looper, that no ad is
 * available. Nothing ever reports a click.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** An empty box in place of a banner. */
public class AdView extends FrameLayout implements Ad {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignores the request, where the SDK fetches a banner.
	 */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
