/*
 * Loads an InMobi interstitial for either enable or disable and shows it once ready, retrying
 * failed loads up to five more times. If the user leaves the app from the ad, dismissal updates
 * the trial, thanks the user and asks for the banner text to be refreshed; the ad is then
 * destroyed and the activity optionally finished.
 */
package ru.rl.android.spkey.adsupport.actions;

import android.app.Activity;
import android.content.Context;

import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.Map;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.adsupport.AdSupportAction;
import ru.rl.android.spkey.core.Helper;
import ru.rl.android.spkey.core.log.Logger;
import ru.rl.android.spkey.handlers.UpdateSettingBannerTextHandler;
import ru.rl.android.spkey.trial.Trial;

public class AdInMobiAskBannerAction implements AdSupportAction, IMInterstitialListener
{
	private static final String ERROR_MESSAGE = 
			"Sorry, the ad server is not responding. Please try again later.";		

	private static final int MAX_ATTEMPT_COUNT = 5;
	
	protected Activity activity;
	private IMInterstitial interstitial;
	private boolean linkFlag = false;
	
	protected boolean adShowAd;
	
	private boolean finishActivity = false;
	/**
	 * Retries left; doAction sets it to five and a successful load sets it to zero.
	 */
	private int attempt = 0;	
	
	
	public AdInMobiAskBannerAction(Activity activity){
		this.activity = activity;
		this.finishActivity = false;
	}
	
	
	
	public AdInMobiAskBannerAction(Activity activity, boolean finishActivity) {
		this.activity = activity;
		this.finishActivity = finishActivity;
	}



	@Override
	public boolean actionEnable() {
		doAction();
		return true;
	}

	
	@Override
	public boolean actionDisable() {
		doAction();
		return true;
	}
	
	private void doAction(){
		// retry budget for the whole action, not per load
		attempt = MAX_ATTEMPT_COUNT;
		showAd();
	}	
	
	private void showAd(){		
		final String propertyId = activity.getString(R.string.inMobiPropertyId);

		// Initializes the SDK on every load, including each retry.
		InMobiInitializer.initialize(activity, propertyId);
		
		// Reset per load so a link followed in an earlier ad does not count.
		linkFlag = false;

		interstitial = new IMInterstitial(activity, propertyId);
		interstitial.setIMInterstitialListener(this);
		
		interstitial.loadInterstitial();
	}
	
	
	@Override
	public void onShowInterstitialScreen(IMInterstitial ad) {}

	
	@Override
	public void onLeaveApplication(IMInterstitial ad) {
		linkFlag = true;
	}
	
	
	@Override
	public void onDismissInterstitialScreen(IMInterstitial ad) {
		if (linkFlag) {
			adShowAd = false;			
			
			Context con = activity;
			Trial.updateTrial(con);			
			Helper.toast(activity, "Thank you!");
			UpdateSettingBannerTextHandler.sendUpdateBannerMessage();	
		}
		// Destroyed on every dismissal, whether or not a link was followed.
		destroyAd();
		
		if(finishActivity) {
			activity.finish();
		}
	}

	@Override
	public void onInterstitialLoaded(IMInterstitial ad) {
		//when ad has loaded, check and call show
		if(interstitial.getState() == IMInterstitial.State.READY){
			interstitial.show();

			attempt = 0;
		} else {
			// Loaded but not ready: error toast only, with no retry and no finish.
			Helper.toast(activity, ERROR_MESSAGE);
		}
	}

	@Override
	public void onInterstitialFailed(IMInterstitial ad, IMErrorCode er) {
		Logger.error("onInterstitialFailed: " + er);		
		

        // With five retries the ad is requested at most six times; once none are left the error is
        // shown and the activity finished if asked.
        if (attempt > 0) {
            --attempt;
            tryAgain();
        } else {
        	Helper.toast(activity, ERROR_MESSAGE);
        	if(finishActivity) {
        		activity.finish();
			}
        }		
	}
	
	private void tryAgain() {
		// The failed ad is destroyed before showAd replaces the field with a new one.
		destroyAd();
		showAd();
	}
	
	private void destroyAd(){
		if(interstitial != null) {
	        try {
				interstitial.stopLoading();
				interstitial.destroy();
				
			} catch (Exception ex) {
				Logger.error(ex, ex);
			}
	        // Cleared even if destroy throws, so a second call does nothing.
	        interstitial = null;
		}
	}


	@Override
	public void onInterstitialInteraction(IMInterstitial interstitial, Map<String, String> params) {
	}
}//class
