/*
 * Holds five theme presets built once when the class loads, keyed by short lowercase ids. setTheme
 * copies every setting of one preset except its name into the default shared preferences, under
 * preference keys read from string resources. getThemeKeys and getThemeNames list the ids and
 * display names for choosing a preset.
 */
package ru.rl.android.spkey.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.Locale;
import java.util.Map;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.core.font.FontSetting;

public class ThemeManager {

	/**
	 * Filled only by the static block below and only read afterwards.
	 */
	private static Map<String, Theme> themes;
	
	static {
		// SimpleMap's iteration order sets the order of the arrays returned by getThemeKeys and
		// getThemeNames.
		themes = new SimpleMap<String, Theme>();
		
		// Map keys such as "light_gray" are what setTheme accepts; the name given to Theme is only
		// the display text returned by getThemeNames.
		Theme gray_light = new Theme("Light Gray");
		gray_light.mountainView = false;
		gray_light.keyImageSize = 95;
		gray_light.textSize = 75;
		gray_light.altTextSize = 25;
		gray_light.font = FontSetting.SANS_SERIF_INDEX;
		gray_light.uppercaseLabels = true;
		gray_light.fontColor = Color.DKGRAY;
		gray_light.evenFontColor = Color.BLACK;
		gray_light.altFontColor = Color.TRANSPARENT;
		gray_light.altEvenFontColor = Color.TRANSPARENT;
		gray_light.keyColor = Color.WHITE;
		gray_light.evenKeyColor = Color.WHITE;
		gray_light.fillKey = true;
		gray_light.backColor = ColorHelper.LLGRAY;
		gray_light.offsetX = 0;
		gray_light.offsetY = -5;
		gray_light.altOffsetX = 0;
		gray_light.altOffsetY = 35;
		themes.put("light_gray", gray_light);

		Theme gray_dark = new Theme("Dark Gray");
		gray_dark.mountainView = false;
		gray_dark.keyImageSize = 95;
		gray_dark.textSize = 75;
		gray_dark.altTextSize = 25;
		gray_dark.font = FontSetting.SANS_SERIF_INDEX;
		gray_dark.uppercaseLabels = true;
		gray_dark.fontColor = Color.LTGRAY;
		gray_dark.evenFontColor = Color.WHITE;
		gray_dark.altFontColor = Color.TRANSPARENT;
		gray_dark.altEvenFontColor = Color.TRANSPARENT;
		gray_dark.keyColor = ColorHelper.DDDGRAY;
		gray_dark.evenKeyColor = ColorHelper.DDGRAY;
		gray_dark.fillKey = true;
		gray_dark.backColor = Color.BLACK;
		gray_dark.offsetX = 0;
		gray_dark.offsetY = -5;
		gray_dark.altOffsetX = 0;
		gray_dark.altOffsetY = 35;
		// Stored under "dark_grey", so setTheme needs that spelling to find this preset.
		themes.put("dark_grey", gray_dark);

		Theme mv_light = new Theme("Light");
		mv_light.mountainView = true;
		mv_light.keyImageSize = 0;
		mv_light.textSize = 85;
		mv_light.altTextSize = 30;
		mv_light.font = FontSetting.SANS_SERIF_BOLD_INDEX;
		mv_light.uppercaseLabels = true;
		mv_light.fontColor = Color.BLACK;
		mv_light.evenFontColor = ColorHelper.DDGRAY;
		mv_light.altFontColor = Color.BLACK;
		mv_light.altEvenFontColor = Color.DKGRAY;
		mv_light.keyColor = ColorHelper.LTRANSPARENT;
		mv_light.evenKeyColor = Color.TRANSPARENT;
		mv_light.fillKey = true;
		mv_light.backColor = Color.WHITE;
		mv_light.offsetX = 0;
		mv_light.offsetY = 6;
		mv_light.altOffsetX = 0;
		mv_light.altOffsetY = 51;
		themes.put("large_light", mv_light);

		Theme mv_dark = new Theme("Dark");
		mv_dark.mountainView = true;
		mv_dark.keyImageSize = 0;
		mv_dark.textSize = 85;
		mv_dark.altTextSize = 30;
		mv_dark.font = FontSetting.SANS_SERIF_BOLD_INDEX;
		mv_dark.uppercaseLabels = true;
		mv_dark.fontColor = Color.WHITE;
		mv_dark.evenFontColor = ColorHelper.LLGRAY;
		mv_dark.altFontColor = Color.TRANSPARENT;
		mv_dark.altEvenFontColor = Color.TRANSPARENT;
		mv_dark.keyColor = Color.TRANSPARENT;
		mv_dark.evenKeyColor = Color.TRANSPARENT;
		mv_dark.fillKey = true;
		mv_dark.backColor = ColorHelper.DDDGRAY;
		mv_dark.offsetX = 0;
		mv_dark.offsetY = 6;
		mv_dark.altOffsetX = 0;
		mv_dark.altOffsetY = 51;
		themes.put("large_dark", mv_dark);

		// Transparent background and half-transparent white keys, with the same sizes and offsets
		// as the two gray presets.
		Theme transparent = new Theme("Transparent");
		transparent.mountainView = false;
		transparent.keyImageSize = 95;
		transparent.textSize = 75;
		transparent.altTextSize = 25;
		transparent.font = FontSetting.SANS_SERIF_INDEX;
		transparent.uppercaseLabels = true;
		transparent.fontColor = Color.DKGRAY;
		transparent.evenFontColor = Color.BLACK;
		transparent.altFontColor = Color.TRANSPARENT;
		transparent.altEvenFontColor = Color.TRANSPARENT;
		transparent.keyColor = ColorHelper.WHITE_HALF_TRANSPARENT;
		transparent.evenKeyColor = ColorHelper.WHITE_HALF_TRANSPARENT;
		transparent.fillKey = true;
		transparent.backColor = Color.TRANSPARENT;
		transparent.offsetX = 0;
		transparent.offsetY = -5;
		transparent.altOffsetX = 0;
		transparent.altOffsetY = 35;
		themes.put("transparent", transparent);
	}

