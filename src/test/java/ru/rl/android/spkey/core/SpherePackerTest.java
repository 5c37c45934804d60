/*
 * Checks SpherePacker's geometry for even and odd row counts, several requested heights and both
 * values of the mountain flag. assertPacked checks that every key circle of radius getRadius lies
 * within getWidth by getHeight and that no two circles overlap, with a tolerance of 1% of the
 * radius. The remaining tests check the two radius fractions and how the requested size is
 * clamped.
 */
package ru.rl.android.spkey.core;

import static org.junit.Assert.*;

import org.junit.Test;

/** The packing rule the keyboard layout rests on: round keys that do not overlap and fit the area. */
public class SpherePackerTest {

	/** Every key lies inside the packer's width and height and no two keys overlap. */
	private static void assertPacked(SpherePacker p, int rows, int keys) {
		float r = p.getRadius(), e = 0.01f * r;
		String at = " rows " + rows + " keys " + keys + " h " + p.getHeight();
		assertTrue(at, r > 0);
		for (int a = 0; a < rows * keys; a++) {
			// Key a sits at row a / keys and column a % keys; with 10 keys per row, a = 23 is row
			// 2, column 3.
			float x = p.getX(a / keys, a % keys), y = p.getY(a / keys, a % keys);
			assertTrue("x" + at, x - r > -e && x + r < p.getWidth() + e);
			assertTrue("y" + at, y - r > -e && y + r < p.getHeight() + e);
			for (int b = a + 1; b < rows * keys; b++) {
				double d = Math.hypot(x - p.getX(b / keys, b % keys), y - p.getY(b / keys, b % keys));
				// Centres at least 2r apart mean that circles may touch but never overlap; the e
				// margin absorbs float rounding between touching circles.
				assertTrue("overlap" + at, d > 2 * r - e);
			}
		}
	}

	private static void packs(int rows, int keys, float... heights) {
		// Each height is tried with the mountain flag off and on, while the other constructor
		// arguments stay fixed.
		for (float h : heights)
			for (boolean mountain : new boolean[]{false, true})
				assertPacked(new SpherePacker(1000, 5000, 100, 10, 1000, h, rows, keys, mountain), rows, keys);
	}

	@Test
	public void evenRowCountsPackInEveryShape() {
		// staggered rows, rows of touching keys, keys staggered in the row, and the tallest shape
		packs(4, 10, 300, 380, 450, 800, 9000);
	}

	@Test
	public void oddRowCountsPackInEveryShape() {
		packs(3, 9, 250, 310, 400, 600, 9000);
	}

	@Test
	public void radiiKeepTheirFraction() {
		assertEquals(4f / 21, SpherePacker.calculateHexagonalRadius(4, 10), 1e-6);
		assertEquals(0.2f, SpherePacker.calculateSquareRadius(4, 10), 1e-6);
	}

	@Test
	public void theSizeIsClampedToTheLimitsAndToTheHeightTheWidthHolds() {
		// A requested height of 5 is below the 200 passed fourth, so the height is raised to 200.
		assertEquals(200, new SpherePacker(1000, 5000, 100, 200, 1000, 5, 4, 10, false).getHeight(), 0.01);
		SpherePacker tall = new SpherePacker(1000, 5000, 100, 10, 1000, 9000, 4, 10, false);
		// 9000 is more than width 1000 can hold for 4 rows of 10, so the height is capped at
		// getMaxHeight.
		assertEquals(SpherePacker.getMaxHeight(1000, 10, 4), tall.getHeight(), 0.01);
		SpherePacker narrow = new SpherePacker(1000, 5000, 100, 10, 100, 800, 4, 10, false);
		assertEquals(SpherePacker.getMinWidth(800, 10, 4), narrow.getWidth(), 0.01);
		assertEquals(800, narrow.getHeight(), 0.5);
		assertEquals(1000, new SpherePacker(1000, 5000, 100, 10, 2000, 300, 4, 10, false).getWidth(), 0);
	}
}
