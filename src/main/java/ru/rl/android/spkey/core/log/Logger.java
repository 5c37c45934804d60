/*
 * Wraps android.util.Log so that every message goes out under one fixed tag, with each level gated
 * by a compile-time flag. Verbose, debug and info share the debug flag; warn, error and wtf each
 * have their own. The overloads take one of four inputs: a plain message; a message plus a
 * throwable; a throwable whose message becomes the text, plus a second throwable for the stack
 * trace; or, for info and warn only, an object whose class name prefixes the message.
 */
package ru.rl.android.spkey.core.log;

import android.util.Log;

public class Logger {

    private static final String TAG_NAME = "KeyZag";

    /**
     * All four flags are the constant true, so every call reaches Log. Setting one to false would
     * drop the matching levels entirely.
     */
    private static final boolean isDebugEnabled = true;
    private static final boolean isWarnEnabled = true;
    private static final boolean isErrorEnabled = true;
    private static final boolean isWtfEnabled = true;

    public static void verbose(String msg) {
        if (isDebugEnabled) {
            Log.v(TAG_NAME, msg);
        }
    }

    public static void debug(String msg) {
        if (isDebugEnabled) {
            Log.d(TAG_NAME, msg);
        }
    }

    public static void info(String msg) {
        if (isDebugEnabled) {
            Log.i(TAG_NAME, msg);
        }
    }

    /**
     * A non-null path adds its runtime class name, so a ThemeChangeHandler instance gives
     * "ru.rl.android.spkey.handlers.ThemeChangeHandler: msg". With a null path the message is
     * logged unchanged.
     */
    public static void info(Object path, String msg) {
        if (isDebugEnabled) {
            if (path != null) {
                msg = path.getClass().getName() + ": " + msg;
            }
            Log.i(TAG_NAME, msg);
        }
    }

    public static void warn(String msg) {
        if (isWarnEnabled) {
            Log.w(TAG_NAME, msg);
        }
    }

    public static void warn(Object path, String msg) {
        if (isWarnEnabled) {
            if (path != null) {
                msg = path.getClass().getName() + ": " + msg;
            }
            Log.w(TAG_NAME, msg);
        }
    }

    public static void error(String msg) {
        if (isErrorEnabled) {
            Log.e(TAG_NAME, msg);
        }
    }

    public static void verbose(String msg, Throwable tr) {
        if (isDebugEnabled) {
            Log.v(TAG_NAME, msg, tr);
        }
    }

    public static void debug(String msg, Throwable tr) {
        if (isDebugEnabled) {
            Log.d(TAG_NAME, msg, tr);
        }
    }

    public static void info(String msg, Throwable tr) {
        if (isDebugEnabled) {
            Log.i(TAG_NAME, msg, tr);
        }
    }

    public static void warn(String msg, Throwable tr) {
        if (isWarnEnabled) {
            Log.w(TAG_NAME, msg, tr);
        }
    }

    public static void error(String msg, Throwable tr) {
        if (isErrorEnabled) {
            Log.e(TAG_NAME, msg, tr);
        }
    }

    /**
     * The text comes from ex and the stack trace from tr, which may be two different throwables or
     * the same one.
     */
    public static void verbose(Throwable ex, Throwable tr) {
        if (isDebugEnabled) {
            String msg = getErrorMessage(ex);
            Log.v(TAG_NAME, msg, tr);
        }
    }

    public static void debug(Throwable ex, Throwable tr) {
        if (isDebugEnabled) {
            String msg = getErrorMessage(ex);
            Log.d(TAG_NAME, msg, tr);
        }
    }

    public static void info(Throwable ex, Throwable tr) {
        if (isDebugEnabled) {
            String msg = getErrorMessage(ex);
            Log.i(TAG_NAME, msg, tr);
        }
    }

    public static void warn(Throwable ex, Throwable tr) {
        if (isWarnEnabled) {
            String msg = getErrorMessage(ex);
            Log.w(TAG_NAME, msg, tr);
        }
    }

    public static void error(Throwable ex, Throwable tr) {
        if (isErrorEnabled) {
            String msg = getErrorMessage(ex);
            Log.e(TAG_NAME, msg, tr);
        }
    }

    private static final String EMPTY_ERROR = "Empty error";
    /**
     * Returns the message of ex, or EMPTY_ERROR when ex is null or has no message, so the Log
     * calls never get a null text from this path.
     */
    private static String getErrorMessage(Throwable ex) {
        return (ex != null) && (ex.getMessage() != null) ? ex.getMessage() : EMPTY_ERROR;
    }

    public static void wtf(String msg) {
        if (isWtfEnabled) {
            Log.wtf(TAG_NAME, msg);
        }
    }

    public static void wtf(String msg, Throwable tr) {
        if (isWtfEnabled) {
            Log.wtf(TAG_NAME, msg, tr);
        }
    }

    public static void wtf(Throwable ex, Throwable tr) {
        if (isWtfEnabled) {
            String msg = getErrorMessage(ex);
            Log.wtf(TAG_NAME, msg, tr);
        }
    }

}
