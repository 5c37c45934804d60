/*
 * Static helpers that read and write values in the default SharedPreferences, mostly with keys
 * taken from string resources. Numeric readers tolerate a value stored under another type: int and
 * long fall back to parsing a stored string, and float tries int and then string. Resource or read
 * failures in the load and get methods are logged and the caller's default is returned instead of
 * thrown. Writers apply each single-key edit, falling back to a synchronous commit.
 */
package ru.rl.android.spkey.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import ru.rl.android.spkey.core.log.Logger;

public class Settings {

	/**
	 * If the key holds a string, "42" yields 42; an empty string yields the default. An unparsable
	 * string throws NumberFormatException, which the outer catch logs before returning the
	 * default.
	 */
	private static int getIntParameter(Context ctx, String sKey, int defaultValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		try {
			int result;
			try {
				result = settings.getInt(sKey, defaultValue);
			}
			catch (ClassCastException e) {
				// maybe it's stored as a string
				String sResult = settings.getString(sKey, null);
				if (TextUtils.isEmpty(sResult))
					result = defaultValue;
				else
					result = Integer.valueOf(sResult);
			}
			// The parameter is reused to hold the result, so a failure anywhere above leaves the
			// caller's original default to be returned.
			defaultValue = result;
		}
		catch (Exception ex) {
			Logger.warn("Can't get \"" + sKey + "\" int parameter value.", ex);
		}
		return defaultValue;
	}
	/**
	 * Mirrors getIntParameter for longs, so a stored string "12345678901" yields that value.
	 */
	private static long getLongParameter(Context ctx, String sKey, long defaultValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		try {
			long result;
			try {
				result = settings.getLong(sKey, defaultValue);
			}
			catch (ClassCastException e) {
				// maybe it's stored as a string
				String sResult = settings.getString(sKey, null);
				if (TextUtils.isEmpty(sResult))
					result = defaultValue;
				else
					result = Long.valueOf(sResult);
			}
			defaultValue = result;
		}
		catch (Exception ex) {
			Logger.warn("Can't get \"" + sKey + "\" long parameter value.", ex);
		}
		return defaultValue;
	}

	public static int loadIntParam(Context ctx, int resId) {
		// Missing or unreadable values read as 0.
		return loadIntParam(ctx, resId, 0);
	}

	public static int loadIntParam(Context ctx, int resId, int defaultValue) {
		try {
			// A bad resource id throws here and is logged as an error, returning the default.
			String sKey = ctx.getResources().getString(resId);
			return getIntParameter(ctx, sKey, defaultValue);
		}
		catch (Exception ex) {
			Logger.error(ex, ex);
			return defaultValue;
		}
	}
	

	public static long loadLongParam(Context ctx, int resId, long defaultValue) {
		try {
			String sKey = ctx.getResources().getString(resId);
			return getLongParameter(ctx, sKey, defaultValue);
		}
		catch (Exception ex) {
			Logger.error(ex, ex);
			return defaultValue;
		}
	}
	
	/**
	 * A stored int 3 reads as 3.0f, and a stored string "2.5" reads as 2.5f; an empty string gives
	 * the default.
	 */
	public static float getFloatParameter(Context ctx, String sKey, float defaultValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		try {
			float result;
			try {
				result = settings.getFloat(sKey, defaultValue);
			}
			catch (ClassCastException e) {
				// maybe it's stored as an int
				if (settings.contains(sKey)) {
					// The default is truncated (2.7 becomes 2) only to satisfy getInt; it is
					// ignored because the key is known to exist.
					int intDefaultValue = (int)defaultValue;
					try {
						int intResult = settings.getInt(sKey, intDefaultValue);
						result = intResult;
					}
					catch (ClassCastException e2) {
						// maybe it's stored as a string
						String sResult = settings.getString(sKey, null);
						if (TextUtils.isEmpty(sResult))
							result = defaultValue;
						else
							result = Float.valueOf(sResult);
					}
				}
				else
					result = defaultValue;
			}
			defaultValue = result;
		}
		catch (Exception ex) {
			Logger.warn("Can't get \"" + sKey + "\" float parameter value.", ex);
		}
		return defaultValue;
	}
	public static float loadFloatParam(Context ctx, int resId, float defaultValue) {
		try {
			String sKey = ctx.getResources().getString(resId);
			return getFloatParameter(ctx, sKey, defaultValue);
		}
		catch (Exception ex) {
			Logger.error(ex, ex);
			return defaultValue;
		}
	}
	public static float loadFloatParam(Context ctx, int resId) {
		return loadFloatParam(ctx, resId, 0);
	}
	

