/*
 * Builds a spherical keyboard: it parses an XML layout into rows and keys, then places every key
 * on a packed grid of circles. The four-argument constructor records the display size and calls
 * loadKeyboard. Parsing can jump into named Fragment sections of a shared common resource.
 * Top-level keys go to mKeys with their row and column numbers, and nested keys become popup keys
 * of the enclosing key. Parsing also finds the shift, alt and enter keys and counts rows and the
 * widest row. The full updateKeyboardSize must run next: SpherePacker turns each key's
 * rowNum/keyNum into a center and a radius, and the radius scales text sizes and offsets. Shift
 * state comes from ShiftKeeper, and keys score themselves against the shared PredictionTable
 * through their keyboard.
 */
package ru.rl.android.spkey.im;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.larvalabs.svgandroid.SVGParser;
import com.larvalabs.svgandroid.SVGXml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParserException;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.core.Helper;
import ru.rl.android.spkey.core.PredictionFunction;
import ru.rl.android.spkey.core.PredictionTable;
import ru.rl.android.spkey.core.SpherePacker;
import ru.rl.android.spkey.core.drawable.KeyBackgroundDrawable;
import ru.rl.android.spkey.core.font.FontSetting;
import ru.rl.android.spkey.core.log.Logger;
import ru.rl.android.spkey.utils.ShiftKeeper;

public class Keyboard {

	/**
	 * Log tag used when layout parsing or key code parsing fails.
	 */
	static final String TAG = "Keyboard";

	/**
	 * Bit flags for key edges; none of the code here reads them.
	 */
	public static final int EDGE_LEFT = 0x01;
	public static final int EDGE_RIGHT = 0x02;
	public static final int EDGE_TOP = 0x04;
	public static final int EDGE_BOTTOM = 0x08;

	public static final short KEYBOARD_TYPE_CHAR = 1;
	public static final short KEYBOARD_TYPE_NUMBER = 2;
	public static final short KEYBOARD_TYPE_EMOTICONS_SYMBOLS_1 = 3;
	public static final short KEYBOARD_TYPE_EMOTICONS_SYMBOLS_2 = 4;
	public static final short KEYBOARD_TYPE_EMOTICONS_SIMPLE_1 = 5;
	public static final short KEYBOARD_TYPE_EMOTICONS_SIMPLE_2 = 6;

	public static final short KEYBOARD_TYPE_EMOJI_SMILE_1 = 7;
	public static final short KEYBOARD_TYPE_EMOJI_SMILE_2 = 8;

	public static final short KEYBOARD_TYPE_EMOJI_ANIMALS_1 = 9;
	public static final short KEYBOARD_TYPE_EMOJI_ANIMALS_2 = 10;

	public static final short KEYBOARD_TYPE_EMOJI_ARTIFACTS_1 = 11;
	public static final short KEYBOARD_TYPE_EMOJI_ARTIFACTS_2 = 12;
	public static final short KEYBOARD_TYPE_EMOJI_ARTIFACTS_3 = 13;

	public static final short KEYBOARD_TYPE_EMOJI_HOLIDAY_1 = 14;
	public static final short KEYBOARD_TYPE_EMOJI_HOLIDAY_2 = 15;

	public static final short KEYBOARD_TYPE_EMOJI_FOOD_1 = 16;
	public static final short KEYBOARD_TYPE_EMOJI_FOOD_2 = 17;

	public static final short KEYBOARD_TYPE_EMOJI_HUMAN_1 = 18;
	public static final short KEYBOARD_TYPE_EMOJI_HUMAN_2 = 19;

	public static final short KEYBOARD_TYPE_EMOJI_NATURE_1 = 20;
	public static final short KEYBOARD_TYPE_EMOJI_NATURE_2 = 21;
	public static final short KEYBOARD_TYPE_EMOJI_NATURE_3 = 22;

	public static final short KEYBOARD_TYPE_EMOJI_STUFF_1 = 23;
	public static final short KEYBOARD_TYPE_EMOJI_STUFF_2 = 24;

	public static final short KEYBOARD_TYPE_EMOJI_SYMBOLS_1 = 25;
	public static final short KEYBOARD_TYPE_EMOJI_SYMBOLS_2 = 26;
	public static final short KEYBOARD_TYPE_EMOJI_SYMBOLS_3 = 27;

	public static final short KEYBOARD_TYPE_EMOJI_ICON_1 = 28;
	public static final short KEYBOARD_TYPE_EMOJI_ICON_2 = 30;
	public static final short KEYBOARD_TYPE_EMOJI_ICON_3 = 31;

	/**
	 * Size of keys view is determined by number of keys in the largest row
	 */
	public static final int KEYSIZE_PORTRAIT_HEXAGONAL = -5;
	public static final int KEYSIZE_PORTRAIT_SQUARE = -6;
	public static final int KEYSIZE_PORTRAIT_SECOND_HEXAGONAL = -7;
	public static final int KEYSIZE_HEXAGONAL = 0;
	public static final int KEYSIZE_SECOND_HEXAGONAL = -2;
	public static final int KEYSIZE_SQUARE = -1;
	/**
	 * Size of keys view is determined by width only
	 */
	public static final int KEYHEIGHT_VERTICAL_HEXAGONAL = -1;
	public static final int KEYHEIGHT_HORIZONTAL_HEXAGONAL = -2;
	public static final int KEYHEIGHT_SQUARE = -3;
	
	/**
	 * These values are passed as the height argument of updateKeyboardSize, where any height <= 0
	 * means "compute it". A value matching none of the four, such as 0, falls to the hexagonal
	 * formulas, picked by comparing x0 with y0.
	 */
	public static final int KEYHEIGHT_DIAGONAL = -4;

	/** Keyboard label **/
	public String label;

	/** Horizontal gap default for all rows */
	private int mDefaultHorizontalGap;
	/** Default key width */
	private int mDefaultWidth;
	/** Default key height */
	private int mDefaultHeight;

	/** Default vertical gap between rows */
	private int mDefaultVerticalGap;
	/** Total height of the keyboard */
	private int mTotalHeight;
	/** Total width of the keyboard */
	private int mTotalWidth;

	/**
	 * Dimensions of the key space, and display resolution of the device
	 */
	private int mDisplayWidth;
	private int mDisplayHeight;

	/** Whether this keyboard has shift lock key */
	public boolean supportsShiftLock = true;
	/** Whether this keyboard supports uppercase for text input */
	public boolean supportsAutoCaps = true;

	/** Total number of keys in teh largest row */
	public int keysInRow = 10;
	/** Total number of rows in this Keyboard */
	public int rowCount = 3;

	/**
	 * Created by the first full updateKeyboardSize call and only updated after that, so the short
	 * overload needs that first call to have happened.
	 */
	private SpherePacker packer = null;

	/**
	 * One of the KEYBOARD_TYPE constants, changed only through setType.
	 */
	public short type = KEYBOARD_TYPE_CHAR;

	public boolean showFlickShiftLabels = false;

	public boolean showUppercaseLabels = true;

