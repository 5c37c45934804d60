/*
 * Each test feeds known values and checks exact results. ShiftKeeper keeps its state in statics
 * shared by all tests, so every ShiftKeeper test starts with clean() and then walks an ordered
 * sequence of calls in which each step depends on the one before.
 */
package ru.rl.android.spkey.core;

import static org.junit.Assert.*;

import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import ru.rl.android.spkey.utils.ShiftKeeper;

/** The small rules the keyboard leans on: Helper's strings, SimpleMap, ColorHelper's blends, ShiftKeeper's states. */
public class HelpersTest {

	// Helper

	@Test
	public void aSetTurnsIntoCommaTextAndBackAndEmptyIsNull() {
		Set<String> ids = new LinkedHashSet<>(Arrays.asList("0", "1", "6"));
		assertEquals("0,1,6", Helper.setToString(ids));
		assertEquals(ids, Helper.arrayToSet(Helper.stringToArray(Helper.setToString(ids))));
		// Every step of the round trip gives null for empty input, not an empty result.
		assertNull(Helper.setToString(new LinkedHashSet<String>()));
		assertNull(Helper.stringToArray(""));
		assertNull(Helper.arrayToSet(new String[0]));
	}

	@Test
	public void removingASplitPieceKeepsTheOthersApart() {
		Iterable<String> parts = Helper.split("a,b,c", ',');
		Iterator<String> it = parts.iterator();
		it.next();
		it.next();
		it.remove();                                    // a middle piece
		assertEquals("c", it.next());
		it.remove();                                    // the last piece, with no delimiter after it
		assertFalse(it.hasNext());
		List<String> left = new ArrayList<>();
		// Iterating the same Iterable again shows that the removals stuck to it, leaving only a.
		for (String s : parts)
			left.add(s);
		assertEquals(Arrays.asList("a"), left);
	}

	@Test
	public void aSimpleMapSurvivesSerialization() throws Exception {
		SimpleMap<String, Integer> map = new SimpleMap<>();
		map.put("one", 1);
		// A null key is stored too, and the equality check after the round trip covers it.
		map.put(null, 2);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(map);
		Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(map, copy);
	}

	@Test
	public void lastIndexOfAnyFindsTheLastOfTheGivenChars() {
		assertEquals(5, Helper.lastIndexOfAny("hello world", " \n"));
		// In a b, newline, c, the newline at index 3 comes after the space at index 1, so 3 wins.
		assertEquals(3, Helper.lastIndexOfAny("a b\nc", " \n"));
		assertEquals(-1, Helper.lastIndexOfAny("abc", " \n"));
		// A null text gives -1 rather than throwing.
		assertEquals(-1, Helper.lastIndexOfAny(null, " "));
	}

	@Test
	public void aNumberIsDigitsWithAtMostALeadingMinus() {
		assertTrue(Helper.isNumber("-12"));
		assertTrue(Helper.isNumber("113"));
		assertFalse(Helper.isNumber("+1"));
		assertFalse(Helper.isNumber("1.5"));
		assertFalse(Helper.isNumber(""));
		assertFalse(Helper.isNumber("a"));
	}

	// ColorHelper

	@Test
	public void darkIsAnRgbAverageBelow128WhateverTheAlpha() {
		// 127, 127, 128 averages 127.33, just under 128, so it is dark. 100, 100, 200 averages
		// 133.33, so it is light. Transparent white still counts as light because alpha is
		// ignored.
		assertTrue(ColorHelper.isDark(Color.rgb(127, 127, 128)));
		assertFalse(ColorHelper.isDark(Color.rgb(100, 100, 200)));
		assertFalse(ColorHelper.isDark(Color.argb(0, 255, 255, 255)));
	}

	@Test
	public void mixWeighsEveryChannelAndTwoZeroWeightsMixEqually() {
		int black = Color.argb(255, 0, 0, 0), red = Color.argb(55, 200, 0, 0);
		// Every channel, alpha included, is weighted: alpha is (255*1 + 55*3)/4 = 105 and red is
		// (200*3)/4 = 150. With both weights at zero the colors count equally, giving alpha 155
		// and red 100, the same result as middle.
		assertEquals(Color.argb(105, 150, 0, 0), ColorHelper.mix(black, 1, red, 3));
		assertEquals(Color.argb(155, 100, 0, 0), ColorHelper.mix(black, 0, red, 0));
		assertEquals(ColorHelper.middle(black, red), ColorHelper.mix(black, 0, red, 0));
	}

