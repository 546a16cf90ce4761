package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's CandleEntry (the library is not served by any registry); no
 * screen creates one, the markers only test for it.
 */
public class CandleEntry extends Entry {
    private final float high;

    /**
     * The library's constructor also takes low, open and close.
     */
    public CandleEntry(float x, float high) {
        super(x, high);
        this.high = high;
    }

    public float getHigh() {
        return high;
    }
}
