/*
 * Draws an on-screen keyboard on a SurfaceView and turns touches into key codes, text, flick
 * gestures, long presses and two-finger layout changes, all reported to an
 * OnKeyboardActionListener. Each touch runs through syncOnTouchEvent while holding drawSync. The
 * bounding box of all pointers drives changeLayout, the GestureDetector callbacks record a
 * swipeType, and otherwise getKeyIndices finds the touched key, which detectAndSendKey sends on
 * release. KeyboardHandler messages run the delayed preview, key repeat and repeated long press.
 * Redraws grow mDirtyRect and notify drawSync; DrawThread then wakes and drawDirtyRegion paints
 * that rectangle through onBufferDraw. While a popup mini keyboard is open, mMiniKeys replaces
 * mKeys for hit testing, previews and invalidation.
 */
package ru.rl.android.spkey.im;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ru.rl.android.spkey.AdWatchActivity;
import ru.rl.android.spkey.core.ColorHelper;
import ru.rl.android.spkey.core.Helper;
import ru.rl.android.spkey.core.PredictionFunction;
import ru.rl.android.spkey.core.Settings;
import ru.rl.android.spkey.core.log.Logger;
import ru.rl.android.spkey.im.box.KeyboardViewAdbox;
import ru.rl.android.spkey.im.box.KeyboardViewInfobox;
import ru.rl.android.spkey.im.internal.R;
import ru.rl.android.spkey.trial.Trial;

/**
 * A view that renders a virtual {@link Keyboard}. It handles rendering of keys and
 * detecting key presses and touch movements.
 */
public class KeyboardView extends SurfaceView implements View.OnClickListener, SurfaceHolder.Callback {

	public static enum Version {
		FREE, FULL;

		public static final Version Current = FULL;
	}

	/**
	 * Listener for virtual keyboard events.
	 */
	public interface OnKeyboardActionListener {

	    /**
	     * Called when the user presses a key. This is sent before the {@link #onKey} is called.
	     * For keys that repeat, this is only called once.
	     * @param primaryCode the unicode of the key being pressed. If the touch is not on a valid
	     * key, the value will be zero.
	     */
	    void onPress(int primaryCode);

	    /**
	     * Called when the user releases a key. This is sent after the {@link #onKey} is called.
	     * @param currentKey the code of the released key
	     */
	    void onRelease(int currentKey);

	    /**
	     * Send a key press to the listener.
	     * @param primaryCode this is the key that was pressed
	     * @param keyCodes the codes of the keys near the touch point, ordered by measure
	     */
	    void onKey(int primaryCode, int[] keyCodes);

	    /**
	     * Sends a sequence of characters to the listener.
	     * @param text the sequence of characters to be displayed.
	     */
	    void onText(CharSequence text);

	    /**
	     * Called when user performs a swipe right gesture.
	     */
	    void swipeRight();

	    /**
	     * Called when user performs a swipe left gesture.
	     */
	    void swipeLeft();

	    /**
	     * Called when user performs a swipe down gesture.
	     */
	    void swipeDown(int currentKey, int[] keyCodes);

	    /**
	     * Called when user performs a swipe up gesture.
	     */
	    void swipeUp();

	    /**
	     * The return value decides whether the long press repeats: true from longPressKey or
	     * doLongSwipe makes the handler post MSG_REPEAT_LONGPRESS, which fires MSG_LONGPRESS again
	     * after longpressTimeout.
	     */
	    boolean onLongPress(int primaryCode, int[] keyCodes);

	    /**
	     * Called with count 2 by drawKeys and getKeyIndices, and the result is passed to
	     * Key.getExprectation to weight keys.
	     */
	    String getLastChars(int count);

	    /**
	     * Called on the first call to changeLayout. Returning false keeps mChangedLayout false, so
	     * no layout deltas are sent for this touch.
	     */
	    boolean onStartUpdateLayout();

	    /**
	     * Receives size deltas (addWidth, addHeight) and centre deltas (moveX, moveY) in raw
	     * screen pixels for each multi-pointer move. Its return value is ignored here.
	     */
	    boolean updateLayout(float addWidth, float addHeight, float moveX, float moveY);

	    /**
	     * Called from a long press during a layout change whose summed movement stayed under
	     * mMoveThreshold. Returning true aborts the key and ends the layout change.
	     */
	    boolean toggleDockedState();

	    /**
	     * Called once by resetLayoutChanging when a layout change that the listener accepted ends,
	     * on release or cancel.
	     */
	    void onFinishUpdateLayout();

	    void switchKeyboard(short id);

	}

	/**
	 * Orders keys for drawKeys so that more expectable keys come first. Predictable pairs compare
	 * by descending getExprectation(lastChars): expectations 5 and 9 give 9 - 5 = 4 > 0, so the
	 * key with 9 sorts ahead. Null keys sort after non-null ones.
	 */
	private static class KeysComparator implements Comparator<Keyboard.Key> {

		/**
		 * Set by drawKeys just before each Arrays.sort, so expectations are computed for the
		 * characters typed most recently.
		 */
		String lastChars;

		@Override
		public int compare(Keyboard.Key o0, Keyboard.Key o1) {
			int result = 0;
			if (o0 == null)
				result = o1 == null ? 0 : 1;
			else if (o1 == null)
				result = -1;
			else {
				if (!o0.predictable())
					result = o1.predictable() ? 1 : 0;
				else if (o1.predictable()) {
					long e0 = o0.getExprectation(lastChars);
					long e1 = o1.getExprectation(lastChars);
					result = (int) (e1 - e0);
				}
			}
			return result;
		}
	}

	/**
	 * Runs delayed preview, repeat and long-press actions on the thread that owns the handler. The
	 * view is held through a WeakReference, so a message that is still pending after the view has
	 * been collected is dropped.
	 */
	private static final class KeyboardHandler extends Handler {

		private final WeakReference<KeyboardView> mViewReference;

        public KeyboardHandler(KeyboardView view) {
            mViewReference = new WeakReference<KeyboardView>(view);
        }

        @Override
		public void handleMessage(Message msg) {
        	KeyboardView keyboardView = mViewReference.get();
			if (keyboardView != null)
				handleMessage(msg, keyboardView);
		}

		private void handleMessage(Message msg, KeyboardView keyboardView) {
			switch (msg.what) {
            case MSG_SHOW_PREVIEW:
                keyboardView.showKey(msg.arg1);
                break;
            case MSG_REMOVE_PREVIEW:
                keyboardView.mPreviewText.setVisibility(INVISIBLE);
                break;
            // repeatKey always returns true, so the key keeps resending every REPEAT_INTERVAL ms
            // until removeMessages or a move to another key cancels MSG_REPEAT.
            case MSG_REPEAT:
                if (keyboardView.repeatKey()) {
                    Message repeat = Message.obtain(this, MSG_REPEAT);
                    sendMessageDelayed(repeat, REPEAT_INTERVAL);
                }
                break;
            case MSG_LONGPRESS: {
                boolean did = false;
                // During a two-finger layout change, a long press whose total movement stayed
                // below mMoveThreshold is taken as a request to toggle docking instead of a key
                // long press.
                if (keyboardView.mChangedLayout) {
					if (keyboardView.mChangedLayoutAmount < keyboardView.mMoveThreshold) {
						if (keyboardView.mKeyboardActionListener.toggleDockedState()) {
	                		keyboardView.mAbortKey = true;
	                		did = true;
	                		keyboardView.resetLayoutChanging();
						}
					}
				} else if (!keyboardView.wasSwipe) {
					// With the popup keys open, a long press sends the current key (mCurrentKey)
					// straight away and closes the popup; mAbortKey then stops the release from
					// sending it again.
					if (keyboardView.mMiniKeyboardOnScreen) {
						keyboardView.detectAndSendKey(keyboardView.mStartX, keyboardView.mStartY, keyboardView.mCurrentKeyTime);
                        keyboardView.dismissPopupKeyboard();
                        keyboardView.mAbortKey = true;
                        did = true;
                    } else {
						// Opening the key's popup takes priority; a plain long press is sent only
						// when the key has no popup keys, and it repeats only while the listener
						// keeps returning true.
						int index = msg.arg1;
                        boolean popupOpened = keyboardView.openPopupIfRequired(index);
						if (!popupOpened && keyboardView.longPressKey(index)) {
			                Message longPress = Message.obtain(this, MSG_REPEAT_LONGPRESS, msg.arg1, msg.arg2, msg.obj);
			                sendMessageDelayed(longPress, longpressTimeout);
						}
						did = true;
					}
				} else {
					// After a swipe, holding the finger repeats the swipe action, such as delete
					// for a left flick, through doLongSwipe.
					if (keyboardView.doLongSwipe()) {
						did = true;
		                Message longPress = Message.obtain(this, MSG_REPEAT_LONGPRESS, msg.arg1, msg.arg2, msg.obj);
		                sendMessageDelayed(longPress, longpressTimeout);
					}
				}
				if (did) {
					// The first long press vibrates, the repeated ones click
					if (msg.arg2 == 0)
						keyboardView.longpressEffect();
					else
						keyboardView.clickEffect();
				}
                break;
            }
            // Reposts MSG_LONGPRESS with arg2 increased by one. The first pass (arg2 0) vibrates
            // and every later pass clicks, so a 500 ms timeout gives a vibration at 500 ms and
            // clicks at about 1000, 1500 and so on.
            case MSG_REPEAT_LONGPRESS: {
                Message longPress = Message.obtain(this, MSG_LONGPRESS, msg.arg1, msg.arg2 + 1, msg.obj);
                sendMessage(longPress);
                break;
            }
            default:
            	break;
		}
		}
    }

	/**
	 * Gesture kinds kept in swipeType. onScroll sets them, and doSwipe on release and doLongSwipe
	 * on hold act on them; SWIPE_CANCEL means that no gesture is pending.
	 */
	private static final short FLICK_DOWN = 8;

	private static final short FLICK_UP = 7;

	private static final short FLICK_RIGHT = 6;

	private static final short FLICK_LEFT = 5;

	private static final short SWIPE_DOWN = 4;

	private static final short SWIPE_UP = 3;

	private static final short SWIPE_RIGHT = 2;

	private static final short SWIPE_LEFT = 1;

	private static final short SWIPE_CANCEL = 0;

	/**
	 * Share of alpha removed from the main keys while popup keys are shown: with alpha 255 the
	 * main keys are drawn at (int) (255 * 0.25) = 63.
	 */
	public static final float DefaultBackgroundDimAmount = 0.75f;

    /**
     * Listener for virtual keyboard events.
     */
    private OnKeyboardActionListener mKeyboardActionListener;

    /**
     * Size of the nearby-codes array that is passed to onKey and of mMeasures, which runs parallel
     * to it.
     */
    private static final int MAX_NEARBY_KEYS = 12;

	/** Keyboard instance, parent for {@link #mMiniKeyboard} */
	private Keyboard mKeyboard;

	/** Suppresses sending of the current key when the touch is released */
    private boolean mAbortKey;

    /** Whether proximity correction is enabled */
    private boolean mProximityCorrectOn;

    /**
     * Array snapshot of mKeyboard.getKeys() taken in setKeyboard. mCurrentKey, mLastKey,
     * mRepeatKeyIndex and the handler's arg1 are indices into it, or into mMiniKeys while the
     * popup is open.
     */
    private Keyboard.Key[] mKeys;

