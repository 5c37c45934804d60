/*
 * Robolectric tests that drive the settings screens through their dialogs and banner, then check
 * what Settings stored and which toast or intent followed. Each test first clears Trial's cache so
 * the trial state is read afresh from storage. The helpers open a screen, tap a preference by key,
 * press a dialog's positive button and drain the main looper, so posted work has run before any
 * assertion.
 */
package ru.rl.android.spkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.rl.android.spkey.SettingsTestSupport.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.rl.android.spkey.core.Settings;
import ru.rl.android.spkey.trial.Trial;

/** Issue 6: the preference dialogs, help, about, remove-banner, the trial banner and donation. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
	/**
	 * The expected text of the toast shown when the ad fails to load; it is compared literally, so
	 * it must match the app's English string.
	 */
	private static final String AD_ERROR = "Sorry, the ad server is not responding. Please try again later.";
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void freshTrial() throws Exception {
		forgetTrialCache();
	}

	private SphereSettingActivity main() {
		// setup() runs create, start and resume; idle() then runs whatever startup posted to the
		// main looper before the test looks at the screen.
		SphereSettingActivity a = Robolectric.buildActivity(SphereSettingActivity.class).setup().get();
		idle();
		return a;
	}

	private AlertDialog open(CustomizationSettingActivity a, int key) {
		click(a, key);
		// Takes the most recently shown dialog as the one the tap opened, which holds only when a
		// tap shows exactly one dialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String bannerText(SphereSettingActivity a) {
		return ((TextView) a.findViewById(R.id.ad_watch_text)).getText().toString();
	}

	@Test
	public void preferenceDialogsShowAndStoreTheirValues() {
		// The values are stored before the activity is built, so each dialog opens seeded with
		// them.
		Settings.persistIntParam(ctx, R.string.param_key_color, 0xFF112233);
		Settings.persistIntParam(ctx, R.string.param_even_key_color, 0xFF00FF00);
		Settings.persistIntParam(ctx, R.string.param_text_size, 119);
		CustomizationSettingActivity a = Robolectric.buildActivity(CustomizationSettingActivity.class).setup().get();

		AlertDialog d = open(a, R.string.param_key_color);
		// 0xFF112233 has a red component of 0x11, so the red bar starts at 17; moving it to 0x44
		// and confirming stores 0xFF442233, with the other channels kept.
		assertEquals(0x11, ((SeekBar) d.findViewById(R.id.red_seek_bar)).getProgress());
		assertEquals("#ff112233", ((TextView) d.findViewById(R.id.current_value)).getText().toString().trim());
		((SeekBar) d.findViewById(R.id.red_seek_bar)).setProgress(0x44);
		ok(d);
		assertEquals(0xFF442233, Settings.loadColorParam(ctx, R.string.param_key_color, 0));

		d = open(a, R.string.param_even_key_color);
		CheckBox enabled = d.findViewById(R.id.enabled_check_box);
		assertTrue(enabled.isChecked());
		enabled.setChecked(false);
		ok(d);
		// Unticking enabled stores 0 for the even-key color; the -1 default proves that 0 was
		// actually written rather than merely missing.
		assertEquals(0, Settings.loadColorParam(ctx, R.string.param_even_key_color, -1));

		d = open(a, R.string.param_text_size);
		assertEquals("119%", ((TextView) d.findViewById(R.id.textView)).getText().toString());
		// The text-size bar is offset by 30, so 119% sits at progress 89. Two presses of More end
		// at 120 with More disabled, so the value stops at that cap.
		assertEquals(119 - 30, ((SeekBar) d.findViewById(R.id.seekBar)).getProgress());
		d.findViewById(R.id.moreButton).performClick();
		d.findViewById(R.id.moreButton).performClick();
		assertFalse(d.findViewById(R.id.moreButton).isEnabled());
		ok(d);
		assertEquals(120, Settings.loadIntParam(ctx, R.string.param_text_size));

		// min 50, max -50: the bar runs from 50 at its left end down to -50.
		d = open(a, R.string.param_label_offset_y);
		SeekBar bar = d.findViewById(R.id.seekBar);
		assertEquals(100, bar.getMax());
		// The stored value is 50 minus the progress: the current -5 shows at progress 55, and
		// progress 10 stores 40.
		assertEquals(50 - (-5), bar.getProgress());
		bar.setProgress(10);
		ok(d);
		assertEquals(40, Settings.loadIntParam(ctx, R.string.param_label_offset_y));
	}

	@Test
	public void helpShowsItsIllustrationsAndClosesOrOpensMore() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		int[] views = {R.id.help_swipe_up_view, R.id.help_swipe_right_view, R.id.help_swipe_down_view,
				R.id.help_swipe_left_view, R.id.help_hold_menu_view, R.id.help_hold_shift_view,
				R.id.help_hold_dot_view, R.id.help_hold_accents_view};
		for (int id : views) {
			// Each of the eight illustrations must already hold a PictureDrawable once setup has
			// finished.
			assertTrue(((ImageView) help.findViewById(id)).getDrawable() instanceof PictureDrawable);
		}
		help.findViewById(R.id.closeButton).performClick();
		assertTrue(help.isFinishing());

		help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		help.findViewById(R.id.moreButton).performClick();
		// More starts an activity whose data is the help_url string, whereas Close just finishes
		// the activity.
		assertEquals(ctx.getString(R.string.help_url), next(help).getDataString());
	}

	@Test
	public void aboutAndRemoveBannerDialogs() {
		SphereSettingActivity a = main();
		click(a, R.string.param_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog);
		String text = ((TextView) about.findViewById(R.id.contentTextView)).getText().toString();
		// The about text must begin with the app name followed by a version that starts with 1.0.
		assertTrue(text, text.startsWith(ctx.getString(R.string.app_name) + " 1.0"));
		about.findViewById(R.id.closeButton).performClick();
		assertFalse(about.isShowing());

		click(a, R.string.param_remove_banner);
		Intent intent = next(a);
		// Remove-banner is a separate activity that floats like a dialog; tapping its content
		// finishes it.
		assertEquals(RemoveBannerDialog.class.getName(), intent.getComponent().getClassName());
		RemoveBannerDialog remove = Robolectric.buildActivity(RemoveBannerDialog.class, intent).setup().get();
		TextView content = remove.findViewById(R.id.contentTextView);
		assertTrue(content.getText().toString().startsWith("Remove the banner"));
		assertTrue(remove.getWindow().isFloating());
		content.performClick();
		assertTrue(remove.isFinishing());
	}

	@Test
	public void bannerFollowsTheTrial() throws Exception {
		SphereSettingActivity a = main();
		// A fresh trial puts 14 in place of the $$ placeholder in the banner text.
		assertEquals(ctx.getString(R.string.ad_watch_trial_text).replace("$$", "14"), bannerText(a));
		// The list ends where the banner begins, so its last row is not hidden under it.
		assertEquals(a.findViewById(R.id.footerLayout).getTop(), a.findViewById(android.R.id.list).getBottom());
		// Only a main screen built after expiry shows the expired text; this relies on expireTrial
		// having cleared Trial's cache.
		expireTrial();
		assertEquals(ctx.getString(R.string.ad_watch_trial_expired_text), bannerText(main()));
	}

	@Test
	public void tappingTheBannerTriesTheAdSixTimesThenShowsTheErrorAndAddsNoDays() throws Exception {
		expireTrial();
		SphereSettingActivity a = main();
		((android.view.View) a.findViewById(R.id.ad_watch_text).getParent()).performClick();
		// Runs queued main-looper tasks one at a time and stops at the first toast, or after 20
		// tasks. The count is therefore the number of tasks up to the error toast, and six tasks
		// stand for six load attempts.
		int loads = 0;
		while (ShadowToast.getLatestToast() == null && loads < 20) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			loads++;
		}
		assertEquals(6, loads);
		assertEquals(AD_ERROR, ShadowToast.getTextOfLatestToast());
		// The cache is cleared again so the day count is read from storage, which shows that the
		// failed ad added no trial days.
		forgetTrialCache();
		assertEquals(0, Trial.trialPeriodDays(ctx));
		assertFalse(Trial.isEnable(ctx));

		// Opening AdWatchActivity directly fails the same way: a second toast appears and the
		// activity finishes.
		AdWatchActivity watch = Robolectric.buildActivity(AdWatchActivity.class).setup().get();
		idle();
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(watch.isFinishing());
	}

	@Test
	public void bannerCheckboxHidesAndShowsTheBanner() {
		SphereSettingActivity a = main();
		CheckBoxPreference box = (CheckBoxPreference) click(a, R.string.param_remove_banner_boolean);
		// The checkbox is stored as a string under param_remove_banner. The first tap stores the
		// hide marker and unchecks the box; the second stores the show marker and checks it again.
		assertEquals("__HIDE_BANNER__", Settings.loadStringParam(ctx, R.string.param_remove_banner, null));
		assertFalse(box.isChecked());
		click(a, R.string.param_remove_banner_boolean);
		assertEquals("__SHOW_BANNER__", Settings.loadStringParam(ctx, R.string.param_remove_banner, null));
		assertTrue(box.isChecked());
	}

	@Test
	public void donationKeepsTheTrialUntilTheProductIsOwned() {
		SphereSettingActivity a = main();
		assertFalse(Trial.isTrialOff(ctx));
		assertNotNull(a.findPreference(key(R.string.param_donate)));
		click(a, R.string.param_donate);
		// While the product is not owned, the purchase fails with an error toast and the trial
		// stays on.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
		assertFalse(Trial.isTrialOff(ctx));

		// Marks the donation product as owned; the finally block resets it so the flag cannot leak
		// into other tests.
		IabHelper.setOwnedForTest(ctx.getString(R.string.updateProductID));
		try {
			// Only a main screen built after ownership is set sees it: the trial is off, the
			// donate item is gone, and the banner becomes a rate link to the market page.
			a = main();
			assertTrue(Trial.isTrialOff(ctx));
			assertNull(a.findPreference(key(R.string.param_donate)));
			assertEquals(ctx.getString(R.string.ad_watch_trial_off_text), bannerText(a));
			((android.view.View) a.findViewById(R.id.ad_watch_text).getParent()).performClick();
			Intent rate = next(a);
			assertEquals(Intent.ACTION_VIEW, rate.getAction());
			assertEquals("market://details?id=" + ctx.getPackageName(), rate.getDataString());
		} finally {
			IabHelper.setOwnedForTest(null);
		}
	}
}
