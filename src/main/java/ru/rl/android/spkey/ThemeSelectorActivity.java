/*
 * Shows theme names as a single-choice list; a tap applies the theme through ThemeManager, stores
 * its lowercased key and signals ThemeChangeHandler. On open, the row whose key equals the stored
 * value lowercased is checked. Names and keys are parallel arrays indexed by list position.
 */
package ru.rl.android.spkey;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Locale;

import ru.rl.android.spkey.core.Settings;
import ru.rl.android.spkey.core.ThemeManager;
import ru.rl.android.spkey.handlers.ThemeChangeHandler;

public class ThemeSelectorActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_selector);
		ListView themeList = (ListView) findViewById(R.id.common_selector_listview);

		final String[] themeNames = ThemeManager.getThemeNames();
		final String[] themeKeys = ThemeManager.getThemeKeys();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, themeNames);
		themeList.setAdapter(adapter);
		themeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		themeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position indexes into themeKeys, so both arrays must have the same
				// length and order.
				final String key = themeKeys[position];
				ThemeManager.setTheme(ThemeSelectorActivity.this, key);
				saveState(key);
			}
		});

		String paramName = getString(R.string.param_theme);
		String initValue = PreferenceManager.getDefaultSharedPreferences(this).getString(paramName, null);
		// With no stored theme, every row is left unchecked.
		if(initValue == null) return;
		
		for(int i = 0; i < themeKeys.length; i++) {
			// Only the stored value is lowercased, so keys must already be lowercase to match: a
			// stored "Blue" matches key "blue" but never "Blue".
			String lowerInitValue = initValue.toLowerCase(Locale.ENGLISH);
			if(lowerInitValue.equals(themeKeys[i])) {
				themeList.setItemChecked(i, true);
				break;
			}
		}
	}	
	
	/**
	 * Lowercases the key so the stored value matches the comparison in onCreate; a null key stores
	 * nothing and sends nothing.
	 */
	private void saveState(String themeKey) {
		if (themeKey != null) {
			String lowerValue = themeKey.toLowerCase(Locale.ENGLISH);
			Settings.persistStringParam(this, R.string.param_theme, lowerValue);

			// Sent only after the new value has been persisted.
			ThemeChangeHandler.getInstance().sendEmptyMessage(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
}
