/*
 * Lays out a keyboard of rowCount rows by keysInRow round keys inside a requested width and
 * height. update clamps the size, picks a packing pattern by comparing the height with width-based
 * thresholds, solves a quadratic for the largest key diameter, and stores the radius, the pattern
 * and the spacings dWidth, dHeight and rowHeight. getX and getY read that shared state to place
 * the center of key num in a row, so update, run by the nine-argument constructor, must come
 * before them. The static helpers compute the same bounds and sizes without touching any instance.
 */
package ru.rl.android.spkey.core;

public class SpherePacker {

	/**
	 * Key radius, set by update as half the solved diameter; getX and getY add it so the first
	 * center of an unshifted row sits one radius in from the edge.
	 */
	private float mRadius;
	/**
	 * In the patterns that stagger keys within a row, true makes getY lower the keys at even num,
	 * false those at odd num.
	 */
	private boolean mMountainView;
	/**
	 * Width and height actually used after update's clamping and caps, which can differ from the
	 * px and py requested.
	 */
	private float mWidth, mHeight;
	/**
	 * Meaning depends on packType: under TYPE_LESS_IN_ROW dWidth is half the horizontal step
	 * between centers, while under TYPE_IN_ROW it is the leftover width used to shift odd rows.
	 */
	private float dWidth, dHeight;
	/**
	 * Vertical step between successive rows in getY; update sets it to dHeight for the two
	 * single-level patterns and to at least one key diameter for the others.
	 */
	private float rowHeight;
	/**
	 * Vertical distance between the centers of touching unit-diameter circles in adjacent rows of
	 * a hexagonal packing.
	 */
	private static final float sin60 = (float) (Math.sqrt(3.) / 2);
	private static final float sqrt2 = (float) Math.sqrt(2);

	/**
	 * Chosen by update from the PackTypes constants and switched on by getX and getY; it stays 0
	 * until update runs.
	 */
	private short packType;

	public float getRadius() {
		return mRadius;
	}

	public boolean isMountainView() {
		return mMountainView;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}

	public SpherePacker(int count, int rowCount, float radius, float width, boolean mountainView) {
		// no layout is computed here
	}

	/**
	 * For the patterns update picks, the formulas put the last key of a row at px minus the
	 * radius. Under TYPE_LESS_IN_ROW with px = 1000, keySize = 100 and keysInRow = 10, dWidth =
	 * 900 / 19 ≈ 47.37, and key 9 on an odd row sits at 50 + 18 * 47.37 + 47.37 ≈ 950.
	 */
	public float getX(int row, int num) {
		// Odd rows shift right by dWidth only in the two row-staggered patterns; the other cases
		// ignore this flag.
		boolean odd = row % 2 > 0;
		switch (packType) {
		case PackTypes.TYPE_LESS_IN_ROW: // rhomb view with alternative rows
			return mRadius + num * 2 * dWidth + (odd ? dWidth : 0);
		case PackTypes.TYPE_IN_ROW: // rhomb view
			return mRadius + num * 2 * mRadius + (odd ? dWidth : 0);
		case PackTypes.TYPE_IN_TWO_ROWS:
			return mRadius + (num / 2) * 2 * mRadius;
		case PackTypes.TYPE_LIKE_TWO_ROWS: // hexagon view
			// Neighbouring keys are one radius apart, so getY alternates them up and down; odd num
			// add dWidth = px - keysInRow * radius, which puts key keysInRow - 1 (odd, since this
			// pattern needs an even keysInRow) at px minus the radius.
			return num * mRadius + (num % 2 > 0 ? dWidth : mRadius);
		default:
			// With dWidth = (px - keySize) / (keysInRow - 1), as update sets it for
			// TYPE_MORE_IN_ROW, key keysInRow - 1 lands one radius short of px.
			return mRadius + num * dWidth;
		}
	}

