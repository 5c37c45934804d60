/*
 * Names four row kinds: header, value, checkable and selectable entries.
 */
package ru.rl.android.spkey.core;

public enum ListItemType {
	HEADER,
	VALUE,
	CHECKABLE,
	SELECTABLE
}
