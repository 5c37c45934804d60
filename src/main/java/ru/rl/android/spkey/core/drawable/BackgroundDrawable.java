/*
 * Fills a rectangle with one colour and outlines the canvas edges with a contrasting colour
 * derived from it. The constructor sets up the fill paint and builds the outline paint once; draw
 * paints the fill first, then the four edge lines on top of it.
 */
package ru.rl.android.spkey.core.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import ru.rl.android.spkey.core.ColorHelper;

public class BackgroundDrawable extends ShapeDrawable {

    private Paint altPaint;

    public BackgroundDrawable(int color) {
        super();
        RectShape rectShape = new RectShape();
        this.setShape(rectShape);
        this.getPaint().setColor(color);
        this.getPaint().setStyle(Paint.Style.FILL);

        altPaint = new Paint();
        altPaint.setColor(getAltColor(color));
    }

    /**
     * Picks white for dark colours and black otherwise, mixes it into the base colour with weights
     * 7 and 3, then puts back the base colour's alpha.
     */
    private static int getAltColor(int color) {

        int alpha = Color.alpha(color);
        int secondColor = ColorHelper.isDark(color) ? Color.WHITE : Color.BLACK;

        int mixColor = ColorHelper.mix(color, 7f, secondColor, 3f);
        return ColorHelper.setAlpha(mixColor, alpha);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final float width = canvas.getWidth() - 1;
        final float height = canvas.getHeight() - 1;
        canvas.drawLine(0, 0, width, 0, altPaint);
        canvas.drawLine(0, height, width, height, altPaint);
        canvas.drawLine(0, 0, 0, height, altPaint);
        canvas.drawLine(width, 0, width, height, altPaint);
    }
}
