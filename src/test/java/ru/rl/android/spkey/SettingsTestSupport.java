/*
 * Static helpers shared by the settings tests: they reset Trial's cached state, store an expired
 * trial, look up preference keys, tap preferences and list rows, read started intents and drain
 * the main looper. Every tap helper idles afterwards, so any work posted by the tap has run before
 * the caller asserts.
 */
package ru.rl.android.spkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import ru.rl.android.spkey.trial.Trial;

/** Shared steps of the settings tests. */
final class SettingsTestSupport {
	private SettingsTestSupport() {}

	/** Trial keeps what it read in a static cache; each test starts from the stored values. */
	static void forgetTrialCache() throws Exception {
		// getDeclaredField throws NoSuchFieldException if the params field is renamed, which makes
		// every test that calls this fail.
		Field f = Trial.class.getDeclaredField("params");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Stores what Trial reads as "no trial days left", as the app itself would after 14 days. */
	static void expireTrial() throws Exception {
		// The keys are literal strings rather than resources, so they must stay in step with the
		// keys Trial itself reads.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("param_trial_days", 0).putLong("param_trial_ad", System.currentTimeMillis()).commit();
		forgetTrialCache();
	}

	static String key(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/** Taps the preference as the list does: PreferenceScreen.onItemClick at its row. */
	@SuppressWarnings("deprecation")
	static Preference click(PreferenceActivity activity, int keyResId) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		ListAdapter rows = screen.getRootAdapter();
		// Searches the root adapter's rows by key; a key that is not on this screen ends in an
		// AssertionError.
		for (int i = 0; i < rows.getCount(); i++) {
			Preference p = (Preference) rows.getItem(i);
			if (key(keyResId).equals(p.getKey())) {
				// No ListView is passed, so i is used as the root-adapter index without any
				// adjustment for header rows.
				screen.onItemClick(null, null, i, 0);
				idle();
				return p;
			}
		}
		throw new AssertionError("no preference " + key(keyResId));
	}

	static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static void clickRow(ListView list, int position) {
		// Passes a freshly made view of the row and uses the position as its id, as
		// ListItemsAdapter does.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
