/*
 * Deprecated class that declares no fields or methods at all.
 */
package ru.rl.android.spkey.pref;

@Deprecated
public class TogglePreference {
}
