/*
 * Stand-in for the Google AdMob SDK (com.google.ads), written for this project: no ad server
 * exists here, so a load reports through the listener, on the main looper, that no ad is
 * available. Nothing ever reports a click.
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode { NO_FILL }

	private final Set<String> testDevices = new HashSet<String>();

	public AdRequest addTestDevice(String device) {
		testDevices.add(device);
		return this;
	}
}
