/*
 * Mutable bundle of keyboard appearance settings under a display name; fields without an
 * initializer start at zero, which for the color ints is Color.TRANSPARENT, so a preset must set
 * each value it needs.
 */
package ru.rl.android.spkey.core;

import ru.rl.android.spkey.core.font.FontSetting;

public class Theme {
	public String name;
	public Theme(String name){
		this.name = name;
	}

	public boolean mountainView = true;
	public int keyImageSize;
	public int textSize;
	public int altTextSize;
	public short font = FontSetting.DEFAULT_INDEX;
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
