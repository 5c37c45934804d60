/*
 * Shows an interstitial ad when the action is disabled and, if the user follows a link in it,
 * stores a hide-banner marker in the default shared preferences and lets the subclass react.
 * actionDisable builds the InterstitialAd with a RemoveBannerListener and a request from
 * AdRequestManager, then shows a toast whose text size is computed once and shared by every
 * instance. The listener shows the ad when it arrives and sets a link flag from touches on the
 * ad's web view or from the leave-application callback. On dismissal it acts only if that flag is
 * set. actionEnable is left to subclasses.
 */
package ru.rl.android.spkey.adsupport;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView.HitTestResult;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.InterstitialAd;
import com.google.ads.internal.AdWebView;
import com.google.ads.internal.d;

import java.lang.reflect.Field;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.core.Helper;
import ru.rl.android.spkey.core.log.Logger;
import ru.rl.android.spkey.li.AdAdapter;

/**
 * Performs abstract works with AdSupportAction.
 * 
 */
@Deprecated
public abstract class AdSupportActionAdaptor implements AdSupportAction {

	protected Activity activity;
	protected String removeParamName;

	/**
	 * Shared by all instances; a negative value means not yet computed, so calculateFontSize does
	 * the work once and later constructions reuse the result.
	 */
	private static float FONT_SIZE = -1;

	/**
	 * Resource id of the string shown in the toast by actionDisable.
	 */
	protected int toastBannerText;
	
	/**
	 * Called on dismissal, only when a link in the ad was followed and after the marker is saved.
	 */
	public abstract void actionAfterAdClicked();
	
	public AdSupportActionAdaptor(Activity activity, String removeParamName, int toastBannerText) {
		
		this.activity = activity;
		this.removeParamName = removeParamName;
		this.toastBannerText = toastBannerText;
		
		// calculate font size for the toast
		calculateFontSize();
		
	}

    /**
     * Picks the toast text size in pixels from the display's longer side, the default dimension
     * and the maximum dimension.
     */
    private void calculateFontSize() {

        if(FONT_SIZE < 0 ) {

        	Resources resources = activity.getResources();
        	
            float fontSizeDim = resources.getDimension(R.dimen.toastBannerFontSize);	// default font size
            float maxSize = resources.getDimension(R.dimen.maxToastBannerFontSize);	// maximum font size

            float fontSizeDis = fontSizeDim;
            try {
            	Display display= activity.getWindowManager().getDefaultDisplay();
    	        DisplayMetrics dm = new DisplayMetrics();
    	        display.getMetrics(dm);
    	        
    	        // Uses the longer side so the size is the same in either orientation.
    	        int height = Math.max(dm.heightPixels, dm.widthPixels);
    	        // Integer division, so a 1920-pixel side gives 38 rather than 38.4; if anything
    	        // above throws, fontSizeDis keeps the default dimension.
    	        fontSizeDis = height / 50;	
            } catch (Exception e) {
                // keep the default font size
            }
            

            // The display-based size wins if it is below a positive maximum, else the default if
            // that is below it, else the maximum itself; with maximum 40 and default 20, a display
            // size of 38 is used but 48 falls back to 20. A negative maximum leaves FONT_SIZE
            // negative, so the next construction computes it again.
            if(maxSize > 0 && maxSize > fontSizeDis) {
            	FONT_SIZE = fontSizeDis;
            } else if(maxSize > 0 && maxSize > fontSizeDim) {
            	FONT_SIZE = fontSizeDim;
            } else {
                FONT_SIZE = maxSize;
            }
        }
    }//calculate
	
	
	
	@Override
	public boolean actionDisable() {

		// The listener gets the interstitial itself so it can match it in onReceiveAd and reach
		// its web view.
		InterstitialAd interstitial = new InterstitialAd(activity, activity.getString(R.string.adUnitIdInterstitials));
		interstitial.setAdListener(new RemoveBannerListener(this, interstitial, removeParamName));
	    interstitial.loadAd(AdRequestManager.createAdRequest(activity));
	    
	    Resources resources = activity.getResources();
	    // The toast appears at once, while the ad is still loading.
	    showCustomizedToast(resources.getString(toastBannerText), FONT_SIZE);
	    
		// Returns true whatever the ad load later does.
		return true;
	}
	
	

