package ru.rl.android.spkey.adsupport;

import android.content.Context;

import com.google.ads.AdRequest;

/**
 * Performs building of AdRequest.
 * 
 */
public class AdRequestManager {
    // turns on test ad mode for your devices
    private static final boolean TEST_AD_MODE = true;
    

    /**
     * Builds AdRequest object.
     * @param context context
     * @return AdRequest object
     */
    public static AdRequest createAdRequest(Context context) {
        // building request
        AdRequest adRequest = new AdRequest();

        // When the flag is set, the emulator and the running device are registered as test
        // devices, so every request built here asks for test ads.
        if(TEST_AD_MODE) {
            // adds test devices for display test ads

            // Emulator
            adRequest.addTestDevice(AdRequest.TEST_EMULATOR);

            String deviceId = DeviceIdGetter.getDeviceId(context);

            // current device
            adRequest.addTestDevice(deviceId);
        }

        return adRequest;
    }
}
