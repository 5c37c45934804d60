/*
 * Exercises whole keyboard features through KbHost: emoji pages, popup keys, the menu key's
 * actions, two-finger resize and move, theme change, the key preview, the startup hint and the
 * daily ad box shown once the trial is over. Each test acts by touch and then reads back typed
 * text, the next started activity, the latest dialog or toast, or stored settings. expireTrial
 * only writes zero trial days, so its effect shows in hosts built after it, whose freshProcess
 * drops Trial's cache. boxRect reaches private fields by reflection to find the infobox buttons to
 * tap.
 */
package ru.rl.android.spkey.is;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.rl.android.spkey.AdWatchActivity;
import ru.rl.android.spkey.HelpDialog;
import ru.rl.android.spkey.R;
import ru.rl.android.spkey.SphereSettingActivity;
import ru.rl.android.spkey.core.Settings;
import ru.rl.android.spkey.core.ThemeManager;
import ru.rl.android.spkey.handlers.ThemeChangeHandler;
import ru.rl.android.spkey.im.Keyboard;
import ru.rl.android.spkey.im.KeyboardView;
import ru.rl.android.spkey.trial.Trial;

@RunWith(RobolectricTestRunner.class)
public class KeyboardJobsTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void expireTrial() {
        Settings.persistIntParam(app(), R.string.param_trial_days, 0);
    }

    private static Intent started() {
        // Robolectric removes the intent it returns, so each call consumes one recorded activity
        // start.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Long press on the key, then a tap on its popup key with that code (or that text). */
    private static void popup(KbHost h, Keyboard.Key k, int index) {
        // The index counts popup keys in list order, and the tap lands on that popup key's own x,
        // y.
        h.longPress(k);
        h.tap(k.popupKeys.get(index));
    }

    @Test
    public void emojiPagesCategoriesAndBack() {
        KbHost h = new KbHost();
        // -400 opens the emoji keyboard, which is type 3.
        h.tap(-400);
        assertEquals(3, h.kb().getType());
        // first[c] is the type expected after tapping the category key -410 - c; for example, c =
        // 2 taps -412 and expects type 7.
        short[] first = {3, 5, 7, 9, 11, 16, 18, 20, 23, 25, 28, 14};
        for (int c = 0; c < first.length; c++) {
            h.tap(-410 - c);
            assertEquals(first[c], h.kb().getType());
        }
        h.tap(-414);               // artifacts: 11, 12, 13
        // Pages cycle within the category: -402 steps back from 11 and wraps to 13, and -401 steps
        // forward from 13 and wraps to 11.
        h.tap(-402);
        assertEquals(13, h.kb().getType());
        h.tap(-401);
        assertEquals(11, h.kb().getType());
        h.tap(-412);               // smileys
        // 0x1F600 is a code point above the BMP, so it enters the text as two UTF-16 chars.
        h.tap(0x1F600);
        // -403 leaves emoji for the letter layout, and the next -400 reopens emoji.
        h.tap(-403);
        assertEquals(Keyboard.KEYBOARD_TYPE_CHAR, h.kb().getType());
        h.tap(-400);
        h.tap(-411);               // simple emoticons are text keys
        // The first key on that page commits its whole text, ":-)", after the emoji.
        h.tap(h.kb().getKeys().get(0));
        assertEquals("\uD83D\uDE00:-)", h.text());
    }

    @Test
    public void popupKeysTypeAndEmoticonsNeedTheTrial() {
        KbHost h = new KbHost();
        // Popup 0 on e and popups 1 and 2 on the dot type the three pieces asserted below, in that
        // order.
        popup(h, h.key('e'), 0);
        Keyboard.Key dot = h.key('.');
        popup(h, dot, 1);
        popup(h, dot, 2);
        assertEquals("\u00e9:-)\uD83D\uDE00", h.text());

        // With the trial over, dot popup 0 still types ",", but popups 1 and 2, the emoticon and
        // the emoji, type nothing.
        expireTrial();
        KbHost x = new KbHost();
        dot = x.key('.');
        popup(x, dot, 0);
        popup(x, dot, 1);
        popup(x, dot, 2);
        assertEquals(",", x.text());
    }

    @Test
    public void menuKeys() {
        KbHost h = new KbHost();
        Keyboard.Key menu = h.key(-110);
        // Menu popups map to actions: 0 opens about_url, 3 rate_url, 2 the settings activity, 4
        // settings at the donate row, 1 the help dialog, and 5 toggles docking.
        popup(h, menu, 0);
        assertEquals(app().getString(R.string.about_url), started().getDataString());
        popup(h, menu, 3);
        assertEquals(app().getString(R.string.rate_url), started().getDataString());
        popup(h, menu, 2);
        assertEquals(SphereSettingActivity.class.getName(), started().getComponent().getClassName());
        popup(h, menu, 4);
        Intent donate = started();
        assertEquals(app().getString(R.string.param_donate), donate.getStringExtra("preference"));
        Robolectric.buildActivity(SphereSettingActivity.class, donate).setup();   // opened at the donate row
        KbHost.idle(0);
        // The toast shows that opening at the donate row reached the purchase step.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        popup(h, menu, 1);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof HelpDialog && d.isShowing());
        d.dismiss();

        // Each press of popup 5 flips param_vertical_docked. Reading it with the opposite default
        // each time means a missing value cannot pass either check.
        popup(h, menu, 5);
        assertFalse(Settings.loadBooleanParam(app(), R.string.param_vertical_docked, true));
        popup(h, menu, 5);
        assertTrue(Settings.loadBooleanParam(app(), R.string.param_vertical_docked, false));

        Settings.persistBooleanParam(app(), R.string.param_floatable, false);
        KbHost nf = new KbHost();
        // With floatable off, toggleDockedState refuses and returns false; with the trial over it
        // also refuses, even though floatable is back on.
        assertFalse(nf.s.toggleDockedState());
        Settings.persistBooleanParam(app(), R.string.param_floatable, true);
        expireTrial();
        KbHost x = new KbHost();
        assertFalse(x.s.toggleDockedState());
    }

    /** Resize steps closer than 50 ms are held back; the moves come 60 ms apart. */
    private static void twoFingers(KbHost h, float dSpread, float dMove) throws InterruptedException {
        // Both pointers share the downTime t, and each later event carries t plus the elapsed
        // milliseconds.
        long t = android.os.SystemClock.uptimeMillis();
        int x = h.kb().getWidth() / 2, y = h.kb().getHeight() / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
        }
        // The pointers start 80 px apart in x and 40 px apart in y, centred on the keyboard.
        pc[0].y = y - 20;
        pc[1].y = y + 20;
        pc[0].x = x - 40;
        pc[1].x = x + 40;
        h.view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        // (1 << 8) puts pointer index 1 into the action, since ACTION_POINTER_INDEX_SHIFT is 8.
        h.view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int s = 1; s <= 3; s++) {
            // Both the looper clock and real time advance by 60 ms, so each move comes more than
            // 50 ms after the last one.
            KbHost.idle(60);
            Thread.sleep(60);
            // At step s each pointer moves out by dSpread*s/6 and both shift by dMove*s/3. With
            // dSpread = -40, at s = 3 the x positions are centre-20 and centre+20, which brings
            // them 40 px closer.
            pc[0].x = x - 40 - dSpread * s / 6 + dMove * s / 3;
            pc[1].x = x + 40 + dSpread * s / 6 + dMove * s / 3;
            pc[0].y = y - 20 - dSpread * s / 6 + dMove * s / 3;
            pc[1].y = y + 20 + dSpread * s / 6 + dMove * s / 3;
            h.view.onTouchEvent(MotionEvent.obtain(t, t + 60 * s, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The second pointer lifts first and then the first one, ending the gesture; idle runs
        // what the gesture posted.
        h.view.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << 8), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        h.view.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        KbHost.idle(0);
    }

    @Test
    public void twoFingersResizeAndMove() throws Exception {
        KbHost h = new KbHost();
        int w = h.kb().getWidth();
        // Pinching shrinks the width, which is stored in param_vertical_width and applied to the
        // keyboard at once.
        twoFingers(h, -40, 0);
        int w2 = Settings.loadIntParam(app(), R.string.param_vertical_width, -1);
        assertTrue(w2 < w);
        assertEquals(w2, h.kb().getWidth());
        // Once undocked, the same gesture with no spread moves the keyboard and stores a top
        // offset of 0 or more.
        h.s.toggleDockedState(false);
        twoFingers(h, 0, -30);
        int top = Settings.loadIntParam(app(), R.string.param_vertical_offset_top, -1);
        assertTrue(top >= 0);

        // A new service rebuilds the view and restores both the stored width and the top margin of
        // the keyboard's parent.
        h.start();
        assertEquals(w2, h.kb().getWidth());
        assertEquals(top, ((android.view.ViewGroup.MarginLayoutParams) ((View) h.view.getParent()).getLayoutParams()).topMargin);

        // With resize and float both off, the pinch leaves the width unchanged.
        Settings.persistBooleanParam(app(), R.string.param_resizable, false);
        Settings.persistBooleanParam(app(), R.string.param_floatable, false);
        KbHost fixed = new KbHost();
        int fw = fixed.kb().getWidth();
        twoFingers(fixed, -40, 0);
        assertEquals(fw, fixed.kb().getWidth());
    }

    @Test
    public void themeChangeRestylesRunningKeyboard() {
        KbHost h = new KbHost();
        float text = h.kb().textSize;
        assertTrue(ThemeManager.setTheme(app(), "large_dark"));
        // The handler message makes the running keyboard pick up the newly stored theme without
        // building a new host.
        ThemeChangeHandler.getInstance().sendEmptyMessage(0);
        KbHost.idle(0);
        assertEquals(Color.WHITE, h.kb().fontColor);
        assertTrue(h.kb().textSize > text);
    }

    @Test
    public void keyCirclesStayAfterTheKeyPreviewHides() {
        KbHost h = new KbHost();
        Keyboard.Key k = h.key('q');
        h.touch(MotionEvent.ACTION_DOWN, k.x, k.y);
        KbHost.idle(100);
        // The window manager shows the preview's window, as Android does; Robolectric does not.
        for (View w : WindowManagerGlobal.getInstance().getWindowViews())
            w.getViewRootImpl().dispatchAppVisibility(true);
        KbHost.idle(0);
        h.touch(MotionEvent.ACTION_UP, k.x, k.y);
        // 200 ms after release gives the preview time to hide, and the key's circle background
        // must still be visible afterwards.
        KbHost.idle(200);
        assertTrue(h.kb().mKeyBackground.isVisible());
    }

    @Test
    public void startupHintOpensHelpDialog() {
        new KbHost();
        // 800 ms lets the delayed startup hint fire, and it appears as a HelpDialog.
        KbHost.idle(800);
        assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);
    }

    private static Rect boxRect(KbHost h, String name) throws Exception {
        View v = h.view;
        // The view is measured 480 wide and 16 px taller than the keyboard, then laid out and
        // drawn once to a bitmap, so the infobox rectangles hold positions from a real draw.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h.kb().getHeight() + 16, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        // box is KeyboardView's private infobox, and name picks one of its Rect fields, noRect or
        // yesRect.
        Field box = KeyboardView.class.getDeclaredField("box");
        box.setAccessible(true);
        Field r = ru.rl.android.spkey.im.box.KeyboardViewInfobox.class.getDeclaredField(name);
        r.setAccessible(true);
        return (Rect) r.get(box.get(v));
    }

    private static void tapAt(KbHost h, Rect r) {
        // Padding is subtracted because touch adds it back, which turns the view-space centre into
        // keyboard space.
        h.touch(MotionEvent.ACTION_DOWN, r.centerX() - h.view.getPaddingLeft(), r.centerY() - h.view.getPaddingTop());
        h.touch(MotionEvent.ACTION_UP, r.centerX() - h.view.getPaddingLeft(), r.centerY() - h.view.getPaddingTop());
        KbHost.idle(0);
    }

    private static void remindedLongAgo() {
        // A remind time of 1 lies long in the past, so the box is due again; freshProcess makes
        // Trial read it anew.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong(app().getString(R.string.param_trial_remind), 1L).commit();
        KbHost.freshProcess();
    }

    @Test
    public void expiredTrialShowsAdBoxOnceADay() throws Exception {
        // The startup hint is turned off so that only the ad box appears at start.
        Settings.persistBooleanParam(app(), R.string.param_show_startup_hint, false);
        expireTrial();
        remindedLongAgo();
        KbHost h = new KbHost();
        h.tap('a');                       // a tap outside the box hides it; nothing is typed
        assertEquals("", h.text());
        h.tap('a');
        assertEquals("a", h.text());
        h.start();                        // the same day: no box
        h.tap('b');
        assertEquals("ab", h.text());

        remindedLongAgo();
        h.start();
        // Tapping the no button hides the box without starting anything, and typing goes on.
        tapAt(h, boxRect(h, "noRect"));
        h.tap('c');
        assertEquals("abc", h.text());

        remindedLongAgo();
        h.start();
        // The yes button starts AdWatchActivity. After it has run for a second and the cache is
        // dropped, Trial reports itself disabled with 0 days.
        tapAt(h, boxRect(h, "yesRect"));
        Intent i = started();
        assertEquals(AdWatchActivity.class.getName(), i.getComponent().getClassName());
        Robolectric.buildActivity(AdWatchActivity.class, i).setup();
        KbHost.idle(1000);
        KbHost.freshProcess();
        assertFalse(Trial.isEnable(app()));
        assertEquals(0, Trial.trialPeriodDays(app()));
    }
}