    /**
     * Returns false and writes nothing when theme is null or names no preset; otherwise writes
     * every setting through one editor and returns true.
     */
    public static boolean setTheme(Context context, String theme) {
        if (theme != null) {
            // Lowercasing with Locale.ENGLISH gives the same key on every device locale; under a
            // Turkish default locale plain toLowerCase() would turn "I" into a dotless i and miss
            // the key.
            Theme t = themes.get(theme.toLowerCase(Locale.ENGLISH));
            if (t != null) {
                Resources res = context.getResources();
                SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // All values go through this one editor, so nothing is stored until commit below.
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(res.getString(R.string.param_mountain_view),
                        t.mountainView);
                Settings.putInt(editor, res
                        .getString(R.string.param_key_image_size),
                        t.keyImageSize);
                Settings.putInt(editor,
                        res.getString(R.string.param_text_size),
                        t.textSize);
                Settings.putInt(editor, res
                        .getString(R.string.param_alt_text_size), t.altTextSize);
                // The font index is stored as its decimal string via putString, not as an int, so
                // readers of this key must parse a string.
                editor.putString(res.getString(R.string.param_font_name),
                        String.valueOf(t.font));
                editor.putBoolean(
                        res.getString(R.string.param_uppercase_labels),
                        t.uppercaseLabels);
                Settings.putInt(editor,
                        res.getString(R.string.param_font_color),
                        t.fontColor);
                Settings.putInt(editor, res
                        .getString(R.string.param_even_font_color), t.evenFontColor);
                Settings.putInt(editor, res
                                .getString(R.string.param_alt_font_color),
                        t.altFontColor);
                Settings.putInt(editor, res
                        .getString(R.string.param_alt_even_font_color), t.altEvenFontColor);
                Settings.putInt(editor,
                        res.getString(R.string.param_key_color),
                        t.keyColor);
                Settings.putInt(editor,
                        res.getString(R.string.param_even_key_color),
                        t.evenKeyColor);
                editor.putBoolean(res.getString(R.string.param_fill_key),
                        t.fillKey);
                Settings.putInt(editor, res
                        .getString(R.string.param_background_color),
                        t.backColor);
                Settings.putInt(editor,
                        res.getString(R.string.param_label_offset_x),
                        t.offsetX);
                Settings.putInt(editor,
                        res.getString(R.string.param_label_offset_y),
                        t.offsetY);
                Settings.putInt(editor,
                        res.getString(R.string.param_alt_label_offset_x),
                        t.altOffsetX);
                Settings.putInt(editor,
                        res.getString(R.string.param_alt_label_offset_y),
                        t.altOffsetY);
                // commit writes synchronously on the calling thread; its boolean result is not
                // checked, so true only means a preset matched.
                editor.commit();
                return true;
            }
        }
        return false;
    }

    public static String[] getThemeKeys() {
    	// Passing an array of themes.size() lets toArray fill it in place rather than allocate a
    	// new one.
    	return themes.keySet().toArray(new String[themes.size()]);    	
    }

    public static String[] getThemeNames() {
    	// Index i here matches index i of getThemeKeys only if SimpleMap walks keySet and entrySet
    	// in the same order.
    	String[] ret = new String[themes.size()];
    	int i = 0;
    	for(Map.Entry<String, Theme> e : themes.entrySet()) {
    		ret[i++] = e.getValue().name;
    	}
    	return ret;
    }
}
