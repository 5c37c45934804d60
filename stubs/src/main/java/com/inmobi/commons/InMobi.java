/*
 * Stand-in for the InMobi SDK (com.inmobi), written for this project: no ad server exists here,
 * so a load reports through the listener, on the main looper, that no ad is available. Nothing
 * ever reports a click or a dismissal.
 */
package com.inmobi.commons;

import android.app.Activity;

public class InMobi {
	public enum LOG_LEVEL { NONE }

	/**
	 * Does nothing, unlike the SDK's setup.
	 */
	public static void initialize(Activity activity, String propertyId) {
	}

	public static void setLogLevel(LOG_LEVEL level) {
	}
}