	public boolean dimLessExpectableKeyLabel = false;
	public boolean dimLessExpectableKeyBackground = false;

	public int altOffsetX;
	public int altOffsetY;
	public int offsetX;
	public int offsetY;
	public float altTextSize;
	public float textSize;
	public float radius;
	public Typeface typeface;

	public int fontColor;
	public int evenFontColor;
	public int altFontColor;
	public int altEvenFontColor;

	public KeyBackgroundDrawable mKeyBackground;
	public Drawable mBackground;

	/**
	 * Handed on unchanged to popup keyboards built from this one.
	 */
	private PredictionFunction mPredictionFunction;

	/**
	 * Loaded once in the main constructor and chosen by updateShiftState according to the
	 * ShiftKeeper state.
	 */
	private SVGXml shiftIcon, shiftLockIcon, shiftAutoIcon;

	/** Enter key, used with ime options */
	private Key mEnterKey;
	private Key mShiftKey;
	/**
	 * Stays -1 when the layout has no key whose first code is KEYCODE_SHIFT.
	 */
	private int mShiftKeyIndex = -1;

	/**
	 * mModifierKeys holds shift and alt keys, and mDynamicKeys holds keys declaring more than
	 * three codes; both are filled during parsing.
	 */
	private List<Key> mKeys, mModifierKeys, mDynamicKeys;

	/**
	 * Squared pixel distance, so it can be compared with squaredDistanceFrom without a square
	 * root.
	 */
	private int mProximityThreshold;

	/**
	 * Rows whose keyboardMode resource id is nonzero and differs from this value are skipped while
	 * parsing.
	 */
	private int mKeyboardMode;

	private PredictionTable mPredictionTable;

	public static final int KEYCODE_SHIFT = -1;
	public static final int KEYCODE_MODE_CHANGE = -2;
	public static final int KEYCODE_CANCEL = -3;
	public static final int KEYCODE_DONE = -4;
	public static final int KEYCODE_DELETE = -5;
	public static final int KEYCODE_ALT = -6;
	public static final int KEYCODE_SHIFT_LOCK = -7;

	/**
	 * Positive key codes equal the character they type, unlike the negative function-key codes
	 * below.
	 */
	public static final int KEYCODE_SPACE = ' ';
	public static final int KEYCODE_ENTER = '\n';

	public static final int KEYCODE_NUMBER_KEYBOARD = -100;
	public static final int KEYCODE_SYMBOL_KEYBOARD = -101;
	public static final int KEYCODE_CHAR_KEYBOARD = -102;
	public static final int KEYCODE_EMOTIONS_KEYBOARD = -103;

	public static final int KEYCODE_MENU_KEYBOARD = -110;
	public static final int KEYCODE_EMPTY = -111;

	public static final int KEYCODE_POPUP = -300;

	public static final int KEYCODE_EMOJI_KEYBOARD = -400;
	public static final int KEYCODE_EMOJI_NEXT = -401;
	public static final int KEYCODE_EMOJI_PREVIOUS = -402;
	public static final int KEYCODE_EMOJI_CLOSE = -403;

	public static final int KEYCODE_EMOJI_KEYBOARD_CATEGORY_EMOTICONS_SIMBOLS = -410;
	public static final int KEYCODE_EMOJI_KEYBOARD_CATEGORY_EMOTICONS_SIMPLE = -411;
	public static final int KEYCODE_EMOJI_KEYBOARD_CATEGORY_SMILE = -412;
	public static final int KEYCODE_EMOJI_KEYBOARD_CATEGORY_ANIMALS = -413;
	public static final int KEYCODE_EMOJI_KEYBOARD_CATEGORY_ARTIFACTS = -414;
	public static final int KEYCODE_EMOJI_KEYBOARD_CATEGORY_FOOD = -415;
	public static final int KEYCODE_EMOJI_KEYBOARD_CATEGORY_HUMAN = -416;
	public static final int KEYCODE_EMOJI_KEYBOARD_CATEGORY_NATURE = -417;
	public static final int KEYCODE_EMOJI_KEYBOARD_CATEGORY_STUFF = -418;
	public static final int KEYCODE_EMOJI_KEYBOARD_CATEGORY_SYMBOLS = -419;
	public static final int KEYCODE_EMOJI_KEYBOARD_CATEGORY_ICON = -420;
	public static final int KEYCODE_EMOJI_KEYBOARD_CATEGORY_HOLIDAY = -421;

	public static final int EMOJI_CATEGOTY_EMOTICONS_SIMBOLS = 0;
	public static final int EMOJI_CATEGOTY_EMOTICONS_SIMPLE = 1;
	public static final int EMOJI_CATEGOTY_SMILE = 2;
	public static final int EMOJI_CATEGOTY_ANIMALS = 3;
	public static final int EMOJI_CATEGOTY_ARTIFACTS = 4;
	public static final int EMOJI_CATEGOTY_FOOD = 5;
	public static final int EMOJI_CATEGOTY_HUMAN = 6;
	public static final int EMOJI_CATEGOTY_NATURE = 7;
	public static final int EMOJI_CATEGOTY_STUFF = 8;
	public static final int EMOJI_CATEGOTY_SYMBOLS = 9;
	public static final int EMOJI_CATEGOTY_ICON = 10;
	public static final int EMOJI_CATEGOTY_HOLIDAY = 11;

	public static final int KEYCODE_ABOUT = -200;
	public static final int KEYCODE_HELP = -201;
	public static final int KEYCODE_SETTINGS = -202;
	public static final int KEYCODE_RATE = -203;
	public static final int KEYCODE_DONATE = -204;
	public static final int KEYCODE_TOGGLE_DOCKED = -206;

	public static final int KEYCODE_LANGUAGE = -210;
	public static final int KEYCODE_LANGUAGE_BACK = -211;

	/**
	 * Keys read this table through their keyboard reference in getExprectation, so it can be
	 * swapped without rebuilding keys.
	 */
	public void setPredictionTable(PredictionTable predictionTable) {
		this.mPredictionTable = predictionTable;
	}

