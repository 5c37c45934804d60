/*
 * Holds the text styling for a key label and its alternate label: sizes, x/y offsets, a main and
 * an even colour for each, and a font index that getTypeface turns into an Android Typeface. The
 * full constructor and update set every field except altColor and altEvenColor, which are set only
 * through their own setters. The no-argument constructor leaves every field at zero.
 */
package ru.rl.android.spkey.core.font;

import android.graphics.Typeface;

import ru.rl.android.spkey.core.Helper;

public class FontSetting {

    /**
     * These are the font indexes getTypeface understands; any other value falls through to the
     * default typeface.
     */
    public static final short DEFAULT_INDEX = 0;
    public static final short MONOSPACE_INDEX = 1;
    public static final short SANS_SERIF_INDEX = 2;
    public static final short SERIF_INDEX = 3;
    public static final short SANS_SERIF_BOLD_INDEX = 4;

    /**
     * These are the indexes update accepts. SANS_SERIF_BOLD_INDEX is not among them, so update
     * turns 4 into DEFAULT_INDEX, while setFont stores any value as given.
     */
    public static final short[] FONTS = {DEFAULT_INDEX, MONOSPACE_INDEX, SANS_SERIF_INDEX, SERIF_INDEX};

    private float textSize;
    private float offsetX;
    private float offsetY;
    private float altOffsetX;
    private float altOffsetY;
    private short font;
    private int color;
    private int evenColor;
    private float altTextSize;
    private int altColor;
    private int altEvenColor;

    public FontSetting() {

    }

    /**
     * The arguments go straight to update, so an unknown font index is normalised here too.
     */
    public FontSetting(float textSize, float altTextSize, float offsetX, float offsetY,
                       float altOffsetX, float altOffsetY, short font, int color, int evenColor) {
        update(textSize, altTextSize, offsetX, offsetY, altOffsetX, altOffsetY, font, color, evenColor);
    }

    /**
     * For example, font 7 is stored as DEFAULT_INDEX and 3 is kept. Sizes and offsets are stored
     * without range checks.
     */
    public void update(float textSize, float altTextSize, float offsetX, float offsetY,
                       float altOffsetX, float altOffsetY, short font, int color, int evenColor) {
        // Unknown font indexes fall back to the default font
        short rightFont = !Helper.contains(FONTS, font) ? DEFAULT_INDEX : font;
        this.textSize = textSize;
        this.altTextSize = altTextSize;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.altOffsetX = altOffsetX;
        this.altOffsetY = altOffsetY;
        this.font = rightFont;
        this.color = color;
        this.evenColor = evenColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public short getFont() {
        return font;
    }

    /**
     * Skips the FONTS check that update applies, so a value such as 4 reaches getTypeface
     * unchanged.
     */
    public void setFont(short font) {
        this.font = font;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getEvenColor() {
        return evenColor;
    }

    public void setEvenColor(int evenColor) {
        this.evenColor = evenColor;
    }

    public int getAltEvenColor() {
        return altEvenColor;
    }

    public void setAltEvenColor(int altEvenColor) {
        this.altEvenColor = altEvenColor;
    }

    public int getAltColor() {
        return altColor;
    }

    public void setAltColor(int altColor) {
        this.altColor = altColor;
    }

    /**
     * Maps the stored index to a typeface. The bold sans-serif case calls Typeface.create on each
     * call, the other cases return the shared constants, and any unmatched index gives
     * Typeface.DEFAULT.
     */
    public Typeface getTypeface() {
        Typeface typeface;
        switch (font) {
            case MONOSPACE_INDEX:
                typeface = Typeface.MONOSPACE;
                break;
            case SANS_SERIF_INDEX:
                typeface = Typeface.SANS_SERIF;
                break;
            case SERIF_INDEX:
                typeface = Typeface.SERIF;
                break;
            case SANS_SERIF_BOLD_INDEX:
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
                break;
            default:
                typeface = Typeface.DEFAULT;
        }
        return typeface;
    }

    public float getAltTextSize() {
        return altTextSize;
    }

    public void setAltTextSize(float altTextSize) {
        this.altTextSize = altTextSize;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public float getAltOffsetX() {
        return altOffsetX;
    }

    public void setAltOffsetX(float altOffsetX) {
        this.altOffsetX = altOffsetX;
    }

    public float getAltOffsetY() {
        return altOffsetY;
    }

    public void setAltOffsetY(float altOffsetY) {
        this.altOffsetY = altOffsetY;
    }
}
