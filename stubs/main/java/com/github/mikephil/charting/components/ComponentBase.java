package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Stand-in for MPAndroidChart's ComponentBase (the library is not served by any registry): the
 * enabled flag, text size (dp), text colour and typeface that every chart component shares.
 */
public abstract class ComponentBase {
    protected boolean enabled = true;
    protected float textSize = 10f;
    protected int textColor = Color.BLACK;
    protected Typeface typeface = Typeface.DEFAULT;

    /** setEnabled */
    public void f(boolean enabled) {
        this.enabled = enabled;
    }

    /** isEnabled */
    public boolean A() {
        return enabled;
    }

    /** setTextSize, in dp */
    public void e(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    /** setTextColor */
    public void c(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /** getTypeface */
    public Typeface x() {
        return typeface;
    }
}
