/*
 * Builds the main preferences screen from an XML resource and wires each found entry to another
 * settings activity, a dialog, a purchase flow or a stored flag. In-app billing work (setup,
 * inventory query, purchase and disposal) is serialized by a one-permit semaphore: each operation
 * takes the permit and gives it back in its asynchronous callback or on its error path. Billing
 * requests reach a weakly referenced Handler as messages, and while the permit is held the handler
 * re-posts the message 100 ms later instead of blocking. onResume queues a donation check plus
 * checks that this package's input method is enabled and, one second later, that it is the
 * default. The donation result switches trial state and banner text and may remove the donate
 * entry.
 */
package ru.rl.android.spkey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabHelper.OnIabPurchaseFinishedListener;
import com.android.vending.billing.util.IabHelper.QueryInventoryFinishedListener;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

import ru.rl.android.spkey.core.Helper;
import ru.rl.android.spkey.core.Settings;
import ru.rl.android.spkey.core.log.Logger;
import ru.rl.android.spkey.handlers.RemoveBannerFromSettingsHandler;
import ru.rl.android.spkey.handlers.UpdateSettingBannerTextHandler;
import ru.rl.android.spkey.li.RemoveBannerFromSettingsListener;
import ru.rl.android.spkey.trial.Trial;

/**
 * Main settings screen.
 */
public class SphereSettingActivity extends CommonSettingActivity implements RemoveBannerFromSettingsListener {
	/**
	 * Message codes for SettingsHandler; codes 2 and 3 pass through the billing permit check,
	 * while 4 and 5 run directly.
	 */
	private static final int MESSAGE_CHECK_DONATION = 2;
	private static final int MESSAGE_PURCHASE = 3;
	private static final int MESSAGE_CHECK_IM_ENABLED = 4;
	private static final int MESSAGE_CHECK_IM_DEFAULT = 5;
	
	/**
	 * Extra holding a preference key; onResume opens the screen containing that preference and
	 * then removes the extra, so it acts once per intent.
	 */
	public static final String openPreferenceExtraKey = "preference";
	
	private CheckBoxPreference bannerAdShow;
	
	/**
	 * Holds only a weak reference to the activity, so queued or delayed messages are ignored once
	 * the activity is gone or finishing.
	 */
	private SettingsHandler mHandler;
	/**
	 * Set to null once the entry is removed from its screen, which makes later
	 * removeDonationPreference calls do nothing.
	 */
	private Preference mDonatePreference;
	private String mDonationProductId;

	/**
	 * Null when donations are disabled, setup failed or onDestroy has run; every billing method
	 * checks it before use.
	 */
	private IabHelper mHelper;
	/**
	 * One permit, held from the start of a billing call until its callback or failure path
	 * releases it.
	 */
	private Semaphore mBillingSemaphor;

	public SphereSettingActivity() {
		super(true);
		// Created here so the handler and semaphore exist before onCommonCreate posts its first
		// message.
		mHandler = new SettingsHandler(this);
		mDonatePreference = null;
		mBillingSemaphor = new Semaphore(1);
	}

	@Override
	protected void onCommonCreate(Bundle savedInstanceState, final SharedPreferences settings) {
		addPreferencesFromResource(R.xml.settings);
		// Registers this activity as the target of removeBannerFromSettings calls sent through
		// that shared handler.
		RemoveBannerFromSettingsHandler.getInstance().setListener(this);
		
		final Resources res = getResources();
		
		mDonatePreference = findPreference(res.getString(R.string.param_donate));
		boolean enableDonations = res.getBoolean(R.bool.enable_donations); 
		// With donations off, no IabHelper is created, so mHelper stays null and later billing
		// calls just take and return the permit.
		if( !enableDonations ) {
			removeDonationPreference();
		}
		
		if(enableDonations && mDonatePreference != null ) {
			mDonationProductId = res.getString(R.string.updateProductID);
			
			// The permit taken here is released only in the setup callback or the catch block, so
			// a CHECK_DONATION posted below keeps re-posting itself until setup has finished.
			if( acquire() ) {
				try {
					String publicKey = Helper.getPublickKey(res);
					
					mHelper = new IabHelper(this, publicKey);
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						@Override
						public void onIabSetupFinished(IabResult result) {
							if (!result.isSuccess()) {
								Logger.warn("IabHelper initialization failure: " + result.toString());
								// A failed setup leaves mHelper null, so checkDonation and
								// purchase then release the permit without querying.
								mHelper = null;
							}
							release();
						}
					});
					
				} catch(Exception ex) {
					Logger.warn(ex, ex);
					mHelper = null;
					release();
				}
			}
			
			mDonatePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Routed through the handler rather than calling purchase directly, so a tap
					// during setup or a query waits for the permit.
					Message msg = Message.obtain(mHandler, MESSAGE_PURCHASE);
					mHandler.sendMessage(msg);
					return true;
				}
			});
		}
		
		// Posted even when donations are off; with mHelper null, checkDonation only takes and
		// returns the permit.
		Message msg = Message.obtain(mHandler, MESSAGE_CHECK_DONATION);
		mHandler.sendMessage(msg);
		
		Preference helpPreference = findPreference(res.getString(R.string.param_help));
		if( helpPreference != null ) {
			helpPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(SphereSettingActivity.this, HelpActivity.class);
					startActivity(intent);
					
					return true;
				}
			});
		}
		
		Preference aboutPreference = findPreference(res.getString(R.string.param_about));
		if( aboutPreference != null ) {
			aboutPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					new AboutDialog(SphereSettingActivity.this).show();
					
					return true;
				}
			});
		}
		
		Preference optionsOpenPreference = findPreference(res.getString(R.string.param_open_options));
		if( optionsOpenPreference != null ) {
			optionsOpenPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(SphereSettingActivity.this, OptionsSettingActivity.class);
					startActivity(intent);
					
					return true;
				}
			});
		}

		Preference customizationOpenPreference = findPreference(res.getString(R.string.param_open_customization));
		if( customizationOpenPreference != null ) {
			customizationOpenPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(SphereSettingActivity.this, CustomizationSettingActivity.class);
					startActivity(intent);
					
					return true;
				}
			});
		}
		
		bannerAdShow = (CheckBoxPreference) findPreference(res.getString(R.string.param_remove_banner_boolean));
		if(bannerAdShow != null) {
			// Check inconsistence in banner check.
			boolean bannerCheck = Settings.loadBooleanParam(this, R.string.param_remove_banner_boolean, false);
			// adOn comes from the base class; the stored checkbox flag is forced to match it so
			// the box shows the real ad state.
			if(adOn != bannerCheck) {
				Settings.persistBooleanParam(this, R.string.param_remove_banner_boolean, adOn);
				bannerAdShow.setChecked(adOn);
			}
			
			// Returning false stops the framework from storing the new value itself; the box is
			// checked here on true, or unchecked by removeBannerFromSettings on false.
			bannerAdShow.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						boolean newVal = (Boolean) newValue;
						if(newVal) {
							Settings.persistStringParam(SphereSettingActivity.this, R.string.param_remove_banner, "__SHOW_BANNER__");
							showAd(rLayout);
							bannerAdShow.setChecked(true);
						} else {
							Settings.persistStringParam(SphereSettingActivity.this, R.string.param_remove_banner, "__HIDE_BANNER__");
							// The hide path reaches removeBannerFromSettings through the shared
							// handler, which destroys the ad view and unchecks the box.
							RemoveBannerFromSettingsHandler.getInstance().sendEmptyMessage(0);
						}
					} catch(Exception ex) {
						Logger.error(ex.getMessage(), ex);
					}
					
					return false;
				}
			});
		}
		
		Preference langPref = findPreference(res.getString(R.string.param_actual_language_list_enable));
		if(langPref != null) {
			String langSupportEnableName = getResources().getString(R.string.param_actual_language_list_enable);
			// A missing value reads as "__SHOW_BANNER__", so state starts false and the first
			// click stores "__HIDE_BANNER__".
			String langSupportEnable = settings.getString(langSupportEnableName, "__SHOW_BANNER__");
			// Captured once when the screen is built; within this activity instance every click
			// sees the same value.
			final boolean state = langSupportEnable.equals("__HIDE_BANNER__");
			
			langPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(SphereSettingActivity.this, ActualLanguageSelectActivity.class);
					startActivity(intent);
					if( !state ) {
						Settings.persistStringParam(SphereSettingActivity.this, 
								R.string.param_actual_language_list_enable, "__HIDE_BANNER__");
					}

					return true;
				}
			});
		}
		
		Preference themesPreference = findPreference(res.getString(R.string.param_theme));
		if( themesPreference != null ) {
			themesPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(SphereSettingActivity.this, ThemeSelectorActivity.class);
					startActivity(intent);
					
					// Returns false, so the click is reported as unhandled and the preference's
					// own click handling still runs after the activity starts.
					return false;
				}
			});
		}

		Preference geometryPreference = findPreference(res.getString(R.string.param_geometry));
		if( geometryPreference != null ) {
			geometryPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(SphereSettingActivity.this, GeometryCustomizationSettingActivity.class);
					startActivity(intent);

					return false;
				}
			});
		}

		Preference verticalHeightPref = findPreference(res.getString(R.string.param_size_vertical_height));
		if( verticalHeightPref != null ) {
			verticalHeightPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(SphereSettingActivity.this, HeightSelectorActivity.class);
							// Passes string resource ids as ints, naming the vertical pair of
							// height parameters; the horizontal entry below passes its own pair
							// under the same extra names.
							intent.putExtra("__EXTRAS_FIRST_NAME_HEIGHT_ID", R.string.param_vertical_height);
							intent.putExtra("__EXTRAS_SECOND_NAME_HEIGHT_ID", R.string.param_size_vertical_height);
							startActivity(intent);
							
							return false;
						}
			});
		}
		Preference horizontalHeightPref = findPreference(res.getString(R.string.param_size_horizontal_height));
		if( horizontalHeightPref != null ) {
			horizontalHeightPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(SphereSettingActivity.this, HeightSelectorActivity.class);
							intent.putExtra("__EXTRAS_FIRST_NAME_HEIGHT_ID", R.string.param_horizontal_height);
							intent.putExtra("__EXTRAS_SECOND_NAME_HEIGHT_ID", R.string.param_size_horizontal_height);
							startActivity(intent);
							
							return false;
						}
			});
		}
		
		// Before Honeycomb the floatable and resizable entries are removed from whichever screen
		// holds them; from Honeycomb on they stay but are disabled when Trial.isEnable returns
		// false.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Preference floatablePref = findPreference(res.getString(R.string.param_floatable));
			Preference resizablePref = findPreference(res.getString(R.string.param_resizable));
			
			// Both preferences are used without a null check, so they must exist in the settings
			// XML.
			PreferenceScreen screen = Helper.findPreferenceScreenForPreference(this, floatablePref.getKey());
			if( screen != null ) screen.removePreference(floatablePref);
			screen = Helper.findPreferenceScreenForPreference(this, resizablePref.getKey());
			if( screen != null ) screen.removePreference(resizablePref);
		} else {
			Preference floatablePref = findPreference(res.getString(R.string.param_floatable));
			Preference resizablePref = findPreference(res.getString(R.string.param_resizable));

			if(!Trial.isEnable(SphereSettingActivity.this)){
				floatablePref.setEnabled(false);
				resizablePref.setEnabled(false);
			}
		}
	}
	
	// Re-posts the message later while a billing operation holds the semaphore.
	private boolean billingIsReadyOrPostpone(Message msg) {
		// Reads the permit count without taking it, so the UI thread does not block;
		// Message.obtain(msg) copies the message because the original is recycled once
		// handleMessage returns. For example, a purchase tapped during setup retries every 100 ms
		// until setup's callback releases.
		boolean ready = false;
		if( mBillingSemaphor.availablePermits() > 0 ) {
			ready = true;
		} else {
			mHandler.sendMessageDelayed(Message.obtain(msg), 100);
		}
		
		return ready;
	}

	/**
	 * Counts as enabled when any enabled input method belongs to this app's package.
	 */
	private boolean isInputMethodEnabled() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		String packageName = getPackageName();
		boolean enabled = false;
		for(InputMethodInfo imi : imm.getEnabledInputMethodList()) {
		    if( TextUtils.equals(packageName, imi.getPackageName()) ) {
		    	enabled = true;
		    	break;
		    }
		}
		
		return enabled;
	}
	
	private void checkInputMethodEnabled(){
		// Only when not enabled does it show a dialog whose button opens the system input method
		// settings.
		if( !isInputMethodEnabled() ) {
			new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.enable_input_method_title)
				.setMessage(R.string.enable_input_method_text)
				.setPositiveButton(R.string.ok_button_label, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
						startActivity(intent);
					}
				})
				.show();
		}
	}
	
	private void checkInputMethodDefault(){
		// The default check runs only once this package's input method is enabled, so at most one
		// of the two dialogs appears for a disabled keyboard.
		if( isInputMethodEnabled() ) {
			String defInput = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
			// The default input method is stored as a component string, so a package prefix match
			// identifies this app, e.g. "pkg/.Service" starts with "pkg".
			if( !defInput.startsWith(getPackageName()) ) {
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.set_default_input_method_title)
				.setMessage(R.string.set_default_input_method_text)
				.setPositiveButton(R.string.ok_button_label, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imeManager.showInputMethodPicker();
					}
				})
				.show();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent intent = getIntent();
		String openPreferenceExtraValue = intent.getStringExtra(openPreferenceExtraKey);
		if( !TextUtils.isEmpty(openPreferenceExtraValue) ) {
			openPreference(openPreferenceExtraValue);
			intent.removeExtra(openPreferenceExtraKey);
		}

		Message msg = Message.obtain(mHandler, MESSAGE_CHECK_DONATION);
		mHandler.sendMessage(msg);
		
		msg = Message.obtain(mHandler, MESSAGE_CHECK_IM_ENABLED);
		mHandler.sendMessage(msg);

		msg = Message.obtain(mHandler, MESSAGE_CHECK_IM_DEFAULT);
		// Delayed one second, so it runs after the enabled check that was queued just above.
		mHandler.sendMessageDelayed(msg, 1000);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replaces the stored intent so onResume, which runs afterwards, reads the extra from the
		// newest intent.
		setIntent(intent);
	}
	
	private void openPreference(String key) {
		try {
			Preference preference = findPreference(key);
			if (preference != null) {
				PreferenceScreen screen = Helper.findPreferenceScreenForPreference(this, key);
				if (screen != null) {
					// Uses the preference's order as its list position in that screen and performs
					// the item click the list would; any failure is logged rather than thrown.
					screen.onItemClick(null, null, preference.getOrder(), 0);
				}
			}
		} catch (Throwable ex) {
			Logger.error("Can't open preference screen", ex);
		}
	}
	
	/**
	 * Holds the permit across the whole purchase flow until its callback; a user cancel is silent,
	 * other failures are logged and toasted, and a success for the donation SKU turns the trial
	 * off.
	 */
	private void purchase() {
		if(acquire()) {
			try {
				if( mHelper != null ) {
					mHelper.launchPurchaseFlow(this, mDonationProductId, 0, new OnIabPurchaseFinishedListener(){
						@Override
						public void onIabPurchaseFinished(IabResult result, Purchase info) {
							try {
								// A null Purchase is treated like a failure even when the result
								// reports success.
								if(result.isFailure() || info == null) {
									if( result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED ) {
										Logger.warn("Error purchasing: " + result.toString());
										Helper.toast(SphereSettingActivity.this, "Error purchasing: " + result.toString());
									}
									
								} else if(TextUtils.equals(mDonationProductId, info.getSku())) {
									Trial.offTrial(SphereSettingActivity.this);
									UpdateSettingBannerTextHandler.sendTrialFinishedMessage();
								}
							} finally {
								release();
							}
						}
					});
				} else {
					release();
				}
			} catch(Exception ex) {
				Logger.warn(ex, ex);
				Helper.toast(this, ex.toString());
				release();
			}
		}
	}
	
	/**
	 * A failed query puts the app in trial; otherwise trial is on exactly when the donation
	 * product is not owned. Example: inventory holds mDonationProductId, so toggleTrial gets
	 * false, the trial-finished message is sent and the donate entry is removed.
	 */
	private void checkDonation() {
		if(acquire()) {
			try {
				if( mHelper != null ) {
					mHelper.queryInventoryAsync(new QueryInventoryFinishedListener(){

						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							try {
								if(result.isFailure() || inv == null ) {
									Logger.error("QueryInventory failure: " + result.toString());	
									Trial.onTrial(SphereSettingActivity.this);
									UpdateSettingBannerTextHandler.sendUpdateBannerMessage();
									
								} else {
									boolean cancelTrial = inv.hasPurchase(mDonationProductId);
									Trial.toggleTrial(SphereSettingActivity.this, !cancelTrial);
									
									if( !cancelTrial ) {
										UpdateSettingBannerTextHandler.sendUpdateBannerMessage();
									} else {
										UpdateSettingBannerTextHandler.sendTrialFinishedMessage();
									}
									
									if( cancelTrial ) {
										removeDonationPreference();
									}
								}
							} finally {
								release();
							}
						}
					});
				} else {
					release();
				}
			} catch(Exception ex) {
				Logger.warn(ex, ex);
				Helper.toast(this, ex.toString());
				release();
			}
		}
	}
	
	/**
	 * If the parent screen is not found, the reference is kept, so a later call can try again.
	 */
	private void removeDonationPreference() {
		if( mDonatePreference != null ) {
			PreferenceScreen screen = Helper.findPreferenceScreenForPreference(this, mDonatePreference.getKey());
			if( screen != null ) {
				screen.removePreference(mDonatePreference);
				mDonatePreference = null;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The IabHelper gets the first chance at activity results; any result it does not consume
		// goes to the base class.
		if(mHelper == null) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if(!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clears the layout and checkbox references and destroys the ad view before the base class
		// tears down.
		rLayout = null;
		bannerAdShow = null;
		if(adView != null) {
			adView.destroy();
		}
		
		super.onDestroy();

		// Waits for the permit so disposal does not overlap a billing operation that still holds
		// it.
		if(acquire()) {
			try {
				if(mHelper != null) {
					mHelper.dispose();
					mHelper = null;
				}
			} finally {
				release();
			}
		}
	}
	
	/**
	 * Blocks until the permit is free; returns false only when interrupted or failing, and callers
	 * then skip the operation and must not call release.
	 */
	private boolean acquire() {
		boolean acquired = false;
		
		try {
			mBillingSemaphor.acquire();
			acquired = true;
		} catch (InterruptedException ex) {
			Logger.warn(ex, ex);
		} catch(Exception ex) {
			Logger.error(ex, ex);
		}
			
		return acquired;
	}
	
	/**
	 * Must follow a successful acquire; an unpaired call would raise the permit count above one.
	 */
	private void release() {
		mBillingSemaphor.release();
	}

	@Override
	public void removeBannerFromSettings() {
		try {
			if(adView != null) {
				adView.destroy();
				adView = null;
			}
		} catch(Exception ex) {
			Logger.error(ex.getMessage(), ex);
		}
		if(bannerAdShow != null) {
			Settings.persistStringParam(this, R.string.param_remove_banner, "__HIDE_BANNER__");
			bannerAdShow.setChecked(false);
		}
	}
	
	/**
	 * Resolves the weak reference on each message and drops the message when the activity is
	 * collected or finishing.
	 */
	private static final class SettingsHandler extends Handler {
		private final WeakReference<SphereSettingActivity> mSettingsRef;
		
		public SettingsHandler(SphereSettingActivity parent) {
			mSettingsRef = new WeakReference<SphereSettingActivity>(parent);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SphereSettingActivity settings = mSettingsRef.get();
			if(settings != null && !settings.isFinishing() ) {
				// Billing messages run only when billingIsReadyOrPostpone finds a free permit,
				// otherwise a copy is re-posted; input method checks run directly.
				switch(msg.what) {
				case MESSAGE_CHECK_DONATION:
					if( settings.billingIsReadyOrPostpone(msg) ) {
						settings.checkDonation();
					}
					break;
					
				case MESSAGE_PURCHASE:
					if( settings.billingIsReadyOrPostpone(msg) ) {
						settings.purchase();
					}
					break;
					
				case MESSAGE_CHECK_IM_ENABLED:
					settings.checkInputMethodEnabled();
					break;
					
				case MESSAGE_CHECK_IM_DEFAULT:
					settings.checkInputMethodDefault();
					break;
					
				default:
					super.handleMessage(msg);
				}
			}
		}
	}
}
