/*
 * Types through the whole service with KbHost and checks the editor's text and the keyboard's
 * state. It covers the starting layout, taps in every language, shift and auto caps, swipes for
 * space, delete and enter, key choice after a slide, the number layout, the language key, enter
 * labels and what prediction learns. Gestures are built from touch events with chosen times, and
 * KbHost advances the main looper between them. languages stores the enabled ids before a host is
 * built, because the keyboard reads the list when it starts.
 */
package ru.rl.android.spkey.is;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.SphereSettingActivity;
import ru.rl.android.spkey.core.Language;
import ru.rl.android.spkey.core.LanguageManager;
import ru.rl.android.spkey.core.PredictionFunction;
import ru.rl.android.spkey.core.Settings;
import ru.rl.android.spkey.im.Keyboard;

@RunWith(RobolectricTestRunner.class)
public class TypingTest {

    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    private static void languages(String ids) {
        Settings.persistStringParam(RuntimeEnvironment.getApplication(), R.string.param_actual_language_list, ids);
    }

    @Test
    public void startsWithLatinLayout() {
        KbHost h = new KbHost();
        Keyboard kb = h.kb();
        assertEquals("EN", kb.label);
        assertEquals(Keyboard.KEYBOARD_TYPE_CHAR, kb.getType());
        assertTrue(kb.getKeys().size() > 30);
        assertTrue(kb.getWidth() > 0 && kb.getHeight() > 0);
        // The q key lies above z, so rows run from top to bottom.
        assertTrue(h.key('q').y < h.key('z').y);
    }