	@Test
	public void overlayAndDimFollowTheAlpha() {
		// A fully transparent top color lets the bottom one show through, whereas an opaque top
		// color hides it.
		assertEquals(Color.BLUE, ColorHelper.overlay(Color.argb(0, 255, 0, 0), Color.BLUE));
		assertEquals(Color.RED, ColorHelper.overlay(Color.RED, Color.BLUE));
		// dim scales alpha by 128/256, so 200 becomes 100. setAlpha with 256 gives alpha 0, so
		// values past 255 are not clamped.
		assertEquals(Color.argb(100, 1, 2, 3), ColorHelper.dim(Color.argb(200, 1, 2, 3), 128));
		assertEquals(Color.argb(0, 1, 2, 3), ColorHelper.setAlpha(Color.rgb(1, 2, 3), 256));
	}

	// ShiftKeeper

	@Test
	public void swipeShiftGoesOnceLockNormal() {
		// With both once-shift and lock supported, swipes cycle normal, once, lock and back to
		// normal; the first change returns true.
		ShiftKeeper.clean();
		assertTrue(ShiftKeeper.changeShift(true, true));
		assertTrue(ShiftKeeper.isShifted() && !ShiftKeeper.isShiftLock());
		ShiftKeeper.changeShift(true, true);
		assertTrue(ShiftKeeper.isShiftLock());
		ShiftKeeper.changeShift(true, true);
		assertFalse(ShiftKeeper.preferUppercase());
	}

	@Test
	public void withoutOnceShiftTogglesLockAndWithoutLockSupportOnlyOnce() {
		ShiftKeeper.clean();
		// Without once-shift, changeShift goes straight to lock and back; without lock support, it
		// toggles only between normal and once.
		ShiftKeeper.changeShift(false, true);
		assertTrue(ShiftKeeper.isShiftLock());
		ShiftKeeper.changeShift(false, true);
		assertFalse(ShiftKeeper.isShifted());
		ShiftKeeper.changeShift(true, false);
		assertTrue(ShiftKeeper.isShifted() && !ShiftKeeper.isShiftLock());
		ShiftKeeper.changeShift(true, false);
		assertFalse(ShiftKeeper.isShifted());
	}

	@Test
	public void autoCapsComesOnlyFromNormalAndResetShiftKeepsALock() {
		ShiftKeeper.clean();
		// Auto caps makes uppercase preferred without setting shift; resetShift then clears it and
		// reports a change.
		assertTrue(ShiftKeeper.setAutoCaps(true));
		assertTrue(ShiftKeeper.preferUppercase() && !ShiftKeeper.isShifted());
		assertTrue(ShiftKeeper.resetShift());
		assertFalse(ShiftKeeper.preferUppercase());
		// While lock is on, setAutoCaps and resetShift both report no change, and the lock stays.
		ShiftKeeper.updateShiftLockState();
		assertFalse(ShiftKeeper.setAutoCaps(true));
		assertFalse(ShiftKeeper.resetShift());
		assertFalse(ShiftKeeper.setAutoCaps(false));
		assertTrue(ShiftKeeper.isShiftLock());
	}

	@Test
	public void tappedShiftLeavesAnyShiftAndLongPressTogglesLock() {
		ShiftKeeper.clean();
		// From normal, a tap sets shift and a long press toggles lock; a tap made in lock or under
		// auto caps drops back to lowercase.
		ShiftKeeper.updateShiftState();
		assertTrue(ShiftKeeper.isShifted());
		ShiftKeeper.updateShiftLockState();
		assertTrue(ShiftKeeper.isShiftLock());
		ShiftKeeper.updateShiftState();
		assertFalse(ShiftKeeper.preferUppercase());
		ShiftKeeper.setAutoCaps(true);
		ShiftKeeper.updateShiftState();
		assertFalse(ShiftKeeper.preferUppercase());
	}

	@Test
	public void initializeCleansOnlyOnceAfterDrop() {
		ShiftKeeper.clean();
		ShiftKeeper.updateShiftState();
		// initialize keeps the current shift until drop has been called; the next initialize then
		// cleans it.
		ShiftKeeper.initialize();
		assertTrue(ShiftKeeper.isShifted());
		ShiftKeeper.drop();
		ShiftKeeper.initialize();
		assertFalse(ShiftKeeper.isShifted());
	}
}
