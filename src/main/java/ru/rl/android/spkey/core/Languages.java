/*
 * Declares no members; LanguageManager implements it as a marker type.
 */
package ru.rl.android.spkey.core;

public interface Languages {
}