    /**
     * Reusable buffer in which drawKeys filters and sorts keys, so mKeys keeps its order. It is
     * only ever replaced by a larger array.
     */
    private Keyboard.Key[] mDrawKeys;

    /**
     * Reusable list in which openPopupIfRequired collects the popup keys that pass the emoticon
     * check.
     */
    private List<Keyboard.Key> clearList = new ArrayList<Keyboard.Key>();

	/**
	 * Built from mKeyboard and mPopupKey when the popup opens; set back to null by
	 * dismissPopupKeyboard.
	 */
	private Keyboard mMiniKeyboard;

	/**
	 * Keys of the mini keyboard after filtering. They are drawn over the dimmed main keys and
	 * hit-tested in their place.
	 */
	private Keyboard.Key[] mMiniKeys;

    /**
     * Chooses the active key array in every method that resolves an index, and makes onBufferDraw
     * dim the main keys.
     */
    private boolean mMiniKeyboardOnScreen;

    /** The key invalidated last; only this key is drawn when it covers the clip region */
    private Keyboard.Key mInvalidatedKey;

    /** The dirty region to redraw */
    private Rect mDirtyRect = new Rect();

	/** Current key showing alternative characters */
    private Keyboard.Key mPopupKey;

    private boolean mShowPreview = true;
    private boolean mShowTouchPoints = false;
    /**
     * Added to the touch Y before hit testing, both in syncOnTouchEvent and in the gesture onDown.
     */
    private int mVerticalCorrection;
    /**
     * Added to the preview popup's Y position in showKey.
     */
    private int mPreviewOffset;
    /**
     * Minimum preview height; showKey makes the popup at least twice the keyboard radius tall.
     */
    private int mPreviewHeight;

    /**
     * Text size used by showKey for labels longer than one character on keys with fewer than two
     * codes.
     */
    private int mKeyTextSize;
    private int mKeyTextColor;
    private int mShadowColor;
    private float mShadowRadius;
    private Drawable mKeyBackground;

    /**
     * View the preview popup is shown against. It defaults to this view and can be changed with
     * setPopupParent.
     */
    private View mPopupParent;
    private boolean mPreviewCentered = false;
    /** The index of the key sent last */
    private int mLastSentIndex;

    /** Center of all pointers on the last multi-pointer event */
    private float mLastRawX;
    private float mLastRawY;
    /** Extent of all pointers on the last multi-pointer event */
    private float mLastXDist;
    private float mLastYDist;

	private static final boolean DEBUG = true;

	/**
	 * Message kinds for KeyboardHandler: arg1 carries a key index, and for the long-press kinds
	 * arg2 counts repeats.
	 */
	private static final int MSG_SHOW_PREVIEW = 1;
    private static final int MSG_REMOVE_PREVIEW = 2;
    private static final int MSG_REPEAT = 3;
    private static final int MSG_LONGPRESS = 4;
    private static final int MSG_REPEAT_LONGPRESS = 5;

    /**
     * The preview appears 40 ms after a press and is hidden 60 ms after release, so quick taps
     * between keys do not flicker it.
     */
    private static final int DELAY_BEFORE_PREVIEW = 40;
    private static final int DELAY_AFTER_PREVIEW = 60;

    private static final int DEFAULT_LONGPRESS_TIMEOUT = 500;

    private static final int[] KEY_DELETE = { Keyboard.KEYCODE_DELETE };
    private static final int[] LONG_PRESSABLE_STATE_SET = { android.R.attr.state_long_pressable };

    private static final int REPEAT_INTERVAL = 50; // ~20 keys per second
    /**
     * Delay before a held repeatable key starts repeating; after that it repeats every
     * REPEAT_INTERVAL ms.
     */
    private static final int REPEAT_START_DELAY = 400;

    /**
     * Index value meaning that no key is under the touch. It is also passed as the code to
     * onRelease after text keys.
     */
    private static final int NOT_A_KEY = -1;

    private static final boolean MULTITAP_ENABLED = false;
    private static final int MULTITAP_INTERVAL = 800; // milliseconds

    /**
     * With a ratio of 1, the axis with the larger movement decides whether a scroll counts as
     * horizontal or vertical.
     */
    private static final float SWIPE_AXIS_RATIO = 1.0f;
	/**
	 * Fling velocity in pixels per second that classifies a fling by direction even when the
	 * displacement ratio does not.
	 */
	private static final int SWIPE_VELOCITY = 500;

    /**
     * Greatest alpha reduction, before scaling, that the least expectable keys get when
     * expectations are shown.
     */
    private static final int mTotalAlphaGradations = 128;

    /**
     * Static, so every instance shares it. It is reloaded from Settings in the constructor and in
     * setKeyboard, and is the delay both before the first long press and between repeated ones.
     */
    private static int longpressTimeout = 500;

    private final boolean allowLongpressInMiniKeyboard = false;

	private Paint mPaint;
    private Handler mHandler = new KeyboardHandler(this);
	private PopupWindow mPreviewPopup;
    private TextView mPreviewText;
    private int mPreviewTextSizeLarge;

    /**
     * Preview position relative to this view; the window offset is added when the popup is shown.
     */
    private int mPopupPreviewX;
    private int mPopupPreviewY;

    /**
     * View position in its window, read once at the first preview and reused for every later one.
     */
    private int[] mOffsetInWindow;
    /**
     * Index of the key the finger is on now, updated as the finger moves and chosen on release.
     */
    private int mCurrentKey = NOT_A_KEY;
    /**
     * Index of the key being auto-repeated, or NOT_A_KEY. While it is set, the release does not
     * send the key again.
     */
    private int mRepeatKeyIndex = NOT_A_KEY;
    /**
     * Index of the key that showPreview has drawn as pressed and is previewing.
     */
    private int mCurrentKeyIndex = NOT_A_KEY;
    /**
     * Previous key the finger left during this touch; swipeDown and the release rule prefer it
     * when set.
     */
    private int mLastKey;
	private float mBackgroundDimAmount = DefaultBackgroundDimAmount;
    /**
     * True once the gesture callbacks classify the movement as a flick. On release the gesture
     * runs in place of a key, and drawKeys shows a gesture label on the pressed key.
     */
    private boolean wasSwipe;
    /**
     * Latest gesture classification from onScroll; the last one recorded before release is the one
     * doSwipe performs.
     */
    private short swipeType;

    /**
     * When false, drawKeys omits the alt-symbol hint on every key.
     */
    private boolean quickSymbolsEnabled = true;

    /**
     * How long the finger stayed on the current key and on the previous key. On release the key
     * held longer is sent.
     */
    private long mCurrentKeyTime;
    private long mLastKeyTime;
    private long mLastMoveTime;
    private long mDownTime;

	/**
	 * Touch-down point in keyboard coordinates (padding removed, vertical correction added); -1
	 * until the first touch. The flick actions use it to find the flicked key.
	 */
	private int mStartX = -1;

	private int mStartY = -1;

	/**
	 * Release point in the same coordinates. It is hit-tested against the ad box and drawn as a
	 * dot when touch points are shown.
	 */
	int mLastUpX = -1;
	int mLastUpY = -1;

	private GestureDetector mGestureDetector;

	/**
	 * Reusable rectangle filled with the canvas clip bounds in onBufferDraw.
	 */
	private Rect mClipRegion = new Rect(0, 0, 0, 0);

    private boolean mPossiblePoly;

	/**
	 * True while a two-finger layout change accepted by the listener is in progress. It stops
	 * gestures, draws all keys pressed and hides labels.
	 */
	private boolean mChangedLayout = false;

	/**
	 * Sum of absolute deltas sent during the current layout change. Example: deltas 3, -2, 1 and 0
	 * add 6.
	 */
	private float mChangedLayoutAmount = 0f;

    private boolean mInMultiTap;
    private int mTapCount;
    private long mLastTapTime;

    /**
     * Only its alpha is used: it is the overall opacity of the keys, set by setOutAlpha and passed
     * to onBufferDraw.
     */
    private Paint mOutPaint = new Paint();

	private AudioManager mAudioManager = null;

    /**
     * Largest total layout-change movement at which a long press still toggles docking.
     */
    private float mMoveThreshold = 10f;

	/**
	 * While true, touches mostly bypass key handling, the ad box is drawn, and the release is
	 * hit-tested against the box buttons.
	 */
	private boolean adWatchFlag = false;
	private KeyboardViewInfobox box = null;

	/**
	 * Minimum travel in pixels for a horizontal flick; vertical flicks use mFlickYMinTravel, and
	 * downward ones three quarters of it.
	 */
	public int mFlickXMinTravel = 20;

	public int mFlickYMinTravel = 25;

	/**
	 * Reusable rectangle for key padding and key neighbourhoods, so that drawing and hit testing
	 * do not allocate.
	 */
	private Rect tempRect = new Rect();

	/**
	 * Reusable buffer for the multi-tap preview label in getPreviewText.
	 */
	private StringBuilder mPreviewLabel = new StringBuilder(1);

	/**
	 * Non-null from surfaceCreated until surfaceDestroyed. While set, draw() skips normal view
	 * drawing and the draw thread paints the surface.
	 */
	private SurfaceHolder mSurfaceHolder = null;

	/**
	 * drawDirtyRegion paints only while this is true.
	 */
	private boolean mDrawingEnabled = false;

	/**
	 * Monitor shared by touch handling, invalidation and the draw thread. Holding it keeps drawing
	 * and touch handling from overlapping, and notifyAll on it wakes DrawThread.
	 */
	private Object drawSync = new Object();

	/**
	 * Waits on drawSync and paints the dirty region after each notify. It holds drawSync except
	 * while waiting, so every frame is drawn under the lock. Setting shouldGoOn to false and
	 * notifying ends it.
	 */
	private class DrawThread extends Thread
	{
		private boolean shouldGoOn = true;
		public boolean mStarted = false;

		public DrawThread() {
		}

		@Override
		public void run() {
			synchronized (drawSync) {
				// Set while holding drawSync. A notify sent after surfaceCreated's spin ends must
				// wait for the lock, which is released only by wait(), so no wake-up is lost.
				mStarted = true;
				while (shouldGoOn) {
					try {
						drawSync.wait();
						// Checked again after waking, so the shutdown notify from surfaceDestroyed
						// ends the loop without drawing.
						if (shouldGoOn)
							drawDirtyRegion();
					} catch (InterruptedException e) {
						Logger.error(e, e);
						return;
					}
				}
				mStarted = false;
			}
		}
	}

	KeysComparator keysComparator = new KeysComparator();

	private DrawThread drawThread;

	/**
	 * Measures that run parallel to the nearby-codes array in getKeyIndices, kept in descending
	 * order. They are cleared on every call.
	 */
	private double mMeasures[] = new double[MAX_NEARBY_KEYS];

	/**
	 * Sets up a translucent surface with this view as its callback, reads the style attributes,
	 * builds the key preview popup and loads the long-press timeout.
	 */
	public KeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        SurfaceHolder holder = getHolder();
        // Translucent, so the pixels that drawDirtyRegion clears show what lies behind the
        // keyboard.
        holder.setFormat(PixelFormat.TRANSLUCENT);
        holder.addCallback(this);

        LayoutInflater inflate =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int previewLayout = 0;
        int keyTextSize = 0;

