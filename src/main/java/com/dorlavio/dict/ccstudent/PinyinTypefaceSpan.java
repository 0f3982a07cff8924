/*
 * Same logic as NewTypefaceSpan: draws and measures text in the given Typeface and fakes any bold
 * or italic the paint requests that the typeface lacks.
 */
package com.dorlavio.dict.ccstudent;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class PinyinTypefaceSpan extends TypefaceSpan
{
    private final Typeface typeface;

    public PinyinTypefaceSpan(String family, Typeface tf)
    {
        super(family);
        this.typeface = tf;
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        applyStyledTypeface(ds, this.typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        applyStyledTypeface(paint, this.typeface);
    }

    private static void applyStyledTypeface(Paint paint, Typeface tf)
    {

        Typeface oldStyle = paint.getTypeface();
        // A paint with no typeface counts as style 0, so nothing is faked. For example, ITALIC (2)
        // over a NORMAL typeface gives fake = 2 and a -0.25 skew, while bold is left untouched.
        int oldStyleInt = oldStyle != null ? oldStyle.getStyle() : 0;
        int newStyle = tf.getStyle();

        int fake = oldStyleInt & ~newStyle;
        if ((fake & Typeface.BOLD) != 0)
        {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0)
        {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
