/*
 * Empty deprecated abstract class with no members.
 */
package ru.rl.android.spkey.adsupport.actions;

@Deprecated
public abstract class ThirtyDaysAdAction {
}
