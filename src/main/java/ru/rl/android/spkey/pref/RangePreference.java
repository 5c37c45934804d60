/*
 * Dialog preference for an integer between mMinValue and mMaxValue, edited with a seek bar and
 * one-step less and more buttons. init reads the bounds, default, prefix and suffix from XML.
 * onCreateDialogView loads the stored value, falling back when it was saved as a string or float,
 * and builds the controls. Every edit changes mCurrentValue and calls coordinateControls to bring
 * the label, bar and buttons into line. onDialogClosed writes an int only on a positive close.
 */
package ru.rl.android.spkey.pref;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.core.log.Logger;

public class RangePreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
  private static final int DEFAULT_MIN_VALUE = 0;
  private static final int DEFAULT_MAX_VALUE = 100;
  private static final int DEFAULT_VALUE = 0;

  private int mMinValue;
  private int mMaxValue;
  private int mDefaultValue;
  private int mCurrentValue;
  private String mPrefix = null;
  private String mSuffix = null;

  private Button mLessButton;
  private Button mMoreButton;
  private SeekBar mSeekBar;
  private TextView mTextView;

  public RangePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public RangePreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  public int getMinValue() {
    return mMinValue;
  }

  /**
   * The setters only store the field; the default is clamped against the bounds in init alone.
   */
  public void setMinValue(int minValue) {
    this.mMinValue = minValue;
  }

  public int getMaxValue() {
    return mMaxValue;
  }

  public void setMaxValue(int maxValue) {
    this.mMaxValue = maxValue;
  }

  public int getDefaultValue() {
    return mDefaultValue;
  }

  public void setDefaultValue(int defaultValue) {
    this.mDefaultValue = defaultValue;
  }

  public String getPrefix() {
    return mPrefix;
  }

  public void setPrefix(String prefix) {
    this.mPrefix = prefix;
  }

  public String getSuffix() {
    return mSuffix;
  }

  public void setSuffix(String suffix) {
    this.mSuffix = suffix;
  }

  private void init(Context context, AttributeSet attrs) {
    TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RangePreference, 0, 0);
    try {
      setMinValue(typeArray.getInteger(R.styleable.RangePreference_minValue, DEFAULT_MIN_VALUE));
      setMaxValue(typeArray.getInteger(R.styleable.RangePreference_maxValue, DEFAULT_MAX_VALUE));

      mDefaultValue = typeArray.getInteger(R.styleable.RangePreference_android_defaultValue, DEFAULT_VALUE);
      // The default is clamped into the bounds, e.g. min 10, max 50, default 0 becomes 10.
      if (mDefaultValue < mMinValue) {
        mDefaultValue = mMinValue;
      } else if (mDefaultValue > mMaxValue) {
        mDefaultValue = mMaxValue;
      }

      setPrefix(typeArray.getString(R.styleable.RangePreference_prefix));
      setSuffix(typeArray.getString(R.styleable.RangePreference_suffix));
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
      // getPersistedInt throws ClassCastException when the key holds a value of another type.
      mCurrentValue = getPersistedInt(mDefaultValue);
    } catch (ClassCastException ex) {
      failed = true;
    }
    // the value may have been persisted as a string or a float
    if (failed) {
      try {
        String sValue = getPersistedString(null);
        // An empty or missing string gives the default; Integer.parseInt throws
        // NumberFormatException on non-numeric text, and that is not caught here.
        mCurrentValue = TextUtils.isEmpty(sValue) ? mDefaultValue : Integer.parseInt(sValue);
      } catch (ClassCastException e) {
        // A float is truncated toward zero, e.g. 12.9 becomes 12.
        mCurrentValue = (int) getPersistedFloat(mDefaultValue);
      }
    }

    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.range_preference, null);

    mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
    // Progress is an offset from the minimum, e.g. a range of 10..50 gives a bar of 0..40.
    mSeekBar.setMax(mMaxValue - mMinValue);
    mSeekBar.setOnSeekBarChangeListener(this);

    mLessButton = (Button) view.findViewById(R.id.lessButton);
    mLessButton.setOnClickListener(this);
    mMoreButton = (Button) view.findViewById(R.id.moreButton);
    mMoreButton.setOnClickListener(this);

    mTextView = (TextView) view.findViewById(R.id.textView);

    // If setProgress changes the bar, it calls onProgressChanged, which recomputes mCurrentValue
    // from the clamped progress.
    coordinateControls();

    return view;
  }

  /**
   * The null checks let this run safely before the dialog view exists.
   */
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
      mSeekBar.setProgress(mCurrentValue - mMinValue);
    }

    if (mLessButton != null) {
      // Each button is disabled at its bound, so a single step cannot leave the range.
      mLessButton.setEnabled(mCurrentValue > mMinValue);
    }

    if (mMoreButton != null) {
      mMoreButton.setEnabled(mCurrentValue < mMaxValue);
    }
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    if (positiveResult) {
      if (shouldPersist()) {
        try {
          // persistInt reads the old value to compare and throws if the key has another type. A
          // string entry is removed by writing null, then the int is written again.
          persistInt(mCurrentValue);
        } catch (ClassCastException ex) {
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
      // Progress is mapped back to a value, e.g. progress 15 with min 10 gives 25.
      mCurrentValue = mMinValue + progress;
      coordinateControls();
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onClick(View v) {
    if (v == mLessButton) {
      if (mCurrentValue > mMinValue) {
        mCurrentValue--;
        coordinateControls();
      }
    } else if (v == mMoreButton) {
      if (mCurrentValue < mMaxValue) {
        mCurrentValue++;
        coordinateControls();
      }
    }
  }
}
