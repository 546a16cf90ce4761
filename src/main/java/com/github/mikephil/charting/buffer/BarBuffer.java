/*
 * Turns a bar data set into rectangles of four floats each, in value units, written into buffer
 * from index 0. Width, inversion and phases are read during feed, so they must be set first. feed
 * ends with reset, which leaves the rectangles in the array and makes the next feed start again at
 * 0. A stacked entry gives one rectangle per stack value.
 */
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import com.github.mikephil.charting.data.BarEntry;

/**
* Buffer class for bar rendering.
*/
public class BarBuffer extends AbstractBuffer<IBarDataSet> {

    protected int mDataSetIndex = 0;
    protected int mDataSetCount = 1;
    protected boolean mContainsStacks = false;
    protected boolean mInverted = false;

    /**
     * width of the bar on the x-axis, in values (not pixels)
     */
    protected float mBarWidth = 1f;

    public BarBuffer(int size, int dataSetCount, boolean containsStacks) {
        super(size);
        this.mDataSetCount = dataSetCount;
        this.mContainsStacks = containsStacks;
    }

    /**
     * Set the width of the bars on the x-axis, in values (not pixels).
     *
     * @param barWidth
     */
    public void setBarWidth(float barWidth) {
        this.mBarWidth = barWidth;
    }

    public void setDataSet(int dataSetIndex) {
        this.mDataSetIndex = dataSetIndex;
    }

    public void setInverted(boolean inverted) {
        this.mInverted = inverted;
    }

    /**
     * Each bar takes four floats in this order, so index advances by 4 per bar.
     */
    protected void addBar(float left, float top, float right, float bottom) {
        buffer[index++] = left;
        buffer[index++] = top;
        buffer[index++] = right;
        buffer[index++] = bottom;
    }

    /**
     * The array must hold four floats for every bar or segment written, or addBar throws
     * ArrayIndexOutOfBoundsException. Null entries write nothing.
     */
    public void feed(IBarDataSet data) {
        // phaseX limits how many entries are written: 10 entries at phase 0.5 give 5 bars, and at
        // 0.55 the float bound 5.5 gives 6.
        float size = data.getEntryCount() * phaseX;
        // Bars are centred on x, so a width of 0.8 at x 3 spans 2.6 to 3.4.
        float barWidthHalf = mBarWidth / 2f;

        for (int i = 0; i < size; i++) {

            BarEntry e = data.getEntryForIndex(i);
            if(e == null) continue;

            float x = e.getX();
            float y = e.getY();
            float[] vals = e.getYVals();

            // A single bar is drawn when stacks are off or this entry has no stack values.
            if (!mContainsStacks || vals == null) {

                float left = x - barWidthHalf;
                float right = x + barWidthHalf;
                float bottom, top;

                // Inverted swaps top and bottom, so positive values extend the other way.
                if (mInverted) {
                    bottom = y >= 0 ? y : 0;
                    top = y <= 0 ? y : 0;
                } else {
                    top = y >= 0 ? y : 0;
                    bottom = y <= 0 ? y : 0;
                }

                // multiply the height of the rect with the phase
                if (top > 0)
                    top *= phaseY;
                else
                    bottom *= phaseY;

                // Only the edge away from 0 is scaled, so the bar grows from the baseline: y 10 at
                // phaseY 0.5 gives top 5 and bottom 0.
                addBar(left, top, right, bottom);
            } else {

                // posY is the top of the positive segments so far, and negY walks upward through
                // the negative ones.
                float posY = 0f;
                // Positive segments stack up from 0; negative ones start at -e.getNegativeSum() and step up
                // by each absolute value.
                float negY = -e.getNegativeSum();
                float yStart = y;

                // fill the stack
                for (int k = 0; k < vals.length; k++) {
                    // If getNegativeSum() returns 2 for the values {3, -2, 4}, then 3 spans 0 to
                    // 3, -2 spans -2 to 0, and 4 spans 3 to 7.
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

                    // top and bottom are the larger and smaller of y and yStart whatever their
                    // signs, so no segment has a negative height.
                    if (mInverted) {
                        bottom = y >= yStart ? y : yStart;
                        top = y <= yStart ? y : yStart;
                    } else {
                        top = y >= yStart ? y : yStart;
                        bottom = y <= yStart ? y : yStart;
                    }

                    // Both edges scale with phaseY because a segment may sit away from 0.
                    top *= phaseY;
                    bottom *= phaseY;

                    // One rectangle is written per stack value, including zero-height ones.
                    addBar(left, top, right, bottom);
                }
            }
        }

        // Reset so the next fill writes from the start.
        reset();
    }
}
