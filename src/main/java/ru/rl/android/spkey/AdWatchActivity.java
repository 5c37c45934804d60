/*
 * Hands its whole job to the shared AdSupport as soon as it is created, giving it an
 * AdInMobiAskBannerAction built on this activity.
 */
package ru.rl.android.spkey;

import android.app.Activity;
import android.os.Bundle;

import ru.rl.android.spkey.adsupport.AdSupport;
import ru.rl.android.spkey.adsupport.actions.AdInMobiAskBannerAction;

/**
 * Opened by the keyboard's ad box: shows an ad and finishes when the ad ends or fails.
 */
public class AdWatchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdSupport.getInstance().doWork(this, new AdInMobiAskBannerAction(this, true), true);
	}
}
