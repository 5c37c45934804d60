/*
 * Draws an ad prompt inside the infobox frame: one or two lines of text, an optional logo, a "no"
 * button and an optional "yes" button beside it. The constructors resolve string and drawable
 * resource ids once through init. drawContent then recomputes every position on each draw from the
 * current view size and keyboard text size. It picks a side-by-side layout for wide views and a
 * stacked layout otherwise, and writes the inherited yesRect and noRect, which the parent's
 * hit-test methods read back.
 */
package ru.rl.android.spkey.im.box;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ru.rl.android.spkey.R;
import ru.rl.android.spkey.core.log.Logger;
import ru.rl.android.spkey.im.KeyboardView;

public class KeyboardViewAdbox extends KeyboardViewInfobox
{
    /**
     * Reused on each draw to hold the logo bounds passed to the drawable.
     */
    private Rect logoRect = new Rect();
    /**
     * A null field means that element is absent: null boxText1 suppresses all content, and null
     * yesButton hides the yes button and leaves yesRect untouched.
     */
    private String boxText1 = null;
    private String boxText2 = null;
    private String yesButton = null;
    private String noButton = null;

    private Drawable adBoxLogo = null;

    /**
     * Uses the trial texts and the about logo.
     */
    public KeyboardViewAdbox(KeyboardView parent)
    {
        super(parent);
        init(
                R.string.ad_watch_box_trial_text_1,
                R.string.ad_watch_box_trial_text_2,
                R.string.ad_watch_button_sure_text,
                R.string.ad_watch_button_no_text,
                R.drawable.about_logo);
    }

    /**
     * An id of 0 marks an element as absent; for noButton a default text is loaded instead, and
     * for boxText1 an error is logged and nothing will be drawn.
     */
    public KeyboardViewAdbox(KeyboardView parent,
            int boxText1_id, int boxText2_id, int yesButton_id, int noButton_id,
            int adBoxLogo_id)
    {
        super(parent);
        init(boxText1_id, boxText2_id, yesButton_id, noButton_id, adBoxLogo_id);
    }

    private void init(
            int boxText1_id, int boxText2_id, int yesButton_id, int noButton_id,
            int adBoxLogo_id)
    {
        // A failing lookup is logged and aborts the remaining assignments, so every field after
        // the failing one stays null.
        try
        {
            // With no parent every field stays null, so drawContent only logs an error.
            if (parent != null)
            {
                Resources res = this.parent.getResources();
                if (boxText1_id != 0)
                    boxText1 = res.getString(boxText1_id);
                else Logger.error("Initialize BoxText1 at null");

                if (boxText2_id != 0)
                    boxText2 = res.getString(boxText2_id);
                if (yesButton_id != 0)
                    yesButton = res.getString(yesButton_id);

                if (noButton_id != 0)
                    noButton = res.getString(noButton_id);
                else
                {
                    Logger.error("NO button text is null. Set to default");
                    // drawContent measures and draws noButton without a null check, so a text is
                    // required here.
                    noButton = res.getString(R.string.ad_watch_button_no_default_text);
                }
                if (adBoxLogo_id != 0)
                    adBoxLogo = res.getDrawable(adBoxLogo_id);
            }
        }
        catch (Exception ex)
        {
            Logger.error(ex, ex);
        }

    }

