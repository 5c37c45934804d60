/*
 * Draws a modal box over the keyboard: draw dims the whole canvas, fills a white rectangle inset
 * to 95% of the view, outlines it, then passes that inset geometry to drawContent.
 * KeyboardViewAdbox fills yesRect and noRect during drawContent so the hit tests can report button
 * taps. All three rects start empty, so every hit test is false before the first draw, and boxRect
 * reflects only the most recent draw size.
 */
package ru.rl.android.spkey.im.box;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import ru.rl.android.spkey.core.ColorHelper;
import ru.rl.android.spkey.im.KeyboardView;

public abstract class KeyboardViewInfobox extends Infobox
{
    protected Rect boxRect = new Rect();
    protected Rect yesRect = new Rect();
    protected Rect noRect = new Rect();
    protected Paint adBoxPaint = new Paint();

    public KeyboardViewInfobox(KeyboardView parent)
    {
        super(parent);
    }

    public boolean contains(int x, int y)
    {
        return boxRect.contains(x, y);
    }

    public boolean yesButtonContains(int x, int y)
    {
        return yesRect.contains(x, y);
    }

    public boolean noButtonContains(int x, int y)
    {
        return noRect.contains(x, y);
    }

    /*
     * Draw the rect's border.
     */
    protected void drawRectBorder(Canvas canvas, Rect rect, Paint p)
    {
        canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, p);
        canvas.drawLine(rect.left, rect.top, rect.right, rect.top, p);
        canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, p);
        canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, p);
    }

    /**
     * Passes weights 7 and 3 to blend the half-transparent white with black, or with white if that
     * color counts as dark, so the border contrasts with the dimmed backdrop.
     */
    protected int getAdBoxBorderColor()
    {
        return ColorHelper.mix(ColorHelper.WHITE_HALF_TRANSPARENT,
                7.0f, ColorHelper.isDark(ColorHelper.WHITE_HALF_TRANSPARENT) ? Color.WHITE
                        : Color.BLACK,
                3.0f);
    }

    @Override
    public void draw(Canvas canvas)
    {
        Paint p = adBoxPaint;

        canvas.drawColor(ColorHelper.WHITE_HALF_TRANSPARENT);

        p.setColor(Color.WHITE);

        int w = getWidth();
        int h = getHeight();

        // Example: w = 1000 gives rectWidth 950 and wOffset 25, leaving equal 25-pixel margins on
        // both sides.
        int rectWidth = (int) (w - w * 0.05f);
        int rectHeight = (int) (h - h * 0.05f);

        int wOffset = (w - rectWidth) >> 1;
        int hOffset = (h - rectHeight) >> 1;

        boxRect.set(wOffset, hOffset, wOffset + rectWidth, hOffset + rectHeight);
        canvas.drawRect(boxRect, p);

        int adBoxBorderColor = getAdBoxBorderColor();
        p.setColor(adBoxBorderColor);
        drawRectBorder(canvas, boxRect, p);

        // The border color is passed on so subclass button outlines match the frame.
        drawContent(canvas, rectWidth, rectHeight, wOffset, hOffset, adBoxBorderColor);
    }

    protected abstract void drawContent(Canvas canvas, int rectWidth, int rectHeight,
            int wOffset, int hOffset, int adBoxBorderColor);
}
