/*
 * Reads ANDROID_ID from secure settings, hashes its UTF-8 bytes with MD5 and turns the 16-byte
 * digest into 32 upper-case hex digits. If anything fails, it logs the error and returns the raw
 * id instead.
 */
package ru.rl.android.spkey.adsupport;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

import ru.rl.android.spkey.core.log.Logger;

/**
 * Gives the id under which ad SDKs know this device as a test device: the MD5 of ANDROID_ID in
 * upper-case hex.
 */
public class DeviceIdGetter {

    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null id is hashed as an empty string, so some result is always returned.
        if (androidId == null) {
            androidId = "";
        }
        try {
            StringBuilder id = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(androidId.getBytes("UTF-8"))) {
                // A Byte argument is formatted as an unsigned 8-bit value, so -1 prints as FF and
                // every byte gives exactly two digits.
                id.append(String.format("%02X", b));
            }
            return id.toString();
        } catch (Exception ex) {
            Logger.error(ex, ex);
            return androidId;
        }
    }
}
