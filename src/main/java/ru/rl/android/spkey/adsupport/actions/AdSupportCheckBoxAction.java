package ru.rl.android.spkey.adsupport.actions;

import android.app.Activity;

import com.google.ads.Ad;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.adsupport.AdRequestManager;
import ru.rl.android.spkey.adsupport.AdSupportAction;
import ru.rl.android.spkey.li.AdAdapter;

/**
 * Abstract action performs displaying ad and the action after this.
 * 
 */
@Deprecated
public abstract class AdSupportCheckBoxAction extends AdAdapter implements AdSupportAction {
	
	/**
	 * Listener callbacks come through AdAdapter; only onReceiveAd is overridden here.
	 */
	protected Activity activity;

    private InterstitialAd interstitial;

	
	/**
	 * Action after user has clicked to the ad.
	 */
	public abstract void actionAfterAdClicked();
	

    /**
     * AdSupportCheckBoxAction.
     * 
     * @param activity Activity
     */
	public AdSupportCheckBoxAction(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean actionEnable() {
		showAd();
		return true;
	}

	
	@Override
	public boolean actionDisable() {
		// Disabling shows nothing and reports success.
		return true;
	}

	
	/**
	 * Final, so subclasses share this load path. Each call replaces the previous interstitial.
	 */
	protected final void showAd() {

		// Create interstitial. 
		interstitial = new InterstitialAd(activity, activity.getString(R.string.adUnitIdInterstitials));

	    // Set this class as ad listener
	    interstitial.setAdListener(this);

	    // Create ad request.
	    AdRequest adRequest = AdRequestManager.createAdRequest(activity);

	    // Begin loading interstitial
	    interstitial.loadAd(adRequest);

	}//showAd

	

	@Override
	public void onReceiveAd(final Ad ad) {
	    // Only the latest interstitial is shown; callbacks from an earlier one are ignored.
	    if (ad == interstitial) {
	        interstitial.show();
	    }
	}
	
}//class
