/*
 * Walks the owner's string token by token, with _next as the start index of the next token. next
 * returns text up to the following delimiter; remove cuts the last token and its delimiter out of
 * the shared string and rewinds _next. A trailing delimiter yields no final empty token.
 */
package ru.rl.android.spkey.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

class SplitIterator implements Iterator<String> {
    private static final int delimiterLength = 1;
    final SplitIterable owner;

    SplitIterator(SplitIterable owner, char delimiter) {
        this.owner = owner;
        this.delimiter = delimiter;
        this._next = 0;
    }

    @Override
    public void remove() {
        // Fails before any next(), and right after removing a first token, since both leave _next
        // at 0.
        if (this._next <= 0) {
            throw new NoSuchElementException();
        }
        int i = this.owner._str.substring(0, this._next - delimiterLength).lastIndexOf(this.delimiter);
        if (i < 0) {
            // e.g. removing "c" from "a,b,c" leaves "a,b,", which still yields a and b.
            this.owner._str = this.owner._str.substring(Math.min(this._next, this.owner._str.length()));
            this._next = 0;
        } else {
            this.owner._str = this.owner._str.substring(0, i + delimiterLength)
                    + this.owner._str.substring(Math.min(this._next, this.owner._str.length()));
            this._next = i + delimiterLength;
        }
    }

    @Override
    public String next() {
        int i = this.owner._str.indexOf(this.delimiter, this._next);
        if (i < 0) {
            i = this.owner._str.length();
        }
        final String ret = this.owner._str.substring(this._next, i);
        this._next = i + delimiterLength;
        return ret;
    }

    private final char delimiter;

    private int _next;

    @Override
    public boolean hasNext() {
        return this._next < this.owner._str.length();
    }

}