	// Compatiblity with native types
	
	public static int getNativeIntParameter(Context ctx, String sKey, int defaultValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		try {
			return settings.getInt(sKey, defaultValue);
		}
		catch (Exception ex) {
			Logger.warn("Can't get \"" + sKey + "\" native int parameter value.", ex);
			return defaultValue;
		}
	}
	/**
	 * Colors are read as raw ints, so a color stored as a string falls back to the default.
	 */
	public static int loadColorParam(Context ctx, int resId, int defaultValue) {
		try {
			String sKey = ctx.getResources().getString(resId);
			return getNativeIntParameter(ctx, sKey, defaultValue);
		}
		catch (Exception ex) {
			Logger.error(ex, ex);
			return defaultValue;
		}
	}

	public static boolean loadBooleanParam(Context ctx, int resId, boolean defaultValue) {
		try {
			String sKey = ctx.getResources().getString(resId);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
			// A value stored under another type throws here and yields the default.
			return settings.getBoolean(sKey, defaultValue);
		}
		catch (Exception ex) {
			Logger.error(ex, ex);
			return defaultValue;
		}
	}
	public static String loadStringParam(Context ctx, int resId, String defaultValue) {
		try {
			String sKey = ctx.getResources().getString(resId);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
			return settings.getString(sKey, defaultValue);
		}
		catch (Exception ex) {
			Logger.error(ex, ex);
			return defaultValue;
		}
	}

	/**
	 * apply writes asynchronously; editors that lack apply raise AbstractMethodError, and then
	 * commit writes synchronously instead.
	 */
	private static void tryCommit(SharedPreferences.Editor editor) {
		try {
			editor.apply();
		}
		catch (AbstractMethodError e) {
			editor.commit();
		}
	}

	@SuppressLint("CommitPrefEdits")
	public static void persistBooleanParam(Context ctx, int resId, boolean value) {
		String sKey = ctx.getResources().getString(resId);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(sKey, value);
		tryCommit(editor);
	}
	@SuppressLint("CommitPrefEdits")
	public static void persistIntParam(Context ctx, int resId, int value) {
		String sKey = ctx.getResources().getString(resId);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(sKey, value);
		tryCommit(editor);
	}
	@SuppressLint("CommitPrefEdits")
	public static void persistFloatParam(Context ctx, int resId, float value) {
		String sKey = ctx.getResources().getString(resId);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(sKey, value);
		tryCommit(editor);
	}
	@SuppressLint("CommitPrefEdits")
	public static void persistStringParam(Context ctx, int resId, String value) {
		String sKey = ctx.getResources().getString(resId);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(sKey, value);
		tryCommit(editor);
	}

	/**
	 * If the editor rejects an int with ClassCastException, the value is stored as a float, and
	 * failing that as its decimal string.
	 */
	public static void putInt(SharedPreferences.Editor editor, String key, int value) {
		try {
			editor.putInt(key, value);
		}
		catch (ClassCastException e) {
			// fall back to float
			float floatValue = value;
			try {
				editor.putFloat(key, floatValue);
			}
			catch (ClassCastException e2) {
				// fall back to string
				editor.putString(key, String.valueOf(value));
			}
		}
	}

	/**
	 * Fallback order is float, then the truncated int (3.9 becomes 3), then the string "3.9", so
	 * the int step loses the fraction.
	 */
	public static void putFloat(SharedPreferences.Editor editor, String key, float value) {
		try {
			editor.putFloat(key, value);
		}
		catch (ClassCastException e) {
			// fall back to int
			int intValue = (int)value;
			try {
				editor.putInt(key, intValue);
			}
			catch (ClassCastException e2) {
				// fall back to string
				editor.putString(key, String.valueOf(value));
			}
		}
	}

	/**
	 * Returns null when the resource lookup fails.
	 */
	public static String[] loadStringArrayParam(Context ctx, int resId) {
		try {
			String sKey = ctx.getResources().getString(resId);
			return getStringArrayParameter(ctx, sKey);
		}
		catch (Exception ex) {
			Logger.error(ex, ex);
			return null;
		}
	}

	/**
	 * Returns null when the key is absent or reading fails; otherwise the stored string is
	 * converted by Helper.stringToArray.
	 */
	public static String[] getStringArrayParameter(Context ctx, String key) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		String[] result = null;
		try {
			String sValue = settings.getString(key, null);
			if (sValue != null)
				result = Helper.stringToArray(sValue);
		}
		catch (Exception ex) {
			Logger.warn("Can't get \"" + key + "\" String[] parameter value.", ex);
		}
		return result;
	}
	
}
