/*
 * Callback interface with two void, no-argument methods for implementers to supply.
 */
package ru.rl.android.spkey.li;

public interface UpdateSettingBannerTextListener {
    public void updateBannerText();

    public void updateTrialFinished();

}
