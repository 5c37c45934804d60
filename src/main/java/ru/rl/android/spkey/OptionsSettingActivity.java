/*
 * Options screen: passes false to the CommonSettingActivity constructor and fills the preferences
 * from settings_options when onCommonCreate runs.
 */
package ru.rl.android.spkey;

import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Settings
 */
public class OptionsSettingActivity extends CommonSettingActivity {
	
	public OptionsSettingActivity() {
		super(false);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCommonCreate(Bundle savedInstanceState, SharedPreferences settings) {
		addPreferencesFromResource(R.xml.settings_options);
	}

}
