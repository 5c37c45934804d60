/*
 * A test harness that runs SphereInputMethodService inside Robolectric the way the platform would.
 * An activity holds a focused EditText; the service builds its input view and starts input on that
 * editor's connection. Tests then drive the SphereKeyboardView with synthetic MotionEvents. Time
 * moves only when idle or settle advance the main looper, so long presses and timed swipes come
 * from idling between touches. settle also passes selection changes on to the service, and
 * freshProcess clears the static Trial and ShiftKeeper state before each service starts.
 */
package ru.rl.android.spkey.is;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.im.Keyboard;
import ru.rl.android.spkey.trial.Trial;
import ru.rl.android.spkey.utils.ShiftKeeper;
import ru.rl.android.spkey.views.SphereKeyboardView;

/** Starts the keyboard service as Android does and types on it by touch. */
public class KbHost {
    public final Activity activity;
    public final EditText edit;
    public SphereInputMethodService s;
    public SphereKeyboardView view;
    public EditorInfo info;

    public KbHost(int inputType, int imeOptions) {
        freshProcess();
        ActivityController<Activity> ac = Robolectric.buildActivity(Activity.class).setup();
        activity = ac.get();
        edit = new EditText(activity);
        edit.setInputType(inputType);
        edit.setImeOptions(imeOptions);
        activity.setContentView(edit);
        edit.requestFocus();
        ac.windowFocusChanged(true); // key events from the keyboard reach only a focused window
        start();
    }

    public KbHost() {
        this(EditorInfo.TYPE_CLASS_TEXT, 0);
    }

    /** A new process: no cached trial values, no shift state left from another test. */
    static void freshProcess() {
        ShiftKeeper.drop();
        try {
            // Setting Trial's static params field to null drops its cached values. A missing or
            // renamed field fails the test through the RuntimeException.
            Field f = Trial.class.getDeclaredField("params");
            f.setAccessible(true);
            f.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts a new service bound to the editor. */
    public void start() {
        // Calling start again on the same host creates a new service over the same editor, which
        // lets tests check what persists across services.
        s = Robolectric.setupService(SphereInputMethodService.class);
        View v = s.onCreateInputView();
        s.setInputView(v);
        // onCreateInputConnection fills this EditorInfo from the editor's input type and IME
        // options, and the same object then goes to both startInput and onStartInputView.
        info = new EditorInfo();
        ((InputMethod) s.onCreateInputMethodInterface()).startInput(edit.onCreateInputConnection(info), info);
        s.onStartInputView(info, false);
        view = (SphereKeyboardView) v.findViewById(R.id.keyboard);
        // Runs whatever the start-up posted to the main looper, so the keyboard is ready when the
        // constructor returns.
        idle(0);
    }

    public Keyboard kb() {
        return view.getKeyboard();
    }

    public Keyboard.Key key(int code) {
        // Keys are matched by their first code only, keys without codes are skipped, and an absent
        // code fails the test.
        for (Keyboard.Key k : kb().getKeys())
            if (k.codes != null && k.codes[0] == code)
                return k;
        throw new AssertionError("no key " + code);
    }

    public String text() {
        return edit.getText().toString();
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * down keeps the ACTION_DOWN time, so every later event of the gesture carries the same
     * downTime.
     */
    private long down;
    /**
     * The selection last reported to the service, used as the old values in the next
     * onUpdateSelection call.
     */
    private int selStart, selEnd;

    /** Runs what is due and, as Android does, tells the keyboard when the editor's selection moved. */
    public void settle(long ms) {
        idle(ms);
        int a = edit.getSelectionStart(), b = edit.getSelectionEnd();
        if (a != selStart || b != selEnd) {
            // The last two arguments are -1, so no candidate span is reported.
            s.onUpdateSelection(selStart, selEnd, a, b, -1, -1);
            selStart = a;
            selEnd = b;
        }
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN)
            down = now;
        // Key coordinates are in keyboard space, so the view's padding is added to reach view
        // coordinates.
        MotionEvent e = MotionEvent.obtain(down, now, action, x + view.getPaddingLeft(), y + view.getPaddingTop(), 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    public void tap(Keyboard.Key k) {
        // Down and up happen at the same spot with no time between, which makes a plain tap.
        // settle then delivers the commit and the selection change before the next input.
        touch(MotionEvent.ACTION_DOWN, k.x, k.y);
        touch(MotionEvent.ACTION_UP, k.x, k.y);
        settle(0);
    }

    public void tap(int code) {
        tap(key(code));
    }

    public void type(String s) {
        // Each char is used as a key code, so only characters that have a key on the current
        // layout can be typed.
        for (char c : s.toCharArray())
            tap(c);
    }

    /** Finger down on the key, moved by dx, dy within 100 ms, then up. */
    public void swipe(Keyboard.Key k, int dx, int dy) {
        touch(MotionEvent.ACTION_DOWN, k.x, k.y);
        // Four moves, 25 ms apart, each cover a quarter of the distance; with dy = -60 the finger
        // rises 15 px per step over 100 ms.
        for (int i = 1; i <= 4; i++) {
            idle(25);
            touch(MotionEvent.ACTION_MOVE, k.x + dx * i / 4f, k.y + dy * i / 4f);
        }
        touch(MotionEvent.ACTION_UP, k.x + dx, k.y + dy);
        settle(0);
    }

    public void longPress(Keyboard.Key k) {
        touch(MotionEvent.ACTION_DOWN, k.x, k.y);
        // Holding for 600 ms lets the view's pending long-press timer fire before the finger
        // lifts.
        idle(600);
        touch(MotionEvent.ACTION_UP, k.x, k.y);
        settle(0);
    }
}