    @Override
    public void drawContent(Canvas canvas, int rectWidth, int rectHeight,
            int wOffset, int hOffset, int borderColor)
    {
        if (boxText1 == null)
            Logger.error("BoxText1 is null");
        else
        {
            int logoXStart = wOffset;
            int logoYStart = 0;

            Paint p = adBoxPaint;
            int w = getWidth();
            int h = getHeight();
            int logoW = 0;

            int boxText1XStart = 0;
            int boxText1YStart = 0;

            // text size = 3/5 of the keyboard text size
            int textSize = (int) (3.0f * parent.getKeyboard().textSize / 5.0f);
            p.setTextSize(textSize);

            // The string with more characters stands in for the widest line when fitting; on equal
            // lengths boxText2 is chosen.
            String s1 = (boxText2 == null || boxText1.length() > boxText2.length()) ? boxText1
                    : boxText2;
            int s1Width = (int) p.measureText(s1);

            int buttonYesXStart = 0;
            int buttonNoXStart = 0;
            int buttonsYStart = 0;
            int buttonHeight = 0;

            int buttonWidth = 0;

            int textYesXStart = 0;
            int textNoXStart = 0;
            int textYesNoYStart = 0;

            int boxText2XStart = 0;
            int boxText2YStart = 0;

            // Each button is centered in its own half of the box.
            int boxHalfWidth = rectWidth >> 1;

            // Wide layout, chosen when width exceeds twice the height: logo on the left, text to
            // its right, buttons underneath.
            if (w > h + h)
            {
                // Shrinks until the widest line plus three text sizes fits the width and five text
                // lines fit the height; e.g. textSize 30 with h 120 gives 150 > 120, so it drops
                // to 20 and 100 fits.
                while (s1Width + 3 * textSize > w
                        || 5 * textSize > h)
                {
                    textSize = (textSize << 1) / 3; // shrink text to 2/3
                    p.setTextSize(textSize);
                    s1Width = (int) p.measureText(s1);
                }
                int boxHeight = rectHeight;
                int logoSize = 0;
                // Vertically centers a block five text sizes tall.
                int startY = (boxHeight - 5 * textSize) >> 1;
                if (adBoxLogo != null)
                {
                    // The logo is a square of 3 text sizes, e.g. 60 for textSize 20.
                    logoSize = (textSize << 2) - textSize;
                    // Leftover width is split in three gaps (before the logo, between logo and
                    // text, after the text); e.g. rectWidth 950, s1Width 300, logo 60 gives 196.
                    int textOffsetX = (rectWidth - (s1Width + logoSize)) / 3;
                    logoXStart = textOffsetX + wOffset;
                    logoYStart = startY + hOffset;
                    logoW = logoSize;
                }
                {
                    // Without a logo the line is simply centered in the box.
                    int textOffsetX = (adBoxLogo != null) ? (rectWidth
                            - (s1Width + logoSize)) / 3 : (rectWidth - s1Width) >> 1;
                    boxText1XStart = logoXStart + logoSize + textOffsetX;
                    // 5 * k / 4 with a second line, 3 * k / 2 otherwise
                    boxText1YStart = (boxText2 != null) ? ((textSize << 2) + textSize >> 2) + startY
                            + hOffset : ((textSize << 1) + textSize >> 1) + startY + hOffset;
                }
                if (boxText2 != null)
                {
                    int s2Width = (int) p.measureText(boxText2);
                    int textOffsetX2 = (adBoxLogo != null) ? (rectWidth
                            - (s2Width + logoSize)) / 3 : (rectWidth - s2Width) >> 1;
                    boxText2XStart = logoXStart + logoSize + textOffsetX2;
                }
                // Set even without a second line so the buttons always sit a line below that slot.
                boxText2YStart = boxText1YStart + textSize;

                int yesWidth = (yesButton != null) ? (int) p.measureText(yesButton) : 0;
                int noWidth = (int) p.measureText(noButton);
                // At least a quarter of the box, widened to the longest label; rectWidth 950 gives
                // 237.
                buttonWidth = Math.max(rectWidth >> 2, Math.max(yesWidth, noWidth));
                // Centers the button in its half: (475 - 237) / 2 = 119.
                int buttonXOffset = (boxHalfWidth - buttonWidth) >> 1;
                // 1.5 text sizes tall.
                buttonHeight = (textSize << 1) - (textSize >> 1);
                buttonYesXStart = buttonXOffset + wOffset;
                buttonNoXStart = buttonXOffset + boxHalfWidth + wOffset;
                buttonsYStart = boxText2YStart + textSize;
                int textYesXOffset = (buttonWidth - yesWidth) >> 1;
                int textNoXOffset = (buttonWidth - noWidth) >> 1;
                int textYesYOffset = (buttonHeight - textSize) >> 1;

                textYesXStart = buttonYesXStart + textYesXOffset;
                textNoXStart = buttonNoXStart + textNoXOffset;
                // drawText takes a baseline, so one text size is added below the label's top.
                textYesNoYStart = buttonsYStart + textYesYOffset +
                        textSize;

            }
            else
            {
                // Stacked layout: the widest line alone must fit the width and ten text sizes the
                // height.
                while (s1Width > w
                        || 10 * textSize > h)
                {
                    textSize = (textSize << 1) / 3; // shrink text to 2/3
                    p.setTextSize(textSize);
                    s1Width = (int) p.measureText(s1);
                }
                int boxHeight = rectHeight;
                int logoSize = 0;
                if (adBoxLogo != null)
                {
                    // A block ten text sizes tall is centered vertically, topped by a 4-text-size
                    // logo centered horizontally.
                    int startY = (boxHeight - 10 * textSize) >> 1;
                    logoSize = textSize << 2;
                    int offsetX = (rectWidth - logoSize) >> 1;
                    logoXStart = offsetX + wOffset;
                    logoYStart = startY + hOffset;
                    // The gap under the logo is (logoSize + textSize) / 4, i.e. 5/4 text size;
                    // textSize 20 gives a logo of 80 and a gap of 25.
                    boxText1YStart = logoYStart + logoSize
                            + (logoSize + textSize) / 4;
                    logoW = logoSize;
                }
                else
                {
                    // Without a logo a six-text-size block is centered instead.
                    int startY = (boxHeight - 6 * textSize) >> 1;
                    boxText1YStart = startY + hOffset + textSize / 4;
                }
                boxText1XStart = ((rectWidth - s1Width) >> 1) + wOffset;
                if (boxText2 != null)
                {
                    int s2Width = (int) p.measureText(boxText2);
                    boxText2XStart = ((rectWidth - s2Width) >> 1) + wOffset;
                    boxText2YStart = boxText1YStart + textSize;
                }
                else
                    boxText2YStart = boxText1YStart;
                int yesWidth = (yesButton != null) ? (int) p.measureText(yesButton) : 0;
                int noWidth = (int) p.measureText(noButton);
                buttonWidth = Math.max(rectWidth >> 2, Math.max(yesWidth, noWidth));
                int buttonXOffset = (boxHalfWidth - buttonWidth) >> 1;
                // Buttons are 2 text sizes tall and start one button height below the last text
                // line.
                buttonHeight = textSize << 1;
                buttonYesXStart = buttonXOffset + wOffset;
                buttonNoXStart = buttonXOffset + boxHalfWidth + wOffset;
                buttonsYStart = boxText2YStart + buttonHeight;
                int textYesXOffset = (buttonWidth - yesWidth) >> 1;
                int textNoXOffset = (buttonWidth - noWidth) >> 1;
                // Label top at half a text size plus one text size to baseline centers it in the
                // 2-text-size button.
                int textYesYOffset = textSize >> 1;

                textYesXStart = buttonYesXStart + textYesXOffset;
                textNoXStart = buttonNoXStart + textNoXOffset;
                textYesNoYStart = buttonsYStart + textYesYOffset +
                        textSize;
            }

            if (adBoxLogo != null)
            {
                logoRect.set(logoXStart, logoYStart, logoXStart + logoW,
                        logoYStart + logoW);
                adBoxLogo.setBounds(logoRect);
                adBoxLogo.draw(canvas);
            }

            // Black text over the white box; left alignment because the X values are left edges.
            p.setColor(Color.BLACK);
            p.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(boxText1, boxText1XStart, boxText1YStart, p);
            if (boxText2 != null)
                canvas.drawText(boxText2, boxText2XStart, boxText2YStart, p);
            if (yesButton != null)
                canvas.drawText(yesButton, textYesXStart,
                        textYesNoYStart, p);
            canvas.drawText(noButton, textNoXStart, textYesNoYStart, p);

            // Without a yes button yesRect keeps its earlier value, which is empty until set, so
            // yesButtonContains stays false.
            if (yesButton != null)
                yesRect.set(buttonYesXStart, buttonsYStart, buttonYesXStart
                        + buttonWidth,
                        buttonsYStart + buttonHeight);
            noRect.set(buttonNoXStart, buttonsYStart, buttonNoXStart + buttonWidth,
                    buttonsYStart + buttonHeight);

            // border
            p.setColor(borderColor);
            if (yesButton != null)
                drawRectBorder(canvas, yesRect, p);
            drawRectBorder(canvas, noRect, p);
        }
    }
}