    @Test
    public void tapsTypeOnEveryLanguage() {
        for (Language lang : Language.values()) {
            // The language is made both current and the only one enabled, so the host opens on its
            // layout.
            LanguageManager.setLanguage(RuntimeEnvironment.getApplication(), lang);
            languages(String.valueOf(lang.id));
            KbHost h = new KbHost();
            assertEquals(lang.layoutName, Keyboard.KEYBOARD_TYPE_CHAR, h.kb().getType());
            StringBuilder want = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                // Keys 0, 7 and 14 are tapped, and their first codes, as chars, form the expected
                // text for that layout.
                Keyboard.Key k = h.kb().getKeys().get(i * 7);
                want.append((char) k.codes[0]);
                h.tap(k);
            }
            assertEquals(lang.layoutName, want.toString(), h.text());
        }
    }

    @Test
    public void shiftSwipeUpLockAndAutoCaps() {
        KbHost h = new KbHost();
        // Trace: one tap of shift gives "Ab"; the flick up gives "C"; swipeUp gives "D" and "e";
        // locking gives "FG"; the held j stays "J"; and the flick up under the lock gives "k".
        h.tap(-1);
        h.type("ab");
        h.swipe(h.key('c'), 0, -60);   // flick up types the shifted letter
        h.s.swipeUp();                 // the view's swipe up: shift the next letter
        h.type("de");
        h.swipe(h.key(-1), 0, -60);    // flick up on shift locks it
        h.type("fg");
        h.longPress(h.key('j'));       // a held letter keeps the shift state
        h.swipe(h.key('k'), 0, -60);   // flick up inverts it: lower case under the lock
        assertEquals("AbCDeFGJk", h.text());

        KbHost c = new KbHost(TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 0);
        c.type("hi.");
        // A rightward swipe types a space, and with CAP_SENTENCES the letter after ". " is
        // capitalised.
        c.swipe(c.key('z'), 60, 0);
        c.type("yo");
        assertEquals("Hi. Yo", c.text());
    }

    @Test
    public void swipesSpaceDeleteEnterAndWordDelete() {
        KbHost h = new KbHost(TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0);
        // A rightward swipe from a types a space, not a, and the space turns the lone i before it
        // into I.
        h.swipe(h.key('a'), 60, 0);
        h.type("i");
        h.swipe(h.key('a'), 60, 0);
        assertEquals(" I ", h.text());
        h.type("xy");
        // A leftward swipe deletes one char, so "xy" becomes "x".
        h.swipe(h.key('a'), -60, 0);
        assertEquals(" I x", h.text());
        // -4 is enter, and in a multi-line editor it inserts a newline.
        h.tap(-4);
        h.type("so");
        h.swipe(h.key('a'), 60, 0);
        h.type("far");
        assertEquals(" I x\nso far", h.text());
        // Holding delete removes the last word with its space, so "so far" becomes "so".
        h.longPress(h.key(-5));
        assertEquals(" I x\nso", h.text());

        KbHost m = new KbHost();                  // a lone i before text that follows the cursor
        m.swipe(m.key('a'), 60, 0);
        m.type("i");
        // "zz" follows the cursor, which is put back just after the i. settle reports this to the
        // service, and the space still capitalises the i.
        m.edit.getText().append("zz");
        m.edit.setSelection(2);
        m.settle(0);
        m.swipe(m.key('a'), 60, 0);
        m.type("x");
        assertEquals(" I xzz", m.text());
    }

    private static void touchAt(KbHost h, int action, long time, float x, float y) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x + h.view.getPaddingLeft(), y + h.view.getPaddingTop(), 0);
        h.view.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void aSlideTypesTheKeyTheFingerStayedOnLonger() {
        KbHost h = new KbHost();
        Keyboard.Key j = h.key('j'), i = h.key('i');
        long t = SystemClock.uptimeMillis();
        touchAt(h, MotionEvent.ACTION_DOWN, t, j.x + 5, j.y - 5);
        for (int s = 1; s <= 4; s++)
            touchAt(h, MotionEvent.ACTION_MOVE, t + 100 * s, j.x + 5, j.y - 5);   // 400 ms on j
        touchAt(h, MotionEvent.ACTION_MOVE, t + 450, i.x - 5, i.y + 5);
        touchAt(h, MotionEvent.ACTION_UP, t + 1000, i.x - 5, i.y + 5);           // 550 ms on i
        h.settle(0);
        // The whole slide types a single letter: i, the key where the finger stayed longer.
        assertEquals("i", h.text());
    }

    @Test
    public void altAndSwipeDownSwitchNumbersAndFlickDownTypesThirdCode() {
        KbHost h = new KbHost();
        // A downward flick on q types its third code, "1", instead of q.
        h.swipe(h.key('q'), 0, 60);
        assertEquals("1", h.text());
        // -6 switches to the number layout, and a second tap switches back.
        h.tap(-6);
        assertEquals(Keyboard.KEYBOARD_TYPE_NUMBER, h.kb().getType());
        h.tap('7');
        h.tap(-6);
        assertEquals(Keyboard.KEYBOARD_TYPE_CHAR, h.kb().getType());
        // flick down and hold switches too
        Keyboard.Key k = h.key('w');
        // A downward move held for 600 ms switches layouts instead of typing, so the text stays
        // "17".
        h.touch(android.view.MotionEvent.ACTION_DOWN, k.x, k.y);
        KbHost.idle(30);
        h.touch(android.view.MotionEvent.ACTION_MOVE, k.x, k.y + 60);
        KbHost.idle(600);
        h.touch(android.view.MotionEvent.ACTION_UP, k.x, k.y + 60);
        KbHost.idle(0);
        assertEquals(Keyboard.KEYBOARD_TYPE_NUMBER, h.kb().getType());
        assertEquals("17", h.text());

        // A number-class editor opens directly on the number layout.
        KbHost n = new KbHost(InputType.TYPE_CLASS_NUMBER, 0);
        assertEquals(Keyboard.KEYBOARD_TYPE_NUMBER, n.kb().getType());
        n.type("42");
        assertEquals("42", n.text());
    }

    @Test
    public void languageKeyCyclesAndOpensSettingsWithOneLanguage() {
        languages("0,1,6");
        KbHost h = new KbHost();
        h.tap(-210);   // enabled languages in Language order: RU, EL, EN
        assertEquals("RU", h.kb().label);
        h.tap(-210);
        assertEquals("EL", h.kb().label);
        h.tap(-210);
        assertEquals("EN", h.kb().label);
        h.swipe(h.key(-210), 0, 60);   // flick down on it goes back
        assertEquals("EL", h.kb().label);

        languages("0");
        KbHost one = new KbHost();
        // With one language the key stays on EN and opens the settings activity instead.
        one.tap(-210);
        assertEquals("EN", one.kb().label);
        Intent i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SphereSettingActivity.class.getName(), i.getComponent().getClassName());

        languages("99");                      // no known language enabled
        KbHost none = new KbHost();
        // With no known id the key also opens settings.
        none.tap(-210);
        i = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SphereSettingActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void enterKeyFollowsImeOptions() {
        String[] labels = {"Go", "Next", "Send"};
        int[] actions = {EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_SEND};
        for (int i = 0; i < actions.length; i++) {
            // GO, NEXT and SEND each give enter a word label and no icon.
            Keyboard.Key enter = new KbHost(TEXT, actions[i]).key(-4);
            assertEquals(labels[i], enter.label.toString());
            assertNull(enter.svgIcon);
        }
        // SEARCH shows an icon without a label, and IME_FLAG_NO_ENTER_ACTION shows a different
        // icon.
        Keyboard.Key search = new KbHost(TEXT, EditorInfo.IME_ACTION_SEARCH).key(-4);
        assertNull(search.label);
        assertNotNull(search.svgIcon);
        Keyboard.Key plain = new KbHost(TEXT, EditorInfo.IME_FLAG_NO_ENTER_ACTION).key(-4);
        assertNull(plain.label);
        assertNotSame(search.svgIcon, plain.svgIcon);
    }

    @Test
    public void typingTeachesPredictionAndIsKeptAcrossServices() throws Exception {
        KbHost h = new KbHost();
        // In "heheh", h follows "he" twice, at the third and fifth letters, so h's expectation for
        // "he" is 2.
        h.type("heheh");
        ByteArrayOutputStream learnt = new ByteArrayOutputStream();
        h.kb().getPredictionFunction().save(learnt);
        ByteArrayOutputStream fresh = new ByteArrayOutputStream();
        new PredictionFunction().save(fresh);
        // The saved bytes differ from a fresh PredictionFunction's, which shows that typing
        // changed it.
        assertNotEquals(fresh.toString(), learnt.toString());
        assertEquals(2, h.key('h').getExprectation("he"));
        // After onFinishInput, the new service built by start has the same count and saves exactly
        // the same bytes.
        h.s.onFinishInput();

        h.start();
        assertEquals(2, h.key('h').getExprectation("he"));
        ByteArrayOutputStream loaded = new ByteArrayOutputStream();
        h.kb().getPredictionFunction().save(loaded);
        assertEquals(learnt.toString(), loaded.toString());
    }
}