	/**
	 * The parity here follows num, not row, so in staggered patterns alternate keys of one row sit
	 * dHeight lower, and mMountainView swaps which half is lowered.
	 */
	public float getY(int row, int num) {
		boolean odd;
		if (mMountainView) {
			odd = num % 2 == 0;
		} else {
			odd = num % 2 != 0;
		}
		switch (packType) {
		case PackTypes.TYPE_LESS_IN_ROW:
		case PackTypes.TYPE_IN_ROW:
			// Single-level rows: each row sits one rowHeight, equal to dHeight, below the previous
			// one.
			return mRadius + row * rowHeight;
		case PackTypes.TYPE_IN_TWO_ROWS:
			return mRadius + row * 2 * rowHeight + (odd ? 2 * mRadius : 0);
		default:
			// Each row holds two levels: row * rowHeight with rowHeight = 2 * max(dHeight,
			// radius), plus dHeight for the lowered half of the keys.
			return mRadius + row * rowHeight + (odd ? dHeight : 0);
		}
	}
	
	/**
	 * Returns rows / (2 * col + 1), or 0 when rows is not positive; col of zero or less becomes 10
	 * first, so rows = 210, col = 0 gives 210 / 21 = 10.
	 */
	public static float calculateHexagonalRadius(int rows, int col){
		float area = 0;
		if (rows > 0){
			if (col <= 0){
				col = 10;
			}
			area = (float) rows / (col + col + 1);
		}	
		return area;
	}
	
	/**
	 * Same guards as calculateHexagonalRadius but divides by 2 * col; rows = 200, col = 10 gives
	 * 10.
	 */
	public static float calculateSquareRadius(int rows, int col){
		float area = 0;
		if (rows > 0){
			if (col <= 0){
				col = 10;
			}
			area = (float) rows / (col + col);
		}	
		return area;
	}
	
	/**
	 * Divides rows by 1 + (col - 1) * sin60 and halves the result, with the same guards as the
	 * other radius helpers.
	 */
	public static float calculateSecondaryHexagonalRadius(int rows, int col){
		if (rows > 0){
			if (col <= 0){
				col = 10;
			}
			return rows / (1 + (col - 1) * sin60) / 2;
		} else {
			return 0;
		}	
	}
	
	/**
	 * Called as (px, keysInRow, rowCount) this equals update's second height threshold; px = 1000
	 * with 10 keys and 4 rows gives about 342.7. The divisor 0.5 + row is never zero for an int
	 * row.
	 */
	public static float calculateHexagonalHeight(float w, int row, int rows){
		return w * (1 + (rows - 1) * sin60) / (0.5f + row);
	}
	
	/**
	 * Same formula as calculateHorizontalHexagonalHeight and getMaxHeight, and update's fifth
	 * threshold (about 1284 for 1000, 10, 4); row = -1 divides by zero and gives Infinity or NaN
	 * in float arithmetic.
	 */
	public static float calculateSecondaryHexagonalHeight(float w, int row, int rows){
		return 2*w / (row + 1) * (1 + sin60 * (2 * rows - 1));
	}
	
	/**
	 * Called as (px, keysInRow, rowCount) this equals update's fourth threshold, about 511.7 for
	 * px = 1000, 10 keys and 4 rows.
	 */
	public static float calculateVerticalHexagonalHeight(float w, int row, int rows){
		return (float) (w * (0.5 + rows) / (1 + (row - 1) * sin60));
	}
	
	public static float calculateHorizontalHexagonalHeight(float w, int row, int rows){
		return 2*w / (row + 1) * (1 + sin60 * (2 * rows - 1));
	}
	
	/**
	 * Equals update's third threshold rowCount * px / keysInRow when called as (px, keysInRow,
	 * rowCount): 1000 / 10 * 4 = 400.
	 */
	public static float calculateSquareHeight(float w, int row, int rows){
		float size = w / row;
		return rows * size;
	}
	
	/**
	 * The divisor row - 1 + sqrt2 is never zero for an int row; w = 1000, row = 10, rows = 4 gives
	 * about 8414 / 10.414 ≈ 808.
	 */
	public static float calculateDiagonalHeight(float w, int row, int rows){
		return (rows * 2 - 1 + sqrt2) * w / (row - 1 + sqrt2);
	}

	/**
	 * Floors min(w, h) / (rows + 1) to whole units: w = 1000, h = 400, rows = 3 gives 100, and
	 * rows of zero or less gives 0.
	 */
	public static float getMaxRadius(float w, float h, int rows){
		if (rows <= 0)
			return 0;
		float min = Math.min(w, h);
		return (float) Math.floor(min / (rows + 1));
	}
	