        // The case labels are attribute indices within the styleable, not resource ids.
        // KeyboardView_labelTextSize has no case and is ignored.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KeyboardView, defStyle, 0);
        try {
			final int N = a.getIndexCount();
	        for (int i = 0; i < N; i++) {
	            int attr = a.getIndex(i);

				switch (attr) {
	            case R.styleable.KeyboardView_shadowColor:
	            	mShadowColor = a.getColor(attr, 0);
	            	break;
	            case R.styleable.KeyboardView_shadowRadius:
	            	mShadowRadius = a.getFloat(attr, 0f);
	            	break;
	            case R.styleable.KeyboardView_keyBackground:
	                setKeyBackground(a.getDrawable(attr));
	                break;
	            case R.styleable.KeyboardView_keyTextSize:
	                mKeyTextSize = a.getDimensionPixelSize(attr, 18);
	                break;
	            case R.styleable.KeyboardView_keyTextColor:
	                mKeyTextColor = a.getColor(attr, 0xFF000000);
	                break;
	            case R.styleable.KeyboardView_keyPreviewLayout:
	                previewLayout = a.getResourceId(attr, 0);
	                break;
	            case R.styleable.KeyboardView_keyPreviewOffset:
	                mPreviewOffset = a.getDimensionPixelOffset(attr, 0);
	                break;
	            case R.styleable.KeyboardView_keyPreviewHeight:
	                mPreviewHeight = a.getDimensionPixelSize(attr, 80);
	                break;
	            case R.styleable.KeyboardView_verticalCorrection:
	                mVerticalCorrection = a.getDimensionPixelOffset(attr, 0);
	                break;
	            default:
	            	break;
	            }
	        }
        } finally {
        	a.recycle();
        }

        mPreviewPopup = new PopupWindow(context);
        // Without a preview layout attribute there is no preview text view, so previews are turned
        // off for good.
        if (previewLayout != 0) {
            mPreviewText = (TextView) inflate.inflate(previewLayout, null);
            mPreviewTextSizeLarge = (int) mPreviewText.getTextSize();
            mPreviewPopup.setContentView(mPreviewText);
            mPreviewPopup.setBackgroundDrawable(null);
        } else {
            mShowPreview = false;
        }
        // Not touchable, so touches on the preview reach whatever lies beneath it.
        mPreviewPopup.setTouchable(false);

        mPopupParent = this;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(keyTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);

        resetMultiTap();
        initGestureDetectors();
        updateLongPressTimeout();

