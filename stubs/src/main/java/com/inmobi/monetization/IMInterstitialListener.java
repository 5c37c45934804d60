/*
 * Stand-in for the InMobi SDK (com.inmobi), written for this project: no ad server exists here,
 * so a load reports through the listener, on the main looper, that no ad is available. Nothing
 * ever reports a click or a dismissal.
 */
package com.inmobi.monetization;

import java.util.Map;

public interface IMInterstitialListener {
	void onShowInterstitialScreen(IMInterstitial ad);

	void onLeaveApplication(IMInterstitial ad);

	void onDismissInterstitialScreen(IMInterstitial ad);

	void onInterstitialLoaded(IMInterstitial ad);

	void onInterstitialFailed(IMInterstitial ad, IMErrorCode errorCode);

	void onInterstitialInteraction(IMInterstitial ad, Map<String, String> params);
}
