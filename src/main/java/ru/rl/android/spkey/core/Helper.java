/*
 * Static helpers shared across the app: null-tolerant string ordering and emptiness checks,
 * zero-padded hex output used by ColorHelper, toasts that log failures instead of throwing,
 * HTML-to-Spannable conversion with custom tags, preference screen lookup, quadratic root solving,
 * clamping, stack dumps, comma-joined set storage formats, and sizing a ListView to its content.
 * Many helpers take null input and return a default. setToString, stringToArray and arrayToSet
 * form a round trip through SEPARATOR.
 */
package ru.rl.android.spkey.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.XMLReader;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.core.log.Logger;

public final class Helper {

    /**
     * Delimiter for setToString and stringToArray; stringToArray passes it to String.split, which
     * reads it as a regular expression.
     */
    public static final String SEPARATOR = ",";

    /**
     * Sorts null before any non-null string and otherwise uses natural String order; two nulls
     * compare equal.
     */
    public static Comparator<String> StringComparator = new Comparator<String>() {
        @Override
        public int compare(final String lhs, final String rhs) {
            return lhs == null ? (rhs == null ? 0 : -1) : (rhs == null ? 1 : lhs.compareTo(rhs));
        }
    };

    /**
     * Lazy: no tokens are cut here, and SplitIterator finds each one during iteration.
     */
    public static Iterable<String> split(final String str, final char delimiter) {
        return new SplitIterable(str, delimiter);
    }

