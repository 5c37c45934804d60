package ru.rl.android.spkey.adsupport;

/**
 * Interface of ad support actions.
 *
 */
public interface AdSupportAction {
	/**
	 * Performs enable action.
	 * 
	 * @return status of the action (true if the action is running now)
	 */
	public boolean actionEnable();
	
	/**
	 * Performs disable action.
	 * 
	 * @return status of the action (true if the action is running now)
	 */
	public boolean actionDisable();
}
