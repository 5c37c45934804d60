package ru.rl.android.spkey.adsupport.actions;

import android.app.Activity;

import com.inmobi.commons.InMobi;

import ru.rl.android.spkey.core.log.Logger;

/**
 * InMobi App initializing.
 * Uses setLogLevel(InMobi.LOG_LEVEL.NONE) to disable the SDK logging.
 * 
 */
public class InMobiInitializer {

    /**
     * InMobi initialize.
     * 
     * @param activity Activity
     * @param inMobiPropertyId InMobiPropertyId - id from XML configuration
     */
    public static final void initialize(Activity activity, String inMobiPropertyId) {
        // Runs before every load. Any exception is logged and swallowed, so loading continues even
        // if initialization failed.
        try {
            // Make the call to Init the SDK
            InMobi.initialize(activity, inMobiPropertyId);

            // SDK logging is turned off again after each initialization.
            InMobi.setLogLevel(InMobi.LOG_LEVEL.NONE);
        } catch (Exception ex) {
            Logger.error(ex, ex);
        }
    }

}