	/**
	 * update caps py with this after widening px, so py never exceeds the fifth threshold.
	 */
	public static float getMaxHeight(float w, int row, int rows){
		return calculateSecondaryHexagonalHeight(w, row, rows);
	}
	
	/**
	 * Inverse of getMaxHeight: solves getMaxHeight(w, row, rows) = h for w, so update can widen px
	 * until the clamped py no longer exceeds the cap.
	 */
	public static float getMinWidth(float h, int row, int rows){
		return h * (row + 1) / (2*(1 + (rows * 2 - 1) * sin60));
	}
	
	/**
	 * Unlike getMaxRadius it divides by 2 * rows and does not floor: w = 1000, h = 400, rows = 3
	 * gives about 66.67.
	 */
	public static float getMinRadius(float w, float h, int rows){
		if (rows <= 0)
			return 0;
		float min = Math.min(w, h);
		return min / (rows + rows);
	}
	
	/**
	 * Inverse of getMinHeight for the same parity of rows, so getMinHeight(getMaxWidth(h, row,
	 * rows), row, rows) returns h up to rounding.
	 */
	public static float getMaxWidth(float h, int row, int rows){
		if (rows % 2 == 0){
			return 2 * ((row * 2 - 1) * sin60 + 1) * h / (rows + 1);
		} else {
			return h * (row + 0.5f) / (1 + (rows - 1) * sin60);
		}
	}
	
	/**
	 * Called as (px, keysInRow, rowCount), an even rowCount gives update's first threshold (about
	 * 143.2 for 1000, 10, 4) and an odd one matches calculateHexagonalHeight, the second.
	 */
	public static float getMinHeight(float w, int row, int rows){
		if (rows % 2 == 0){
			return w * (rows + 1) / (2 * ((row * 2 - 1) * sin60 + 1));
		} else {
			return (1 + (rows - 1) * sin60) * w / (row + 0.5f);
		}
	}
	
