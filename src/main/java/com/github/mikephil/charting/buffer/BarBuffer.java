package com.github.mikephil.charting.b;

import com.github.mikephil.charting.data.BarEntry;

/**
* Buffer class for bar rendering.
*/
public class b_2 extends a_2<com.github.mikephil.charting.e.b.a_2> {

    protected int g = 0;
    protected int h = 1;
    protected boolean i = false;
    protected boolean j = false;

    /**
     * width of the bar on the x-axis, in values (not pixels)
     */
    protected float k = 1f;

    public b_2(int size, int dataSetCount, boolean containsStacks) {
        super(size);
        this.h = dataSetCount;
        this.i = containsStacks;
    }

    /**
     * Set the width of the bars on the x-axis, in values (not pixels).
     *
     * @param barWidth
     */
    public void a(float barWidth) {
        this.k = barWidth;
    }

    public void a(int dataSetIndex) {
        this.g = dataSetIndex;
    }

    public void a(boolean inverted) {
        this.j = inverted;
    }

    /**
     * Each bar takes four floats in this order, so a advances by 4 per bar.
     */
    protected void a(float left, float top, float right, float bottom) {
        b[a++] = left;
        b[a++] = top;
        b[a++] = right;
        b[a++] = bottom;
    }

    public void a(com.github.mikephil.charting.e.b.a_2 data) {
        // Phase c limits how many entries are written: 10 entries at phase 0.5 give 5 bars, and at
        // 0.55 the float bound 5.5 gives 6.
        float size = data.getEntryCount() * c;
        float barWidthHalf = k / 2f;

        for (int i = 0; i < size; i++) {

            BarEntry e = data.getEntryForIndex(i);
            if(e == null) continue;

            float x = e.getX();
            float y = e.getY();
            float[] vals = e.getYVals();

            // A single bar is drawn when stacks are off or this entry has no stack values.
            if (!this.i || vals == null) {

                float left = x - barWidthHalf;
                float right = x + barWidthHalf;
                float bottom, top;

                // Inverted swaps top and bottom, so positive values extend the other way.
                if (j) {
                    bottom = y >= 0 ? y : 0;
                    top = y <= 0 ? y : 0;
                } else {
                    top = y >= 0 ? y : 0;
                    bottom = y <= 0 ? y : 0;
                }

                // multiply the height of the rect with the phase
                if (top > 0)
                    top *= d;
                else
                    bottom *= d;

                a(left, top, right, bottom);
            } else {

                float posY = 0f;
                // Positive segments stack up from 0; negative ones start at -e.getNegativeSum() and step up by
                // each absolute value.
                float negY = -e.getNegativeSum();
                float yStart = y;

                // fill the stack
                for (int k = 0; k < vals.length; k++) {
                    float value = vals[k];

                    // A zero value next to an empty side becomes a zero-height segment at 0
                    // instead of one at the running total.
                    if (value == 0.0f && (posY == 0.0f || negY == 0.0f)) {
                        // Take care of the situation of a 0.0 value, which overlaps a non-zero bar
                        y = value;
                        yStart = y;
                    } else if (value >= 0.0f) {
                        y = posY;
                        yStart = posY + value;
                        posY = yStart;
                    } else {
                        y = negY;
                        yStart = negY + Math.abs(value);
                        negY += Math.abs(value);

                    }

                    float left = x - barWidthHalf;
                    float right = x + barWidthHalf;
                    float bottom, top;

                    if (j) {
                        bottom = y >= yStart ? y : yStart;
                        top = y <= yStart ? y : yStart;
                    } else {
                        top = y >= yStart ? y : yStart;
                        bottom = y <= yStart ? y : yStart;
                    }

                    // Both edges scale with d because a segment may sit away from 0.
                    top *= d;
                    bottom *= d;

                    a(left, top, right, bottom);
                }
            }
        }

        // Reset so the next fill writes from the start.
        a();
    }
}
