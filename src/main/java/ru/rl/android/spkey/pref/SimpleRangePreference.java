/*
 * Range preference with only a seek bar and a label, which also supports a reversed bar. init
 * reads the same attributes as RangePreference; if min exceeds max it swaps them and sets
 * mInverse. Values therefore stay in normal order while the bar runs from max down to min.
 * Loading, label padding and persisting follow the same steps as RangePreference, with the bar
 * offset mirrored when inverted.
 */
package ru.rl.android.spkey.pref;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.core.log.Logger;

public class SimpleRangePreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
  private static final int DEFAULT_MIN_VALUE = 0;
  private static final int DEFAULT_MAX_VALUE = 100;
  private static final int DEFAULT_VALUE = 0;

  private int mMinValue;
  private int mMaxValue;
  private int mDefaultValue;
  private int mCurrentValue;
  private String mPrefix = null;
  private String mSuffix = null;

  private TextView mTextView;
  private SeekBar mSeekBar;

  private boolean mInverse = false;

  public SimpleRangePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public SimpleRangePreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    // Reuses RangePreference's styleable, so both classes accept the same XML attributes.
    TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RangePreference, 0, 0);
    try {
      mMinValue = typeArray.getInteger(R.styleable.RangePreference_minValue, DEFAULT_MIN_VALUE);
      mMaxValue = typeArray.getInteger(R.styleable.RangePreference_maxValue, DEFAULT_MAX_VALUE);
      // swapped bounds mean the seek bar runs in reverse
      if (mMinValue > mMaxValue) {
        // Example: minValue 100 and maxValue 0 become min 0 and max 100, with mInverse true.
        int temp = mMinValue;
        mMinValue = mMaxValue;
        mMaxValue = temp;
        mInverse = true;
      } else {
        mInverse = false;
      }

      mDefaultValue = typeArray.getInteger(R.styleable.RangePreference_android_defaultValue, DEFAULT_VALUE);
      // The clamp runs after the swap, so the default always lies inside the normalized range.
      if (mDefaultValue < mMinValue) {
        mDefaultValue = mMinValue;
      } else if (mDefaultValue > mMaxValue) {
        mDefaultValue = mMaxValue;
      }

      mPrefix = typeArray.getString(R.styleable.RangePreference_prefix);
      mSuffix = typeArray.getString(R.styleable.RangePreference_suffix);
    } catch (Exception ex) {
      Logger.error(ex, ex);
    } finally {
      typeArray.recycle();
    }
  }

  @Override
  protected View onCreateDialogView() {
    boolean failed = false;
    try {
      // If the key holds another type, the value is read as a string and then as a float instead.
      mCurrentValue = getPersistedInt(mDefaultValue);
    } catch (ClassCastException ex) {
      failed = true;
    }
    // the value may have been persisted as a string or a float
    if (failed) {
      try {
        String sValue = getPersistedString(null);
        mCurrentValue = TextUtils.isEmpty(sValue) ? mDefaultValue : Integer.parseInt(sValue);
      } catch (ClassCastException e) {
        // A float is truncated toward zero.
        mCurrentValue = (int) getPersistedFloat(mDefaultValue);
      }
    }

    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.simple_range_preference, null);

    mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
    // The bar length is the span of the range, whichever way the bar runs.
    mSeekBar.setMax(mMaxValue - mMinValue);
    mSeekBar.setOnSeekBarChangeListener(this);

    mTextView = (TextView) view.findViewById(R.id.textView);

    coordinateControls();

    return view;
  }

  private void coordinateControls() {
    if (mTextView != null) {
      StringBuffer sb = new StringBuffer();
      // pad the value to the width of the widest bound
      int maxLen = Math.max(String.valueOf(mMaxValue).length(), String.valueOf(mMinValue).length());
      for (int i = String.valueOf(mCurrentValue).length(); i < maxLen; i++) {
        sb.append(' ');
      }
      if (mPrefix != null) {
        sb.append(mPrefix);
      }
      sb.append(mCurrentValue);
      if (mSuffix != null) {
        sb.append(mSuffix);
      }
      mTextView.setText(sb);
    }

    if (mSeekBar != null) {
      if (!mInverse) {
        mSeekBar.setProgress(mCurrentValue - mMinValue);
      } else {
        // Inverted mapping, e.g. value 30 in 0..100 gives progress 70, so the bar starts at the
        // maximum.
        mSeekBar.setProgress(mMaxValue - mCurrentValue);
      }
    }

  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      if (shouldPersist()) {
        try {
          persistInt(mCurrentValue);
        } catch (ClassCastException ex) {
          // If the key holds a string, writing null removes it so the int can be stored.
          persistString(null);
          persistInt(mCurrentValue);
        }
      }
      notifyChanged();
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (seekBar == mSeekBar) {
      if (!mInverse) {
        mCurrentValue = mMinValue + progress;
      } else {
        // Reverses the coordinateControls mapping, e.g. progress 70 in 0..100 gives 100 - 70 = 30.
        mCurrentValue = mMaxValue - progress;
      }
      coordinateControls();
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }
}
