/*
 * Counts how often each character is typed after a given tail of text, so a keyboard can rank the
 * next key. Keys are the lowercased character and then the text after the last word separator,
 * matched case-insensitively. getClicks reads a count and increasePressesAfter raises it, and load
 * and save move the table to and from lines of the form "char tail count". The separators and
 * locale set through the setters are read on each call, so changing them only affects later
 * lookups, updates and saves, not keys already stored.
 */
package ru.rl.android.spkey.core;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class PredictionTable {

    public static final long DEFAULT_CLICKS = 1;

    /**
     * Outer key is the lowercased character; each inner map is built with case-insensitive
     * ordering, so tails "Wor" and "wor" share one count.
     */
    private TreeMap<Character, TreeMap<String, Long>> table = new TreeMap<Character, TreeMap<String, Long>>();
    private String mWordSeparators = " \t\r\n";
    private Locale mLocale = Locale.getDefault();

    public long getClicks(String lastChars, char forChar) {
    	lastChars = canonical(lastChars);
    	forChar = canonical(forChar);
	    final TreeMap<String, Long> map = table.get(forChar);
	    if (map != null) {
	    	final Long oClicks = map.get(lastChars);
	    	if (oClicks != null)
	    		return oClicks;
		}
	    // Pairs never seen count as one click, the same value a first increase stores.
	    return DEFAULT_CLICKS;
    }
    

    public long increasePressesAfter(String lastChars, char forChar) {
    	lastChars = canonical(lastChars);
    	forChar = canonical(forChar);
    	TreeMap<String, Long> pressesAfterMap = table.get(forChar);
    	if (pressesAfterMap == null) {
    		pressesAfterMap = new TreeMap<String, Long>(String.CASE_INSENSITIVE_ORDER);
    		table.put(forChar, pressesAfterMap);
    	}
    	Long oPresses = pressesAfterMap.get(lastChars);
    	// The first press stores 1 rather than 0 + 1; a second press on the same pair gives 2.
    	long presses = oPresses != null? oPresses + 1 : DEFAULT_CLICKS;
    	pressesAfterMap.put(lastChars, presses);
    	return presses;
    }
    
    public void load(InputStream stream) throws IOException {
	    BufferedReader r = new BufferedReader(new InputStreamReader(stream));
	    String line;
	    while ((line = r.readLine()) != null) {
            Iterable<String> split = Helper.split(line, ' ');
            Iterator<String> it = split.iterator();
            // Fields are taken in order as character, tail and count; any that the line lacks stay
            // null.
            String sChar = null, sLastChars = null, sClicks = null;
            if (it.hasNext())
                sChar = it.next();
            if (it.hasNext())
                sLastChars = it.next();
            if (it.hasNext())
                sClicks = it.next();

            // A line is skipped unless it has a character and an all-digit count; a missing tail
            // becomes "" through canonical. A digit string too large for a long makes parseLong
            // throw and ends the load.
            if (!TextUtils.isEmpty(sChar) && !TextUtils.isEmpty(sClicks) && TextUtils.isDigitsOnly(sClicks)) {
	    		// Only the first character of the first field is kept.
	    		Character character = canonical(sChar.charAt(0));
                String lastChars = canonical(sLastChars);
	    		Long clicks = Long.parseLong(sClicks);
	    		TreeMap<String, Long> pressesAfterMap = table.get(character);
                if (pressesAfterMap == null) {
                    pressesAfterMap = new TreeMap<String, Long>(String.CASE_INSENSITIVE_ORDER);
                    table.put(character, pressesAfterMap);
                }

	    		// A later line for the same pair overwrites the earlier one.
	    		pressesAfterMap.put(lastChars, clicks);
	    	}
	    }
	}

    public void save(OutputStream stream) throws IOException {
    	// Uses the platform default charset and flushes at the end, but leaves the stream open for
    	// the caller to close.
    	BufferedWriter w = new BufferedWriter(new OutputStreamWriter(stream));
    	for (Map.Entry<Character, TreeMap<String, Long>> entry: table.entrySet()) {
    		for (Map.Entry<String, Long> wordEntry: entry.getValue().entrySet()) {
    	    	w.write(entry.getKey().toString());
    	    	w.write(' ');
    	    	// Tails are written lowercased with the configured locale, matching their
    	    	// case-insensitive lookup when loaded back.
    	    	w.write(wordEntry.getKey().toLowerCase(mLocale));
    	    	w.write(' ');
    	    	w.write(wordEntry.getValue().toString());
    	    	w.write('\n');
    		}
    	}
    	w.flush();
    }
    
    private static char canonical(char c) {
    	return Character.toLowerCase(c);
    }

    /** Returns the part of the text after its last word separator. */
    private String canonical(String lastChars) {
        String s;
        // A null tail maps to the empty key.
        if (lastChars == null)
            s = "";
        else {
            int separatorIndex = Helper.lastIndexOfAny(lastChars, mWordSeparators);
            // If the separator index for "hello wor" is 5, the tail kept is "wor"; text with no
            // separator is kept whole.
            s = separatorIndex >= 0?
                    lastChars.substring(separatorIndex + 1)
                    : lastChars;
        }
        return s;
    }

    public void setWordSeparators(String mWordSeparators) {
        this.mWordSeparators = mWordSeparators;
    }

    public void setLocale(Locale locale) {
        mLocale = locale;
    }
}
