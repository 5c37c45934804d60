/*
 * Shows a single-choice list of key heights and saves the picked one under up to two settings ids,
 * which come from the intent extras or, on re-creation, from savedInstanceState. A tap maps the
 * row position through a parallel array of keyboard height constants and saves at once through
 * saveState. When the activity opens, it checks the row that matches the stored value. The screen
 * finishes as soon as it pauses.
 */
package ru.rl.android.spkey;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ru.rl.android.spkey.core.Settings;
import ru.rl.android.spkey.im.Keyboard;

public class HeightSelectorActivity extends Activity {
	/**
	 * Both keys are read from the intent extras and from savedInstanceState.
	 */
	public static final String EXTRAS_FIRST_NAME_HEIGHT_ID = "__EXTRAS_FIRST_NAME_HEIGHT_ID";
	public static final String EXTRAS_SECOND_NAME_HEIGHT_ID = "__EXTRAS_SECOND_NAME_HEIGHT_ID";

	private int r_first_height_id;
	private int r_second_height_id;

	/**
	 * The click handler sets this right before it calls saveState, and saveState clears it after
	 * writing, so each tap gives one write.
	 */
	private boolean needSave = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_selector);

		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			// With no extras the first id is set to 0 and the second keeps its field default of 0,
			// so saveState skips both writes.
			if (extras == null) {
				r_first_height_id = 0;
			} else {
				r_first_height_id = extras
						.getInt(EXTRAS_FIRST_NAME_HEIGHT_ID);
				r_second_height_id = extras
						.getInt(EXTRAS_SECOND_NAME_HEIGHT_ID);
			}
		} else {
			r_first_height_id = savedInstanceState
					.getInt(EXTRAS_FIRST_NAME_HEIGHT_ID);
			r_second_height_id = savedInstanceState
					.getInt(EXTRAS_SECOND_NAME_HEIGHT_ID);
		}

		final ListView heightList = (ListView) findViewById(R.id.common_selector_listview);

		final String[] heightNames = getResources().getStringArray(R.array.height_names);
		// The click handler indexes this array by list position, so its order lines up with the
		// rows of R.array.height_names.
		final int[] heightKeys = new int[]{Keyboard.KEYHEIGHT_VERTICAL_HEXAGONAL, Keyboard.KEYHEIGHT_HORIZONTAL_HEXAGONAL,
				Keyboard.KEYHEIGHT_SQUARE, Keyboard.KEYHEIGHT_DIAGONAL};

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, heightNames);
		heightList.setAdapter(adapter);
		heightList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		heightList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				final int newValue = heightKeys[position];
				needSave = true;
				saveState(newValue);
			}
		});

		// Only a negative stored value is matched, so a default of 0 leaves every row unchecked.
		// The first matching row is checked, and the method returns there.
		final int currentValue = Settings.loadIntParam(this, r_second_height_id, 0);
		if (currentValue < 0) {
			for (int i = 0; i < heightKeys.length; i++) {
				if (heightKeys[i] == currentValue) {
					heightList.setItemChecked(i, true);
					return;
				}
			}
		}
	}

	private void saveState(int value) {
		if (needSave) {
			// An id of 0 marks an unused slot and is not written.
			if (r_first_height_id != 0) {
				Settings.persistIntParam(this, r_first_height_id, value);
			}
			if (r_second_height_id != 0) {
				Settings.persistIntParam(this, r_second_height_id, value);
			}
			needSave = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means that leaving the screen closes it, so it is not kept to return
		// to.
		finish();
	}
}
