/*
 * Keeps one global shift state for the keyboard, shared by all callers through static methods. The
 * state is normal, shift once, shift lock or auto-caps. Key handlers call one of the change
 * methods, and each reports whether the state actually moved so the caller can decide to redraw.
 * The auto-caps methods and resetShift handle automatic capitals and clearing a one-shot shift,
 * and the query methods turn the state into casing decisions.
 */
package ru.rl.android.spkey.utils;

public class ShiftKeeper {

	/**
	 * Lets initialize reset the state only the first time after start or after drop.
	 */
	private static boolean initialized = false;

	public static final int STATE_NORMAL = 0;
	public static final int STATE_SHIFT_ONCE = 1;
	public static final int STATE_SHIFT_LOCK = 2;
	public static final int STATE_AUTO_CAPS = 3;

	private static int state = STATE_NORMAL;	// 0 - not shift, 1 - shift, 2 - shift lock, 3 - shift after dot

	public static void clean() {
		state = STATE_NORMAL;
		initialized = true;
	}
	
	public static void initialize() {
		if(!initialized) {
			clean();
		}
	}
	
	public static void drop() {
		initialized = false;
	}

	/**
	 * Three-way cycle: normal or auto-caps goes to once, once goes to lock, and lock goes back to
	 * normal.
	 */
	public static boolean changeShift() {
		int oldState = state;
		switch (state) {
		case STATE_NORMAL:
		case STATE_AUTO_CAPS:
			state = STATE_SHIFT_ONCE;
			break;
		case STATE_SHIFT_ONCE:
			state = STATE_SHIFT_LOCK;
			break;
		case STATE_SHIFT_LOCK:
			state = STATE_NORMAL;
			break;
		default:
			break;
		}

		return state != oldState;
	}

	/**
	 * Two-way toggle that skips the one-shot state: normal or auto-caps becomes lock, anything
	 * shifted becomes normal.
	 */
	public static boolean changeShiftWithoutOnce() {
		int oldState = state; 

		switch (state) {
		case STATE_NORMAL:
		case STATE_AUTO_CAPS:
			state = STATE_SHIFT_LOCK;
			break;
		case STATE_SHIFT_ONCE:
		case STATE_SHIFT_LOCK:
			state = STATE_NORMAL;
			break;
		default:
			break;
		}

		return state != oldState;

	}

	/**
	 * Two-way toggle that skips the lock state: normal or auto-caps becomes once, anything shifted
	 * becomes normal.
	 */
	public static boolean changeShiftWithoutLock() {
		int oldState = state;		

		switch (state) {
		case STATE_NORMAL:
		case STATE_AUTO_CAPS:
			state = STATE_SHIFT_ONCE;
			break;
		case STATE_SHIFT_ONCE:
		case STATE_SHIFT_LOCK:
			state = STATE_NORMAL;
			break;
		default:
			break;
		}

		return state != oldState;

	}	

	/**
	 * With supportsLock false, withLock is ignored; otherwise withLock picks the three-way cycle
	 * and its absence the once-less toggle.
	 */
	public static boolean changeShift(boolean withLock, boolean supportsLock) {

		boolean changed = false;

		if (!supportsLock) {
			changed = changeShiftWithoutLock();
		} else {
			if (withLock) {
				changed = changeShift();
			} else {
				changed = changeShiftWithoutOnce();
			}
		}

		return changed;		

	}

	/**
	 * Auto-caps is entered only from normal, so it never overrides a manual shift or lock.
	 */
	public static boolean setAutoCaps() {
		boolean result = false;

		switch (state) {
		case STATE_NORMAL:
			state = STATE_AUTO_CAPS;
			result = true;
			break;
		}

		return result;
	}

	public static boolean resetAutoCaps() {
		boolean result = false;
		if(state == STATE_AUTO_CAPS) {
			state = STATE_NORMAL;
			result = true;
		}
		return result;
	}

	public static boolean setAutoCaps(boolean set) {
		boolean result = false;
		if(set) {
			result = setAutoCaps();
		} else {
			result = resetAutoCaps();
		}
		return result;
	}

	/**
	 * Clears a one-shot shift or auto-caps, for example after a letter is typed; shift lock is
	 * left in place.
	 */
	public static boolean resetShift() {
		boolean result = false;
		if(state == STATE_SHIFT_ONCE || state == STATE_AUTO_CAPS ) {
			state = STATE_NORMAL;
			result = true;
		}
		return result;
	}

	public static boolean isShifted() {
		return state == STATE_SHIFT_ONCE || state == STATE_SHIFT_LOCK;
	}

	/**
	 * Auto-caps asks for uppercase without counting as shifted for isShifted.
	 */
	public static boolean preferUppercase() {
		return isShifted() || state == STATE_AUTO_CAPS;
	}	

	public static boolean isShiftLock() {
		return state == STATE_SHIFT_LOCK;
	}

	/**
	 * Any state other than lock, including once and auto-caps, becomes lock; the result is always
	 * true.
	 */
	public static boolean updateShiftLockState() {
		if (state==STATE_SHIFT_LOCK) {
			state = STATE_NORMAL;
		} else {
			state = STATE_SHIFT_LOCK;
		}
		return true;		
	}	
	
	/**
	 * Only normal becomes once; every other state, including lock and auto-caps, becomes normal.
	 */
	public static boolean updateShiftState() {
		if (state==STATE_NORMAL) {
			state = STATE_SHIFT_ONCE;
		} else {
			state = STATE_NORMAL;
		}
		return true;		
	}	    
	

}