	/**
     * Shows toast with the specified text size.
     * 
     * @param text text
     * @param fontSize font size
     */
    private void showCustomizedToast(String text, float fontSize) {
        // Null or empty text shows nothing.
        if(!TextUtils.isEmpty(text)) {
            try {
                Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
                try {
                    // Expects the toast's default view to be a LinearLayout whose first child is
                    // the TextView; if not, the error is logged and the toast is still shown at
                    // its normal size.
                    LinearLayout toastLayout = (LinearLayout) toast.getView();
                    TextView toastTV = (TextView) toastLayout.getChildAt(0);
                    // Pixel units because FONT_SIZE comes from getDimension or the display
                    // metrics, both in pixels.
                    toastTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

                } catch (Exception ex) {
                    Logger.error(ex.getMessage(), ex);
                }
                toast.show();
            } catch (Exception ex) {
                Logger.error(ex.getMessage(), ex);
            }
        }
    }//showCustomizedToast
	
	
	/**
	 * Static nested listener; it reaches the activity and actionAfterAdClicked through the support
	 * reference and keeps linkFlag across callbacks.
	 */
	static class RemoveBannerListener extends AdAdapter {
		
		AdSupportActionAdaptor support;
		/**
		 * Set by a touch on a link in the ad or by the ad leaving the app; read on dismissal.
		 */
		boolean linkFlag = false;
		private String removeParamName;
		private InterstitialAd interstitial;
		
		public RemoveBannerListener(AdSupportActionAdaptor support, InterstitialAd interstitial, String removeParamName) {
			this.support = support;
			this.removeParamName = removeParamName;
			this.interstitial = interstitial;
			this.linkFlag = false;
		}
		
		@Override
		public void onReceiveAd(final Ad ad) {

		    // Callbacks from any other ad are ignored.
		    if (ad == interstitial) {
		        interstitial.show();
		        
		        try {
		            // the ad web view is reachable only through the SDK's internal fields
    		        Field innerField = interstitial.getClass().getDeclaredField("a");
    		        innerField.setAccessible(true);
    		        d adInternal = (d) innerField.get(interstitial);
    		        
    		        Field webViewField = adInternal.getClass().getDeclaredField("f");
    		        webViewField.setAccessible(true);
    		        final AdWebView webView = (AdWebView) webViewField.get(adInternal);
    		        
    		        webView.setOnTouchListener(new View.OnTouchListener() {
                        
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            
                            try {
                                int action = event.getAction();
                                
                                // The mask strips the pointer index bits so only the action type
                                // is compared.
                                switch (action & MotionEvent.ACTION_MASK) {
                                    case MotionEvent.ACTION_UP:
                                        
                                        // On finger up, a hit on a link or a linked image with
                                        // non-null extra data counts as following the link.
                                        HitTestResult htr = webView.getHitTestResult();
                                        int type = htr.getType();
                                        if (type == HitTestResult.SRC_ANCHOR_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                            if (htr.getExtra() != null) {
                                                linkFlag = true;
                                            }
                                        }
                                        break;
                                }
                            } catch (Exception ex) {
                                Helper.toast(support.activity, "Ad click error");
                                Logger.error(ex, ex);
                            }
                            
                            // Returning false leaves the touch to the web view, so the link still
                            // opens.
                            return false;
                        }
                    });//setOnTouchListener
    
                        
    		    } catch (Exception ex) {
                    // Reached after the ad is already shown, so the ad stays visible and only
                    // touch tracking is lost.
                    Helper.toast(support.activity, "Ad initialization error");
                    Logger.error(ex, ex);
                }
		    }//interstitial
		    
		}//onReceiveAd
		
		
		@Override
		public void onLeaveApplication(Ad ad) {
			// Still sets the flag when the touch listener could not be attached.
			linkFlag = true;
		}
			
		
		@Override
		public void onDismissScreen(Ad ad) {
			// Without a followed link, dismissal does nothing.
			if(linkFlag) {
			    
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(support.activity);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(removeParamName, "__HIDE_BANNER__");
                // commit writes synchronously, so the marker is stored before actionAfterAdClicked
                // runs.
                editor.commit();
                
			    support.actionAfterAdClicked();
			}			
		}//onDismissScreen

	}//inner class	
}