        // The ad box is created for every instance but drawn and hit-tested only while adWatchFlag
        // is true.
        box = new KeyboardViewAdbox(this);
    }

	public KeyboardView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.keyboardViewStyle);
	}

	private void setKeyBackground(Drawable keyBackground) {
		mKeyBackground = keyBackground;
		// In the constructor this runs before mPreviewText is inflated, so only later calls also
		// reach the preview. The preview gets its own copy: hiding it marks its background
		// invisible, and drawKeys reads that flag on the keys' drawable.
		if (mPreviewText != null)
			mPreviewText.setBackgroundDrawable(keyBackground.getConstantState().newDrawable());
	}

	/**
	 * Sets the movement limit under which a long press during a layout change toggles docking.
	 */
	public void setMoveThreshold(float value) {
		mMoveThreshold = value;
	}

	/**
	 * Repeats the action of the current swipe while the finger is held.
	 */
	private boolean doLongSwipe() {
		// Returns true only for left and right gestures that the listener accepts as long presses,
		// which makes them repeat. Up and down send shift lock or alt once and return false. While
		// the ad is shown it returns true without acting, so the long-press chain keeps
		// rescheduling.
		boolean result = false;
		if (adWatchFlag)
			return true;
		if (!mMiniKeyboardOnScreen) {
			switch (swipeType) {
			case SWIPE_LEFT:
			case FLICK_LEFT:
				result = mKeyboardActionListener.onLongPress(Keyboard.KEYCODE_DELETE, null);
				mAbortKey = true;
				break;
			case SWIPE_RIGHT:
			case FLICK_RIGHT:
				result = mKeyboardActionListener.onLongPress(Keyboard.KEYCODE_SPACE, null);
				mAbortKey = true;
				break;
			case SWIPE_UP:
			case FLICK_UP:
				mKeyboardActionListener.onKey(Keyboard.KEYCODE_SHIFT_LOCK, null);
				mAbortKey = true;
				break;
			case SWIPE_DOWN:
			case FLICK_DOWN:
				mKeyboardActionListener.onKey(Keyboard.KEYCODE_ALT, null);
				mAbortKey = true;
				break;
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Enabling also invalidates the whole keyboard, so the first frame drawn is complete.
	 */
	public void setDrawingEndabled(boolean value) {
		mDrawingEnabled = value;
		invalidateAllKeys();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		setWillNotDraw(true);
		drawThread = new DrawThread();
		drawThread.start();
		while (!drawThread.mStarted)
		{
			Thread.yield();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mSurfaceHolder = holder;
		invalidateAllKeys();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (drawSync) {
			drawThread.shouldGoOn = false;
			drawSync.notifyAll();
		}
		Helper.waitAndJoin(drawThread);
		mSurfaceHolder = null;
	}

	/**
	 * Wakes the draw thread up.
	 */
	private void drawToHolder() {
		Drawable background = getBackground();
		if (background != null)
			background.setBounds(0, 0, getWidth(), getHeight());
		synchronized (drawSync) {
			drawSync.notifyAll();
		}
	}

	/**
	 * Draws the dirty region onto the surface. Called by the draw thread.
	 */
	private void drawDirtyRegion() {
		// lockCanvas is limited to mDirtyRect, and the rectangle is cleared only after a frame is
		// drawn. If the surface returns no canvas, the region stays dirty and is painted on the
		// next wake.
		synchronized (drawSync) {
			SurfaceHolder holder = mSurfaceHolder;
			if (holder != null && mDrawingEnabled) {
				Canvas canvas = holder.lockCanvas(mDirtyRect);
				if (canvas != null) {
					try {
						// Clears to transparent first, because the surface is translucent and
						// stale pixels would otherwise remain under partly transparent keys.
						canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
						Drawable background = getBackground();
						if (background != null)
							background.draw(canvas);
						onBufferDraw(canvas, mOutPaint.getAlpha());
						mDirtyRect.setEmpty();
					} finally {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	}

    /**
     * Any failure while reading the setting falls back to DEFAULT_LONGPRESS_TIMEOUT.
     */
    private void updateLongPressTimeout() {
    	try {
    		longpressTimeout = Settings.loadIntParam(getContext(), ru.rl.android.spkey.R.string.param_longpress_timeout, DEFAULT_LONGPRESS_TIMEOUT);
    	} catch (Exception ex) {
    		Logger.error(ex, ex);
    		longpressTimeout = DEFAULT_LONGPRESS_TIMEOUT;
    	}
	}

    private void initGestureDetectors() {
    	// Gesture callbacks classify movement from the touch-down point. They set wasSwipe and
    	// swipeType, which syncOnTouchEvent and the release code act on.
    	mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			private float startScrollX = 0;
    		private float startScrollY = 0;

    		@Override
    		public boolean onFling(MotionEvent me1, MotionEvent me2,
    				float velocityX, float velocityY) {
    			boolean result = false;
                if (adWatchFlag) {
            		return result;
            	}
				if (!mPossiblePoly && !mAbortKey && !mChangedLayout) {
                    final float sensitivity = SWIPE_AXIS_RATIO;
                    float absX = Math.abs(velocityX);
                    float absY = Math.abs(velocityY);
                    float deltaX = me2.getX() - me1.getX();
                    float deltaY = me2.getY() - me1.getY();
                    int travelX = getSwipeXMinTravel();
                    int travelXFlick = getFlickXMinTravel();
                    int travelY = getSwipeYMinTravel();
                    int travelYFlick = getFlickYMinTravel();
                	if ((velocityX > SWIPE_VELOCITY || deltaX >= sensitivity * deltaY) &&
                			absX > 2 * absY) {
						if (deltaX > travelX) {
							swipeRight();
							wasSwipe = true;
							result = true;
						} else if (deltaX > travelXFlick) {
							// Flicks act on the touch-down point, so the key where the finger
							// started gets the gesture.
							flickRight(mStartX, mStartY);
							wasSwipe = true;
							result = true;
						}
                    } else if ((velocityX < -SWIPE_VELOCITY || deltaX <= -sensitivity * deltaY) &&
                    		absX > 2 * absY) {
						if (deltaX < -travelX) {
							swipeLeft();
							wasSwipe = true;
							result = true;
						} else if (deltaX < -travelXFlick) {
							flickLeft(mStartX, mStartY);
							wasSwipe = true;
							result = true;
						}
                    } else if ((velocityY < -SWIPE_VELOCITY || deltaY <= -sensitivity * deltaX) &&
                    		absX + absX < absY) {
						if (deltaY < -travelY) {
							swipeUp();
							wasSwipe = true;
							result = true;
						} else if (deltaY < -travelYFlick) {
							flickUp(mStartX, mStartY);
							wasSwipe = true;
							result = true;
						}
                    } else if ((velocityY > SWIPE_VELOCITY || deltaY >= sensitivity * deltaX) &&
                    		absX + absX < absY) {
						if (deltaY > travelY / 4 * 3) {
							swipeDown();
							wasSwipe = true;
							result = true;
						} else if (deltaY > travelYFlick / 4 * 3) {
							flickDown(mStartX, mStartY);
							wasSwipe = true;
							result = true;
						}
                    }
					if (result) {
						dismissPopupKeyboard();
					}
				}
				return result;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (adWatchFlag) {
                	return false;
                }
				if (!mPossiblePoly && !mAbortKey && !mChangedLayout) {
                    float deltaX = e2.getX() - startScrollX;
                    float deltaY = e2.getY() - startScrollY;
                    final float sensitivity = SWIPE_AXIS_RATIO;
                    float absX = Math.abs(deltaX);
                    float absY = Math.abs(deltaY);
                    int travelX = getSwipeXMinTravel();
                    int travelXFlick = getFlickXMinTravel();
                    int travelY = getSwipeYMinTravel();
                    int travelYFlick = getFlickYMinTravel();
					// With Integer.MAX_VALUE swipe travel this check and the diagonal cancel below
					// cannot be met; wasSwipe is set by the flick branches.
					if (deltaX > travelX || deltaY > travelY)
                    	wasSwipe = true;
                    // Remember the gesture type, it is performed on release
                    if (absX >= sensitivity * absY) {
                    	if (deltaX > travelX) {
                    		swipeType = SWIPE_RIGHT;
                        	wasSwipe = true;
						} else if (deltaX > travelXFlick) {
                    		swipeType = FLICK_RIGHT;
                        	wasSwipe = true;
						} else if (deltaX < -travelX) {
                    		swipeType = SWIPE_LEFT;
                        	wasSwipe = true;
						} else if (deltaX < -travelXFlick) {
                    		swipeType = FLICK_LEFT;
                        	wasSwipe = true;
						}
            		} else if (absY >= sensitivity * absX) {
                    	if (deltaY > travelY) {
                    		swipeType = SWIPE_DOWN;
                        	wasSwipe = true;
						} else if (deltaY > travelYFlick) {
                    		swipeType = FLICK_DOWN;
                        	wasSwipe = true;
						} else if (deltaY < -travelY) {
                    		swipeType = SWIPE_UP;
                        	wasSwipe = true;
						} else if (deltaY < -travelYFlick) {
                    		swipeType = FLICK_UP;
                        	wasSwipe = true;
						}
					}
					if (!wasSwipe && absX > travelX && absY > travelY) {
						swipeType = SWIPE_CANCEL;
						wasSwipe = true;
					}

					// Redraws the touched key so drawKeys can show the label for the gesture just
					// recorded.
					int index = mLastKey != NOT_A_KEY ? mLastKey : mCurrentKey;

					invalidateKey(index);

				}
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
	    		startScrollX = e.getX();
	    		startScrollY = e.getY();
                wasSwipe = false;
                swipeType = SWIPE_CANCEL;
                mStartX = (int) e.getX() - getPaddingLeft();
                mStartY = (int) e.getY() + mVerticalCorrection - getPaddingTop();
				return super.onDown(e);
			}
		});
        // The detector's own long press is turned off; MSG_LONGPRESS in KeyboardHandler handles
        // long presses.
        mGestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Returns Integer.MAX_VALUE, so horizontal movement never counts as a full swipe, only as a
     * flick.
     */
    private int getSwipeXMinTravel() {
        return Integer.MAX_VALUE;
	}

    private int getFlickXMinTravel() {
        return mFlickXMinTravel;
	}

    private int getSwipeYMinTravel() {
        return Integer.MAX_VALUE;
	}

    private int getFlickYMinTravel() {
        return mFlickYMinTravel;
	}

	/**
	 * Needed whenever the active key array changes, because the stored indices would then point
	 * into the wrong array.
	 */
	private void resetKeyIndexes() {
		mCurrentKey = NOT_A_KEY;
		mCurrentKeyIndex = NOT_A_KEY;
		mLastSentIndex = NOT_A_KEY;
		mLastKey = NOT_A_KEY;
	}

	/**
	 * Also clears mLastSentIndex; called on every touch down and whenever the finger moves to
	 * another key.
	 */
	private void resetMultiTap() {
        mLastSentIndex = NOT_A_KEY;
        mTapCount = 0;
        mLastTapTime = -1;
        mInMultiTap = false;
    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        mKeyboardActionListener = listener;
    }

    /**
     * Returns the {@link OnKeyboardActionListener} object.
     * @return the listener attached to this keyboard
     */
    protected OnKeyboardActionListener getOnKeyboardActionListener() {
		return mKeyboardActionListener;
	}

    /** Starting a new Layout Changing process.
     * @param addWidth delta "adding width"
     * @param addHeight delta "adding height"
     * @param moveX delta "moving border X"
     * @param moveY delta "moving border Y"
     * */
    private boolean changeLayout(float addWidth, float addHeight, float moveX, float moveY, long eventTime) {
        if (!mChangedLayout) {
        	mChangedLayout = true;
        	mChangedLayout = mKeyboardActionListener.onStartUpdateLayout();
        	if (mChangedLayout)
				mChangedLayoutAmount = 0;
        	wasSwipe = false;
        }
        if (mChangedLayout) {
			dismissPopupKeyboard();
			mKeyboardActionListener.updateLayout(addWidth, addHeight, moveX, moveY);
			mChangedLayoutAmount += Math.abs(addWidth) + Math.abs(addHeight) + Math.abs(moveX) + Math.abs(moveY);
		}
        return mChangedLayout;
    }

    /**
     * Returns true only if a layout change was active. The release uses this to abort the key, so
     * lifting the two fingers types nothing.
     */
    private boolean resetLayoutChanging() {
        boolean result = false;
        if (mChangedLayout) {
        	mChangedLayout = false;
            mKeyboardActionListener.onFinishUpdateLayout();
            mChangedLayoutAmount = 0;
            result = true;
        }
        return result;
    }

    /**
     * Attaches a keyboard to this view. The keyboard can be switched at any time and the
     * view will re-layout itself to accommodate the keyboard.
     * @see Keyboard
     * @see #getKeyboard()
     * @param keyboard the keyboard to display in this view
     */
    public void setKeyboard(Keyboard keyboard) {
        if (mKeyboard != null) {
            // Releases the key pressed on the old keyboard and hides its preview before the
            // indices change meaning.
            showPreview(NOT_A_KEY);
        }
        // Remove any pending messages, except dismissing preview
        removeMessages();
        mKeyboard = keyboard;
        // keyboard must be non-null: its keys are read at once.
        List<Keyboard.Key> keys = mKeyboard.getKeys();
        mKeys = keys.toArray(new Keyboard.Key[keys.size()]);
        // The measured size depends on the keyboard, see onMeasure.
        requestLayout();
        if (keyboard.mKeyBackground != null)
        	setKeyBackground(keyboard.mKeyBackground);
        if (keyboard.mBackground != null)
        	setBackgroundDrawable(keyboard.mBackground);
        updateLongPressTimeout();
        invalidateAllKeys();
    }

    /**
     * Returns the current keyboard being displayed by this view.
     * @return the currently attached keyboard
     * @see #setKeyboard(Keyboard)
     */
    public Keyboard getKeyboard() {
        return mKeyboard;
    }

    /**
     * Returns whether the keyboard is in the shifted state.
     * @return the shift state of the attached keyboard, false if there is none.
     */
    public boolean isShifted() {
        if (mKeyboard != null) {
            return mKeyboard.isShifted();
        }
        return false;
    }

    /**
     * False while no keyboard is attached.
     */
    public boolean preferUppercase() {
        return mKeyboard == null ? false : mKeyboard.preferUppercase();
    }

    /**
     * Enables or disables the key feedback popup. This is a popup that shows a magnified
     * version of the depressed key. By default the preview is enabled.
     * @param previewEnabled whether or not to enable the key feedback popup
     * @see #isPreviewEnabled()
     */
    public void setPreviewEnabled(boolean previewEnabled) {
        mShowPreview = previewEnabled;
    }

    /**
     * Returns the enabled state of the key feedback popup.
     * @return whether or not the key feedback popup is enabled
     * @see #setPreviewEnabled(boolean)
     */
    public boolean isPreviewEnabled() {
        return mShowPreview;
    }

    public void setVerticalCorrection(int verticalOffset) {
    	mVerticalCorrection = verticalOffset;
    }

    public void setPadding(Rect padding) {
    	setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    public void setPopupParent(View v) {
    	mPopupParent = v;
    }

    public void setProximityCorrectionEnabled(boolean enabled) {
        mProximityCorrectOn = enabled;
    }

    /**
     * Returns true if proximity correction is enabled.
     */
    public boolean isProximityCorrectionEnabled() {
        return mProximityCorrectOn;
    }

    /**
     * Popup keyboard close button clicked.
     * @hide
     */
    @Override
    public void onClick(View v) {
        dismissPopupKeyboard();
    }

    /**
     * Picks the code for the shift state: codes[0] plain, codes[1] shifted,
     * codes[2] alt, codes[3] alt shifted.
     */
    private static int getCode(int[] codes, boolean shifted, boolean altShifted, boolean dynamicFlag) {
		int result = Integer.MIN_VALUE;
		if (Helper.isNotEmpty(codes)) {
			if (codes.length == 1) {
				result = codes[0];
			} else {
				if (dynamicFlag && altShifted && codes.length >= 4) {
					result = shifted ? codes[2] : codes[3];
				} else if (altShifted && shifted && codes.length >= 4)
					result = codes[3];
				else if (altShifted && codes.length >= 3)
					result = codes[2];
				else if (shifted && codes.length >= 2)
					result = codes[1];
				else result = codes[0];
			}
		}
		return result;
	}

    /**
     * Uses only the keyboard's current shift state, with no alt and no dynamic flag.
     */
    private CharSequence adjustCase(CharSequence label, int[] codes) {
  		return adjustCase(label, codes, isShifted(), false, false);
  	}

      /**
       * Leaves the label as it is unless a shift applies or the label is empty. A positive code
       * becomes its character, uppercased for single-char code points when preferUppercase holds.
       * KEYCODE_LANGUAGE shows the keyboard label, and other codes give null, which makes drawKeys
       * draw the icon. Example: label "q" with codes {113, 81} while shifted gives "Q".
       */
      private CharSequence adjustCase(CharSequence label, int[] codes, boolean shifted, boolean altShifted, boolean dynamicFlag) {
    	  CharSequence result = label;
          if ((shifted || altShifted || TextUtils.isEmpty(label))) {
    		  final int code = getCode(codes, shifted, altShifted, dynamicFlag);
        	if (code != Integer.MIN_VALUE) {
	          if (code > 0) {
	    		  String text = String.valueOf(Character.toChars(code));
	        	  result = text;
	              if (preferUppercase() && Character.charCount(code) == 1) {
	            	  result = text.toUpperCase(Locale.getDefault());
	              }
	          } else if (code == Keyboard.KEYCODE_LANGUAGE && mKeyboard != null) {
	        	  result = mKeyboard.label;
	          } else {
	        	  result = null;
	          }
	        } else if ((shifted || preferUppercase()) && !TextUtils.isEmpty(label) && label.length() < 3 && Character.isLowerCase(label.charAt(0))) {
	  			result = label.toString().toUpperCase(Locale.getDefault());
	        }
        }
        return result;
      }

	/**
	 * Uppercases labels of up to two characters when the keyboard asks for uppercase labels, but
	 * keeps the original if uppercasing makes it longer, as "ß" becoming "SS" would.
	 */
	private String adjustLabelCase(String label) {
		if (label != null && label.length() <= 2 && mKeyboard.showUppercaseLabels) {
			String uLabel = label.toUpperCase(Locale.getDefault());
			if (uLabel.length() <= label.length())
				label = uLabel;
		}
		return label;
	}

	/**
	 * Builds the displayed label for a given shift state, then applies the keyboard-wide uppercase
	 * rule if the key allows it.
	 */
	private String adjustLabelCase(Keyboard.Key key, boolean shifted, boolean altShifted, boolean dynamicFlag) {
		String label = Helper.toString(adjustCase(key.label, key.codes, shifted, altShifted, dynamicFlag));
		if (key.adjustLabel)
			label = adjustLabelCase(label);
		return label;
	}

    /**
     * Takes the keyboard width plus padding unless the offered width is less than that plus 10.
     * Example: keyboard 720 with no padding and spec 725 gives 725 < 730, so the width is 725;
     * spec 800 gives 720. Height always follows the keyboard.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mKeyboard == null) {
            setMeasuredDimension(getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom());
        } else {
            int width = mKeyboard.getWidth() + getPaddingLeft() + getPaddingRight();
            if (MeasureSpec.getSize(widthMeasureSpec) < width + 10) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            setMeasuredDimension(width, mKeyboard.getHeight() + getPaddingTop() + getPaddingBottom());
        }
        // Rebuilds the open popup keyboard from mPopupKey after every measure pass.
        if (mMiniKeyboardOnScreen && mPopupKey != null) {
            openPopupIfRequired(mPopupKey);
        }
    }

    /**
     * Applies one opacity to the keys, through mOutPaint, and to the view background; a background
     * must be set.
     */
    public void setOutAlpha(float alpha) {
    	int iAlpha = ColorHelper.alphaToInt(alpha);
    	mOutPaint.setAlpha(iAlpha);
    	getBackground().setAlpha(iAlpha);
    }

    public float getOutAlpha() {
		return ColorHelper.alphaToFloat(mOutPaint.getAlpha());
    }

    /**
     * Used only on the normal view path, before a surface exists. The clip is replaced by the
     * dirty rectangle so that only the invalidated part is repainted.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    	canvas.clipRect(mDirtyRect, Region.Op.REPLACE);
    	canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
    	onBufferDraw(canvas, mOutPaint.getAlpha());
        mDirtyRect.setEmpty();
    }

    /**
     * Skips normal view drawing once the surface exists, because the draw thread paints it.
     */
    @Override
    public void draw(Canvas canvas) {
        if (mSurfaceHolder == null) {
        	super.draw(canvas);
        }
    }

    /**
     * Draws only the key from invalidateKey when the clip lies within the square from its (x, y)
     * extending one keyboard radius, with one pixel of slack. Keys are drawn shifted by the
     * padding, and the shift is undone in finally. The ad box is drawn afterwards, in unshifted
     * coordinates.
     */
    private void onBufferDraw(Canvas canvas, int alpha) {
    	if (mKeyboard == null) return;

        boolean drawSingleKey = false;
        if (mInvalidatedKey != null) {
	        if (canvas.getClipBounds(mClipRegion)) {
	          if (  mInvalidatedKey.x + getPaddingLeft() - 1 <= mClipRegion.left &&
	                mInvalidatedKey.y + getPaddingTop() - 1 <= mClipRegion.top &&
	                mInvalidatedKey.x + mKeyboard.radius + getPaddingLeft() + 1 >= mClipRegion.right &&
	                mInvalidatedKey.y + mKeyboard.radius + getPaddingTop() + 1 >= mClipRegion.bottom) {
	              drawSingleKey = true;
	          }
	        }
        }
        canvas.translate(getPaddingLeft(), getPaddingTop());
        try {
        	int firstAlpha = alpha;
        	// Dim the main keys under the popup keys
			if (mMiniKeyboardOnScreen)
				firstAlpha = (int) (alpha * (1f - mBackgroundDimAmount));
			drawKeys(canvas, mKeys, drawSingleKey, mMiniKeys, firstAlpha);

			if (mMiniKeyboardOnScreen) {
				drawKeys(canvas, mMiniKeys, drawSingleKey, null, alpha);
			}
			// Cleared after the main and mini keys are drawn, so the next frame draws every key
			// unless invalidateKey sets it again.
			mInvalidatedKey = null;
			if (mShowTouchPoints) {
				float dotRadius = mKeyboard.radius / 10f;
				if (mStartX >= 0 || mStartY >= 0) {
					mPaint.setColor(0x80FF0000);
					canvas.drawCircle(mStartX, mStartY, dotRadius, mPaint);
				}
				if (mLastUpX >= 0 || mLastUpY >= 0) {
					mPaint.setColor(0x8000FF00);
					canvas.drawCircle(mLastUpX, mLastUpY, dotRadius, mPaint);
				}
			}
		} finally {
			canvas.translate(-getPaddingLeft(), -getPaddingTop());
		}
		drawAdBox(canvas);
    }

	private void drawAdBox(Canvas canvas) {
		if (adWatchFlag) {
			box.draw(canvas);
		}
	}

	/**
	 * Keys of the main keyboard at the same x and y as a popup key are skipped, so the popup keys
	 * are not drawn over them. Copying into mDrawKeys keeps the caller's array untouched when keys
	 * are filtered or sorted.
	 */
	private void drawKeys(Canvas canvas, Keyboard.Key[] keys, boolean drawSingleKey, Keyboard.Key[] exceptKeyPositions, int alpha) {
    	Paint paint = mPaint;
    	Drawable keyBackground = mKeyBackground;
    	Keyboard.Key invalidKey = mInvalidatedKey;
        // Out-of-range alpha values, including the product of dimming, are drawn fully opaque.
        if (alpha < 0 || alpha > 255)
        	alpha = 255;

        paint.setAlpha(alpha);

        paint.setColor(mKeyTextColor);
        // When expectations are shown, keys are sorted by expectation so the dimming below can
        // count how many keys rank ahead of each one.
        boolean visualizeExpectations = mKeyboard.dimLessExpectableKeyBackground || mKeyboard.dimLessExpectableKeyLabel;
        String lastChars = null;
        if (visualizeExpectations) {
            int lastCharsCount = 2;
			lastChars = mKeyboardActionListener.getLastChars(lastCharsCount);
        }

        int count = keys.length;
        Keyboard.Key[] pkeys = keys;

        if (Helper.isNotEmpty(exceptKeyPositions) || visualizeExpectations) {
	        if (mDrawKeys == null || mDrawKeys.length < count) {
	        	mDrawKeys = new Keyboard.Key[count];
	        }
	        pkeys = mDrawKeys;

	        if (exceptKeyPositions != null) {
	        	// Skip the keys covered by the popup keys
	        	int q = 0;
		        for (int i = 0; i < count; i++) {
		        	Keyboard.Key key = keys[i];
		        	boolean skip = false;
		            for (int j = 0; j < exceptKeyPositions.length; j++) {
		            	Keyboard.Key posKey = exceptKeyPositions[j];
		            	if (key.x == posKey.x && key.y == posKey.y) {
		            		skip = true;
		            		break;
		            	}
		     	    }
		            if (!skip)
		            	pkeys[q++] = key;
				}
		        count = q;
	        } else {
	        	System.arraycopy(keys, 0, pkeys, 0, count);
	        }

	        if (visualizeExpectations) {
	        	keysComparator.lastChars = lastChars;
	        	// Sorts only the first count entries; stale entries beyond count from earlier
	        	// frames are left alone.
	        	Arrays.sort(pkeys, 0, count, keysComparator);
	        }

        }

        // Less expectable keys get a higher dimming gradation
        long prevExpectation = Long.MAX_VALUE;
        // Sorted keys with equal expectation share a gradation, equal to the number of keys before
        // that group. Expectations 9, 9, 5 give gradations 0, 0, 2.
        int gradation = 0;
        int same = 0;

        // During a layout change every key is drawn as pressed with a small inset and without
        // labels.
        boolean justDraw = !mChangedLayout;
        for (int i = 0; i < count; i++) {
            Keyboard.Key key = pkeys[i];
            if (key == null)
            	continue;
            if (drawSingleKey && invalidKey != key)
                continue;

            int[] drawableState;
            if (!justDraw)
            	drawableState = Keyboard.Key.getPressedDrawableState();
            else
            	drawableState = key.getCurrentDrawableState();
            if (keyBackground != null)
				keyBackground.setState(drawableState);

            // evenRow is true when rowNum is odd.
            boolean evenRow = (key.rowNum % 2) > 0;
            // Alternate rows can use a different font color.
            int fontColor = evenRow ? mKeyboard.evenFontColor : mKeyboard.fontColor;
			float labelSize = mKeyboard.textSize * key.labelScale;
			float labelAltSize = mKeyboard.altTextSize;
			float labelShiftSize = mKeyboard.altTextSize;
			int backAlpha = alpha;
			int foreAlpha = alpha;
			if (visualizeExpectations && key.predictable()) {
				long expectation = key.getExprectation(lastChars);
				if (prevExpectation == expectation) {
					same++;
				} else {
					gradation += same;
					same = 1;
					prevExpectation = expectation;
				}
				// Example: 30 keys, gradation 15 and alpha 255 give x = 15 * 128 / 30 = 64 and
				// altAlpha = 64, so backAlpha drops to 191.
				int x = gradation * mTotalAlphaGradations / count;
				int altAlpha = x * alpha / 0xff;
				if (mKeyboard.dimLessExpectableKeyBackground)
					backAlpha -= altAlpha;
				if (mKeyboard.dimLessExpectableKeyLabel)
					foreAlpha -= altAlpha;
			}
			String specialLabel = null;

			boolean shifted = isShifted();
			boolean altShifted = false;
			// Show what the current gesture on the pressed key will produce
            if (wasSwipe && key.pressed) {
            	if (swipeType == FLICK_UP) {
					shifted = !shifted;
            	} else if (swipeType == FLICK_DOWN) {
					altShifted = true;
            	} else if (swipeType == FLICK_LEFT || swipeType == SWIPE_LEFT) {
            		specialLabel = "\u21E6";
            	} else if (swipeType == FLICK_RIGHT || swipeType == SWIPE_RIGHT) {
            		specialLabel = "_";
            	}
            }
            // While the drawable is visible, every key gets a background inset by the drawable's
            // padding. While it is invisible, only pressed or on keys get one, with no inset, or
            // all keys during a layout change, inset by radius / 20.
            if (keyBackground != null && (key.pressed || key.on || keyBackground.isVisible() || !justDraw)) {
            	Rect r = tempRect;
				if (keyBackground.isVisible()) {
					keyBackground.getPadding(r);
				} else if (justDraw)
					r.set(0, 0, 0, 0);
				else {
					Helper.set(r, (int) (mKeyboard.radius / 20));
				}
                int left = key.getX1() + r.left;
                int top = key.getY1() + r.top;
                int right = key.getX2() - r.right;
                int bottom = key.getY2() - r.bottom;
                keyBackground.setBounds(left, top, right, bottom);
                keyBackground.setAlpha(backAlpha);
                keyBackground.draw(canvas);
            }
            if (justDraw) {
				String label;
				if (specialLabel == null)
					label = adjustLabelCase(key, shifted, altShifted, key.dynamicFlag);
				else
					label = specialLabel;


				// Hint for the opposite shift state, drawn half a radius right of and above key.x,
				// key.y. It is skipped when it matches the main label ignoring case, so plain
				// letters show no shift hint.
				String labelShift = adjustLabelCase(key, !isShifted(), false, key.dynamicFlag);
				boolean drawShiftLabel = !key.pressed && !TextUtils.isEmpty(labelShift) &&
						(key.showShift == null ? mKeyboard.showFlickShiftLabels : key.showShift) &&
						(!labelShift.equalsIgnoreCase(label));
				// Alt-symbol hint, placed by the keyboard's alt offsets and drawn only for keys
				// that are not pressed.
				String labelAlt = adjustLabelCase(key, isShifted(), true, key.dynamicFlag);
				boolean drawAltLabel = quickSymbolsEnabled && !key.pressed && !TextUtils.isEmpty(labelAlt) &&
						(!labelAlt.equalsIgnoreCase(label));

				int pointX = key.x + mKeyboard.offsetX;
				int pointY = key.y + mKeyboard.offsetY;

				if (label != null) {
					paint.setShadowLayer(mShadowRadius, 0f, 0f, mShadowColor);
					int labelLength = label.length();
					// Longer labels shrink to size * 2 / (n + 1): a 40 px size with a
					// three-character label is drawn at 20 px.
					if (labelLength > 1)
						labelSize = labelSize * 2 / (labelLength + 1);
					// The text is centred horizontally by the paint, and a third of the size
					// lowers the baseline so the glyphs sit near the key point.
					int labelYOffset = (int) (labelSize / 3);
					paint.setTextSize(labelSize);
					paint.setTypeface(mKeyboard.typeface);
					paint.setColor(ColorHelper.dim(fontColor, foreAlpha));
					canvas.drawText(label, pointX, pointY + labelYOffset, paint);
					paint.setShadowLayer(0f, 0f, 0f, 0);
				} else if (key.svgIcon != null) {
					key.svgIcon.setColorFilter(fontColor, PorterDuff.Mode.SRC_IN);
	        		int left = (int) (pointX - labelSize / 2);
					int top = (int) (pointY - labelSize / 2);
	        		int right = (int) (left+labelSize);
	        		int bottom = (int) (top+labelSize);
	                key.svgIcon.setAlpha(foreAlpha);
					key.svgIcon.setBounds(left, top, right, bottom);
					key.svgIcon.draw(canvas);
				} else if (key.icon != null) {
					key.icon.setColorFilter(fontColor, PorterDuff.Mode.SRC_IN);
	        		int left = (int) (pointX - labelSize / 2);
					int top = (int) (pointY - labelSize / 2);
	        		int right = (int) (left+labelSize);
	        		int bottom = (int) (top+labelSize);
	                key.icon.setAlpha(foreAlpha);
					key.icon.setBounds(left, top, right, bottom);
					key.icon.draw(canvas);
				}

				if (drawShiftLabel) {
					int labelLength = labelShift.length();
					if (labelLength > 1)
						labelShiftSize = labelShiftSize * 2 / (labelLength + 1);
					paint.setShadowLayer(mShadowRadius / 2f, 0f, 0f, mShadowColor);
					int labelYOffset = (int) (labelShiftSize / 3);
					paint.setTextSize(labelShiftSize);
					paint.setTypeface(mKeyboard.typeface);
					int colorA = ColorHelper.dim(evenRow ? mKeyboard.altEvenFontColor : mKeyboard.altFontColor, foreAlpha);
					paint.setColor(colorA);
					int x2 = key.x + (int) (mKeyboard.radius / 2);
					int y2 = key.y - (int) (mKeyboard.radius / 2);
					canvas.drawText(labelShift, x2, y2 + labelYOffset, paint);
					paint.setShadowLayer(0f, 0f, 0f, 0);
				}
				if (drawAltLabel) {
					int labelLength = labelAlt.length();
					if (labelLength > 1)
						labelAltSize = labelAltSize * 2 / (labelLength + 1);
					paint.setShadowLayer(mShadowRadius / 2f, 0f, 0f, mShadowColor);
					int labelYOffset = (int) (labelAltSize / 3);
					paint.setTextSize(labelAltSize);
					paint.setTypeface(mKeyboard.typeface);
					int colorA = ColorHelper.dim(evenRow ? mKeyboard.altEvenFontColor : mKeyboard.altFontColor, foreAlpha);
					paint.setColor(colorA);
					int x2 = key.x + mKeyboard.altOffsetX;
					int y2 = key.y + mKeyboard.altOffsetY;
					canvas.drawText(labelAlt, x2, y2 + labelYOffset, paint);
					paint.setShadowLayer(0f, 0f, 0f, 0);
				}
            }
        }
    }

	/**
	 * Returns the index of the key with the highest measure at the point and fills
	 * allKeys, if given, with the codes of the keys ordered by measure.
	 */
	private int getKeyIndices(int x, int y, int[] allKeys) {
        int primaryIndex = NOT_A_KEY;
        Keyboard.Key[] keys;
        if (mMiniKeyboardOnScreen)
        	keys = mMiniKeys;
        else
        	keys = mKeys;

		final int count = keys.length;
		// The listener must be set, because this is called on every lookup.
		String lastChars = mKeyboardActionListener.getLastChars(2);
        double primaryMeasure = 0;
        Arrays.fill(mMeasures, 0);
    	Rect r = tempRect;
		PredictionFunction predictionFunction = mKeyboard.getPredictionFunction();
        for (int i = 0; i < count; i++) {
            Keyboard.Key key = keys[i];
            double m;
            if (predictionFunction != null && (key.predictable() || !(key.distanceFrom(x, y) <= mKeyboard.radius))) {
				key.getNeighborhood(r);
				double predictionMeasure = predictionFunction.get(r, x, y);
            	long expectation = key.getExprectation(lastChars);
            	m = predictionMeasure * expectation;
            } else {
            	m = key.distanceFrom(x, y) <= mKeyboard.radius ? Double.MAX_VALUE : 0;
            }

			if (primaryMeasure < m) {
                primaryMeasure = m;
        		primaryIndex = i;
        	}
        	if (allKeys == null || m <= 0)
        		continue;
        	// Inserts all of the key's codes at the first slot with a lower score, shifting later
        	// entries right; entries pushed past the end are lost. Example: measures [9, 4, 0,
        	// ...] and a key scoring 6 with codes {a, A} become [9, 6, 6, 4, ...] with a and A at
        	// slots 1 and 2.
        	int lengthKey = Helper.length(key.codes);
			for (int i1 = 0; i1 < mMeasures.length; i1++) {
        		if (mMeasures[i1] < m) {
					lengthKey = Math.min(lengthKey, mMeasures.length - i1);
					int l = mMeasures.length - i1 - lengthKey;
        			System.arraycopy(mMeasures, i1, mMeasures, i1 + lengthKey, l);
        			System.arraycopy(allKeys, i1, allKeys, i1 + lengthKey, allKeys.length - i1 - lengthKey);
					for (int j = 0; j < lengthKey; j++) {
						allKeys[i1+j] = key.codes[j];
            			mMeasures[i1+j] = m;
					}
    				break;
        		}
        	}
        }
        return primaryIndex;
    }

    /**
     * Sends with the current shift and no alt.
     */
    private boolean detectAndSendKey(int x, int y, long eventTime) {
        return detectAndSendKey(x, y, eventTime, isShifted(), false);
    }

    /**
     * The key sent is mCurrentKey; x and y only train the prediction function and rank the nearby
     * codes. Returns true only when the key's code is KEYCODE_POPUP and its popup opened, and the
     * release dismisses the popup keys on false.
     */
    private boolean detectAndSendKey(int x, int y, long eventTime, boolean shifted, boolean altShifted) {
        boolean result = false;

        int index = mCurrentKey;
        Keyboard.Key[] keys;
        if (mMiniKeyboardOnScreen)
        	keys = mMiniKeys;
        else
        	keys = mKeys;
		if (index != NOT_A_KEY && index < keys.length) {
            Keyboard.Key key = keys[index];
			PredictionFunction predictionFunction = mKeyboard.getPredictionFunction();
            if (key.predictable() && predictionFunction != null) {
				key.getNeighborhood(tempRect);
				predictionFunction.register(tempRect, x, y);
            }
            // Text keys send their case-adjusted text and then report a release with NOT_A_KEY
            // instead of a code.
            if (key.text != null) {
                mKeyboardActionListener.onText(adjustCase(key.text, key.codes, shifted, altShifted, key.dynamicFlag));
                mKeyboardActionListener.onRelease(NOT_A_KEY);
            } else if (Helper.isNotEmpty(key.codes)) {
            	int code = getCode(key.codes, shifted, altShifted, key.dynamicFlag);

                if (code == Keyboard.KEYCODE_POPUP) {
	                result = openPopupIfRequired(index);
				} else {
		            // Prefilled with NOT_A_KEY so slots that getKeyIndices leaves empty are marked
		            // as not a key.
		            int[] codes = new int[MAX_NEARBY_KEYS];
					Arrays.fill(codes, NOT_A_KEY);
		            getKeyIndices(x, y, codes);
		            // Multi-tap
		            if (mInMultiTap) {
		                if (mTapCount != -1) {
		                    mKeyboardActionListener.onKey(Keyboard.KEYCODE_DELETE, KEY_DELETE);
		                } else {
		                    mTapCount = 0;
		                }
		                code = key.codes[mTapCount];
		            }
		            // A flick up passes shifted = !isShifted(); with shift on it sends lowercase,
		            // because neither shifted nor the preferUppercase branch applies.
		            if (code > 0 && (shifted || !isShifted() && preferUppercase()))
		            	code = Character.toUpperCase(code);
		            mKeyboardActionListener.onKey(code, codes);
		            mKeyboardActionListener.onRelease(code);
		        }
	        }
            // Recorded even for keys with no codes or text.
            mLastSentIndex = index;
	        mLastTapTime = eventTime;
        }
        return result;
    }

    /**
     * In multi-tap the preview shows the code for the current tap count, or codes[0] before the
     * first tap; otherwise it shows the label adjusted for the current shift.
     */
    private CharSequence getPreviewText(Keyboard.Key key) {
    	CharSequence result;
        if (mInMultiTap) {
            // Multi-tap
        	mPreviewLabel.setLength(0);
            int code = key.codes[mTapCount >= 0 ? mTapCount : 0];

			if (Character.charCount(code) == 1)
            	mPreviewLabel.append((char) code);
			else
				mPreviewLabel.append(Character.toChars(code));

			result = adjustCase(mPreviewLabel, key.codes);
        } else {
            result = adjustCase(key.label, key.codes);
        }
        return result;
    }

    /**
     * Moves the pressed state from the old key to the new one, passing onReleased whether no key
     * is pressed now, and redraws both. Previews show after 40 ms or at once if one is already
     * visible, and hide 60 ms after the finger leaves the keys. Example: moving from key 3 to key
     * 4 with the preview visible shows key 4 at once.
     */
    private void showPreview(int keyIndex) {
        int oldKeyIndex = mCurrentKeyIndex;
        PopupWindow previewPopup = mPreviewPopup;

        mCurrentKeyIndex = keyIndex;
        // Release the old key and press the new key
        Keyboard.Key[] keys;
		if (mMiniKeyboardOnScreen)
			keys = mMiniKeys;
		else
			keys = mKeys;
		if (oldKeyIndex != mCurrentKeyIndex) {
			if (oldKeyIndex != NOT_A_KEY && keys.length > oldKeyIndex) {
				keys[oldKeyIndex].onReleased(mCurrentKeyIndex == NOT_A_KEY);
				invalidateKey(oldKeyIndex);
			}
			if (mCurrentKeyIndex != NOT_A_KEY && keys.length > mCurrentKeyIndex) {
				Keyboard.Key key = keys[mCurrentKeyIndex];
				key.onPressed();
				invalidateKey(mCurrentKeyIndex);
			}
		}
	    // If key changed and preview is on ...
		if (oldKeyIndex != mCurrentKeyIndex && mShowPreview) {
			mHandler.removeMessages(MSG_SHOW_PREVIEW);
			if (previewPopup.isShowing()) {
	            // MSG_REMOVE_PREVIEW only makes the text invisible; the popup window stays open
	            // for the next key.
	            if (keyIndex == NOT_A_KEY) {
	                mHandler.sendMessageDelayed(mHandler
	                        .obtainMessage(MSG_REMOVE_PREVIEW), DELAY_AFTER_PREVIEW);
	            }
	        }
	        if (keyIndex != NOT_A_KEY) {
	            if (previewPopup.isShowing() && mPreviewText.getVisibility() == VISIBLE) {
	                // Show right away, if it's already visible and finger is moving around
	                showKey(keyIndex);
	            } else {
	                mHandler.sendMessageDelayed(
	                        mHandler.obtainMessage(MSG_SHOW_PREVIEW, keyIndex, 0),
	                        DELAY_BEFORE_PREVIEW);
	            }
	        }
	    }
	}

	/**
	 * keyIndex must be valid for the active key array. Icon keys show their preview icon, or a
	 * picture drawn from the SVG, under empty text. A text key's label is read here, so such keys
	 * need a non-null label.
	 */
	private void showKey(int keyIndex) {
        PopupWindow previewPopup = mPreviewPopup;

        Keyboard.Key[] keys;
        if (mMiniKeyboardOnScreen)
        	keys = mMiniKeys;
        else
        	keys = mKeys;
        Keyboard.Key key = keys[keyIndex];
        if (key.svgIcon != null) {
            Drawable dIcon = null;
            if (key.iconPreview != null) {
            	dIcon = key.iconPreview;
			} else {
	        	dIcon = key.svgIcon.createPictureDrawable();
			}
			mPreviewText.setCompoundDrawables(null, null, null, dIcon);
            mPreviewText.setText(null);
        } else if (key.icon != null) {
            Drawable drawable = key.iconPreview != null ? key.iconPreview : key.icon;
            mPreviewText.setCompoundDrawables(null, null, null, drawable);
            mPreviewText.setText(null);
        } else {
        	mPreviewText.setCompoundDrawables(null, null, null, null);
            mPreviewText.setText(getPreviewText(key));
            if (key.label.length() > 1 && Helper.length(key.codes) < 2) {
                mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mKeyTextSize);
                mPreviewText.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPreviewTextSizeLarge);
                mPreviewText.setTypeface(Typeface.DEFAULT);
            }
        }
        mPreviewText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The popup is at least one radius plus padding wide and the larger of mPreviewHeight and
        // twice the radius tall, and it sits one popup height above the key, moved by
        // mPreviewOffset.
        int popupWidth = (int) Math.max(mPreviewText.getMeasuredWidth(), mKeyboard.radius
                + mPreviewText.getPaddingLeft() + mPreviewText.getPaddingRight());
        final int popupHeight = (int) Math.max(mPreviewHeight, mKeyboard.radius*2);
        ViewGroup.LayoutParams lp = mPreviewText.getLayoutParams();
        if (lp != null) {
            lp.width = popupWidth;
            lp.height = popupHeight;
        }
        if (!mPreviewCentered) {
            mPopupPreviewX = key.x - mPreviewText.getPaddingLeft() + getPaddingLeft();
            mPopupPreviewY = key.y - popupHeight + mPreviewOffset;
        } else {
            mPopupPreviewX = 160 - mPreviewText.getMeasuredWidth() / 2;
            mPopupPreviewY = - mPreviewText.getMeasuredHeight();
        }
        // Drops a pending hide, so a release scheduled just before this cannot hide the new
        // preview.
        mHandler.removeMessages(MSG_REMOVE_PREVIEW);
        if (mOffsetInWindow == null) {
            mOffsetInWindow = new int[2];
            getLocationInWindow(mOffsetInWindow);
        }
        // Keys with a popup resource show the preview background in its long-pressable state.
        mPreviewText.getBackground().setState(key.popupResId != 0
                ? LONG_PRESSABLE_STATE_SET : EMPTY_STATE_SET);
        if (previewPopup.isShowing()) {
            previewPopup.update(mPopupPreviewX + mOffsetInWindow[0], mPopupPreviewY + mOffsetInWindow[1],
                    popupWidth, popupHeight);
        } else {
            previewPopup.setWidth(popupWidth);
            previewPopup.setHeight(popupHeight);
            previewPopup.showAtLocation(mPopupParent, Gravity.NO_GRAVITY, mPopupPreviewX + mOffsetInWindow[0],
                    mPopupPreviewY + mOffsetInWindow[1]);
        }
        mPreviewText.setVisibility(VISIBLE);
    }

    /**
     * Requests a redraw of the entire keyboard.
     * @see #invalidateKey(int)
     */
    public void invalidateAllKeys() {
        synchronized (drawSync) {
            mDirtyRect.union(0, 0, getWidth(), getHeight());
            invalidate();
		}
        drawToHolder();
	}

    /**
     * Invalidates a key so that it will be redrawn on the next repaint. Use this method to
     * request only a single key to be redrawn.
     * @param index the index of the key to redraw
     * @see #invalidateAllKeys
     */
    public void invalidateKey(int index) {
        synchronized (drawSync) {
            Keyboard.Key[] keys;
			if (mMiniKeyboardOnScreen)
				keys = mMiniKeys;
			else
				keys = mKeys;
			if (keys == null)
				return;
			if (index < 0 || index >= keys.length)
	        	return;
        	Keyboard.Key key = keys[index];
			mInvalidatedKey = key;
			int left = getPaddingLeft();
			int top = getPaddingTop();
			final int l = key.getX1() + left;
			final int t = key.getY1() + top;
			final int r = key.getX2() + left;
			final int b = key.getY2() + top;
			mDirtyRect.union(l, t, r, b);
			invalidate(l, t, r, b);
        }
        drawToHolder();
    }

	/**
	 * Looks up the key at the touch-down point and makes it current. The shift key gets shift
	 * lock; any other key is sent with the opposite shift, giving uppercase from lowercase and the
	 * reverse.
	 */
	protected void flickUp(int x, int y) {
        int index = getKeyIndices(x, y, null);
        mCurrentKey = index;
        Keyboard.Key[] keys;
		if (mMiniKeyboardOnScreen)
			keys = mMiniKeys;
		else
			keys = mKeys;
		boolean lockShift = false;
		if (index != NOT_A_KEY && index < keys.length) {
			Keyboard.Key key = keys[index];
			// Flick up on the shift key locks it
			if (Helper.isNotEmpty(key.codes) && key.codes[0] == Keyboard.KEYCODE_SHIFT) {
    			lockShift = true;
			}
    	}
		if (lockShift)
			mKeyboardActionListener.onKey(Keyboard.KEYCODE_SHIFT_LOCK, null);
		else
    		detectAndSendKey(x, y, 0, !isShifted(), false);
	}

	/**
	 * Sends the alt-shifted code of the key at the touch-down point, keeping the current shift
	 * state.
	 */
	protected void flickDown(int x, int y) {
		mCurrentKey = getKeyIndices(x, y, null);
		detectAndSendKey(x, y, 0, isShifted(), true);
	}

    /**
     * Indices outside the active array return false.
     */
    private boolean openPopupIfRequired(int keyIndex) {
        Keyboard.Key[] keys;
		if (mMiniKeyboardOnScreen)
			keys = mMiniKeys;
		else
			keys = mKeys;
		boolean result = false;
		if (keyIndex >= 0 && keyIndex < keys.length) {
			Keyboard.Key popupKey = keys[keyIndex];
			result = openPopupIfRequired(popupKey);
		}
		return result;
    }

    /**
     * Opens only for keys with popup keys and then always returns true. It aborts the key so the
     * release types nothing, hides the preview and builds the mini keyboard, dropping
     * emoticon-checked keys when emoticons are off. Indices and pending messages are reset because
     * mMiniKeys becomes the active array.
     */
    private boolean openPopupIfRequired(Keyboard.Key popupKey) {
        if (popupKey == null || !Helper.isNotEmpty(popupKey.popupKeys))
            return false;

    	if (mMiniKeyboardOnScreen) {
    		dismissPopupKeyboard();
    	}

        mAbortKey = true;
        showPreview(NOT_A_KEY);

        mPopupKey = popupKey;

        mMiniKeyboard = new Keyboard(getContext(), mKeyboard, popupKey);

        List<Keyboard.Key> list = mMiniKeyboard.getKeys();

        boolean emoticonEnabled = isEmoticonEnabled();

        clearList.clear();
		for (Keyboard.Key key: list) {
			if (key.emoticonCheck && !emoticonEnabled)
				continue;
			clearList.add(key);
		}

        mMiniKeys = clearList.toArray(new Keyboard.Key[clearList.size()]);
        mMiniKeyboardOnScreen = true;

        resetKeyIndexes();
        removeMessages();
        invalidateAllKeys();
		return true;
	}

    /**
     * Plays through AudioManager at the current system stream volume, and only while sound effects
     * are enabled for the view.
     */
    @Override
    public void playSoundEffect(int soundConstant) {
        if (isSoundEffectsEnabled()) {
            if (mAudioManager == null) {
            	mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            }
            int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            mAudioManager.playSoundEffect(soundConstant, (float) volume);
        }
    }

    /**
     * Haptic feedback ignores the global haptic setting; the sound still follows
     * isSoundEffectsEnabled.
     */
    private void clickEffect() {
    	performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    private void longpressEffect() {
    	performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    /**
     * Handles touches under drawSync so the draw thread never paints half-updated key state. Every
     * event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        synchronized (drawSync) {
        	return syncOnTouchEvent(me);
        }
	}

	/**
	 * Pointer positions are converted to raw screen coordinates using pointer 0's offset, so the
	 * bounding box survives view moves during resizing. Example: pointers at raw x 100 and 300
	 * give centre 200 and span 200; spreading them to 90 and 330 sends dx 10 and dxDist 40.
	 */
	private boolean syncOnTouchEvent(MotionEvent me) {
        // Track the bounding box of all pointers for two-finger layout changing
        final int pointerCount = me.getPointerCount();
        float xmin = me.getRawX();
        float xmax = xmin;
    	float xOffset = xmin - me.getX();
        float ymin = me.getRawY();
        float ymax = ymin;
		float yOffset = ymin - me.getY();
        float x;
        float y;

		for (int i = 1; i < pointerCount; i++) {
            x = me.getX(i) + xOffset;
            if (x < xmin) {
				xmin = x;
			} else if (x > xmax) {
				xmax = x;
			}

            y = me.getY(i) + yOffset;
            if (y < ymin) {
				ymin = y;
			} else if (y > ymax) {
				ymax = y;
			}
    	}
        float rawX = (xmin + xmax)/2;
        float rawY = (ymin + ymax)/2;
        float x_dist = xmax-xmin;
        float y_dist = ymax-ymin;

        final int action = me.getAction();
        long eventTime = me.getEventTime();
        switch (action & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_POINTER_DOWN:
	        	// A second finger landing starts a layout change and saves the box, so the next
	        	// move sends deltas from it.
	        	if (pointerCount > 1) {
		        	mLastRawX = rawX;
		        	mLastRawY = rawY;

		        	mLastXDist = x_dist;
		        	mLastYDist = y_dist;
	            	if (pointerCount == 2) {
	            		changeLayout(0, 0, 0, 0, eventTime);
		        	}
	        	}
	        	break;

            case MotionEvent.ACTION_MOVE:
		        if (pointerCount > 1 && !mAbortKey) {
		        	float dx = rawX - mLastRawX;
		        	float dy = rawY - mLastRawY;
		            float dxDist = x_dist - mLastXDist;
		            float dyDist = y_dist - mLastYDist;

		            changeLayout(dxDist, dyDist, dx, dy, eventTime);
			        mLastXDist = x_dist;
			        mLastYDist = y_dist;
		        }
	        	// The centre is updated even for one-finger moves, so a later multi-pointer move
	        	// does not take a jump as movement.
	        	mLastRawX = rawX;
	        	mLastRawY = rawY;
                break;

            default:
	        	break;
        }

        // A fling consumed by the detector has already acted. The preview, repeat and long press
        // are cancelled, and the release below does not send a key.
        if (mGestureDetector.onTouchEvent(me)) {
            showPreview(NOT_A_KEY);
            mHandler.removeMessages(MSG_REPEAT);
            mHandler.removeMessages(MSG_LONGPRESS);
        } else {
        	Keyboard.Key[] keys;
    		if (mMiniKeyboardOnScreen)
    			keys = mMiniKeys;
    		else
    			keys = mKeys;

            int touchX = (int) me.getX() - getPaddingLeft();
            int touchY = (int) me.getY() + mVerticalCorrection - getPaddingTop();

			int keyIndex = getKeyIndices(touchX, touchY, null);
            mPossiblePoly = false;

            // Switches on the unmasked action, so extra fingers going down or up fall through to
            // default.
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                mAbortKey = false;
                swipeType = SWIPE_CANCEL;
				mStartX = touchX;
				mStartY = touchY;
                mLastKeyTime = 0;
                mCurrentKeyTime = 0;
                mLastKey = NOT_A_KEY;
                mCurrentKey = keyIndex;
                mDownTime = eventTime;
                mLastMoveTime = mDownTime;
                // While the ad is shown, a touch down only records positions; the release decides
                // what happens.
                if (!adWatchFlag) {
                    checkMultiTap(eventTime, keyIndex);
                    mKeyboardActionListener.onPress(
                    		keyIndex != NOT_A_KEY && Helper.isNotEmpty(keys[keyIndex].codes) ?
	                        keys[keyIndex].codes[0] : 0);
					// A repeatable key is sent once at once, then again after REPEAT_START_DELAY
					// and every REPEAT_INTERVAL while held.
					if (mCurrentKey >= 0 && keys[mCurrentKey].repeatable) {
                        mRepeatKeyIndex = mCurrentKey;
                        repeatKey();
                        Message msg = mHandler.obtainMessage(MSG_REPEAT);
                        mHandler.sendMessageDelayed(msg, REPEAT_START_DELAY);
                    }
                    // arg2 0 marks the first long press, so it vibrates.
                    Message msg = mHandler.obtainMessage(MSG_LONGPRESS, keyIndex, 0, me);
	                mHandler.sendMessageDelayed(msg, longpressTimeout);
                    showPreview(keyIndex);
					clickEffect();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (adWatchFlag) {
                    break;
                }
                // Accumulates time per key. Down at 0 on key 5 and a move at 80 give key 5 80 ms;
                // a move to key 6 at 120 stores 120 ms for key 5 and starts key 6 at 0.
                if (keyIndex != NOT_A_KEY) {

                    if (mCurrentKey == NOT_A_KEY) {
                    	mCurrentKey = keyIndex;
                    	mCurrentKeyTime = eventTime - mDownTime;
                    } else if (keyIndex == mCurrentKey) {
                        mCurrentKeyTime += eventTime - mLastMoveTime;
                    } else {
                        resetMultiTap();
                        mLastKey = mCurrentKey;
                        mLastKeyTime = mCurrentKeyTime + eventTime - mLastMoveTime;
                        mCurrentKey = keyIndex;
                        mCurrentKeyTime = 0;
                    }
                    // Moving off the repeating key stops the repeat.
                    if (keyIndex != mRepeatKeyIndex) {
                        mHandler.removeMessages(MSG_REPEAT);
                        mRepeatKeyIndex = NOT_A_KEY;
                    }
                }
                mLastMoveTime = eventTime;
                break;

            case MotionEvent.ACTION_UP:
            	mLastUpX = touchX;
            	mLastUpY = touchY;
            	// Cancels the pending long press and repeat, but not the preview hide.
            	removeMessages();
                if (adWatchFlag) {
            		// Tapping outside the ad box or on its no button closes the ad; the yes button
            		// opens AdWatchActivity in a new task. Other taps inside the box change
            		// nothing.
            		if (!box.contains(mLastUpX, mLastUpY)) {
                		adHide();
            			invalidateAllKeys();
						break;
                    }
                	if (box.noButtonContains(mLastUpX, mLastUpY)) {
                		adHide();
			   			invalidateAllKeys();
						break;
                    }
                	if (box.yesButtonContains(mLastUpX, mLastUpY)) {
                    	Intent intent = new Intent(getContext(), AdWatchActivity.class);
                		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                		getContext().startActivity(intent);
                		adHide();
		   		        invalidateAllKeys();
                    }
					break;
                }
                if (keyIndex == mCurrentKey) {
                    mCurrentKeyTime += eventTime - mLastMoveTime;
                } else {
                    resetMultiTap();
                    mLastKey = mCurrentKey;
                    mLastKeyTime = mCurrentKeyTime + eventTime - mLastMoveTime;
                    mCurrentKey = keyIndex;
                    mCurrentKeyTime = 0;
                }
                // Prefer the previous key if the finger stayed on it longer
                if (mCurrentKeyTime < mLastKeyTime && mLastKey != NOT_A_KEY) {
                    mCurrentKey = mLastKey;
                }
		        showPreview(NOT_A_KEY);
		        // Ending a layout change aborts the key, so lifting the fingers does not type.
		        if (resetLayoutChanging()) {
					mAbortKey = true;
		        }
	            if (!mAbortKey) {
		            if (wasSwipe) {
		                doSwipe();
		                dismissPopupKeyboard();
		            } else {
		                // A repeating key was already sent while held, so the release adds
		                // nothing.
		                if (mRepeatKeyIndex == NOT_A_KEY) {
							// Closes the popup keys after a popup key is typed; a key that just
							// opened a popup returns true and leaves it open.
							if (!detectAndSendKey(touchX, touchY, eventTime)) {
			                    dismissPopupKeyboard();
			                }
		                }
		            }
	           	}
                wasSwipe = false;
                invalidateKey(keyIndex);
                mRepeatKeyIndex = NOT_A_KEY;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (adWatchFlag) {
                	break;
				}
                // Cancel drops everything: messages, popup keys, preview, layout change and the
                // pending gesture.
                removeMessages();
                dismissPopupKeyboard();
                mAbortKey = true;
                showPreview(NOT_A_KEY);
                invalidateKey(mCurrentKey);
                resetLayoutChanging();
                wasSwipe = false;
                break;

            default:
            	break;
            }
        }
        return true;
    }

    /**
     * Runs the gesture recorded by onScroll on release; SWIPE_CANCEL does nothing, and nothing
     * runs while the ad is shown.
     */
    private void doSwipe() {
    	if (!adWatchFlag) {
			switch (swipeType) {
	            case SWIPE_LEFT:
					swipeLeft();
		            break;
	            case SWIPE_RIGHT:
					swipeRight();
		            break;
	            case SWIPE_DOWN:
					swipeDown();
	                break;
	            case SWIPE_UP:
					swipeUp();
	                break;
	            case FLICK_LEFT:
					flickLeft(mStartX, mStartY);
		            break;
	            case FLICK_RIGHT:
					flickRight(mStartX, mStartY);
		            break;
	            case FLICK_DOWN:
					flickDown(mStartX, mStartY);
	                break;
	            case FLICK_UP:
					flickUp(mStartX, mStartY);
	                break;
	            default:
	            	break;
	        }
        }
	}

	/**
	 * mRepeatKeyIndex must index the active array. The key's coordinates only feed prediction and
	 * nearby codes, and the key sent is mCurrentKey, which matches because leaving the key stops
	 * repeating. Always returns true, so the handler keeps rescheduling.
	 */
	private boolean repeatKey() {
		Keyboard.Key[] keys;
        if (mMiniKeyboardOnScreen)
        	keys = mMiniKeys;
        else
        	keys = mKeys;
		Keyboard.Key key = keys[mRepeatKeyIndex];
        detectAndSendKey(key.x, key.y, mLastTapTime);
        return true;
    }

	/**
	 * Sends the primary code, uppercased when preferUppercase holds, and aborts the key so the
	 * release does not type it too. The listener's answer decides whether the long press repeats.
	 */
	private boolean longPressKey(int keyIndex) {
		boolean result = false;
		Keyboard.Key[] keys;
        if (mMiniKeyboardOnScreen)
        	keys = mMiniKeys;
        else
        	keys = mKeys;
		if (keyIndex != NOT_A_KEY && keyIndex < keys.length) {
			Keyboard.Key key = keys[keyIndex];
			if (Helper.isNotEmpty(key.codes)) {
				int primaryCode = key.codes[0];
				if (primaryCode > 0 && preferUppercase())
					primaryCode = Character.toUpperCase(primaryCode);
	            mAbortKey = true;
	            result = mKeyboardActionListener.onLongPress(primaryCode, key.codes);
			}
		}
		return result;
    }

    protected void swipeRight() {
        mKeyboardActionListener.swipeRight();
    }

    protected void swipeLeft() {
        mKeyboardActionListener.swipeLeft();
    }

    protected void swipeUp() {
		mKeyboardActionListener.swipeUp();
	}

    /**
     * Reports the key the finger left if it crossed keys, or else the current key, with its first
     * code and all its codes.
     */
    protected void swipeDown() {
		int index = mLastKey != NOT_A_KEY ? mLastKey : mCurrentKey;
		Keyboard.Key[] keys;
		if (mMiniKeyboardOnScreen)
			keys = mMiniKeys;
		else
			keys = mKeys;
		Keyboard.Key key = index == NOT_A_KEY ? null : keys[index];
		mKeyboardActionListener.swipeDown(key == null || Helper.isEmpty(key.codes) ? NOT_A_KEY : key.codes[0], key.codes);
	}


	/**
	 * Horizontal flicks do the same as swipes; the coordinates are not used.
	 */
	protected void flickRight(int x, int y) {
		swipeRight();
	}

	protected void flickLeft(int x, int y) {
		swipeLeft();
	}

    /**
     * MSG_REMOVE_PREVIEW is kept, so a scheduled preview hide still runs.
     */
    private void removeMessages() {
        mHandler.removeMessages(MSG_REPEAT);
        mHandler.removeMessages(MSG_LONGPRESS);
        mHandler.removeMessages(MSG_REPEAT_LONGPRESS);
        mHandler.removeMessages(MSG_SHOW_PREVIEW);
    }

	/**
	 * Hides the preview window and cancels pending key messages; also runs when the view leaves
	 * its window.
	 */
	public void closing() {
        if (mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
        }
        removeMessages();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        closing();
    }

    /**
     * Goes back to the main keys; the indices are reset because they referred to the popup keys.
     */
    public void dismissPopupKeyboard() {
        if (mMiniKeyboardOnScreen) {
            mPopupKey = null;
            mMiniKeyboard = null;
            mMiniKeys = null;
            mMiniKeyboardOnScreen = false;
            resetKeyIndexes();
            invalidateAllKeys();
        }
    }

    /**
     * Returns true when the back action was used to close the popup keys.
     */
    public boolean handleBack() {
        if (mMiniKeyboardOnScreen) {
            dismissPopupKeyboard();
            return true;
        }
        return false;
    }

    /**
     * Called on every touch down. It only resets multi-tap state, so each press starts outside
     * multi-tap.
     */
    private void checkMultiTap(long eventTime, int keyIndex) {
        resetMultiTap();
    }

	/**
	 * Takes another view's keyboard and reopens its popup keys, if any. That view must have a
	 * keyboard attached, because setKeyboard reads its keys.
	 */
	public void copyState(KeyboardView view) {
		if (view != null) {
			setKeyboard(view.getKeyboard());
			openPopupIfRequired(view.mPopupKey);
		}
	}

	/**
	 * True only when Trial.isEnable holds and the platform is API level 18 or higher.
	 */
	private boolean isEmoticonEnabled() {
		Context con = getContext();
		boolean trial = Trial.isEnable(con);
		return trial && Build.VERSION.SDK_INT >= 18;
	}

	/**
	 * Only sets the flag; the box appears with the next redraw.
	 */
	public void adWatch() {
		adWatchFlag = true;
	}

	public void adHide() {
		adWatchFlag = false;
	}

    public void setQuickSymbolsEnabled(boolean quickSymbolsEnabled) {
    	this.quickSymbolsEnabled = quickSymbolsEnabled;
    }

    public boolean getQuickSymbolsEnabled() {
    	return quickSymbolsEnabled;
    }

}