    public static String toString(final Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * Left-pads with zeros up to minLength digits and never truncates; e.g. value 10 with
     * minLength 2 appends "0a". A negative value always gives eight hex digits.
     */
    public static StringBuffer toHexString(final StringBuffer sb, final int value, final int minLength) {
        final String s = Integer.toHexString(value);
        final int c = minLength - s.length();
        for (int i = 0; i < c; i++) {
            sb.append('0');
        }
        return sb.append(s);
    }

    public static String toHexString(final int value, final int minLength) {
        return toHexString(new StringBuffer(), value, minLength).toString();
    }

    /**
     * Exceptions from creating or showing the toast are logged, so callers need no guard.
     */
    public static void toast(final Context context, final CharSequence text) {
        try {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Logger.error(ex, ex);
        }
    }

    public static void toast(final View view, final CharSequence text) {
        toast(view.getContext(), text);
    }

    public static void longToast(final Context context, final CharSequence text) {
        try {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Logger.error(ex, ex);
        }
    }

    public static void longToast(final View view, final CharSequence text) {
        longToast(view.getContext(), text);
    }

    /** returns -1 if no char in str or char in chars not found */
    public static int lastIndexOfAny(final CharSequence str, final CharSequence chars) {
        if (str != null && chars != null) {
            // Scans from the end, so the first match found is the last position; e.g. "a.b,c" with
            // ".," returns 3.
            for (int i = str.length() - 1; i >= 0; i--) {
                final char c = str.charAt(i);
                for (int j = 0; j < chars.length(); j++) {
                    final char cc = chars.charAt(j);
                    if (c == cc) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public static <T> boolean isEmpty(final T[] arr) {
        return arr == null || arr.length <= 0;
    }

    public static <T> boolean isNotEmpty(final T[] arr) {
        return arr != null && arr.length > 0;
    }

    public static boolean isEmpty(final int[] arr) {
        return arr == null || arr.length <= 0;
    }

    public static boolean isNotEmpty(final int[] arr) {
        return arr != null && arr.length > 0;
    }

    public static int length(final int[] arr) {
        return arr == null ? 0 : arr.length;
    }

    public static <T> boolean isEmpty(final Collection<T> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <T> boolean isNotEmpty(final Collection<T> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * A null array or an index out of range returns defaultValue instead of throwing.
     */
    public static int getElementOr(final int[] arr, final int index, final int defaultValue) {
        return arr == null || index < 0 || index >= arr.length ? defaultValue : arr[index];
    }

    /**
     * Allows one leading minus and then digits only: "-12" passes, while "-", "", "1.5" and "+1"
     * fail.
     */
    public static boolean isNumber(final CharSequence str) {
        return !TextUtils.isEmpty(str) && !TextUtils.equals(str, "-") ? TextUtils.isDigitsOnly(str.charAt(0) == '-' ? str.subSequence(1, str.length()) : str) : false;
    }

    public static boolean contains(final short[] arr, final short val) {
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] == val) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean contains(final int[] arr, final int val) {
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] == val) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * img sources are read as names of drawable resources in the app package, and the custom
     * version and appName tags expand to package data.
     */
    public static Spannable textViewHtml(final Context context, final String htmlString) {


        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            // Filled lazily once per textViewHtml call, and only when the context is an Activity;
            // other contexts never scale images.
            private DisplayMetrics metrics = null;

            @Override
            public Drawable getDrawable(final String source) {
                final Resources res = context.getResources();
                // An unknown name gives id 0, and getDrawable then throws
                // Resources.NotFoundException.
                final int resId = res.getIdentifier(source, "drawable", context.getPackageName());
                final Drawable ret = res.getDrawable(resId);
                int width = ret.getIntrinsicWidth();
                int height = ret.getIntrinsicHeight();
                if (metrics == null && context instanceof Activity) {
                    metrics = new DisplayMetrics();
                    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                }
                // An image wider than the screen shrinks to the screen width and keeps its aspect
                // ratio; e.g. 1440x400 on a 720-pixel screen becomes 720x200.
                if (metrics != null && width > metrics.widthPixels) {
                    final float scale = (float) width / metrics.widthPixels;
                    width = metrics.widthPixels;
                    height = (int) (height / scale);
                }
                ret.setBounds(0, 0, width, height);

                return ret;
            };

        };

        Html.TagHandler tagHandler = new Html.TagHandler() {

            @Override
            public void handleTag(final boolean opening, final String tag, final Editable output, final XMLReader xmlReader) {
                // Only the opening tag inserts text, so each tag pair adds the value once; if the
                // package lookup fails, a placeholder is inserted.
                if (tag.equalsIgnoreCase("version")) {
                    if (opening) {
                        try {
                            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            final String version = packageInfo.versionName;
                            output.append(version);
                        } catch (final PackageManager.NameNotFoundException ex) {
                            Logger.error(ex, ex);
                            output.append("x.x.x");
                        }
                    }
                }
                // Both spellings of the tag expand to R.string.app_name.
                if (tag.equalsIgnoreCase("appName") || tag.equalsIgnoreCase("app_name")) {
                    if (opening) {
                        final String appName = context.getResources().getString(R.string.app_name);
                        output.append(appName);
                    }
                }

            }
        };

        Spanned spannedText = Html.fromHtml(htmlString, imageGetter, tagHandler);
        return revertSpanned(spannedText);
    }

    /**
     * Builds a new Spannable from the plain text and puts back every span with its original start,
     * end and flags, working from the last span to the first. The result accepts setSpan whatever
     * type the input had.
     */
    public static Spannable revertSpanned(Spanned spannedText) {
        Object[] spans = spannedText.getSpans(0, spannedText.length(), Object.class);
        Spannable ret = Spannable.Factory.getInstance().newSpannable(spannedText.toString());
        if (spans != null && spans.length > 0) {
            for (int i = spans.length - 1; i >= 0; i--) {
                Object span = spans[i];
                ret.setSpan(span, spannedText.getSpanStart(span), spannedText.getSpanEnd(span), spannedText
                        .getSpanFlags(span));
            }
            return ret;
        } else {
            return ret;
        }

    }

    /**
     * Depth-first search for the screen whose root adapter lists a preference with this key
     * directly; returns null if none does. It descends only into items whose class is exactly
     * PreferenceScreen, so subclasses are not searched, and every adapter item is cast to
     * Preference.
     */
    public static PreferenceScreen findPreferenceScreenForPreference(final PreferenceScreen screen, final String key) {
        PreferenceScreen ret = screen;
        PreferenceScreen result;
        final Adapter ada = ret.getRootAdapter();

        for (int i = 0; i < ada.getCount(); i++) {
            final String prefKey = ((Preference) ada.getItem(i)).getKey();
            if (prefKey != null && prefKey.equals(key)) {
                return ret;
            } else if (ada.getItem(i).getClass().equals(PreferenceScreen.class)) {
                result = findPreferenceScreenForPreference((PreferenceScreen) ada.getItem(i), key);
                if (result != null) {
                    ret = result;
                    return ret;
                }
            }
        }
        ret = null;
        return ret;
    }

    public static PreferenceScreen findPreferenceScreenForPreference(final PreferenceActivity activity, final String key) {
        return findPreferenceScreenForPreference(activity.getPreferenceScreen(), key);
    }

    public static String getPublickKey(final Resources res) {
        String publicKey = res.getString(R.string.public_key);
        // If public_key is empty, the value comes from a second resource with '$' and '#'
        // replaced.
        if (TextUtils.isEmpty(publicKey)) {
            publicKey = res.getString(R.string.emasculated_public_key).replace('$', 'A').replace('#', '5');
        }

        return publicKey;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setSoftwareLayerType(final View view) {
        // setLayerType exists only from Honeycomb on; older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Throws ArithmeticException on a negative discriminant; otherwise returns the larger root
     * whatever the sign of a. e.g. a=1, b=-3, c=2 gives D=1 and roots 2 and 1, so 2 is returned.
     */
    public static float getMaxRootOfQuadraticEquation(final float a, final float b, final float c) {
        float ret;
        final float D = b * b - 4 * a * c;
        if (D < 0f) {
            throw new ArithmeticException("Discriminant of quadratic equation is less then null: "
                    + quadraticEquationToString(a, b, c));
        }
        final float x1 = (float) ((-b + Math.sqrt(D)) / (2 * a));
        final float x2 = (float) ((-b - Math.sqrt(D)) / (2 * a));
        ret = Math.max(x1, x2);
        return ret;
    }

    /**
     * Tries (-b+sqrt D)/2a first, then (-b-sqrt D)/2a, and takes the first root that is positive
     * and at most value plus a 0.001 tolerance. e.g. x^2-3x+2 with value 1.5 rejects 2 and returns
     * 1. It throws when D is negative or neither root fits.
     */
    public static float getPositiveRootOfQuadraticEquationLessThen(final float a, final float b, final float c, final float value) {
        float ret;
        final float D = b * b - 4 * a * c;
        if (D < 0f) {
            throw new ArithmeticException("Discriminant of quadratic equation is less then null: "
                    + quadraticEquationToString(a, b, c));
        }
        float x1;
        x1 = (float) ((-b + Math.sqrt(D)) / (2 * a));
        if (x1 > 0f && x1 <= value + 1e-3f) {
            ret = x1;
        } else {
            x1 = (float) ((-b - Math.sqrt(D)) / (2 * a));
            if (x1 > 0f && x1 <= value + 1e-3f) {
                ret = x1;
            } else {
                throw new ArithmeticException("Quadratic equation has not acceptable roots: "
                        + quadraticEquationToString(a, b, c));
            }
        }
        return ret;
    }

    public static String quadraticEquationToString(final float a, final float b, final float c) {
        // MessageFormat formats the coefficients with the default locale's number style.
        return MessageFormat.format("{0} * x^2 + {1} * x + {2} = 0", a, b, c);
    }

    /**
     * Clamps into [min, max]; min is tested first, so if min exceeds max a low value still returns
     * min. e.g. 5 with bounds 0 and 3 gives 3.
     */
    public static int minMax(final int value, final int min, final int max) {
        int ret;
        if (value < min) {
            ret = min;
        } else if (value > max) {
            ret = max;
        } else {
            ret = value;
        }
        return ret;
    }

    public static float minMax(final float value, final float min, final float max) {
        float ret;
        if (value < min) {
            ret = min;
        } else if (value > max) {
            ret = max;
        } else {
            ret = value;
        }
        return ret;
    }

    public static void set(final Rect rect, final int value) {
        rect.set(value, value, value, value);
    }

    public static String stack(final String delimiter) {
        return stack(-1, delimiter);
    }

    public static String stack(final int depth) {
        return stack(depth, "\n");
    }

    public static String stack() {
        return stack(-1, "\n");
    }

    /**
     * Element 0 is always skipped, yet depth counts from index 0, so depth n yields n-1 frames; a
     * negative depth means every frame. Each frame, the last included, is followed by delimiter,
     * and a trace of one element or fewer returns "".
     */
    public static String stack(int depth, String delimiter) {
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (stack != null && stack.length > 1) {
            final StringBuffer sb = new StringBuffer();
            if (depth < 0) {
                depth = stack.length;
            }
            for (int i = 1; i < depth; i++) {
                sb.append(stack[i].toString()).append(delimiter);
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Joins values with SEPARATOR in the set's iteration order; a null or empty set gives null,
     * not "". A value that contains a comma splits into several values when read back by
     * stringToArray.
     */
    public static String setToString(Set<String> values) {
        if (values == null || values.size() < 1) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        boolean first = true;
        for (String str : values) {
            if (!first) {
                result.append(SEPARATOR);
            }
            result.append(str);
            first = false;
        }
        return result.toString();
    }

    /** @see setToString(Set<String> values) */
    public static String[] stringToArray(String str) {
        String[] ret = null;
        // Null or empty input yields null, which mirrors setToString. String.split drops trailing
        // empty strings, so "a,b," gives two elements. A failure is logged and null is returned.
        if (str != null && !str.isEmpty()) {
            try {
                ret = str.split(SEPARATOR);
            } catch (Exception ex) {
                Logger.error(ex, ex);
            }
        }
        return ret;
    }

    /**
     * A null or empty array gives null; duplicates collapse and element order is not kept.
     */
    public static Set<String> arrayToSet(String[] arr) {
        Set<String> vals = null;
        if (arr == null || arr.length < 1) {
            vals = null;
        } else {
            vals = new HashSet<String>();
            for (String str : arr) {
                vals.add(str);
            }
        }
        return vals;
    }

    /**
     * Blocks until the thread ends; each InterruptedException is caught and join is retried, so
     * the interrupt is swallowed and not re-raised.
     */
    public static void waitAndJoin(Thread thread) {
        boolean retry = true;
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
                retry = true;
            }
        }
    }

    /**
     * @param myListView
     *            ListView object, from which you need to calculate the total height
     */
    public static void getListViewSize(ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            return;
        }
        //sum the measured heights of all items
        int totalHeight = 0;
        // Both arguments are MeasureSpec UNSPECIFIED with size 0, which lets each view take its
        // natural size.
        myListView.measure(0, 0);
        for (int size = 0; size < myListAdapter.getCount(); size++) {
            // Every adapter row is built and measured, not only the visible ones, and no
            // convertView is reused.
            View listItem = myListAdapter.getView(size, null, myListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        //apply the total height including dividers to the list view
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // Dividers sit only between rows, so there are count-1 of them; e.g. three 40-pixel rows
        // with 2-pixel dividers give 124. The list must already have layout params.
        params.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
        myListView.setLayoutParams(params);
    }
}
