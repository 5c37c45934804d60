package ru.rl.android.spkey.core;

/**
 * Appearance values for one theme. ThemeManager.setTheme copies every field into shared
 * preferences. Colours are ARGB ints.
 */
public class Theme {
	public String name;
	public Theme(String name){
		this.name = name;
	}

	public boolean mountainView = true;
	public int keyImageSize;
	public int textSize;
	public int altTextSize;
	public short font = 0;
	public boolean uppercaseLabels = true;
	public int fontColor;
	public int altFontColor;
	public int keyColor;
	public int backColor;
	public int offsetX;
	public int offsetY;
	public int altOffsetX;
	public int altOffsetY;
	public boolean fillKey = true;
	public int evenFontColor;
	public int altEvenFontColor;
	public int evenKeyColor;
}
