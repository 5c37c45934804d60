/*
 * Shared base for preference screens that may show ad views and an ask banner at the bottom.
 * Subclasses pass showAdBanner to the constructor and add their preferences in onCommonCreate,
 * which onCreate calls after the ad views are set up. When the flag is on, the activity registers
 * with UpdateSettingBannerTextHandler. Through updateBannerText and updateTrialFinished it then
 * sets the banner text and click action from the trial state. The registration is cleared in
 * onDestroy.
 */
package ru.rl.android.spkey;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import ru.rl.android.spkey.adsupport.AdSupport;
import ru.rl.android.spkey.adsupport.actions.AdInMobiAskBannerAction;
import ru.rl.android.spkey.adsupport.actions.InMobiInitializer;
import ru.rl.android.spkey.core.Helper;
import ru.rl.android.spkey.core.log.Logger;
import ru.rl.android.spkey.handlers.UpdateSettingBannerTextHandler;
import ru.rl.android.spkey.li.UpdateSettingBannerTextListener;
import ru.rl.android.spkey.trial.Trial;

public abstract class CommonSettingActivity extends PreferenceActivity
		implements UpdateSettingBannerTextListener {	
	
	protected RelativeLayout rLayout;
	protected String bannerRemoveParamName;
	protected AdView adView;
	protected View banner;
	protected boolean adOn;
	/**
	 * Fixed per subclass through the constructor; decides whether the ask banner and the text
	 * handler are set up at all.
	 */
	protected boolean showAdBanner = false;
	
	public CommonSettingActivity(boolean showAdBanner) {
		this.showAdBanner = showAdBanner;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);

		rLayout = (RelativeLayout) findViewById(R.id.perferences_layout);
		bannerRemoveParamName = getResources().getString(R.string.param_remove_banner);
		adView = null;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		String buyFullBannerStringPref = settings.getString(bannerRemoveParamName, "error");		
		// Ads stay on unless the remove-banner setting holds exactly the hide marker; an unset
		// setting reads as "error" and so keeps them on.
		adOn = (buyFullBannerStringPref == null || (buyFullBannerStringPref != null
				&& !buyFullBannerStringPref.equals("__HIDE_BANNER__")));
		
		if (showAdBanner) {
			// This registration is undone in onDestroy under the same flag.
			UpdateSettingBannerTextHandler.setListener(this);				
			String propertyId = getString(R.string.inMobiPropertyId);
			InMobiInitializer.initialize(this, propertyId);
		}
		
		if (adOn) {
			showAd(rLayout);
		}
		
		showAdAskBanner();
		
		// Subclasses add their preferences here, after the ad views exist and before the list
		// padding is cleared.
		onCommonCreate(savedInstanceState, settings);

		//Set content padding = 0
		ListView lv = ListView.class.cast(findViewById(android.R.id.list));
		// Zeroes the padding on the parent of the preference list.
		if (lv != null) {
			ViewGroup parent = (ViewGroup) lv.getParent();

			final int paddingPx = 0;
			parent.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
		}
	}
	
	/**
	 * Empty hook; subclasses may override it to place an ad in the layout when adOn is true.
	 */
	protected void showAd(RelativeLayout rLayout) {		
	}
	
	protected void showAdAskBanner(){
		if (showAdBanner && rLayout != null) {
			try {				
				LayoutInflater factory = LayoutInflater.from(this);
	            banner = factory.inflate(R.layout.ad_ask_banner, null);
	            try {  
	            	ImageView imageView = (ImageView)banner.findViewById(R.id.ad_watch_text_yes);
	                if (imageView != null) {
	                	// The yes icon is built from an SVG raw resource; if that fails it is
	                	// logged and the banner is still added without it.
	                	SVG svg = SVGParser.getSVGFromResource(this.getResources(), R.raw.yes); 
	                	PictureDrawable pd = svg.createPictureDrawable();
	                	imageView.setImageDrawable(pd); 
	                	Helper.setSoftwareLayerType(imageView);
	               	}
	            } catch (Exception ex) {
	    			Logger.error(ex, ex);
	    		}
	            
	
				// This only asks the handler for a text update; the banner text and click action
				// are set in updateBannerText.
				UpdateSettingBannerTextHandler.sendUpdateBannerMessage();
				
				RelativeLayout.LayoutParams lParams 
					= new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				// Pins the banner to the bottom of the layout at full width.
				lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rLayout.addView(banner, lParams);
			} catch (Exception ex) {
				Logger.error(ex, ex);
			}			
		}
	}

	@Override
	public void updateBannerText() {
		if (banner != null) {
			try {
				TextView watchText = (TextView)banner.findViewById(R.id.ad_watch_text);
				boolean trialOn = Trial.isTrial(this);
				String text = null;
				
				// Three states: trial switched off shows the off text and opens the store page on
				// tap. An active trial shows the day count, and an expired one shows the expired
				// text; both of these run the ask-banner ad action on tap.
				if (Trial.isTrialOff(this)) {
					text = getString(R.string.ad_watch_trial_off_text);
					banner.setOnClickListener(null);
					banner.setOnClickListener(new RateListener());
				} else {
					if (trialOn) {
						String str = getString(R.string.ad_watch_trial_text);
						// For example, a template "$$ days left" with trialPeriodDays returning 7
						// becomes "7 days left".
						text = str.replace("$$", String.valueOf(Trial.trialPeriodDays(this)));
					} else {
						text = getString(R.string.ad_watch_trial_expired_text);
					}
					
					banner.setOnClickListener(null);
					banner.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							AdSupport.getInstance().doWork(
									CommonSettingActivity.this, 
									new AdInMobiAskBannerAction(CommonSettingActivity.this), 
									true);
						}
					});
				}
				
	        	watchText.setText(text);				
			} catch (Exception ex) {
    			Logger.error(ex, ex);
    		}
		}
	}
	
	@Override 
	protected void onDestroy() {
		if (showAdBanner) {
			UpdateSettingBannerTextHandler.clearListener();
		}
		super.onDestroy();		
	}
	
	@Override
	public void updateTrialFinished() {
		if (banner != null) {
			try {
				TextView watchText = (TextView)banner.findViewById(R.id.ad_watch_text);
				String text = getString(R.string.ad_watch_trial_off_text);
				banner.setOnClickListener(null);
				banner.setOnClickListener(new RateListener());
	        	watchText.setText(text);
			} catch (Exception ex) {
    			Logger.error(ex, ex);
    		}
		}
	}
	
	protected abstract void onCommonCreate(Bundle savedInstanceState, SharedPreferences settings);
	
	/**
	 * Opens this app's store page through the market scheme. If no activity can handle that, it
	 * opens the same page on the store website.
	 */
	private final class RateListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
	        String appPackageName = getPackageName();
	        
	        try {
	            Intent intent = new Intent(Intent.ACTION_VIEW,
	                    Uri.parse("market://details?id=" + appPackageName));
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            startActivity(intent);
	            
	        } catch (ActivityNotFoundException anfe) {
	            Intent intent = new Intent(Intent.ACTION_VIEW,
	                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            startActivity(intent);
	        } 
	    }
	}	
}
