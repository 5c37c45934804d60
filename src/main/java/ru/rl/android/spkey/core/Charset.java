/*
 * Contract for a character set that exposes a numeric id and a display name.
 */
package ru.rl.android.spkey.core;

public interface Charset {
	int getId();
	String getName();
}
