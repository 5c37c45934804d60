/*
 * Holds the packing kind codes 1 to 5 as short constants. PackTypeName turns a code back into its
 * constant's name.
 */
package ru.rl.android.spkey.core;

public final class PackTypes
{
	public final static short TYPE_LESS_IN_ROW     = 1;
	public final static short TYPE_IN_ROW          = 2;
	public final static short TYPE_MORE_IN_ROW     = 3;
	public final static short TYPE_IN_TWO_ROWS     = 4;
	public final static short TYPE_LIKE_TWO_ROWS   = 5;

	public static String PackTypeName(short packType)
	{
		switch(packType)
		{
			case TYPE_LESS_IN_ROW:
				return "TYPE_LESS_IN_ROW";
			case TYPE_IN_ROW:
				return "TYPE_IN_ROW";
			case TYPE_MORE_IN_ROW:
				return "TYPE_MORE_IN_ROW";
			case TYPE_IN_TWO_ROWS:
				return "TYPE_IN_TWO_ROWS";
			case TYPE_LIKE_TWO_ROWS:
				return "TYPE_LIKE_TWO_ROWS";
			// Any other value, such as 0 or a negative code, maps to this fixed name.
			default:
				return "UNKNOWN_TYPE";
		}
	}

}
