/*
 * Lets the user choose which languages are active from a multiple-choice list. onCreate lists the
 * active languages under one header and the rest under another, each group sorted by
 * LanguageManager.LanguageComparator. It pre-checks the active ones and records their ids in
 * mValues. Taps add or remove ids and flag a change, and saveState writes the id set to the
 * active-language setting only when that flag is set. A language with id -1 is handled apart: its
 * state goes straight to the emoticons setting.
 */
package ru.rl.android.spkey;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.rl.android.spkey.core.Helper;
import ru.rl.android.spkey.core.Language;
import ru.rl.android.spkey.core.LanguageManager;
import ru.rl.android.spkey.core.ListItem;
import ru.rl.android.spkey.core.ListItemType;
import ru.rl.android.spkey.core.ListItemValue;
import ru.rl.android.spkey.core.ListItemsAdapter;
import ru.rl.android.spkey.core.Settings;
import ru.rl.android.spkey.core.log.Logger;

public class ActualLanguageSelectActivity extends Activity {
	/**
	 * Ids of checked languages as strings; being a Set, toggling the same id on twice still leaves
	 * a single entry.
	 */
	private Set<String> mValues = new HashSet<String>();	
	private String mValue = null;	
	/**
	 * Becomes true only when a tap actually altered mValues, because add and remove report whether
	 * the set changed.
	 */
	private boolean mPreferenceChanged;
	protected ViewGroup additionalContainer;
	protected View banner;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_selector);
		
		additionalContainer = (ViewGroup)findViewById(R.id.additional_container);
		
		final ListView actualLangList = (ListView)findViewById(R.id.common_selector_listview);	

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView thisListView = ((ListView)parent);

				ListItemsAdapter adapter = (ListItemsAdapter)thisListView.getAdapter();
				Language value = (Language)adapter.getItem(position).getData();
				
				if (value != null) {
					String params = String.valueOf(value.id);
					
					boolean checked = thisListView.isItemChecked(position);
					
					// Id -1 never enters mValues; its check state writes the hide or show marker
					// to the emoticons-enable setting at once, checked meaning hide.
					if (params.equals("-1")) {
						mValue = checked ? "__HIDE_BANNER__" : "__SHOW_BANNER__";
						Settings.persistStringParam(
								ActualLanguageSelectActivity.this, 
								R.string.param_emoticons_enable,
								mValue);
					} else {
						if (checked) {
							mPreferenceChanged |= mValues.add(params);
						} else {						
							mPreferenceChanged |= mValues.remove(params);
						}					
					}
				} else {
					// A row with no Language behind it is unchecked again so it cannot stay
					// selected.
					thisListView.setItemChecked(position, false);
				}
				
			}			
		};
		
		List<Language> actualLangs = LanguageManager.actual(this);
		Collections.sort(actualLangs, LanguageManager.LanguageComparator);
		List<Language> notActualLangs = LanguageManager.notActual(this);
		Collections.sort(notActualLangs, LanguageManager.LanguageComparator);
		
		// With active [A id 1] and other [B id 2] the list becomes header, A, header, B, so A sits
		// at position 1 and B at 3.
		List<ListItem> listItems = new ArrayList<ListItem>();
		
		if (Helper.isNotEmpty(actualLangs)) {
			listItems.add(new ListItemValue(
					getString(R.string.selected_label), 
					ListItemType.HEADER));
			
			for (Language lang: actualLangs) {
				listItems.add(new ListItemValue(
						lang.name,
						ListItemType.CHECKABLE,
						lang));
			}
		}
				
		if (Helper.isNotEmpty(notActualLangs)) {
			listItems.add(new ListItemValue(
					getString(R.string.available_label), 
					ListItemType.HEADER));
			
			for (Language lang: notActualLangs) {
				listItems.add(new ListItemValue(
						lang.name,
						ListItemType.CHECKABLE,
						lang));
			}
		}

		ListItemsAdapter adapter = new ListItemsAdapter(this, listItems);
		actualLangList.setAdapter(adapter);
		actualLangList.setOnItemClickListener(listener);
		actualLangList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// The pre-checking below fills mValues directly, so the starting selection never counts as
		// a change.
		mPreferenceChanged = false;
		
		for (int i = 0; i < adapter.getCount(); i++) {
			Language value = (Language)adapter.getItem(i).getData();
			
			if (value != null && actualLangs.contains(value)) {
				actualLangList.setItemChecked(i, true);
				mValues.add(String.valueOf(value.id));
			}
		}
		
		showInfoBanner(getString(R.string.switch_lang_hint));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
		saveState();
	}

	@Override
	public void onBackPressed() {		
		// saveState still runs after super has finished the activity, so the choice is written
		// when leaving by back.
		super.onBackPressed();
		saveState();
	}
	
	private void saveState() {
		if (mPreferenceChanged) {
			// Continuing the example, ticking B adds "2", and the set {"1","2"} is joined by
			// Helper.setToString and persisted.
			String newValue = Helper.setToString(mValues);
			
			Settings.persistStringParam(this, R.string.param_actual_language_list, newValue);
		}
		
		mPreferenceChanged = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Adds an info banner with the given text below the list; any failure, such as a missing
	 * container, is only logged.
	 */
	protected void showInfoBanner(String text){
		try {
			LayoutInflater factory = LayoutInflater.from(this);
            banner = factory.inflate(R.layout.info_banner, null);
            if (banner != null) {
            	TextView watchText = (TextView)banner.findViewById(R.id.info_text);
            	watchText.setText(text);
            }
            additionalContainer.addView(banner);
		} catch (Exception ex) {
			Logger.error(ex, ex);
		}		
	}
}
