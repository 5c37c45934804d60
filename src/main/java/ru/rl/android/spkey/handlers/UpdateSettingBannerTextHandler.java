/*
 * Singleton Handler that lets code post banner-text or trial-finished events through static
 * methods. The handler's looper thread then delivers them to one static listener. Messages that
 * arrive while no listener is set are dropped.
 */
package ru.rl.android.spkey.handlers;

import android.os.Handler;
import android.os.Message;

import ru.rl.android.spkey.li.UpdateSettingBannerTextListener;

public class UpdateSettingBannerTextHandler extends Handler {

    /**
     * These are the message codes; handleMessage ignores any other what value.
     */
    private static final int MSG_UPDATE_BANNER_TEXT = 1;
    private static final int MSG_TRIAL_FINISHED = 2;

    /**
     * Like any Handler built with no arguments, it binds to the Looper of the thread that
     * initialises the class.
     */
    private static final UpdateSettingBannerTextHandler INSTANCE =
            new UpdateSettingBannerTextHandler();

    private UpdateSettingBannerTextListener listener;

    private UpdateSettingBannerTextHandler() {
        super();
    }

    public UpdateSettingBannerTextListener getListener() {
        return listener;
    }

    public static UpdateSettingBannerTextHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (listener != null) {
            switch (msg.what) {
                case MSG_UPDATE_BANNER_TEXT:
                    listener.updateBannerText();
                    break;
                case MSG_TRIAL_FINISHED:
                    listener.updateTrialFinished();
                    break;
            }
        }
    }

    /**
     * Posts the message asynchronously; the listener is read when the message is handled, not when
     * it is sent.
     */
    public static void sendUpdateBannerMessage() {
        INSTANCE.sendEmptyMessage(MSG_UPDATE_BANNER_TEXT);
    }

    public static void sendTrialFinishedMessage() {
        INSTANCE.sendEmptyMessage(MSG_TRIAL_FINISHED);
    }

    public static void setListener(UpdateSettingBannerTextListener listener) {
        INSTANCE.listener = listener;
    }

    public static void clearListener() {
        INSTANCE.listener = null;
    }
}
