/*
 * Ad listener base whose callbacks do nothing except log the error code when an ad fails to load.
 * Subclasses override only the callbacks they need, and two public string constants are also
 * exposed.
 */
package ru.rl.android.spkey.li;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

import ru.rl.android.spkey.core.log.Logger;

public abstract class AdAdapter implements AdListener {
  public static final String DISABLE_SETTING = "__SHOW_BANNER__";
  public static final String ENABLE_SETTING = "__HIDE_BANNER__";

  @Override
  public void onReceiveAd(Ad ad) {
  }

  @Override
  public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
    // Logging is the only action; no new request is made from here.
    Logger.error("failed to receive ad (" + errorCode + ")");
  }

  @Override
  public void onPresentScreen(Ad ad) {
  }

  @Override
  public void onDismissScreen(Ad ad) {
  }

  @Override
  public void onLeaveApplication(Ad ad) {
  }

}
