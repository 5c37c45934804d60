package ru.rl.android.spkey.adsupport;

import android.content.Context;

/**
 * Performs ad displaying if this action if enable and remove ads if this action is diseable.
 * 
 */
public class AdSupport {
	
	/**
	 * Created eagerly as the only instance; the class keeps no state.
	 */
	private static final AdSupport INSTANCE = new AdSupport();
	private AdSupport() {}
	public static AdSupport getInstance() {
		return INSTANCE;
	}
	
	
	/**
	 * Performs ad if enable.
	 * 
	 * @param context context
	 * @param action AdSupportAction
	 * @param enable action is enable
	 * @return status of the action (true if the action is running now)
	 */
	public boolean doWork(Context context, AdSupportAction action, boolean enable) {
		// Returns whatever the chosen action reports; the flag only selects which of its two
		// methods runs.
		return enable ? action.actionEnable() : action.actionDisable();
		
	}
}
