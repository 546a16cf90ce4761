/*
 * Overrides only feed. Width, inversion, phases, addBar's left, top, right, bottom order and the
 * closing reset all behave as in BarBuffer.
 */
package com.github.mikephil.charting.buffer;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import com.github.mikephil.charting.data.BarEntry;

/**
 * Buffer class for horizontal bar rendering.
 */
public class HorizontalBarBuffer extends BarBuffer {

    public HorizontalBarBuffer(int size, int dataSetCount, boolean containsStacks) {
        super(size, dataSetCount, containsStacks);
    }

    /**
     * Same as the vertical buffer with the axes swapped: x gives the bar's vertical extent and y
     * its horizontal one.
     */
    @Override
    public void feed(IBarDataSet data) {
        float size = data.getEntryCount() * phaseX;
        float barWidthHalf = mBarWidth / 2f;

        for (int i = 0; i < size; i++) {

            BarEntry e = data.getEntryForIndex(i);
            if (e == null) continue;

            float x = e.getX();
            float y = e.getY();
            float[] vals = e.getYVals();

            if (!mContainsStacks || vals == null) {

                // The entry's x sets the vertical band, so a width of 0.5 at x 2 gives bottom 1.75
                // and top 2.25.
                float bottom = x - barWidthHalf;
                float top = x + barWidthHalf;
                float left, right;
                // Inverted swaps left and right, so positive values extend the other way.
                if (mInverted) {
                    left = y >= 0 ? y : 0;
                    right = y <= 0 ? y : 0;
                } else {
                    right = y >= 0 ? y : 0;
                    left = y <= 0 ? y : 0;
                }

                // multiply the height of the rect with the phase
                if (right > 0)
                    right *= phaseY;
                else
                    left *= phaseY;

                // Only the edge away from 0 is scaled, so y -6 at phaseY 0.5 gives left -3 and
                // right 0.
                addBar(left, top, right, bottom);
            } else {

                float posY = 0f;
                // negY starts at -getNegativeSum() and climbs by the size of each negative value,
                // as in BarBuffer.
                float negY = -e.getNegativeSum();
                float yStart = y;

                // fill the stack
                for (float value : vals) {
                    // There is no zero-value case here: a 0 goes to the positive side as a
                    // zero-width segment at posY.
                    if (value >= 0.0f) {
                        // The values {2, 0} give a segment from 0 to 2, then a zero-width one at
                        // 2.
                        y = posY;
                        yStart = posY + value;
                        posY = yStart;
                    } else {
                        y = negY;
                        yStart = negY + Math.abs(value);
                        negY += Math.abs(value);

                    }

                    float bottom = x - barWidthHalf;
                    float top = x + barWidthHalf;
                    float left, right;

                    if (mInverted) {
                        left = y >= yStart ? y : yStart;
                        right = y <= yStart ? y : yStart;
                    } else {
                        // right and left are the larger and smaller of y and yStart, so right is
                        // never less than left unless the buffer is inverted.
                        right = y >= yStart ? y : yStart;
                        left = y <= yStart ? y : yStart;
                    }

                    // Both edges scale with phaseY because a segment may not start at 0.
                    right *= phaseY;
                    left *= phaseY;

                    addBar(left, top, right, bottom);
                }
            }
        }

        // Rewinds index so the next feed writes from 0. The rectangles just written stay in
        // buffer.
        reset();
    }
}
