/*
 * Iterable over delimiter-separated tokens of a string; each iterator cuts tokens lazily from the
 * shared _str.
 */
package ru.rl.android.spkey.core;

import java.util.Iterator;

class SplitIterable implements Iterable<String> {

    private final char delimiter;

    /**
     * Rewritten by SplitIterator.remove, so iterators created later see the removals.
     */
    String _str;

    @Override
    public Iterator<String> iterator() {
        return new SplitIterator(this, this.delimiter);
    }

    SplitIterable(String str, char delimiter) {
        this.delimiter = delimiter;
        this._str = str;
    }

}
