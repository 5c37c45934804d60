/*
 * Dialog preference for picking an ARGB color with four seek bars and, optionally, a checkbox that
 * switches the color off. init reads the default color, a fixed alpha and the disableable and
 * displayBack flags from XML. onCreateDialogView splits the persisted int into channel fields and
 * seeds the bars. onProgressChanged and onCheckedChanged update the shared fields alpha, red,
 * green, blue, mCurrentValue and mEnabled. onDialogClosed persists only on a positive close,
 * storing 0 when the color is switched off.
 */
package ru.rl.android.spkey.pref;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.core.ColorHelper;
import ru.rl.android.spkey.core.log.Logger;

public class ColorPickerPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
  private static final int DEFAULT_ALPHA = 255;
  private static final int DEFAULT_CURRENT_VALUE = Color.BLACK;
  private static final String TEXT_VALUE_PREFIX = " #";
  private static final String TEXT_VALUE_SUFFIX = " ";
  private static final int DEFAULT_MAX_VALUE = 255;

  private int mCurrentValue;
  private int mDefaultValue;
  /**
   * Null unless the alpha attribute is present; when set, alpha is fixed to this value and the
   * alpha bar is hidden.
   */
  private Integer mDefaultAlpha;
  private TextView mValueText;
  private boolean mEnabled;
  private CheckBox mEnabledCheckBox;
  /**
   * When true, a checkbox lets the user switch the color off.
   */
  private boolean mDisableable = false;
  /**
   * True paints the picked color as the preview background; false uses it as the text color.
   */
  private boolean mDisplayBack;
  private View colorLayout;
  /**
   * Channel values in 0..255 edited by the bars; mCurrentValue is rebuilt from them on each
   * change.
   */
  private int alpha;
  private int red;
  private int green;
  private int blue;
  private SeekBar mAlphaSeekBar;
  private SeekBar mRedSeekBar;
  private SeekBar mGreenSeekBar;
  private SeekBar mBlueSeekBar;

  public ColorPickerPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ColorPickerPreference, 0, 0);
    try {
      mDefaultValue = typeArray.getColor(R.styleable.ColorPickerPreference_android_defaultValue, DEFAULT_CURRENT_VALUE);
      // hasValue separates an absent attribute (null, so alpha stays editable) from one that is
      // set.
      mDefaultAlpha = typeArray.hasValue(R.styleable.ColorPickerPreference_alpha)
          ? typeArray.getColor(R.styleable.ColorPickerPreference_alpha, DEFAULT_ALPHA) : null;
      mDisableable = typeArray.getBoolean(R.styleable.ColorPickerPreference_disableable, false);
      mDisplayBack = typeArray.getBoolean(R.styleable.ColorPickerPreference_displayBack, false);
    } catch (Exception ex) {
      // A failure is logged, and fields not yet read keep their Java defaults.
      Logger.error(ex, ex);
    } finally {
      typeArray.recycle();
    }

  }

  @Override
  protected View onCreateDialogView() {
    // load current parameters
    mCurrentValue = getPersistedInt(mDefaultValue);
    // A stored 0, which is also how a disabled color is saved, is treated as unset and replaced by
    // the default color.
    if (mCurrentValue == 0) {
      mCurrentValue = mDefaultValue;
    }
    // If the picker is not disableable it is always enabled; otherwise a stored 0 means disabled.
    mEnabled = !mDisableable || getPersistedInt(0) != 0;

    red = Color.red(mCurrentValue);
    blue = Color.blue(mCurrentValue);
    green = Color.green(mCurrentValue);

    // create view
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.color_picker, null);

    // colors layout
    colorLayout = view.findViewById(R.id.colors_layout);

    // initialize seek bars
    mRedSeekBar = (SeekBar) view.findViewById(R.id.red_seek_bar);
    mRedSeekBar.setMax(DEFAULT_MAX_VALUE);
    // Each bar gets its progress before its listener is attached, so onProgressChanged cannot run
    // before mValueText is assigned.
    mRedSeekBar.setProgress(red);
    mRedSeekBar.setOnSeekBarChangeListener(this);

    mBlueSeekBar = (SeekBar) view.findViewById(R.id.blue_seek_bar);
    mBlueSeekBar.setMax(DEFAULT_MAX_VALUE);
    mBlueSeekBar.setProgress(blue);
    mBlueSeekBar.setOnSeekBarChangeListener(this);

    mGreenSeekBar = (SeekBar) view.findViewById(R.id.green_seek_bar);
    mGreenSeekBar.setMax(DEFAULT_MAX_VALUE);
    mGreenSeekBar.setProgress(green);
    mGreenSeekBar.setOnSeekBarChangeListener(this);

    mAlphaSeekBar = (SeekBar) view.findViewById(R.id.alpha_seek_bar);
    if (mDefaultAlpha == null) {
      // Without a fixed alpha the bar starts from the stored alpha, e.g. 0x80FF0000 gives 128.
      alpha = Color.alpha(mCurrentValue);
    } else {
      view.findViewById(R.id.alpha_layout).setVisibility(View.GONE);
      alpha = mDefaultAlpha;
      // A fixed alpha overrides the stored one, e.g. alpha 255 with stored 0xFF112233 keeps
      // 0xFF112233, while stored 0x40112233 becomes 0xFF112233.
      mCurrentValue = Color.argb(alpha, red, green, blue);
    }
    mAlphaSeekBar.setMax(DEFAULT_MAX_VALUE);
    mAlphaSeekBar.setProgress(alpha);
    mAlphaSeekBar.setOnSeekBarChangeListener(this);

    mValueText = (TextView) view.findViewById(R.id.current_value);
    setValueText();

    mEnabledCheckBox = (CheckBox) view.findViewById(R.id.enabled_check_box);
    mEnabledCheckBox.setChecked(mEnabled);
    mEnabledCheckBox.setOnCheckedChangeListener(this);
    if (!mDisableable) {
      view.findViewById(R.id.enabled_layout).setVisibility(View.GONE);
    }
    updateLayout();

    return view;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      if (shouldPersist()) {
        // A disabled color is saved as 0, which the next dialog reads back as disabled.
        persistInt(mEnabled ? mCurrentValue : 0);
      }
      notifyChanged();
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
    // Dispatch is by view id, so one listener serves all four bars.
    switch (seekBar.getId()) {
      case R.id.red_seek_bar:
        red = value;
        break;
      case R.id.green_seek_bar:
        green = value;
        break;
      case R.id.blue_seek_bar:
        blue = value;
        break;
      case R.id.alpha_seek_bar:
        alpha = value;
        break;
    }

    // Recomposed from all four channels, e.g. alpha 255, red 16, green 32, blue 48 gives
    // 0xFF102030.
    mCurrentValue = Color.argb(alpha, red, green, blue);
    setValueText();
  }

  private void setValueText() {
    int color = Color.argb(alpha, red, green, blue);
    // The contrasting black or white keeps the preview readable whether the picked color is used
    // for the text or the background.
    int altColor = (ColorHelper.isDark(color)) ? Color.WHITE : Color.BLACK;
    if (mDisplayBack) {
      mValueText.setTextColor(altColor);
      mValueText.setBackgroundColor(color);
    } else {
      mValueText.setTextColor(color);
      mValueText.setBackgroundColor(altColor);
    }
    mValueText.setText(TEXT_VALUE_PREFIX + getHexColor() + TEXT_VALUE_SUFFIX);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }

  private String getHexColor() {
    // toHexString drops leading zeros, so 0x00102030 shows as 102030.
    return Integer.toHexString(mCurrentValue);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    mEnabled = mEnabledCheckBox.isChecked();
    updateLayout();
  }

  private void updateLayout() {
    // Only the visibility changes; the channel fields are kept, so enabling again shows the last
    // edited color.
    colorLayout.setVisibility(mEnabled ? View.VISIBLE : View.GONE);
  }
}
