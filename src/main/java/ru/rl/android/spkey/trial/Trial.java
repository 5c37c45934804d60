/*
 * Tracks a time-limited trial in default shared preferences: a remaining-day balance, the time
 * that balance was last counted down, the time of the last reminder, and an on/off switch for
 * trial mode. Every public method first refreshes the static cached params through
 * loadTrialParams, which rereads the stored values at most once per two hours. It then reads or
 * changes that one shared object, and methods that change it write all four values back through
 * saveTrialParams. isTrial is the only method that spends days, charging whole days elapsed since
 * the last count, and updateTrial adds a fresh block of days.
 */
package ru.rl.android.spkey.trial;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.core.Settings;
import ru.rl.android.spkey.core.log.Logger;

public class Trial {

	/**
	 * 86,400,000 ms, which fits in an int before being widened to long.
	 */
	public static final long NUMBER_OF_MSEC_IN_DAY = 1000*60*60*24;
	public static final int NUMBER_OF_TRIAL_DAYS = 14;
	/**
	 * An int times a long, so the product is computed as long: 14 × 86,400,000 = 1,209,600,000 ms.
	 */
	public static final long NUMBER_OF_TRIAL_DAYS_msec = NUMBER_OF_TRIAL_DAYS*NUMBER_OF_MSEC_IN_DAY;

	/**
	 * Two hours (7,200,000 ms), the longest the cached params are used before loadTrialParams
	 * rereads preferences.
	 */
	private static final long TRIAL_PARAMS_LOAD_INTERVAL = 1000*60*60*2;	

	/**
	 * Shared cache returned by loadTrialParams; every public method reassigns it to that same
	 * object.
	 */
	private static TrialParams params = null;
	/**
	 * Time of the last successful read from preferences; it stays 0 until the first one, so the
	 * first call always loads.
	 */
	private static long loadParamsDate = 0;

	/**
	 * Current time in milliseconds
	 */
	protected static long currentTimeMillis() {
		return System.currentTimeMillis();	
	}

