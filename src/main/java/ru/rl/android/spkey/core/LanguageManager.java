/*
 * Persists the selected language and the user's list of active languages through Settings,
 * converting between stored integer ids and Language constants. actualIds parses the stored list;
 * actual and notActual split Language.values() against it and keep enum declaration order. Every
 * call reads the settings again and nothing is cached.
 */
package ru.rl.android.spkey.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.core.log.Logger;

public final class LanguageManager implements Languages {
	
	/**
	 * Orders by display name, with nulls first through Helper.StringComparator.
	 */
	public static final Comparator<Language> LanguageComparator = new Comparator<Language>() {

			@Override
			public int compare(Language lhs, Language rhs) {
				return Helper.StringComparator.compare(lhs.name, rhs.name);
			}};
	public static final Language getLanguage(final Context context) {
		// An unset preference falls back to LATIN's id 0; a stored id that matches no constant
		// makes forId return null.
		final int id = Settings.loadIntParam(context, R.string.param_language, Language.DEFAULT.id);
		
		return Language.forId(id);
	}
	/**
	 * Stores nothing and returns false when lang is null.
	 */
	public static final boolean setLanguage(final Context context, final Language lang){
		boolean ret = false;
		if (lang != null){
			Settings.persistIntParam(context, R.string.param_language, lang.getId());
			ret = true;
		}
		return ret;
	}
	
	 /**
	  * Entries that fail to parse are logged and skipped; if none remain, the list holds only the
	  * default id, so it is never empty.
	  */
	 public static List<Integer> actualIds(final Context context) {
	        List<Integer> actualLangIds = new ArrayList<Integer>();
	        final String[] actualLanguages = Settings.loadStringArrayParam(context, R.string.param_actual_language_list);
	        if (actualLanguages != null) {
	            for (String langIdStr : actualLanguages) {
	                try {
	                    int langId = Integer.valueOf(langIdStr);
	                    actualLangIds.add(langId);
	                } catch (Exception ex) {
	                    Logger.error(ex, ex);
	                }
	            }
	        }
	        if (actualLangIds.isEmpty()) {
	            actualLangIds.add(Language.DEFAULT.id);
	        }
	        return actualLangIds;
	    }

	    /**
	     * Stored ids that match no constant are dropped without notice, since only enum values are
	     * tested.
	     */
	    public static List<Language> actual(final Context context) {
	        final List<Integer> actualLangIds = actualIds(context);

	        final List<Language> list = new ArrayList<Language>();
	        for (final Language l : Language.values()) {
	            if (actualLangIds.contains(l.id)) {
	                list.add(l);
	            }
	        }
	        return list;
	    }

	    /**
	     * Complement of actual for the same stored list; between them they cover every Language.
	     */
	    public static List<Language> notActual(final Context context) {
	        final List<Integer> actualLangIds = actualIds(context);

	        final List<Language> list = new ArrayList<Language>();
	        for (final Language l : Language.values()) {
	            if (!actualLangIds.contains(l.id)) {
	                list.add(l);
	            }
	        }
	        return list;
	    }
}
