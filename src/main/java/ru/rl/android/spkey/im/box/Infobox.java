/*
 * Abstract overlay tied to a KeyboardView whose size mirrors the parent view, reporting 0 by 0
 * when there is no parent; subclasses supply the drawing.
 */
package ru.rl.android.spkey.im.box;

import android.graphics.Canvas;

import ru.rl.android.spkey.im.KeyboardView;

public abstract class Infobox
{
    protected KeyboardView parent;

    public Infobox(KeyboardView parent)
    {
        this.parent = parent;
    }

    public int getWidth()
    {
        return (parent != null) ? parent.getWidth() : 0;
    }

    public int getHeight()
    {
        return (parent != null) ? parent.getHeight() : 0;
    }

    public abstract void draw(Canvas canvas);
}
