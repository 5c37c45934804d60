/*
 * Geometry settings screen without the ad ask banner. Two entries open HeightSelectorActivity for
 * the vertical or horizontal height, passing the resource ids of two setting names in the extras.
 * The floatable and resizable entries are removed on versions before Honeycomb. On later versions
 * they are disabled unless Trial.isEnable returns true.
 */
package ru.rl.android.spkey;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import ru.rl.android.spkey.core.Helper;
import ru.rl.android.spkey.trial.Trial;

public class GeometryCustomizationSettingActivity extends CommonSettingActivity {
	public GeometryCustomizationSettingActivity() {
		super(false);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCommonCreate(Bundle savedInstanceState, SharedPreferences settings) {
		addPreferencesFromResource(R.xml.settings_customization_geometry);
		final Resources res = getResources();
		
		final Preference verticalHeightPref = findPreference(res.getString(R.string.param_size_vertical_height));
		
		if (verticalHeightPref != null) {
			
			verticalHeightPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {		
					Intent intent = new Intent(GeometryCustomizationSettingActivity.this, HeightSelectorActivity.class);
					
					// The extras carry resource ids of the two setting names rather than the names
					// themselves.
					intent.putExtra(
							"__EXTRAS_FIRST_NAME_HEIGHT_ID", 
							R.string.param_vertical_height);
					
					intent.putExtra(
							"__EXTRAS_SECOND_NAME_HEIGHT_ID", 
							R.string.param_size_vertical_height);
					
					startActivity(intent);
					
					return false;
				}
			});
		}
		
		final Preference horizontalHeightPref = findPreference(res.getString(R.string.param_size_horizontal_height));
		
		if (horizontalHeightPref != null) {
			
			horizontalHeightPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {		
					Intent intent = new Intent(GeometryCustomizationSettingActivity.this, HeightSelectorActivity.class);
					
					// Same as the vertical entry, with the horizontal pair of ids.
					intent.putExtra(
							"__EXTRAS_FIRST_NAME_HEIGHT_ID", 
							R.string.param_horizontal_height);
					
					intent.putExtra(
							"__EXTRAS_SECOND_NAME_HEIGHT_ID", 
							R.string.param_size_horizontal_height);
					
					startActivity(intent);
					
					return false;
				}
			});
		}
		
		// Below Honeycomb both entries are taken out of whichever PreferenceScreen holds them; a
		// null screen just skips that removal.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Preference floatablePref = findPreference(
					res.getString(R.string.param_floatable));
			
			Preference resizablePref = findPreference(
					res.getString(R.string.param_resizable));
			
			PreferenceScreen ps = Helper.findPreferenceScreenForPreference(
					this, 
					floatablePref.getKey());
			
			if (ps != null) {				
				ps.removePreference(floatablePref);
			}
			
			ps = Helper.findPreferenceScreenForPreference(
					this, 
					resizablePref.getKey());
			
			if (ps != null) {				
				ps.removePreference(resizablePref);
			}
		} else {		
			Preference floatablePref = findPreference(
					res.getString(R.string.param_floatable));
			
			Preference resizablePref = findPreference(
					res.getString(R.string.param_resizable));
			
			// When the trial check fails, both entries stay visible but cannot be changed.
			boolean enabled = Trial.isEnable(this);
			
			if (!enabled) {
				floatablePref.setEnabled(false);
				resizablePref.setEnabled(false);
			}
		}
	}
}
