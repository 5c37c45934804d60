/*
 * Callback interface whose single themeChange method takes no arguments and returns nothing.
 */
package ru.rl.android.spkey.li;

public interface ThemeChangeListener {
    public void themeChange();
}