	/**
	 * Returns the key diameter for a w by h area. It uses the same branch tests and quadratics as
	 * update, with row in the place of rowCount and rows in the place of keysInRow. Unlike
	 * update, it does not cap h in the last two branches, and it changes no fields.
	 */
	public static float getKeySize(float w, float h, int row, int rows){
		float keySize; // diameter of the largest keys
		// The parity of row picks the decision chain update uses for rowCount: even values try the
		// flat-layout test first, odd values begin at the alternating-rows test.
		if (row % 2 == 0){
			if (h <= (row + 1) * w / (2.0 * (1 + sin60 * (rows * 2 - 1)))){
				// keys of equal width
				float q1 = 1f / ((2*rows - 1)*(2*rows - 1)) + row*row/4f - 1;
				float q2 = -(2*w / ((2*rows - 1)*(2*rows - 1)) + row * h);
				float q3 = w*w/((2*rows - 1)*(2*rows - 1)) + h*h;
				keySize = Helper.getPositiveRootOfQuadraticEquationLessThen(q1, q2, q3, 2 * h / row);
			} else if (h <= w / (0.5 + rows) * (1 + sin60 * (row - 1))) {				
				// keys are bigger at alternating rows
				float q1 = 1 - 1f / ((rows*2 - 1)*(rows*2 - 1)) - 1f / ((row - 1)*(row - 1));
				float q2 = 2 * (w / ((rows*2 - 1)*(rows*2 - 1)) + h / ((row - 1)*(row - 1)));
				float q3 = -(w*w / ((rows*2 - 1)*(rows*2 - 1)) + h*h / ((row - 1)*(row - 1)));
				keySize = Helper.getMaxRootOfQuadraticEquation(q1, q2, q3);
			} else if (h <= row * w / rows) {
				// keys are bigger at even rows
				float q1 = 1 - rows*rows - 1f / ((row - 1)*(row - 1));
				float q2 = 2 * (rows * w + h / ((row - 1)*(row - 1)));
				float q3 = -(h*h / ((row - 1)*(row - 1)) + w*w);
				keySize = Helper.getPositiveRootOfQuadraticEquationLessThen(q1, q2, q3, w / rows);
			} else if (h <= (row + 0.5) * w / (1 + sin60 * (rows - 1))) {
				// all ++ rows-vertical
				float q1 = 1f / ((rows - 1)*(rows - 1)) + row*row - 1;
				float q2 =-(2 * w / ((rows - 1)*(rows - 1)) + 2 * h * row);
				float q3 = w*w / ((rows - 1)*(rows - 1)) + h*h;
				keySize = Helper.getPositiveRootOfQuadraticEquationLessThen(q1, q2, q3, h / row);
			} else if (h <= 2*w / (rows + 1) * (1 + sin60 * (2 * row - 1)) || rows % 2 > 0){
				// keys of equal width
				float q1 = 1 - 1f / ((rows - 1)*(rows - 1)) - 1f / ((2*row - 1)*(2*row - 1));
				float q2 = 2 * (w / ((rows - 1)*(rows - 1)) + h / ((2*row - 1)*(2*row - 1)));
				float q3 = -(w*w / ((rows - 1)*(rows - 1)) + h*h / ((2*row - 1)*(2*row - 1)));
				keySize = Helper.getMaxRootOfQuadraticEquation(q1, q2, q3);
			} else {
				// keys of equal width
				float q1 = 1 - rows*rows/4f - 1f / ((2*row - 1)*(2*row - 1));
				float q2 = rows * w + 2 * h / ((2*row - 1)*(2*row - 1));
				float q3 = -(h*h / ((2*row - 1)*(2*row - 1)) + w*w);
				keySize = Helper.getPositiveRootOfQuadraticEquationLessThen(q1, q2, q3, 2 * w / rows);
			}
		} else {
			if (h <= w / (0.5 + rows) * (1 + sin60 * (row - 1))) {				
				// keys are bigger at alternating rows
				float q1 = 1 - 1f / ((rows*2 - 1)*(rows*2 - 1)) - 1f / ((row - 1)*(row - 1));
				float q2 = 2 * (w / ((rows*2 - 1)*(rows*2 - 1)) + h / ((row - 1)*(row - 1)));
				float q3 = -(w*w / ((rows*2 - 1)*(rows*2 - 1)) + h*h / ((row - 1)*(row - 1)));
				keySize = Helper.getMaxRootOfQuadraticEquation(q1, q2, q3);
			} else if (h <= row * w / rows) {
				// keys are bigger at even rows
				float q1 = 1 - rows*rows - 1f / ((row - 1)*(row - 1));
				float q2 = 2 * (rows * w + h / ((row - 1)*(row - 1)));
				float q3 = -(h*h / ((row - 1)*(row - 1)) + w*w);
				keySize = Helper.getPositiveRootOfQuadraticEquationLessThen(q1, q2, q3, w / rows);
			} else if (h <= (row + 0.5) * w / (1 + sin60 * (rows - 1))) {
				// all ++ rows-vertical
					float q1 = 1f / ((rows - 1)*(rows - 1)) + row*row - 1;
					float q2 =-(2 * w / ((rows - 1)*(rows - 1)) + 2 * h * row);
					float q3 = w*w / ((rows - 1)*(rows - 1)) + h*h;
					keySize = Helper.getPositiveRootOfQuadraticEquationLessThen(q1, q2, q3, h / row);
			} else if (h <= 2*w / (rows + 1) * (1 + sin60 * (2 * row - 1)) || rows % 2 > 0){
				// keys of equal width
				float q1 = 1 - 1f / ((rows - 1)*(rows - 1)) - 1f / ((2*row - 1)*(2*row - 1));
				float q2 = 2 * (w / ((rows - 1)*(rows - 1)) + h / ((2*row - 1)*(2*row - 1)));
				float q3 = -(w*w / ((rows - 1)*(rows - 1)) + h*h / ((2*row - 1)*(2*row - 1)));
				keySize = Helper.getMaxRootOfQuadraticEquation(q1, q2, q3);
			} else { // even columns
				// keys of equal width
				float q1 = 1 - rows*rows/4f - 1f / ((2*row - 1)*(2*row - 1));
				float q2 = rows * w + 2 * h / ((2*row - 1)*(2*row - 1));
				float q3 = -(h*h / ((2*row - 1)*(2*row - 1)) + w*w);
				keySize = Helper.getPositiveRootOfQuadraticEquationLessThen(q1, q2 , q3, 2 * w / rows);
			}
		}
		// keySize is a diameter; update halves it for the radius, while this method returns it
		// whole.
		return keySize;
	}

