/*
 * Callback interface whose single method takes no arguments and returns nothing.
 */
package ru.rl.android.spkey.li;

public interface RemoveBannerFromSettingsListener {
    public void removeBannerFromSettings();
}
