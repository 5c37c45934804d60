/*
 * Robolectric tests that start each settings screen as Android would, tap its preferences or list
 * rows through the shared helpers, and check which activity each tap starts. They also check the
 * values Settings then holds under the keys the keyboard reads. Trial's cache is cleared before
 * each test, so trial-dependent items reflect only what that test stored.
 */
package ru.rl.android.spkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.rl.android.spkey.SettingsTestSupport.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import ru.rl.android.spkey.core.Language;
import ru.rl.android.spkey.core.LanguageManager;
import ru.rl.android.spkey.core.Settings;
import ru.rl.android.spkey.handlers.ThemeChangeHandler;

/** Issue 5: the settings app's screens and selectors, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void freshTrial() throws Exception {
		forgetTrialCache();
	}

	private SphereSettingActivity main() {
		// There is no idle() after setup here, so prompts posted by the main screen appear only
		// once a test idles the looper itself.
		return Robolectric.buildActivity(SphereSettingActivity.class).setup().get();
	}

	private void assertOpens(SphereSettingActivity a, int key, Class<?> screen) {
		click(a, key);
		// next() removes the oldest unchecked started intent, so each click must be followed by
		// exactly one check, in order.
		assertEquals(screen.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void mainScreenOpensEachScreen() {
		SphereSettingActivity a = main();
		assertOpens(a, R.string.param_open_options, OptionsSettingActivity.class);
		assertOpens(a, R.string.param_open_customization, CustomizationSettingActivity.class);
		assertOpens(a, R.string.param_geometry, GeometryCustomizationSettingActivity.class);
		assertOpens(a, R.string.param_theme, ThemeSelectorActivity.class);
		assertOpens(a, R.string.param_actual_language_list_enable, ActualLanguageSelectActivity.class);
		assertOpens(a, R.string.param_help, HelpActivity.class);
		// Each pair holds the size preference to tap and the height key it edits. The selector
		// receives the height key as its first extra and the size key as its second.
		int[][] heights = {{R.string.param_size_vertical_height, R.string.param_vertical_height},
				{R.string.param_size_horizontal_height, R.string.param_horizontal_height}};
		for (int[] h : heights) {
			click(a, h[0]);
			Intent i = next(a);
			assertEquals(HeightSelectorActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(h[1], i.getIntExtra(HeightSelectorActivity.EXTRAS_FIRST_NAME_HEIGHT_ID, 0));
			assertEquals(h[0], i.getIntExtra(HeightSelectorActivity.EXTRAS_SECOND_NAME_HEIGHT_ID, 0));
		}
	}

	@Test
	public void promptsToEnableThenToChooseTheKeyboard() {
		main();
		idle();
		// While the keyboard is not enabled, startup first prompts the user to enable it.
		assertEquals(ctx.getString(R.string.enable_input_method_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		ShadowAlertDialog.reset();
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Once this package's service is enabled while another input method is the default, the
		// main screen moves on to the prompt to choose the keyboard.
		shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(
				ctx.getPackageName(), "ru.rl.android.spkey.is.SphereInputMethodService", "Keyboard", null)));
		Secure.putString(ctx.getContentResolver(), Secure.DEFAULT_INPUT_METHOD, "com.example.other/.Ime");
		main();
		idle();
		// The choose prompt is delayed: nothing shows right after startup, and it appears only
		// after the looper has advanced one second.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.set_default_input_method_title), shadowOf(prompt).getTitle().toString());
	}

	@Test
	public void subScreensStoreUnderTheKeysTheKeyboardReads() {
		OptionsSettingActivity options = Robolectric.buildActivity(OptionsSettingActivity.class).setup().get();
		// auto caps defaults to on, so one tap turns it off. Each load passes the opposite of the
		// expected value as its default, so a check fails if nothing was stored.
		assertTrue(Settings.loadBooleanParam(ctx, R.string.param_auto_caps, false));
		click(options, R.string.param_auto_caps);
		assertFalse(Settings.loadBooleanParam(ctx, R.string.param_auto_caps, true));

		CustomizationSettingActivity custom = Robolectric.buildActivity(CustomizationSettingActivity.class).setup().get();
		click(custom, R.string.param_fill_key);
		assertFalse(Settings.loadBooleanParam(ctx, R.string.param_fill_key, true));
		click(custom, R.string.param_theme);
		assertEquals(ThemeSelectorActivity.class.getName(), next(custom).getComponent().getClassName());
		click(custom, R.string.param_geometry);
		assertEquals(GeometryCustomizationSettingActivity.class.getName(), next(custom).getComponent().getClassName());

		GeometryCustomizationSettingActivity geometry =
				Robolectric.buildActivity(GeometryCustomizationSettingActivity.class).setup().get();
		// Before the trial expires, floatable is enabled and tapping it stores the new value
		// normally.
		assertTrue(geometry.findPreference(key(R.string.param_floatable)).isEnabled());
		click(geometry, R.string.param_floatable);
		assertFalse(Settings.loadBooleanParam(ctx, R.string.param_floatable, true));
		click(geometry, R.string.param_size_horizontal_height);
		assertEquals(R.string.param_horizontal_height,
				next(geometry).getIntExtra(HeightSelectorActivity.EXTRAS_FIRST_NAME_HEIGHT_ID, 0));
	}

	@Test
	public void floatableAndResizableAreDisabledOnceTheTrialHasExpired() throws Exception {
		// With no trial days left, float and resize are both disabled, on the geometry screen and
		// on the main screen alike.
		expireTrial();
		GeometryCustomizationSettingActivity geometry =
				Robolectric.buildActivity(GeometryCustomizationSettingActivity.class).setup().get();
		SphereSettingActivity main = main();
		for (int k : new int[]{R.string.param_floatable, R.string.param_resizable}) {
			assertFalse(geometry.findPreference(key(k)).isEnabled());
			assertFalse(main.findPreference(key(k)).isEnabled());
		}
	}

	@Test
	public void emoticonsCheckboxMirrorsTheStoredString() {
		// The emoticon checkbox is backed by a string in which the hide marker reads as checked.
		// This is the reverse of the banner checkbox, and each tap writes the opposite marker.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString(key(R.string.param_emoticons_enable), "__HIDE_BANNER__").commit();
		CustomizationSettingActivity custom = Robolectric.buildActivity(CustomizationSettingActivity.class).setup().get();
		CheckBoxPreference box = (CheckBoxPreference) custom.findPreference(key(R.string.param_emoticons_enable_boolean));
		assertTrue(box.isChecked());
		click(custom, R.string.param_emoticons_enable_boolean);
		assertFalse(box.isChecked());
		assertEquals("__SHOW_BANNER__", Settings.loadStringParam(ctx, R.string.param_emoticons_enable, null));
		click(custom, R.string.param_emoticons_enable_boolean);
		assertTrue(box.isChecked());
		assertEquals("__HIDE_BANNER__", Settings.loadStringParam(ctx, R.string.param_emoticons_enable, null));
	}

	@Test
	public void themeSelectorChecksTheStoredThemeAndStoresTheChosenOne() {
		// dark_grey is stored, so row 1, Dark Gray, is checked when the list opens.
		Settings.persistStringParam(ctx, R.string.param_theme, "dark_grey");
		final int[] changes = {0};
		// The listener counts theme changes through the shared ThemeChangeHandler; it is cleared
		// in finally so it cannot outlive the test.
		ThemeChangeHandler.getInstance().setListener(() -> changes[0]++);
		try {
			ThemeSelectorActivity a = Robolectric.buildActivity(ThemeSelectorActivity.class).setup().get();
			ListView list = a.findViewById(R.id.common_selector_listview);
			String[] names = new String[list.getCount()];
			for (int i = 0; i < names.length; i++) names[i] = (String) list.getItemAtPosition(i);
			assertArrayEquals(new String[]{"Light Gray", "Dark Gray", "Light", "Dark", "Transparent"}, names);
			assertEquals(1, list.getCheckedItemPosition());

			// Choosing row 3, Dark, stores large_dark, also turns mountain view on and sets text
			// size 85, and fires exactly one theme change.
			clickRow(list, 3);
			assertEquals("large_dark", Settings.loadStringParam(ctx, R.string.param_theme, null));
			assertTrue(Settings.loadBooleanParam(ctx, R.string.param_mountain_view, false));
			assertEquals(85, Settings.loadIntParam(ctx, R.string.param_text_size));
			assertEquals(1, changes[0]);
		} finally {
			ThemeChangeHandler.getInstance().setListener(null);
		}
	}

	@Test
	public void heightSelectorChecksTheStoredHeightAndStoresTheChosenKeyUnderBothIds() {
		// The stored size -2 shows as row 1 of four; choosing row 3 writes -4 under both the
		// height key and the size key.
		Settings.persistIntParam(ctx, R.string.param_size_vertical_height, -2);
		Intent intent = new Intent(ctx, HeightSelectorActivity.class)
				.putExtra(HeightSelectorActivity.EXTRAS_FIRST_NAME_HEIGHT_ID, R.string.param_vertical_height)
				.putExtra(HeightSelectorActivity.EXTRAS_SECOND_NAME_HEIGHT_ID, R.string.param_size_vertical_height);
		HeightSelectorActivity a = Robolectric.buildActivity(HeightSelectorActivity.class, intent).setup().get();
		ListView list = a.findViewById(R.id.common_selector_listview);
		assertEquals(4, list.getCount());
		assertEquals(1, list.getCheckedItemPosition());

		clickRow(list, 3);
		assertEquals(-4, Settings.loadIntParam(ctx, R.string.param_vertical_height));
		assertEquals(-4, Settings.loadIntParam(ctx, R.string.param_size_vertical_height));
	}

	@Test
	public void languageSelectorStoresTheTickedLanguages() {
		ActualLanguageSelectActivity a = Robolectric.buildActivity(ActualLanguageSelectActivity.class).setup().get();
		ListView list = a.findViewById(R.id.common_selector_listview);
		String[] rows = new String[list.getCount()];
		for (int i = 0; i < rows.length; i++) {
			// Rows without Language data are headers and are written as their index, so the joined
			// string captures where the headers sit among the languages.
			rows[i] = ((ru.rl.android.spkey.core.ListItem) list.getItemAtPosition(i)).getData() == null
					? "[" + i + "]" : ((Language) ((ru.rl.android.spkey.core.ListItem) list.getItemAtPosition(i)).getData()).name;
		}
		assertEquals("[0], Latin, [2], Arabic (beta), Cyrillic, Greek, Hebrew (beta), Hindi", String.join(", ", rows));
		// Latin starts ticked and Cyrillic unticked.
		assertTrue(list.isItemChecked(1));
		assertFalse(list.isItemChecked(4));

		clickRow(list, 4); // tick Cyrillic
		clickRow(list, 5); // tick Greek
		clickRow(list, 5); // untick Greek
		clickRow(list, 1); // untick Latin
		clickRow(list, 0); // a header stays unticked
		assertFalse(list.isItemChecked(0));
		// Pressing back stores the ticked set, which after these taps holds Cyrillic alone.
		a.onBackPressed();
		assertEquals(Arrays.asList(Language.CYRYLIC), LanguageManager.actual(ctx));
	}
}