	/**
	 * Popup Keyboard Constructor
	 * 
	 * @param context
	 *            the application or service context
	 * @param parent
	 *            the Keyboard we create popup for.
	 * @param popupKey
	 *            the Key we create popup for.
	 */
	public Keyboard(Context context, final Keyboard parent, Key popupKey) {
		// Passing -1 as the layout id skips XML loading, so mKeys starts empty and is filled only
		// with the popup's own keys.
		this(context, parent.mPredictionFunction, -1);

		// A popup with nothing to show is rejected before any state is copied.
		if (Helper.isEmpty(popupKey.popupKeys)) {
			throw new NullPointerException("popupCharacters parameter is empty");
		}

		// The radius is copied so the keys' bounding methods work before any resize. The font and
		// backgrounds are copied so the popup draws like its parent.
		this.radius = parent.radius;
		this.textSize = parent.textSize;
		this.typeface = parent.typeface;

		this.fontColor = parent.fontColor;
		this.evenFontColor = parent.evenFontColor;

		mKeyBackground = parent.mKeyBackground;

		mBackground = parent.mBackground;

		setPredictionTable(parent.mPredictionTable);

		Comparator<Key> comparator;
		boolean showAdvetisement = false;

		if (showAdvetisement && popupKey.rowNum > 0) {
			final int centerX = popupKey.x;

			comparator = new Comparator<Key>() {

				@Override
				public int compare(Key arg0, Key arg1) {
					return arg0.rowNum != arg1.rowNum ? arg0.rowNum - arg1.rowNum : Math.abs(arg0.x - centerX)
							- Math.abs(arg1.x - centerX);
				}
			};
		} else {
			// Sort order for reusing parent key positions. Keys on or above the pressed key's row
			// come first, with the pressed key itself first. Other keys in that group are ordered
			// by squared distance from a point one radius above the pressed key. Keys below that
			// row follow, one row at a time from the top, nearest first within a row.
			comparator = new Comparator<Key>() {

				@Override
				public int compare(Key arg0, Key arg1) {
					int popupX = popupKey.x, popupY = popupKey.y, key0Y = arg0.y, key1Y = arg1.y;

					if (key0Y <= popupY && key1Y > popupY) {
						return -1;
					} else if (key0Y > popupY) {
						if (key1Y <= popupY) {
							return 1;
						}
						if (key1Y != key0Y) {
							return key0Y - key1Y;
						}
					} else if (key0Y == popupY && arg0.x == popupX) {
						return -1;
					} else if (key1Y == popupY && arg1.x == popupX) {
						return 1;
					}

					return arg0.squaredDistanceFrom(popupX, (int) (popupY - parent.radius))
							- arg1.squaredDistanceFrom(popupX, (int) (popupY - parent.radius));
				}
			};
		}

		// The parent's keys are sorted as a copy of the list, so the parent's key order is left
		// alone.
		Key[] keys = parent.mKeys.toArray(new Key[parent.mKeys.size()]);

		Arrays.sort(keys, comparator);

		int startIndex = 0;
		Row row = new Row(this);

		row.rowNum = popupKey.rowNum;

		// The first sorted slot, normally the pressed key's own spot, gets a fresh copy of that
		// key marked on. The popup then opens with the original character at the finger.
		if (!showAdvetisement || popupKey.rowNum <= 0) {
			Key key = new Key(row);
			Key original = keys[startIndex];

			key.x = original.x;
			key.y = original.y;

			key.gap = original.gap;

			key.keyNum = startIndex;
			key.rowNum = row.rowNum;
			key.on = true;
			key.pressed = false;

			key.text = original.text;
			key.label = original.label;
			key.svgIcon = original.svgIcon;
			key.icon = original.icon;
			key.iconPreview = original.iconPreview;
			key.codes = original.codes;

			mKeys.add(key);
			startIndex++;
		}

		// Each popup key needs one slot after the first. For example, 5 popup characters on a
		// 30-key parent take sorted slots 1 to 5. Extra popup characters beyond the parent's key
		// count are dropped.
		int number = Math.min(popupKey.popupKeys.size(), keys.length - 1);

		for (int i = 0; i < number; i++) {
			// The popup Key objects are reused, not copied, so each popup built from the same key
			// overwrites their parent, position and state.
			Key key = popupKey.popupKeys.get(i);
			Key original = keys[startIndex];

			key.setParent(row);
			key.x = original.x;
			key.y = original.y;

			key.gap = original.gap;

			key.keyNum = startIndex;
			key.rowNum = row.rowNum;
			key.on = false;
			key.pressed = false;

			mKeys.add(key);
			startIndex++;
		}
	}

	public List<Key> getKeys() {
		return mKeys;
	}

	public List<Key> getModifierKeys() {
		return mModifierKeys;
	}

	public List<Key> getDynamicKeys() {
		return mDynamicKeys;
	}

	public int getHeight() {
		return mTotalHeight;
	}

	public int getWidth() {
		return mTotalWidth;
	}

	/**
	 * The label is cleared so the icon shows. Shift lock is checked first, so a locked shift shows
	 * the lock icon even though isShifted is also true.
	 */
	public void updateShiftState() {
		if (mShiftKey != null) {
			mShiftKey.on = ShiftKeeper.isShifted();
			mShiftKey.label = null;
			mShiftKey.svgIcon = (ShiftKeeper.isShiftLock() ? shiftLockIcon : ShiftKeeper.isShifted() ? shiftIcon
					: ShiftKeeper.preferUppercase() ? shiftAutoIcon : shiftIcon);
		}
	}

	public boolean isShifted() {
		return ShiftKeeper.isShifted();
	}
	
	/**
	 * True when shift is active or ShiftKeeper asks for uppercase, for example at the start of a
	 * sentence. Keys use it to upper-case their expected character.
	 */
	public boolean preferUppercase() {
		return isShifted() || ShiftKeeper.preferUppercase();
	}

	public int getShiftKeyIndex() {
		return mShiftKeyIndex;
	}

	private static final String TAG_KEYBOARD = "Keyboard";
	private static final String TAG_FRAGMENT = "Fragment";
	private static final String TAG_ROW = "Row";
	private static final String TAG_KEY = "Key";
	private static final String POPUP_CHARACTER_SEPARATOR = " ";
	/**
	 * Multiplier on the default key width that gives the proximity threshold.
	 */
	private static float SEARCH_DISTANCE = 1.4f;

	/**
	 * Resolves an attribute to pixels. A dimension is converted directly. A fraction is taken of
	 * base: for example, 10%p with base 1080 gives 108. A missing value or any other type returns
	 * defValue.
	 */
	static int getDimensionOrFraction(TypedArray a, int index, int base, int defValue) {
		TypedValue value = a.peekValue(index);
		if (value == null)
			return defValue;
		if (value.type == TypedValue.TYPE_DIMENSION) {
			return a.getDimensionPixelOffset(index, defValue);
		} else if (value.type == TypedValue.TYPE_FRACTION) {
			// Round it to avoid values like 47.9999 from getting truncated
			return Math.round(a.getFraction(index, base, base, defValue));
		}
		return defValue;
	}

	protected Row createRowFromXml(Resources res, XmlResourceParser parser, int rowNum) {
		return new Row(res, this, parser, rowNum);
	}

	protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
		return new Key(res, parent, x, y, parser);
	}

	/**
	 * Streams the layout once. inKey and keysStack track nested Key elements, and inRow and the
	 * local keysInRow track the open row. While fragmentName is set, parser points at the common
	 * resource, and elements are ignored until a Fragment with the same name is found.
	 */
	private void loadKeyboard(Context context, XmlResourceParser layout) {
		int inKey = 0;
		boolean inRow = false;
		Stack<Key> keysStack = new Stack<Key>();
		Key key = null;
		Row currentRow = null;
		int eventType;
		boolean skipRow = false;

		// The field and the local share a name: the field keeps the widest row seen, and the local
		// counts the row being parsed.
		this.keysInRow = 0;
		rowCount = 0;
		// keys counted in the row being parsed
		int keysInRow = 0;

		String fragmentName = null;
		boolean fragmentFinded = false;

		Resources res = context.getResources();
		// switches to the common fragments file while a fragment is being looked up
		XmlResourceParser parser = layout;

		try {
			while (true) {
				eventType = parser.next();

				// If the common resource ends without the requested fragment, the search is
				// dropped and parsing resumes in the layout right after the referencing Fragment
				// tag.
				if (eventType == XmlResourceParser.END_DOCUMENT) {
					if (fragmentName != null) {
						fragmentName = null;
						fragmentFinded = false;

						if (parser != layout) {
							parser.close();
							parser = layout;
						}

						continue;
					}

					break;
				}
				String tag = parser.getName();
				if (eventType == XmlResourceParser.START_TAG) {
					// A Fragment with no name is ignored. In the layout, a named one starts a
					// search of the common resource. In that resource, a matching name marks the
					// fragment found, and a different name ends the match so its content is
					// skipped.
					if (TAG_FRAGMENT.equals(tag)) {
						String name = null;
						TypedArray typedArray = res.obtainAttributes(Xml.asAttributeSet(parser),
								R.styleable.SphereKeyboardView);
						try {
							name = typedArray.getString(R.styleable.SphereKeyboardView_name);
						} finally {
							typedArray.recycle();
						}

						if (!TextUtils.isEmpty(name)) {
							if (fragmentName == null) {

								parser = context.getResources().getXml(R.xml.common);
								fragmentFinded = false;
								fragmentName = name;
								continue;
							} else if (TextUtils.equals(fragmentName, name)) {
								fragmentFinded = true;
								continue;
							} else {
								fragmentFinded = false;
							}
						} else {
							continue;
						}
					}

					if (fragmentName != null && !fragmentFinded) {
						continue;
					}

					if (TAG_KEYBOARD.equals(tag)) {
						parseKeyboardAttributes(res, parser);
					} else if (TAG_ROW.equals(tag)) {
						inRow = true;
						keysInRow = 0;

						currentRow = createRowFromXml(res, parser, rowCount);
						// A skipped row is consumed up to its end tag, so the end-tag branch never
						// sees it and rowCount is not advanced. Later rows therefore keep
						// consecutive row numbers.
						skipRow = currentRow.mode != 0 && currentRow.mode != mKeyboardMode;
						if (skipRow) {
							skipToEndOfRow(parser);
							inRow = false;
						}
					} else if (TAG_KEY.equals(tag)) {
						inKey++;
						key = createKeyFromXml(res, currentRow, 0, 0, parser);

						// Only keys outside another Key get grid coordinates and a place in mKeys.
						// A Key nested inside another becomes one of that key's popupKeys and is
						// not placed on the grid.
						if (keysStack.empty()) {
							key.keyNum = keysInRow;
							key.rowNum = rowCount;

							keysInRow++;

							mKeys.add(key);
						} else {
							Key parentKey = keysStack.lastElement();

							if (parentKey.popupKeys == null) {
								parentKey.popupKeys = new ArrayList<Key>();
							}

							parentKey.popupKeys.add(key);
						}

						if (Helper.isNotEmpty(key.codes)) {
							if (key.codes[0] == KEYCODE_SHIFT) {
								mShiftKey = key;
								// When the shift key is top level, it was just appended, so size()
								// - 1 is its index in mKeys.
								mShiftKeyIndex = mKeys.size() - 1;
								mModifierKeys.add(key);
							} else if (key.codes[0] == Keyboard.KEYCODE_ALT) {
								mModifierKeys.add(key);
							} else if (key.codes[0] == KEYCODE_ENTER || key.codes[0] == KEYCODE_DONE) {
								mEnterKey = key;
							}

							if (key.codes.length > 3) {
								mDynamicKeys.add(key);
							}

							// Emoji category keys get a fixed label, a single character built from
							// a code point or a short text, which replaces any label from XML.
							switch (key.codes[0]) {
							case KEYCODE_EMOJI_KEYBOARD_CATEGORY_SMILE:
								key.label = String.valueOf(Character.toChars(0x1F601));
								break;
							case KEYCODE_EMOJI_KEYBOARD_CATEGORY_ANIMALS:
								key.label = String.valueOf(Character.toChars(0x1F40C));
								break;
							case KEYCODE_EMOJI_KEYBOARD_CATEGORY_ARTIFACTS:
								key.label = String.valueOf(Character.toChars(0x1F3E0));
								break;
							case KEYCODE_EMOJI_KEYBOARD_CATEGORY_FOOD:
								key.label = String.valueOf(Character.toChars(0x1F354));
								break;
							case KEYCODE_EMOJI_KEYBOARD_CATEGORY_HUMAN:
								key.label = String.valueOf(Character.toChars(0x1F464));
								break;
							case KEYCODE_EMOJI_KEYBOARD_CATEGORY_NATURE:
								key.label = String.valueOf(Character.toChars(0x2601));
								break;
							case KEYCODE_EMOJI_KEYBOARD_CATEGORY_STUFF:
								key.label = String.valueOf(Character.toChars(0x1F680));
								break;
							case KEYCODE_EMOJI_KEYBOARD_CATEGORY_SYMBOLS:
								key.label = String.valueOf(Character.toChars(0x2702));
								break;
							case KEYCODE_EMOJI_KEYBOARD_CATEGORY_ICON:
								key.label = String.valueOf(Character.toChars(0x1F446));
								break;
							case KEYCODE_EMOJI_KEYBOARD_CATEGORY_HOLIDAY:
								key.label = String.valueOf(Character.toChars(0x1F380));
								break;
							case KEYCODE_EMOJI_KEYBOARD_CATEGORY_EMOTICONS_SIMPLE:
								key.label = ":)";
								break;
							case KEYCODE_EMOJI_KEYBOARD_CATEGORY_EMOTICONS_SIMBOLS:
								key.label = String.valueOf(Character.toChars(0x2665));
								break;
							default:
								break;
							}
						}

						// Every Key start tag is pushed, including nested ones, so the matching
						// end tag pops exactly one entry and keeps the nesting depth right.
						keysStack.push(key);
					}
				} else if (eventType == XmlResourceParser.END_TAG) {
					if (TAG_FRAGMENT.equals(tag)) {
						if (fragmentName != null && fragmentFinded) {

							fragmentName = null;
							fragmentFinded = false;

							if (parser != layout) {
								parser.close();
								parser = layout;
							}
						}

						continue;
					}

					if (fragmentName != null && !fragmentFinded) {
						continue;
					}

					// A closing Key tag is matched first. Otherwise the end tag closes a row,
					// which records the widest row and advances rowCount. End tags of other
					// elements change nothing.
					if (inKey > 0) {
						inKey--;
						keysStack.pop();
					} else if (inRow) {
						inRow = false;

						if (this.keysInRow < keysInRow) {
							this.keysInRow = keysInRow;
						}

						keysInRow = 0;
						rowCount++;

					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Parse error:" + e);
			e.printStackTrace();
		}
		layout.close();
	}

	/**
	 * Consumes events up to and including the next Row end tag, or to the end of the document.
	 */
	private void skipToEndOfRow(XmlResourceParser parser) throws XmlPullParserException, IOException {
		int event;
		while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
			if (event == XmlResourceParser.END_TAG && parser.getName().equals(TAG_ROW)) {
				break;
			}
		}
	}

	/**
	 * Keyboard-wide defaults are read here so the Row and Key constructors that follow can fall
	 * back to them. For example, a key width of 108 px gives a threshold of (int)(108 * 1.4) =
	 * 151, squared to 22801.
	 */
	private void parseKeyboardAttributes(Resources res, XmlResourceParser parser) {
		TypedArray a = null;
		AttributeSet atts = Xml.asAttributeSet(parser);
		a = res.obtainAttributes(atts, ru.rl.android.spkey.im.internal.R.styleable.Keyboard);
		try {
			mDefaultWidth = getDimensionOrFraction(a, ru.rl.android.spkey.im.internal.R.styleable.Keyboard_keyWidth, mDisplayWidth, mDisplayWidth / 10);
			mDefaultHeight = getDimensionOrFraction(a, ru.rl.android.spkey.im.internal.R.styleable.Keyboard_keyHeight, mDisplayHeight, 50);
			mDefaultHorizontalGap = getDimensionOrFraction(a, ru.rl.android.spkey.im.internal.R.styleable.Keyboard_horizontalGap, mDisplayWidth, 0);
			mDefaultVerticalGap = getDimensionOrFraction(a, ru.rl.android.spkey.im.internal.R.styleable.Keyboard_verticalGap, mDisplayHeight, 0);
			mProximityThreshold = (int) (mDefaultWidth * SEARCH_DISTANCE);
			mProximityThreshold = mProximityThreshold * mProximityThreshold; // Square it for comparison
		} finally {
			a.recycle();
		}

		a = res.obtainAttributes(atts, R.styleable.SphereKeyboardView);
		try {
			label = a.getString(R.styleable.SphereKeyboardView_label);
			supportsShiftLock = a.getBoolean(R.styleable.SphereKeyboardView_shiftLock, true);
			supportsAutoCaps = a.getBoolean(R.styleable.SphereKeyboardView_autoCaps, true);
		} finally {
			a.recycle();
		}

	}

	public static class Row {
		/** Default width of a key in this row. */
		public int defaultWidth;
		/** Default height of a key in this row. */
		public int defaultHeight;
		/** Default horizontal gap between keys in this row. */
		public int defaultHorizontalGap;
		/** Vertical gap following this row. */
		public int verticalGap;
		/**
		 * Resource id from keyboardMode, 0 when absent; a row with 0 is kept in every mode.
		 */
		public int mode;

		/**
		 * Row number from the top in the keyboard
		 */
		public int rowNum = 0;
		private Keyboard parent;

		public Row(Keyboard parent) {
			this.parent = parent;
		}

		/**
		 * Each row attribute falls back to the keyboard default read from the Keyboard element, so
		 * a Row element can override only what it sets.
		 */
		public Row(Resources res, Keyboard parent, XmlResourceParser parser, int rowNum) {
			this(parent);
			TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
					ru.rl.android.spkey.im.internal.R.styleable.Keyboard);
			defaultWidth = getDimensionOrFraction(a, ru.rl.android.spkey.im.internal.R.styleable.Keyboard_keyWidth, parent.mDisplayWidth, parent.mDefaultWidth);
			defaultHeight = getDimensionOrFraction(a, ru.rl.android.spkey.im.internal.R.styleable.Keyboard_keyHeight, parent.mDisplayHeight, parent.mDefaultHeight);
			defaultHorizontalGap = getDimensionOrFraction(a, ru.rl.android.spkey.im.internal.R.styleable.Keyboard_horizontalGap, parent.mDisplayWidth,
					parent.mDefaultHorizontalGap);
			verticalGap = getDimensionOrFraction(a, ru.rl.android.spkey.im.internal.R.styleable.Keyboard_verticalGap, parent.mDisplayHeight, parent.mDefaultVerticalGap);
			a.recycle();
			a = res.obtainAttributes(Xml.asAttributeSet(parser),
					ru.rl.android.spkey.im.internal.R.styleable.Keyboard_Row);
			mode = a.getResourceId(ru.rl.android.spkey.im.internal.R.styleable.Keyboard_Row_keyboardMode, 0);
			a.recycle();

			this.rowNum = rowNum;
		} 
	}

	/**
	 * Class for describing the position and characteristics of a single key in the keyboard.
	 */
	public static class Key {
		/** All the key codes (unicode or custom code) that this key could generate, zero is the default. */
		public int[] codes;

		/** Label to display */
		public CharSequence label;

		/**
		 * Text committed for the key. It is filled from label or popup characters when the XML
		 * gives none.
		 */
		public CharSequence text;

		/** Icon to display instead of a label. Icon takes precedence over a label */
		public Drawable icon;

		public SVGXml svgIcon;
		public Drawable iconPreview;
		/** The x position of this key in the row */
		public int x;
		/** The y position of this key relative to the row */
		public int y;

		/**
		 * Horizontal gap, taken first from the row default and then from the key's own attribute.
		 */
		public int gap;
		/**
		 * Row number from the top in the keyboard
		 */
		public int rowNum;
		/**
		 * Key number in from the left in the row
		 */
		public int keyNum;

		/**
		 * popup characters For keyboard
		 */
		public List<Key> popupKeys;
		/**
		 * Tri-state: null when the showShift attribute is absent, otherwise whether its text
		 * equals "true", ignoring case.
		 */
		public Boolean showShift = null;

		/** Popup keyboard resource id, 0 if none. */
		public int popupResId;
		/** Whether this key repeats itself when held down */
		public boolean repeatable;

		public boolean emoticonCheck = false;

		public boolean modifier;

		public boolean pressed;
		public boolean on;
		public boolean sticky;

		public boolean adjustLabel = true;

		public float labelScale = 1.0f;

		/**
		 * Taken from the row in setParent; used for the radius, shift state and prediction table.
		 */
		private Keyboard keyboard;

		public boolean dynamicFlag = false;

		public Key(Row parent) {
			setParent(parent);
		}

		/**
		 * These bounds treat x and y as the key center, giving a square of side twice the keyboard
		 * radius.
		 */
		public int getX1() {
			return (int) (x - keyboard.radius);
		}

		public int getY1() {
			return (int) (y - keyboard.radius);
		}

		public int getX2() {
			return (int) (x + keyboard.radius);
		}

		public int getY2() {
			return (int) (y + keyboard.radius);
		}

		/**
		 * The three emoji navigation codes always draw in the pressed state, through
		 * getCurrentDrawableState.
		 */
		public boolean isBacklight() {
			boolean res = false;

			if (codes != null && codes.length > 0) {
				int code = codes[0];
				res = (code == Keyboard.KEYCODE_EMOJI_NEXT
						|| code == Keyboard.KEYCODE_EMOJI_PREVIOUS || code == Keyboard.KEYCODE_EMOJI_CLOSE);
			}

			return res;
		}

		/**
		 * Informs the key that it has been pressed, in case it needs to change its appearance or state.
		 * 
		 * @see #onReleased(boolean)
		 */
		public void onPressed() {
			// Toggles rather than sets, so a press and a release always return the key to
			// unpressed.
			pressed = !pressed;
		}

		/**
		 * Changes the pressed state of the key. If it is a sticky key, it will also toggle its state.
		 * 
		 * @param inside
		 *            whether the finger was released inside the key
		 * @see #onPressed()
		 */
		public void onReleased(boolean inside) {
			pressed = !pressed;
			if (sticky) {
				on = !on;
			}
		}

		/**
		 * Square around the center with a half-side of 1.75 radius. For example, radius 40 gives x
		 * - 70 to x + 70.
		 */
		public void getNeighborhood(Rect rect) {
			int distance = (int) (keyboard.radius * 1.75);

			rect.set(x - distance, y - distance, x + distance, y + distance);
		}

		/**
		 * Resets gap to the row default. Callers that need a specific gap set it after this call.
		 */
		protected void setParent(Row parent) {
			keyboard = parent.parent;
			gap = parent.defaultHorizontalGap;
		}

		/**
		 * x and y start as 0 from loadKeyboard, so x becomes just the gap. updateKeyboardSize
		 * later replaces both coordinates with packed positions.
		 */
		public Key(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
			this(parent);

			this.x = x;
			this.y = y;

			TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
					ru.rl.android.spkey.im.internal.R.styleable.Keyboard);
			try {
				gap = getDimensionOrFraction(a, ru.rl.android.spkey.im.internal.R.styleable.Keyboard_horizontalGap, keyboard.mDisplayWidth, parent.defaultHorizontalGap);
			} finally {
				a.recycle();
			}

			a = res.obtainAttributes(Xml.asAttributeSet(parser),
					ru.rl.android.spkey.im.internal.R.styleable.Keyboard_Key);
			try {
				this.x += gap;
				TypedValue codesValue = new TypedValue();
				a.getValue(ru.rl.android.spkey.im.internal.R.styleable.Keyboard_Key_codes, codesValue);
				// An integer attribute gives a single code. A string is split by parseCSV, so
				// several codes can be given.
				if (codesValue.type == TypedValue.TYPE_INT_DEC || codesValue.type == TypedValue.TYPE_INT_HEX) {
					codes = new int[] { codesValue.data };
				} else if (codesValue.type == TypedValue.TYPE_STRING) {
					codes = parseCSV(codesValue.string.toString());
				}

				iconPreview = a.getDrawable(ru.rl.android.spkey.im.internal.R.styleable.Keyboard_Key_iconPreview);
				if (iconPreview != null) {
					iconPreview.setBounds(0, 0, iconPreview.getIntrinsicWidth(),
							iconPreview.getIntrinsicHeight());
				}

				CharSequence popupCharacters = a.getText(ru.rl.android.spkey.im.internal.R.styleable.Keyboard_Key_popupCharacters);
				if (!TextUtils.isEmpty(popupCharacters)) {

					if (popupKeys == null) {
						popupKeys = new ArrayList<Key>();
					}

					// Each space-separated token becomes a popup key. A one-character token also
					// gets that character as its code. A longer token only types its text, so its
					// codes stay null.
					String[] split = popupCharacters.toString().split(POPUP_CHARACTER_SEPARATOR);

					for (int i = 0; i < split.length; i++) {
						String character = split[i];

						if (character.length() == 1) {
							char charByt = character.charAt(0);
							Key childKey = new Key(parent);
							childKey.codes = new int[] { charByt };

							childKey.text = childKey.label = String.valueOf(Character.toChars(charByt));

							popupKeys.add(childKey);
						} else {
							Key childKey = new Key(parent);
							childKey.label = character;
							childKey.text = character;

							popupKeys.add(childKey);
						}
					}
				}

				popupResId = a.getResourceId(ru.rl.android.spkey.im.internal.R.styleable.Keyboard_Key_popupKeyboard, 0);
				repeatable = a.getBoolean(ru.rl.android.spkey.im.internal.R.styleable.Keyboard_Key_isRepeatable, false);
				modifier = a.getBoolean(ru.rl.android.spkey.im.internal.R.styleable.Keyboard_Key_isModifier, false);
				sticky = a.getBoolean(ru.rl.android.spkey.im.internal.R.styleable.Keyboard_Key_isSticky, false);
				icon = a.getDrawable(ru.rl.android.spkey.im.internal.R.styleable.Keyboard_Key_keyIcon);
				label = a.getText(ru.rl.android.spkey.im.internal.R.styleable.Keyboard_Key_keyLabel);
				text = a.getText(ru.rl.android.spkey.im.internal.R.styleable.Keyboard_Key_keyOutputText);

				// Fallbacks: without a label, show the output text, or else the first positive
				// code as a character. With a label but no text and no codes, type the label.
				if (TextUtils.isEmpty(label)) {
					if (!TextUtils.isEmpty(text)) {
						label = text;
					} else if (Helper.isNotEmpty(codes) && codes[0] > 0) {
						label = String.valueOf(Character.toChars(codes[0]));
					}
				} else if (TextUtils.isEmpty(text) && Helper.isEmpty(codes)) {
					text = label;
				}
			} finally {
				a.recycle();
			}

			a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.SphereKeyboardView);

			try {
				TypedValue outValue = new TypedValue();
				if (a.getValue(R.styleable.SphereKeyboardView_showShift, outValue)) {
					CharSequence s = outValue.coerceToString();
					if (s != null) {
						showShift = "true".equalsIgnoreCase(s.toString());
					}
				}

				int resourceId = a.getResourceId(R.styleable.SphereKeyboardView_keySvgIcon, 0);
				if (resourceId != 0) {
					svgIcon = SVGParser.getSVGXmlFromResource(a.getResources(), resourceId);
				}

				if (a.getValue(R.styleable.SphereKeyboardView_emoticonCheck, outValue)) {
					CharSequence s = outValue.coerceToString();
					if (s != null) {
						emoticonCheck = "true".equalsIgnoreCase(s.toString());
					}
				}

				adjustLabel = a.getBoolean(R.styleable.SphereKeyboardView_adjustLabel, true);
			} finally {
				a.recycle();
			}

		}

		/**
		 * The first pass counts entries and the second parses them. For example, "0x61,,0x62"
		 * gives three entries: 97, then the empty entry repeats 97 upper-cased to 65, then 98.
		 * When parsing fails, the index has already been advanced, so that slot keeps 0 and
		 * parsing goes on.
		 */
		int[] parseCSV(String value) {
			int count = 0;
			int lastIndex = 0;
			if (value.length() > 0) {
				count++;
				while ((lastIndex = value.indexOf(",", lastIndex)) > 0) {
					count++;
					lastIndex++;
				}
			}
			int[] values = new int[count];
			count = 0;
			lastIndex = 0;
			while (count < values.length) {
				int comaIndex = value.indexOf(",", lastIndex);
				if (comaIndex < 0) {
					comaIndex = value.length();
				}
				String f = value.substring(lastIndex, comaIndex);

				lastIndex = comaIndex + 1;
				if (count > 0 && TextUtils.isEmpty(f)) {
					// an empty entry repeats the previous code in upper case
					int c = values[count - 1];
					try {
						c = c > 0 ? Character.toUpperCase((char) c) : c;
					} catch (Exception e) {
					}

					values[count++] = c;

				} else {
					try {
						values[count++] = parseKeyCode(f);
					} catch (NumberFormatException nfe) {
						Log.e(TAG, "Error parsing keycodes " + value);
					}
				}
			}

			return values;
		}

		int parseKeyCode(String codeString) {

			if (TextUtils.isEmpty(codeString)) {
				return Integer.MIN_VALUE;
			}

			if (codeString.startsWith("\\u") || codeString.startsWith("\\U") || codeString.startsWith("0x")
					|| codeString.startsWith("\\x") || codeString.startsWith("\\X")) {
				return Integer.parseInt(codeString.substring(2), 16);
			} else if (!Helper.isNumber(codeString)) {
				return codeString.charAt(0);
			} else {
				return Integer.parseInt(codeString);
			}
		}

		/**
		 * Distance from the key center to the given point.
		 * 
		 * @param x
		 *            the x-coordinate of the point
		 * @param y
		 *            the y-coordinate of the point
		 * @return the distance in pixels
		 */
		public int distanceFrom(int x, int y) {
			int xDist = this.x - x;
			int yDist = this.y - y;
			// The square root is cut to an integer, so a distance of 3.9 px is reported as 3.
			return (int) Math.sqrt(xDist * xDist + yDist * yDist);
		}

		public int squaredDistanceFrom(int x, int y) {
			int xDist = this.x - x;
			int yDist = this.y - y;
			return xDist * xDist + yDist * yDist;
		}

		/**
		 * Returns the drawable state for the key, based on the current state and type of the key.
		 * 
		 * @return the drawable state of the key.
		 * @see android.graphics.drawable.StateListDrawable#setState(int[])
		 */
		public int[] getCurrentDrawableState() {
			// Odd rows get the middle state. For example, a key on row 1 that is pressed, not
			// sticky and on gives [state_middle, state_pressed, state_checkable, state_checked].
			return states[rowNum % 2][pressed || isBacklight() ? 1 : 0][sticky ? 1 : 0][on ? 1 : 0];
		}

		/**
		 * All 16 combinations are built once, and the same array instances are handed out every
		 * time, so callers should not modify them.
		 */
		private static int[][][][][] states;

		static {
			states = new int[2][2][2][2][];
			for (int middle = 0; middle <= 1; middle++) {
				for (int pressed = 0; pressed <= 1; pressed++) {
					for (int sticky = 0; sticky <= 1; sticky++) {
						for (int on = 0; on <= 1; on++) {
							states[middle][pressed][sticky][on] = getState(middle > 0, pressed > 0, sticky > 0,
									on > 0);
						}
					}
				}
			}
		}

		private static int[] getState(boolean middle, boolean pressed, boolean checkable, boolean checked) {
			// A checked key is reported as checkable even when it is not sticky.
			boolean stickable = checked | checkable;
			int[] mutatedState = new int[((middle ? 1 : 0) + (pressed ? 1 : 0)) + (stickable ? 1 : 0)
					+ (checked ? 1 : 0)];

			int i = 0;
			if (middle) {
				mutatedState[i++] = android.R.attr.state_middle;
			}

			if (pressed) {
				mutatedState[i++] = android.R.attr.state_pressed;
			}

			if (stickable) {
				mutatedState[i++] = android.R.attr.state_checkable;
			}
			if (checked) {
				mutatedState[i++] = android.R.attr.state_checked;
			}
			return mutatedState;
		}

		public static int[] getDefaultDrawableState() {
			return states[0][0][0][0];
		}

		public static int[] getPressedDrawableState() {
			return states[0][1][0][0];
		}

		/**
		 * Shifted keys use the second code if present, or else the upper case of the first code.
		 * Supplementary characters are left unchanged. When uppercase is only preferred, the
		 * second code is ignored. Function keys have negative codes and so give a non-positive
		 * result. Keys without codes use the first character of their text.
		 */
		private int getExprectedCharacterCode() {
			int characterCode = Integer.MIN_VALUE;
			if (Helper.isNotEmpty(codes)) {
				if (keyboard.isShifted()) {
					if (codes.length > 1) {
						characterCode = codes[1];
					} else if (codes[0] > 0) {
						if (Character.charCount(codes[0]) == 1) {
							characterCode = Character.toUpperCase((char) codes[0]);
						} else {
							characterCode = codes[0];
						}
					}
				} else if (keyboard.preferUppercase()) {
					if (codes[0] > 0) {
						if (Character.charCount(codes[0]) == 1) {
							characterCode = Character.toUpperCase((char) codes[0]);
						} else {
							characterCode = codes[0];
						}
					}
				} else {
					characterCode = codes[0];
				}
			} else if (!TextUtils.isEmpty(text)) {
				characterCode = text.charAt(0);
			}

			return characterCode;
		}

		public boolean predictable() {
			return getExprectedCharacterCode() > 0;
		}

		/**
		 * Returns the click count that the prediction table gives for the expected character after
		 * word. It falls back to 1 when there is no table or nothing to predict.
		 */
		public long getExprectation(String word) {
			if (keyboard != null && keyboard.mPredictionTable != null) {
				int keyCode = getExprectedCharacterCode();
				if (keyCode > 0) {
					return keyboard.mPredictionTable.getClicks(word, (char) keyCode);
				}
			}

			return 1;
		}
	}

	public void updateKeyboardSize(int x0, int y0, int x1, int y1, float keyWidth, float height,
			float keyImageSize, FontSetting font, KeyBackgroundDrawable keyBackground, Drawable background,
			boolean mountainView) {
		mKeyBackground = keyBackground;
		mBackground = background;

		float keyHeight;

		// When no height is given, keyWidth is replaced by x0 even if a positive width was passed.
		// The key height is then derived from keyWidth, the widest row and the row count, so
		// loadKeyboard must have set those counts.
		if (keyWidth <= 0) {
			keyWidth = x0;
		}

		if (height <= 0) {
			keyWidth = x0;
			switch ((int) height) {
			case KEYHEIGHT_VERTICAL_HEXAGONAL:
				keyHeight = SpherePacker.calculateVerticalHexagonalHeight(keyWidth, this.keysInRow,
						this.rowCount);
				break;
			case KEYHEIGHT_HORIZONTAL_HEXAGONAL:
				keyHeight = SpherePacker.calculateHorizontalHexagonalHeight(keyWidth, this.keysInRow,
						this.rowCount);
				break;
			case KEYHEIGHT_SQUARE:
				keyHeight = SpherePacker.calculateSquareHeight(keyWidth, this.keysInRow, this.rowCount);
				break;
			case KEYHEIGHT_DIAGONAL:
				keyHeight = SpherePacker.calculateDiagonalHeight(keyWidth, this.keysInRow, this.rowCount);
				break;
			
			default:
				if(x0 >= y0){
					keyHeight = SpherePacker.calculateHexagonalHeight(keyWidth, this.keysInRow, this.rowCount);
				} else {
					keyHeight = SpherePacker.calculateSecondaryHexagonalHeight(keyWidth, this.keysInRow, this.rowCount);
				}
				break;
			}
		} else {
			keyHeight = height;
		}

		if (packer == null) {
			packer = new SpherePacker(x0, y0, x1, y1, keyWidth, keyHeight, rowCount, keysInRow, mountainView);
		} else {
			packer.update(x0, y0, x1, y1, keyWidth, keyHeight, rowCount, keysInRow, mountainView);
		}

		radius = packer.getRadius();

		// Positions come only from each key's rowNum and keyNum. x is cut to an integer and y is
		// rounded up.
		for (Key key : mKeys) {
			key.x = (int) packer.getX(key.rowNum, key.keyNum);
			key.y = (int) Math.ceil(packer.getY(key.rowNum, key.keyNum));
		}

		this.mTotalHeight = (int) Math.ceil(packer.getHeight());
		this.mTotalWidth = (int) Math.ceil(packer.getWidth());

		updateRelativeParameters(keyImageSize, font);
	}

	/**
	 * Reuses the current backgrounds and mountain-view setting, so the full overload must have run
	 * before.
	 */
	public void updateKeyboardSize(int x0, int y0, int x1, int y1, float keyWidth, float height,
			float keyImageSize, FontSetting font) {
		this.updateKeyboardSize(x0, y0, x1, y1, keyWidth, height, keyImageSize, font, mKeyBackground,
				mBackground, packer.isMountainView());
	}

	/**
	 * Everything scales with zoom = radius / 50. For radius 60 (zoom 1.2) and a key image size of
	 * 80, the padding is 60 - 48 = 12. A font text size of 0 gives max(20, min(120, 90)) = 90, and
	 * the alt size gives 30.
	 */
	private void updateRelativeParameters(float keyImageSize, FontSetting font) {
		float zoom = radius / 50;

		// A key image size of zero or less hides the key background instead of padding it.
		if (keyImageSize <= 0.0f) {
			mKeyBackground.setVisible(false, false);
		} else {
			mKeyBackground.setVisible(true, false);

			float realSize = radius / 100f * keyImageSize;
			mKeyBackground.setPadding((int) (radius - realSize));
		}

		float d = zoom * font.getTextSize();
		this.textSize = Math.max(radius / 3, Math.min(zoom * 100, (d > 0 ? d : zoom * 75)));
		d = zoom * font.getAltTextSize();
		this.altTextSize = Math.max(radius / 5, Math.min(zoom * 100, (d > 0 ? d : zoom * 25)));
		offsetX = (int) (font.getOffsetX() * zoom);
		offsetY = (int) (font.getOffsetY() * zoom);
		altOffsetX = (int) (font.getAltOffsetX() * zoom);
		altOffsetY = (int) (font.getAltOffsetY() * zoom);
		typeface = font.getTypeface();

		fontColor = font.getColor();
		evenFontColor = font.getEvenColor();

		altFontColor = font.getAltColor();
		altEvenFontColor = font.getAltEvenColor();
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	public void setImeOptions(Resources res, int options) {
		if (mEnterKey == null) {
			return;
		}

		// Keeps the low eight action bits and one high flag bit. When that flag is set, the value
		// matches no action constant, so the default return icon is used.
		int ime = options & 0x400000ff;

		Logger.debug("ime = " + ime);

		// The scale is reset on every call, so a label set by an earlier call does not keep a
		// stale size.
		mEnterKey.labelScale = 1.0f;

		switch (ime) {
		case EditorInfo.IME_ACTION_GO:
			mEnterKey.iconPreview = null;
			mEnterKey.svgIcon = null;
			mEnterKey.icon = null;
			mEnterKey.label = res.getText(R.string.go_label);
			setDynamicKeyFlag(false);
			break;
		case EditorInfo.IME_ACTION_NEXT:
			mEnterKey.iconPreview = null;
			mEnterKey.svgIcon = null;
			mEnterKey.icon = null;
			mEnterKey.label = res.getText(R.string.next_label);
			setDynamicKeyFlag(false);
			break;
		case EditorInfo.IME_ACTION_SEARCH:
			mEnterKey.svgIcon = SVGParser.getSVGXmlFromResource(res, R.raw.key_search);
			mEnterKey.icon = null;
			mEnterKey.label = null;
			setDynamicKeyFlag(false);
			break;
		case EditorInfo.IME_ACTION_SEND:
			mEnterKey.iconPreview = null;
			mEnterKey.svgIcon = null;
			mEnterKey.icon = null;
			mEnterKey.label = res.getText(R.string.send_label);
			setDynamicKeyFlag(false);
			break;
		default:
			mEnterKey.svgIcon = SVGParser.getSVGXmlFromResource(res, R.raw.key_return);
			mEnterKey.icon = null;
			mEnterKey.label = null;
			setDynamicKeyFlag(false);
			break;
		}

	}

	public Keyboard(Context context, PredictionFunction predictionFunction, int xmlLayoutResId) {
		this(context, predictionFunction, xmlLayoutResId, 0);
	}

	/**
	 * Display size gives the fallback key width, a tenth of the width, and is the base for
	 * fractional attributes. The key lists must exist before loadKeyboard fills them.
	 */
	public Keyboard(Context context, PredictionFunction predictionFunction, int xmlLayoutResId, int modeId) {
		WindowManager wm = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));

		Resources res = context.getResources();
		Display display = wm.getDefaultDisplay();

		mDisplayWidth = display.getWidth();
		mDisplayHeight = display.getHeight();
		mDefaultHorizontalGap = 0;
		mDefaultWidth = mDisplayWidth / 10;
		mDefaultVerticalGap = 0;
		mDefaultHeight = mDefaultWidth;

		mKeys = new ArrayList<Key>();
		mModifierKeys = new ArrayList<Key>();
		mDynamicKeys = new ArrayList<Key>();

		mKeyboardMode = modeId;

		mPredictionFunction = predictionFunction;

		if (xmlLayoutResId >= 0) {
			loadKeyboard(context, res.getXml(xmlLayoutResId));
		}

		shiftIcon = SVGParser.getSVGXmlFromResource(context.getResources(), R.raw.key_shift);
		shiftLockIcon = SVGParser.getSVGXmlFromResource(context.getResources(), R.raw.key_shift_lock);
		shiftAutoIcon = SVGParser.getSVGXmlFromResource(context.getResources(), R.raw.key_shift_auto);
	}

	/**
	 * Does nothing when the layout has no dynamic keys.
	 */
	private void setDynamicKeyFlag(boolean flag) {
		if (Helper.isEmpty(mDynamicKeys)) {
			return;
		}

		for (Key key : mDynamicKeys) {
			key.dynamicFlag = flag;
		}
	}

	public PredictionFunction getPredictionFunction() {
		return mPredictionFunction;
	}

}
