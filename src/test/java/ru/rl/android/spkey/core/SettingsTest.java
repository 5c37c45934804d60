/*
 * Checks how the Settings loaders read values stored under a string key, then the language lists
 * LanguageManager builds from the comma-separated id list. Each test writes raw values straight
 * into the default SharedPreferences, keyed by the resource string for an id. It then reads them
 * back through the typed loaders, so what is checked is parsing and fallback, not storage. Every
 * test starts with the keys unset, and the first assertions rely on that to see only the defaults.
 */
package ru.rl.android.spkey.core;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.rl.android.spkey.R;

/** The typed loaders over stored values of other types, and the language lists built on them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The long-press timeout key serves as a scratch slot: the tests write whatever value type
	 * they need under it.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private static final int KEY = R.string.param_longpress_timeout;

	/**
	 * Each call opens a new editor, and nothing is stored until the caller commits it.
	 */
	private SharedPreferences.Editor edit() {
		return PreferenceManager.getDefaultSharedPreferences(ctx).edit();
	}

	private void putString(int resId, String v) {
		// commit writes synchronously, so the very next load already sees the value.
		edit().putString(ctx.getString(resId), v).commit();
	}

	@Test
	public void intAndLongStoredAsStringsAreParsedAndBadOnesGiveTheDefault() {
		// The key is unset, so the loader returns the default 9.
		assertEquals(9, Settings.loadIntParam(ctx, KEY, 9));
		putString(KEY, "42");
		assertEquals(42, Settings.loadIntParam(ctx, KEY, 9));
		// Twelve digits exceed the int range, so only the long loader is asked to parse this
		// value.
		putString(KEY, "123456789012");
		assertEquals(123456789012L, Settings.loadLongParam(ctx, KEY, 9));
		// An empty string parses as neither number, so both loaders fall back to 9.
		putString(KEY, "");
		assertEquals(9, Settings.loadIntParam(ctx, KEY, 9));
		assertEquals(9L, Settings.loadLongParam(ctx, KEY, 9));
		putString(KEY, "abc");
		assertEquals(9, Settings.loadIntParam(ctx, KEY, 9));
	}

	@Test
	public void floatIsReadFromAFloatAnIntOrAString() {
		assertEquals(2.5f, Settings.loadFloatParam(ctx, KEY, 2.5f), 0);
		edit().putFloat(ctx.getString(KEY), 1.5f).commit();
		assertEquals(1.5f, Settings.loadFloatParam(ctx, KEY, 0), 0);
		// An int stored with putInt is widened to 7.0f rather than being rejected as the wrong
		// type.
		edit().putInt(ctx.getString(KEY), 7).commit();
		assertEquals(7f, Settings.loadFloatParam(ctx, KEY, 0), 0);
		putString(KEY, "12");
		assertEquals(12f, Settings.loadFloatParam(ctx, KEY, 0), 0);
		putString(KEY, "2.75");
		assertEquals(2.75f, Settings.loadFloatParam(ctx, KEY, 0), 0);
		putString(KEY, "");
		assertEquals(2.5f, Settings.loadFloatParam(ctx, KEY, 2.5f), 0);
	}

	@Test
	public void wrongTypesAndUnknownKeysFallBackToTheDefault() {
		putString(KEY, "5");
		// A string is not accepted by the color or boolean loaders, even though "5" would parse as
		// a number, so both return their defaults.
		assertEquals(3, Settings.loadColorParam(ctx, KEY, 3));
		assertTrue(Settings.loadBooleanParam(ctx, KEY, true));
		// Resource id 0 names no key: the loaders return their defaults, and the array loader
		// returns null.
		assertEquals(4, Settings.loadIntParam(ctx, 0, 4));
		assertEquals("d", Settings.loadStringParam(ctx, 0, "d"));
		assertNull(Settings.loadStringArrayParam(ctx, 0));
	}

	@Test
	public void aStringArrayIsSplitOnCommasAndEmptyIsNone() {
		int key = R.string.param_actual_language_list;
		assertNull(Settings.loadStringArrayParam(ctx, key));
		putString(key, "0,1,6");
		assertArrayEquals(new String[]{"0", "1", "6"}, Settings.loadStringArrayParam(ctx, key));
		putString(key, "");
		assertNull(Settings.loadStringArrayParam(ctx, key));
	}

	// LanguageManager

	@Test
	public void nothingStoredMeansTheDefaultLanguageOnly() {
		// With no list stored, DEFAULT is both the current language and the only actual one, and
		// notActual holds every other value.
		assertEquals(Language.DEFAULT, LanguageManager.getLanguage(ctx));
		assertEquals(Arrays.asList(Language.DEFAULT), LanguageManager.actual(ctx));
		assertEquals(Language.values().length - 1, LanguageManager.notActual(ctx).size());
		assertFalse(LanguageManager.notActual(ctx).contains(Language.DEFAULT));
		assertFalse(LanguageManager.setLanguage(ctx, null));
	}

	@Test
	public void actualFollowsLanguageOrderSkipsBadEntriesAndNotActualIsTheRest() {
		// The stored order 6,x,0,1 is not kept. actual drops the unparsable x and lists the rest
		// in Language order, and notActual is exactly the remaining values.
		putString(R.string.param_actual_language_list, "6,x,0,1");
		assertEquals(Arrays.asList(Language.CYRYLIC, Language.GREEL, Language.LATIN), LanguageManager.actual(ctx));
		assertEquals(Arrays.asList(Language.ARABIC, Language.HEBREW, Language.HINDY), LanguageManager.notActual(ctx));
		// A list with no usable id falls back to DEFAULT, as if nothing were stored.
		putString(R.string.param_actual_language_list, "x");
		assertEquals(Arrays.asList(Language.DEFAULT), LanguageManager.actual(ctx));
	}

	@Test
	public void languagesSavedAsTheSelectorSavesThemReadBack() {
		LinkedHashSet<String> ids = new LinkedHashSet<>(Arrays.asList("4", "2"));
		// Helper.setToString turns the set into the stored string. The insertion order 4,2 still
		// comes back in Language order.
		Settings.persistStringParam(ctx, R.string.param_actual_language_list, Helper.setToString(ids));
		assertEquals(Arrays.asList(Language.ARABIC, Language.HEBREW), LanguageManager.actual(ctx));
		ids.clear();                                    // every box unchecked
		// Saving an empty set leaves actual at DEFAULT, never at an empty list.
		Settings.persistStringParam(ctx, R.string.param_actual_language_list, Helper.setToString(ids));
		assertEquals(Arrays.asList(Language.DEFAULT), LanguageManager.actual(ctx));
	}
}