	public SpherePacker(float maxW, float maxH, float minW, float minH, float px, float py, int rowCount, int keysInRow, boolean mv) {
		update(maxW, maxH, minW, minH, px, py, rowCount, keysInRow, mv);
	}
	
	// px, py - requested width and height, clamped to the given limits
	// rowCount - number of rows, keysInRow - number of keys per row
	public void update(float maxW, float maxH, float minW, float minH, float px, float py, int rowCount, int keysInRow, boolean mv) {
		mMountainView = mv;
		// Order matters: py is clamped first, then px is raised to getMinWidth(py) and clamped to
		// minW and maxW, and only if that clamp pulls px back does the cap two lines down lower
		// py.
		py = Helper.minMax(py, minH, maxH);
		px = Helper.minMax(Math.max(px, getMinWidth(py, keysInRow, rowCount)), minW, maxW);
		py = Math.min(py, getMaxHeight(px, keysInRow, rowCount));
		
		float keySize; // diameter of the largest keys

		// Odd row counts skip the flat-layout test and start at the alternating-rows test in the
		// else branch.
		if (rowCount % 2 == 0){
			// With rowCount = 4 and keysInRow = 10 this bound is 5 * px / (2 * (1 + 19 *
			// sin60)), about 0.143 * px, or roughly 143 for px = 1000.
			if (py <= (rowCount + 1) * px / (2.0 * (1 + sin60 * (keysInRow * 2 - 1)))){
				// keys of equal width
				packType = PackTypes.TYPE_LESS_IN_ROW;
				float q1 = 1f / ((2*keysInRow - 1)*(2*keysInRow - 1)) + rowCount*rowCount/4f - 1;
				float q2 = -(2*px / ((2*keysInRow - 1)*(2*keysInRow - 1)) + rowCount * py);
				float q3 = px*px/((2*keysInRow - 1)*(2*keysInRow - 1)) + py*py;
				// dWidth splits the width left after one diameter into 2 * keysInRow - 1
				// half-steps, and dHeight is the height left after rowCount half-diameters.
				keySize = Helper.getPositiveRootOfQuadraticEquationLessThen(q1, q2, q3, 2 * py / rowCount);
				dWidth = (px - keySize) / (2*keysInRow - 1);
				dHeight = py - rowCount * keySize / 2;
				
			} else if (py <= px / (0.5 + keysInRow) * (1 + sin60 * (rowCount - 1))) {				
				// keys are bigger at alternating rows
				packType = PackTypes.TYPE_LESS_IN_ROW;
				float q1 = 1 - 1f / ((keysInRow*2 - 1)*(keysInRow*2 - 1)) - 1f / ((rowCount - 1)*(rowCount - 1));
				float q2 = 2 * (px / ((keysInRow*2 - 1)*(keysInRow*2 - 1)) + py / ((rowCount - 1)*(rowCount - 1)));
				float q3 = -(px*px / ((keysInRow*2 - 1)*(keysInRow*2 - 1)) + py*py / ((rowCount - 1)*(rowCount - 1)));
				keySize = Helper.getMaxRootOfQuadraticEquation(q1, q2, q3);
				dWidth = (px - keySize) / (2*keysInRow - 1);
				// Spreading rowCount - 1 steps over py - keySize puts the last row's center one
				// radius above py.
				dHeight = (py - keySize) / (rowCount - 1);
			} else if (py <= rowCount * px / keysInRow) {
				// keys are bigger at even rows
				packType = PackTypes.TYPE_IN_ROW;
				float q1 = 1 - keysInRow*keysInRow - 1f / ((rowCount - 1)*(rowCount - 1));
				float q2 = 2 * (keysInRow * px + py / ((rowCount - 1)*(rowCount - 1)));
				float q3 = -(py*py / ((rowCount - 1)*(rowCount - 1)) + px*px);
				keySize = Helper.getPositiveRootOfQuadraticEquationLessThen(q1, q2, q3, px / keysInRow);
				// Keys touch along each row; this slack is what getX adds to shift odd rows right.
				dWidth = px - keySize * keysInRow;
				dHeight = (py - keySize) / (rowCount - 1);
			} else if (py <= (rowCount + 0.5) * px / (1 + sin60 * (keysInRow - 1))) {
				// all ++ rows-vertical
				packType = PackTypes.TYPE_MORE_IN_ROW;
				float q1 = 1f / ((keysInRow - 1)*(keysInRow - 1)) + rowCount*rowCount - 1;
				float q2 =-(2 * px / ((keysInRow - 1)*(keysInRow - 1)) + 2 * py * rowCount);
				float q3 = px*px / ((keysInRow - 1)*(keysInRow - 1)) + py*py;
				keySize = Helper.getPositiveRootOfQuadraticEquationLessThen(q1, q2, q3, py / rowCount);
				dWidth = (px - keySize) / (keysInRow - 1);
				// The drop getY applies to alternate keys; update then sets rowHeight to twice the
				// larger of it and the radius.
				dHeight = py - rowCount * keySize;
			} else if (py <= 2*px / (keysInRow + 1) * (1 + sin60 * (2 * rowCount - 1)) || keysInRow % 2 != 0){
				// Caps py to this branch's bound, which only has an effect when the odd-keysInRow
				// test let py in.
				py = Math.min(py, 2*px / (keysInRow + 1) * (1 + sin60 * (2 * rowCount - 1)));
				// keys of equal width
				packType = PackTypes.TYPE_MORE_IN_ROW;
				float q1 = 1 - 1f / ((keysInRow - 1)*(keysInRow - 1)) - 1f / ((2*rowCount - 1)*(2*rowCount - 1));
				float q2 = 2 * (px / ((keysInRow - 1)*(keysInRow - 1)) + py / ((2*rowCount - 1)*(2*rowCount - 1)));
				float q3 = -(px*px / ((keysInRow - 1)*(keysInRow - 1)) + py*py / ((2*rowCount - 1)*(2*rowCount - 1)));
				keySize = Helper.getMaxRootOfQuadraticEquation(q1, q2, q3);
				dWidth = (px - keySize) / (keysInRow - 1);
				dHeight = (py - keySize) / (2*rowCount - 1);
			} else { // even columns
				py = Math.min(py, rowCount * 4 * px / keysInRow);
				// keys of equal width
				packType = PackTypes.TYPE_LIKE_TWO_ROWS;
				float q1 = 1 - keysInRow*keysInRow/4f - 1f / ((2*rowCount - 1)*(2*rowCount - 1));
				float q2 = keysInRow * px + 2 * py / ((2*rowCount - 1)*(2*rowCount - 1));
				float q3 = -(py*py / ((2*rowCount - 1)*(2*rowCount - 1)) + px*px);
				keySize = Helper.getPositiveRootOfQuadraticEquationLessThen(q1, q2 , q3, 2 * px / keysInRow);
				// getX adds this to odd num instead of one radius, ending the row at px minus the
				// radius.
				dWidth = px - keysInRow * keySize / 2;
				dHeight = (py - keySize) / (2*rowCount - 1);
			}
		} else {
			// Every flat layout with an odd row count is handled here, as the flat-layout test
			// exists only for even rowCount.
			if (py <= px / (0.5 + keysInRow) * (1 + sin60 * (rowCount - 1))) {				
				// keys are bigger at alternating rows
				packType = PackTypes.TYPE_LESS_IN_ROW;
				// rowCount == 1 makes the (rowCount - 1) divisors zero. These are float
				// divisions, so they give Infinity or NaN instead of throwing.
				float q1 = 1 - 1f / ((keysInRow*2 - 1)*(keysInRow*2 - 1)) - 1f / ((rowCount - 1)*(rowCount - 1));
				float q2 = 2 * (px / ((keysInRow*2 - 1)*(keysInRow*2 - 1)) + py / ((rowCount - 1)*(rowCount - 1)));
				float q3 = -(px*px / ((keysInRow*2 - 1)*(keysInRow*2 - 1)) + py*py / ((rowCount - 1)*(rowCount - 1)));
				keySize = Helper.getMaxRootOfQuadraticEquation(q1, q2, q3);
				dWidth = (px - keySize) / (2*keysInRow - 1);
				dHeight = (py - keySize) / (rowCount - 1);
			} else if (py <= rowCount * px / keysInRow) {
				// keys are bigger at even rows
				packType = PackTypes.TYPE_IN_ROW;
				float q1 = 1 - keysInRow*keysInRow - 1f / ((rowCount - 1)*(rowCount - 1));
				float q2 = 2 * (keysInRow * px + py / ((rowCount - 1)*(rowCount - 1)));
				float q3 = -(py*py / ((rowCount - 1)*(rowCount - 1)) + px*px);
				keySize = Helper.getPositiveRootOfQuadraticEquationLessThen(q1, q2, q3, px / keysInRow);
				dWidth = px - keySize * keysInRow;
				dHeight = (py - keySize) / (rowCount - 1);
			} else if (py <= (rowCount + 0.5) * px / (1 + sin60 * (keysInRow - 1))) {
				// all ++ rows-vertical
				packType = PackTypes.TYPE_MORE_IN_ROW;
				float q1 = 1f / ((keysInRow - 1)*(keysInRow - 1)) + rowCount*rowCount - 1;
				float q2 =-(2 * px / ((keysInRow - 1)*(keysInRow - 1)) + 2 * py * rowCount);
				float q3 = px*px / ((keysInRow - 1)*(keysInRow - 1)) + py*py;
				keySize = Helper.getPositiveRootOfQuadraticEquationLessThen(q1, q2, q3, py / rowCount);
				dWidth = (px - keySize) / (keysInRow - 1);
				dHeight = py - rowCount * keySize;
			} else if (py <= 2*px / (keysInRow + 1) * (1 + sin60 * (2 * rowCount - 1)) || keysInRow % 2 != 0){
				py = Math.min(py, 2*px / (keysInRow + 1) * (1 + sin60 * (2 * rowCount - 1)));
				// keys of equal width
				packType = PackTypes.TYPE_MORE_IN_ROW;
				float q1 = 1 - 1f / ((keysInRow - 1)*(keysInRow - 1)) - 1f / ((2*rowCount - 1)*(2*rowCount - 1));
				float q2 = 2 * (px / ((keysInRow - 1)*(keysInRow - 1)) + py / ((2*rowCount - 1)*(2*rowCount - 1)));
				float q3 = -(px*px / ((keysInRow - 1)*(keysInRow - 1)) + py*py / ((2*rowCount - 1)*(2*rowCount - 1)));
				keySize = Helper.getMaxRootOfQuadraticEquation(q1, q2, q3);
				dWidth = (px - keySize) / (keysInRow - 1);
				dHeight = (py - keySize) / (2*rowCount - 1);
			} else { // even columns
				py = Math.min(py, rowCount * 4 * px / keysInRow);
				// keys of equal width
				packType = PackTypes.TYPE_LIKE_TWO_ROWS;
				float q1 = 1 - keysInRow*keysInRow/4f - 1f / ((2*rowCount - 1)*(2*rowCount - 1));
				float q2 = keysInRow * px + 2 * py / ((2*rowCount - 1)*(2*rowCount - 1));
				float q3 = -(py*py / ((2*rowCount - 1)*(2*rowCount - 1)) + px*px);
				keySize = Helper.getPositiveRootOfQuadraticEquationLessThen(q1, q2, q3, 2 * px / keysInRow);
				dWidth = px - keysInRow * keySize / 2;
				dHeight = (py - keySize) / (2*rowCount - 1);
			}				
		}
		// Every branch assigns keySize, dWidth, dHeight and packType, so no value from an earlier
		// update survives.
		mRadius = keySize / 2;
		// Single-level patterns step one dHeight per row; the others hold two levels per row, and
		// the max with the radius keeps rows at least one key diameter apart when dHeight is
		// small.
		if (packType == PackTypes.TYPE_LESS_IN_ROW || packType == PackTypes.TYPE_IN_ROW) {
			rowHeight = dHeight;
		} else {
			rowHeight = 2 * Math.max(dHeight, mRadius);
		}
		// Stores the size actually used, after clamping and any branch cap on py.
		mWidth = px;
		mHeight = py;
	}
}
