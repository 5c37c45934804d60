/*
 * Robolectric tests of PredictionTable's letter counts and PredictionFunction's touch grid. Both
 * are compared by saving them to a byte stream and checking the text, which also exercises load
 * and save.
 */
package ru.rl.android.spkey.core;

import static org.junit.Assert.*;

import android.graphics.Rect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the keyboard learns from typing: letter counts per word start, and touch spots per key. */
@RunWith(RobolectricTestRunner.class)
public class PredictionTest {

	/**
	 * Saved output is compared as text, so two objects count as equal when they save the same
	 * bytes.
	 */
	private static String save(PredictionTable t) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.save(out);
		return out.toString();
	}

	private static String save(PredictionFunction f) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		f.save(out);
		return out.toString();
	}

	private static ByteArrayInputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	// PredictionTable

	@Test
	public void countsStartAtOneAndGrowWithEachPress() {
		PredictionTable t = new PredictionTable();
		// A read gives at least 1, so an unseen pair and a pair pressed once both read 1;
		// increasePressesAfter returns the new count.
		assertEquals(1, t.getClicks("th", 'e'));
		assertEquals(1, t.increasePressesAfter("th", 'e'));
		assertEquals(2, t.increasePressesAfter("th", 'e'));
		assertEquals(2, t.getClicks("th", 'e'));
		assertEquals(1, t.getClicks("th", 'a'));
	}

	@Test
	public void onlyTheCurrentWordCountsAndCaseIsIgnored() {
		PredictionTable t = new PredictionTable();
		// Only the text after the last separator counts, lowercased: see you TH adds to th, so Th
		// then reads 2, while with is a different word.
		t.increasePressesAfter("see you TH", 'E');
		t.increasePressesAfter("th", 'e');
		assertEquals(2, t.getClicks("Th", 'e'));
		assertEquals(1, t.getClicks("with", 'e'));
		t.increasePressesAfter("a\n", 'x');           // after a separator the word is empty
		t.increasePressesAfter(null, 'x');
		// A null text also counts as the empty word, so x reaches 2.
		assertEquals(2, t.getClicks("", 'x'));
	}

	@Test
	public void savedCountsLoadBackReplacingHeldOnesAndBadLinesAreSkipped() throws IOException {
		PredictionTable t = new PredictionTable();
		t.increasePressesAfter("th", 'e');
		t.increasePressesAfter("th", 'e');
		t.increasePressesAfter(" ", 'q');
		PredictionTable u = new PredictionTable();
		for (int i = 0; i < 5; i++)
			u.increasePressesAfter("th", 'e');
		// Loading replaces u's five presses with the saved 2, and the two malformed trailing lines
		// add nothing, so u saves exactly as t does.
		u.load(in(save(t) + "z ab 3x\nz ab\n"));
		assertEquals(save(t), save(u));
		assertEquals(2, u.getClicks("th", 'e'));
		// A space is a separator, so q was counted under the empty word.
		assertEquals(1, u.getClicks("", 'q'));
	}

	// PredictionFunction

	private static final Rect AREA = new Rect(100, 50, 154, 104);    // 54 x 54 over a 27 x 27 grid

	@Test
	public void theCentreOfTheAreaIsThePeakAndOutsideIsZero() {
		PredictionFunction f = new PredictionFunction();
		// The value peaks at 399 in the centre of the area, (127, 77), and is lower toward the
		// corners.
		assertEquals(399, f.get(AREA, 127, 77), 0);
		assertTrue(f.get(AREA, 101, 51) < 399);
		assertEquals(0, f.get(AREA, 99, 77), 0);
		assertEquals(0, f.get(AREA, 154, 77), 0);   // right and bottom edges lie outside
		assertEquals(0, f.get(AREA, 127, 104), 0);
		// A zero-size area contains no point, so it reads 0.
		assertEquals(0, f.get(new Rect(10, 10, 10, 10), 10, 10), 0);
	}

	@Test
	public void aRegisteredTouchRaisesTheCellThatGetReadsThere() throws IOException {
		PredictionFunction f = new PredictionFunction();
		double before = f.get(AREA, 140, 60), neighbour = f.get(AREA, 142, 60);
		// Registering adds exactly 1 to the cell under the point. With 2-pixel cells, x 140 and x
		// 142 fall in different cells, so the neighbour is unchanged. A touch at x 154, on the
		// excluded right edge, changes nothing.
		f.register(AREA, 140, 60);
		assertEquals(before + 1, f.get(AREA, 140, 60), 0);
		assertEquals(neighbour, f.get(AREA, 142, 60), 0);
		String saved = save(f);
		f.register(AREA, 154, 60);
		assertEquals(saved, save(f));
	}

	@Test
	public void aSavedGridLoadsBackAndBadInputKeepsTheGrid() throws IOException {
		PredictionFunction f = new PredictionFunction();
		f.register(AREA, 120, 90);
		PredictionFunction g = new PredictionFunction();
		g.load(in(save(f)));
		assertEquals(save(f), save(g));
		String held = save(g);
		// Empty input leaves the grid unchanged; input with a non-number throws
		// NumberFormatException and also leaves the grid as it was.
		g.load(in(""));
		assertEquals(held, save(g));
		try {
			g.load(in("1 2\n3 x"));
			fail();
		} catch (NumberFormatException expected) {
		}
		assertEquals(held, save(g));
	}
}