	/**
	 * Returns false only when trial mode is on and no days remain; with trial mode off it is
	 * always true.
	 */
	public static boolean isTrial(Context context)
	{
		params = loadTrialParams(context);
		boolean result = true;

		if(params.onTrial)
		{
			final long currentTime = currentTimeMillis();
			// The clock is now earlier than the last count, so the whole balance is dropped and
			// the drop is saved.
			if (currentTime < params.lastAdDate) {
				params.days = 0; //time leap, no trial days
				saveTrialParams(context, params);
			} else {
				// Long division truncates before the double conversion: 36 hours elapsed gives 1
				// day, 20 hours gives 0.
				double ddays = (currentTime - params.lastAdDate)/NUMBER_OF_MSEC_IN_DAY;

				int days = (int) Math.floor(ddays);
				// Under a full day nothing changes, so lastAdDate keeps accumulating toward the
				// next whole day.
				if (days > 0) {
					params.days-=days;							
					// The count restarts from now, so elapsed time is charged from this call
					// onward.
					params.lastAdDate = currentTime;					
					if (params.days<0) {
						params.days = 0;
					}
					saveTrialParams(context, params);
				}
			}

			if(params.days<=0)
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * Same answer as isTrial, but it spends no days and saves nothing.
	 */
	public static boolean isEnable(Context context) {

		params = loadTrialParams(context);

		return !params.onTrial || params.days > 0;		
	}

	/**
	 * True while less than one whole day has passed since updateRemind; a clock set back gives a
	 * non-positive quotient and also yields true.
	 */
	public static boolean isTodayRemind(Context context) {

		params = loadTrialParams(context);
		final long currentTime = currentTimeMillis();

		return (currentTime - params.lastAdRemind) / NUMBER_OF_MSEC_IN_DAY < 1;
	}

	public static int trialPeriodDays(Context context) {
		params = loadTrialParams(context);

		return params.days;
	}

	/**
	 * Adds 14 days to whatever balance remains and restarts the elapsed-day count from now.
	 */
	public static void updateTrial(Context context)
	{
		params = loadTrialParams(context);

		params.lastAdDate = currentTimeMillis();
		params.days+=NUMBER_OF_TRIAL_DAYS;

		saveTrialParams(context,params);
	}

	public static void updateRemind(Context context)
	{
		params = loadTrialParams(context);
		params.lastAdRemind = currentTimeMillis();
		saveTrialParams(context,params);
	}

	public static void offTrial(Context context)
	{
		toggleTrial(context,false);
	}

	public static void onTrial(Context context)
	{
		toggleTrial(context,true);
	}

	public static void toggleTrial(Context context, boolean val)
	{
		params = loadTrialParams(context);

		params.onTrial = val;

		saveTrialParams(context,params);
	}

	public static boolean isTrialOff(Context context)
	{
		params = loadTrialParams(context);
		return !params.onTrial;			
	}

	/**
	 * Rereads preferences when nothing is cached or the two-hour interval has passed, otherwise
	 * returns the cache untouched.
	 */
	protected static TrialParams loadTrialParams(Context context) {

		boolean needLoad = false;
		long currentTime = currentTimeMillis();
		final long timeAfterLastDownload = currentTime - loadParamsDate; 

		if (params==null || timeAfterLastDownload>TRIAL_PARAMS_LOAD_INTERVAL) {

			needLoad = true;
		}

		if (needLoad) {

			long lastAdDate = 0, lastAdRemind = 0;
			boolean trialOn = true;
			// Sentinel meaning no stored day count, distinct from a stored zero.
			int days = Integer.MIN_VALUE;			

			// Seeds defaults so the catch block below has values to fall back on when the very
			// first read fails.
			if (params==null) {
				params = new TrialParams();
				params.lastAdDate = 0;
				params.lastAdRemind = 0;
				params.onTrial = true;
				params.days = 0;
			}

			try {	

				lastAdDate = Settings.loadLongParam(context, R.string.param_trial_ad, 0L);
				lastAdRemind = Settings.loadLongParam(context, R.string.param_trial_remind, 0L);
				trialOn = Settings.loadBooleanParam(context,R.string.param_trial_on,true);	
				days = Settings.loadIntParam(context, R.string.param_trial_days, Integer.MIN_VALUE);

				// Set only after all four reads succeed, so a failed read is retried on the next
				// call.
				loadParamsDate = currentTime;	

				// A missing date (0) becomes now, so a new install starts counting from its first
				// check.
				if (lastAdDate==0) {
					lastAdDate = currentTime;
				}
				if (lastAdRemind==0) {
					lastAdRemind = currentTime;
				}
				// No stored balance grants the full 14 days; a stored negative balance is clamped
				// to 0.
				if (days == Integer.MIN_VALUE) {
					days = NUMBER_OF_TRIAL_DAYS;
				} else if (days < 0) {
					days = 0;
				}
			} catch(Exception ex) {
				Logger.error(ex, ex);
				lastAdDate = params.lastAdDate;
				lastAdRemind = params.lastAdRemind;
				trialOn = params.onTrial;
				days = params.days;
			}
			params.lastAdDate = lastAdDate;
			params.lastAdRemind = lastAdRemind;
			params.onTrial = trialOn;
			params.days = days;

		}

		return params; 

	}

	/**
	 * Normalises the object in place before writing: zero dates become now and a negative balance
	 * becomes 0. commit writes synchronously, and any failure is only logged.
	 */
	protected static void saveTrialParams(Context context, TrialParams params) {
		if (params==null) {
			return;
		}

		long dt = currentTimeMillis();
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			Resources res = context.getResources();
			SharedPreferences.Editor editor = settings.edit();
			if (params.lastAdDate==0) {
				params.lastAdDate = dt;
			}
			if (params.lastAdRemind==0) {
				params.lastAdRemind = dt;
			}
			if (params.days<0) {
				params.days = 0;
			}
			editor.putLong(res.getString(R.string.param_trial_ad), params.lastAdDate);
			editor.putLong(res.getString(R.string.param_trial_remind), params.lastAdRemind);
			editor.putBoolean(res.getString(R.string.param_trial_on), params.onTrial);
			editor.putInt(res.getString(R.string.param_trial_days), params.days);
			editor.commit();
		} catch (Exception ex) {
			Logger.error(ex, ex);
		}		
	}

	/**
	 * In-memory copy of the four stored trial values.
	 */
	private static class TrialParams {
		protected long lastAdDate;	//ad date
		protected long lastAdRemind; //remind date
		protected boolean onTrial;	//support trial mode
		protected int days;	//trial days
	}

}
