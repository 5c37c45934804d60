/*
 * Singleton Handler that turns each message it receives into a themeChange call on the registered
 * listener, when one is set.
 */
package ru.rl.android.spkey.handlers;

import android.os.Handler;
import android.os.Message;

import ru.rl.android.spkey.li.ThemeChangeListener;

public class ThemeChangeHandler extends Handler {

    /**
     * A Handler built with no arguments binds to the Looper of the thread that first initialises
     * this class, so that thread must have a Looper.
     */
    private static final ThemeChangeHandler INSTANCE = new ThemeChangeHandler();

    private ThemeChangeListener listener;

    private ThemeChangeHandler() {
        super();
    }

    public ThemeChangeListener getListener() {
        return listener;
    }

    public void setListener(ThemeChangeListener listener) {
        this.listener = listener;
    }

    public static ThemeChangeHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (listener != null) {
            listener.themeChange();
        }
    }
}
