/*
 * Settings entry that shows a banner from the Google ads SDK instead of a normal preference row.
 * init reads the loadAdOnCreate flag once, at construction. onCreateView inflates the layout,
 * finds the AdView and, if the flag is set, requests an ad built by AdRequestManager. loadAd can
 * be called later to request an ad by hand.
 */
package ru.rl.android.spkey.pref;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.adsupport.AdRequestManager;

public class AdmobPreference extends Preference {
  private boolean loadAdOnCreate = true;
  private AdView ad;

  public AdmobPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public AdmobPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdmobPreference, 0, 0);
    try {
      // The field initializer (true) is the default when the XML leaves the attribute out.
      loadAdOnCreate = arr.getBoolean(R.styleable.AdmobPreference_loadAdOnCreate, loadAdOnCreate);
    } finally {
      // The TypedArray is recycled even if reading throws.
      arr.recycle();
    }
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.admob_preference, null);

    // the layout root may itself be the ad view
    if (view instanceof AdView) {
      ad = (AdView) view;
    } else {
      ad = (AdView) view.findViewById(R.id.ad);
    }

    // load Ad
    if (ad != null && loadAdOnCreate) {
      loadAd();
    }

    return view;
  }

  public void loadAd() {
    // ad stays null until onCreateView has run, or when the layout has no ad view, so nothing is
    // loaded then.
    if (ad != null) {
      ad.loadAd(AdRequestManager.createAdRequest(getContext()));
    }
  }
}
