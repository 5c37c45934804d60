/*
 * Stand-in for the Google AdMob SDK (com.google.ads), written for this project: no ad server
 * exists here, so a load reports through the listener, on the main looper, that no ad is
 * available. Nothing ever reports a click.
 */
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode { NO_FILL }

	/** No ad server exists, so test devices change nothing. */
	public AdRequest addTestDevice(String device) {
		return this;
	}
}
