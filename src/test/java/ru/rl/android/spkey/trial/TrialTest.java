/*
 * Checks Trial's day counting under Robolectric by writing the preferences Trial reads, then
 * calling its static methods and reading back what it stored. Trial's static field params is
 * cleared by reflection before each test and after each write, so the next call reads the stored
 * values again instead of earlier ones.
 */
package ru.rl.android.spkey.trial;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.rl.android.spkey.R;

/** Trial's day charging, switching and reminder rules, reached through the values it stores. */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {
	/**
	 * An extra HOUR keeps an offset clearly past its whole days, so 3 * DAY + HOUR should charge
	 * exactly 3.
	 */
	private static final long DAY = Trial.NUMBER_OF_MSEC_IN_DAY, HOUR = DAY / 24;
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void forgetCache() throws Exception {
		// The target is null because the field is static; clearing it before each test keeps one
		// test's values from reaching the next.
		Field f = Trial.class.getDeclaredField("params");
		f.setAccessible(true);
		f.set(null, null);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/** Stores what Trial reads, as Trial itself stores it, and makes it read them anew. */
	private void stored(int days, long adAgo) throws Exception {
		// commit writes synchronously before the cache is dropped; a negative adAgo puts the last
		// ad in the future.
		prefs().edit().putInt(ctx.getString(R.string.param_trial_days), days)
				.putLong(ctx.getString(R.string.param_trial_ad), System.currentTimeMillis() - adAgo).commit();
		forgetCache();
	}

	private int storedDays() {
		return prefs().getInt(ctx.getString(R.string.param_trial_days), -1);
	}

	@Test
	public void wholeDaysAreChargedOnceByIsTrialOnly() throws Exception {
		// With 10 days and the last ad 3 days 1 hour ago, isTrial charges 3, leaving 7, and resets
		// the ad time to now.
		stored(10, 3 * DAY + HOUR);
		assertTrue(Trial.isEnable(ctx));
		assertEquals(10, Trial.trialPeriodDays(ctx));   // isEnable reads, it does not charge
		assertTrue(Trial.isTrial(ctx));
		assertEquals(7, Trial.trialPeriodDays(ctx));
		assertTrue(Trial.isTrial(ctx));                 // counting restarted: nothing more is due
		assertEquals(7, Trial.trialPeriodDays(ctx));
		assertEquals(7, storedDays());
		long ad = prefs().getLong(ctx.getString(R.string.param_trial_ad), 0);
		assertTrue(System.currentTimeMillis() - ad < HOUR);
	}

	@Test
	public void chargingStopsAtZeroAndEndsTheTrial() throws Exception {
		// 5 elapsed days against 2 left stop at 0, not -3.
		stored(2, 5 * DAY);
		assertFalse(Trial.isTrial(ctx));
		assertEquals(0, storedDays());
		assertFalse(Trial.isEnable(ctx));
	}

	@Test
	public void aClockEarlierThanTheLastAdRemovesAllDays() throws Exception {
		stored(10, -DAY);
		assertFalse(Trial.isTrial(ctx));
		assertEquals(0, Trial.trialPeriodDays(ctx));
		assertEquals(0, storedDays());
	}

	@Test
	public void nothingStoredGivesFourteenDaysAndANegativeCountNone() throws Exception {
		assertTrue(Trial.isTrial(ctx));
		assertEquals(Trial.NUMBER_OF_TRIAL_DAYS, Trial.trialPeriodDays(ctx));
		stored(-3, 0);
		assertEquals(0, Trial.trialPeriodDays(ctx));
		assertFalse(Trial.isEnable(ctx));
	}

	@Test
	public void anAdAddsFourteenDaysToWhatIsLeftAndRestartsCounting() throws Exception {
		stored(3, 0);
		Trial.updateTrial(ctx);
		assertEquals(17, Trial.trialPeriodDays(ctx));
		// The last ad was 30 days ago with 0 left: updateTrial restarts counting, so the result is
		// 0 + 14 = 14 rather than a charge of 30.
		stored(0, 30 * DAY);
		Trial.updateTrial(ctx);
		forgetCache();
		assertTrue(Trial.isTrial(ctx));                 // the 30 old days are not charged
		assertEquals(14, Trial.trialPeriodDays(ctx));
	}

	@Test
	public void aSwitchedOffTrialIgnoresDaysUntilSwitchedOn() throws Exception {
		// 0 days would end the trial, so isTrial passing below is due to the switch alone.
		stored(0, 0);
		Trial.offTrial(ctx);
		forgetCache();                                  // the switch is stored
		assertTrue(Trial.isTrialOff(ctx));
		assertTrue(Trial.isTrial(ctx));
		assertTrue(Trial.isEnable(ctx));
		Trial.onTrial(ctx);
		assertFalse(Trial.isTrial(ctx));
		assertFalse(Trial.isEnable(ctx));
		Trial.toggleTrial(ctx, false);
		assertTrue(Trial.isTrialOff(ctx));
	}

	@Test
	public void theReminderIsDueOnlyADayAfterTheLastOne() throws Exception {
		assertTrue(Trial.isTodayRemind(ctx));           // none stored: counted from now
		prefs().edit().putLong(ctx.getString(R.string.param_trial_remind), System.currentTimeMillis() - DAY - HOUR).commit();
		forgetCache();
		assertFalse(Trial.isTodayRemind(ctx));
		Trial.updateRemind(ctx);
		forgetCache();
		assertTrue(Trial.isTodayRemind(ctx));
	}
}
