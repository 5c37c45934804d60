/*
 * Acts as a single process-wide Handler: any message posted to it calls removeBannerFromSettings
 * on the current listener, and is dropped when no listener is set. Messages are handled on the
 * Looper of the thread that loaded the class.
 */
package ru.rl.android.spkey.handlers;

import android.os.Handler;
import android.os.Message;

import ru.rl.android.spkey.li.RemoveBannerFromSettingsListener;

public class RemoveBannerFromSettingsHandler extends Handler {

    /**
     * Created at class load and bound to the Looper of the loading thread, which must have one.
     */
    private static final RemoveBannerFromSettingsHandler INSTANCE = new RemoveBannerFromSettingsHandler();

    private RemoveBannerFromSettingsListener listener;

    private RemoveBannerFromSettingsHandler() {
        super();
    }

    /**
     * Only one listener is kept; a new one replaces the old, and null detaches it.
     */
    public void setListener(RemoveBannerFromSettingsListener listener) {
        this.listener = listener;
    }

    public static RemoveBannerFromSettingsHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (listener != null) {
            listener.removeBannerFromSettings();
        }
    }
}
