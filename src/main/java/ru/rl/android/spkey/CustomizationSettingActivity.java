/*
 * Customization settings screen without the ad ask banner. It loads its preferences from XML and
 * opens the theme and geometry screens from their entries. It also keeps the emoticons checkbox in
 * step with a string setting that holds either the hide or the show marker, the same string the
 * language selector writes for its id -1 entry.
 */
package ru.rl.android.spkey;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import ru.rl.android.spkey.core.Settings;
import ru.rl.android.spkey.core.log.Logger;

public class CustomizationSettingActivity extends CommonSettingActivity {
	public CustomizationSettingActivity() {
		super(false);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected void onCommonCreate(Bundle savedInstanceState, SharedPreferences settings) {
		addPreferencesFromResource(R.xml.settings_customization);
		final Resources res = getResources();
		final Preference themesPreference = findPreference(res.getString(R.string.param_theme));
		
		if (themesPreference != null) {
			themesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {		
					Intent intent = new Intent(CustomizationSettingActivity.this, ThemeSelectorActivity.class);
					startActivity(intent);
					
					return false;
				}
			});
		}
		
		final CheckBoxPreference emoticonsEnablePref = 
				(CheckBoxPreference) findPreference(res.getString(R.string.param_emoticons_enable_boolean));
		
		if (emoticonsEnablePref != null) {
		
			String key = getResources().getString(R.string.param_emoticons_enable);
			// A missing string setting reads as the show marker, so the box then counts as
			// unchecked.
			String emoticonsEnable = settings.getString(key, "__SHOW_BANNER__");
			boolean emoticonsEnableBool = Settings.loadBooleanParam(this, R.string.param_emoticons_enable_boolean, false);
			boolean isHide = (emoticonsEnable == null || (emoticonsEnable != null
					&& emoticonsEnable.equals("__HIDE_BANNER__")));
			
			// The boolean is rewritten only when it disagrees with the string, so the string wins;
			// for example, a hide string with a false boolean sets both to checked.
			if (isHide != emoticonsEnableBool) {
				Settings.persistBooleanParam(this, R.string.param_emoticons_enable_boolean, isHide);
				emoticonsEnablePref.setChecked(isHide);
			}
	
			emoticonsEnablePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
								
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						// Checked maps to the hide marker and unchecked to the show marker, the
						// same mapping used when the screen opens.
						Boolean newVal = (Boolean)newValue;
						emoticonsEnablePref.setChecked(newVal);
						
						if (newVal) {
							Settings.persistStringParam(CustomizationSettingActivity.this, R.string.param_emoticons_enable, "__HIDE_BANNER__");
						} else {
							Settings.persistStringParam(CustomizationSettingActivity.this, R.string.param_emoticons_enable, "__SHOW_BANNER__");
						}
						
					} catch (Exception ex) {
						Logger.error(ex.getMessage(), ex);
					}
					
					// Returning false tells the framework not to apply the change itself; the box
					// state comes from setChecked above.
					return false;
				}
			});
		}
		
		final Preference geometryPreference = findPreference(res.getString(R.string.param_geometry));
		
		if (geometryPreference != null) {
			
			geometryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {		
					Intent intent = new Intent(CustomizationSettingActivity.this, GeometryCustomizationSettingActivity.class);
					startActivity(intent);
					
					return false;
				}
			});
		}
	}
}
