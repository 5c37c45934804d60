/*
 * Builds an oval key background that changes with view state. There are three oval ShapeDrawables,
 * for normal, middle and pressed; each is wrapped in a one-layer LayerDrawable and registered as a
 * state of this StateListDrawable. The shape drawables are kept in fields so that update,
 * setColorPressed and setPadding can restyle them in place without rebuilding the state list.
 */
package ru.rl.android.spkey.core.drawable;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.StateSet;

public class KeyBackgroundDrawable extends StateListDrawable {

    /**
     * Outline width in pixels, applied only when update is called with fill false.
     */
    private static final int strokeWidth = 2;

    ShapeDrawable normalBackgroundDrawable;
    ShapeDrawable middleBackgroundDrawable;
    ShapeDrawable pressedBackgroundDrawable;

    /**
     * Changes the colour for both the pressed and the checked state, because both map to the same
     * pressed layer.
     */
    public void setColorPressed(int colorPressed) {
        pressedBackgroundDrawable.getPaint().setColor(colorPressed);
    }

    public void setPadding(int paddingValue) {
        Rect padding = new Rect(paddingValue, paddingValue, paddingValue, paddingValue);
        normalBackgroundDrawable.setPadding(padding);
        middleBackgroundDrawable.setPadding(padding);
        pressedBackgroundDrawable.setPadding(padding);
    }

    @Override
    public boolean getPadding(Rect padding) {
        return super.getPadding(padding);
    }

    public KeyBackgroundDrawable(int colorNormal, int colorMiddle, int colorPressed, boolean fill) {
        super();

        // All three drawables share this one OvalShape instance.
        OvalShape shape = new OvalShape();

        normalBackgroundDrawable = new ShapeDrawable(shape);
        LayerDrawable normalDrawable = new LayerDrawable(new Drawable[] { normalBackgroundDrawable });

        middleBackgroundDrawable = new ShapeDrawable(shape);
        LayerDrawable middleDrawable = new LayerDrawable(new Drawable[] { middleBackgroundDrawable });


        pressedBackgroundDrawable = new ShapeDrawable(shape);
        LayerDrawable pressedDrawable = new LayerDrawable(new Drawable[] { pressedBackgroundDrawable });

        // Must run after the three shape fields are assigned, because update writes to their
        // paints.
        update(colorNormal, colorMiddle, colorPressed, fill);

        // StateListDrawable uses the first entry whose states match, so pressed and checked come
        // before middle. The wildcard must stay last because it is the fallback for every other
        // state.
        this.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        this.addState(new int[] { android.R.attr.state_checked }, pressedDrawable);
        this.addState(new int[] { android.R.attr.state_middle }, middleDrawable);
        this.addState(StateSet.WILD_CARD, normalDrawable);
    }

    public void update(int colorNormal, int colorMiddle, int colorPressed, boolean fill) {
        // When fill is true, stroke width and cap set by an earlier call stay on the paints, but
        // they play no part in a FILL draw.
        Paint.Style  style = fill ? android.graphics.Paint.Style.FILL : android.graphics.Paint.Style.STROKE;

        normalBackgroundDrawable.getPaint().setColor(colorNormal);
        normalBackgroundDrawable.getPaint().setStyle(style);
        if (!fill) {
            normalBackgroundDrawable.getPaint().setStrokeWidth(strokeWidth);
            normalBackgroundDrawable.getPaint().setStrokeCap(android.graphics.Paint.Cap.ROUND);
        }
        middleBackgroundDrawable.getPaint().setColor(colorMiddle);
        middleBackgroundDrawable.getPaint().setStyle(style);
        if (!fill) {
            middleBackgroundDrawable.getPaint().setStrokeWidth(strokeWidth);
            middleBackgroundDrawable.getPaint().setStrokeCap(android.graphics.Paint.Cap.ROUND);
        }
        pressedBackgroundDrawable.getPaint().setColor(colorPressed);
        pressedBackgroundDrawable.getPaint().setStyle(style);
        if (!fill) {
            pressedBackgroundDrawable.getPaint().setStrokeWidth(strokeWidth);
            pressedBackgroundDrawable.getPaint().setStrokeCap(android.graphics.Paint.Cap.ROUND);
        }
    }
}
