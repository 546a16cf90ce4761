package com.github.mikephil.charting.listener;

/**
 * Stand-in for MPAndroidChart's ChartTouchListener (the library is not served by any registry):
 * only its gesture kinds.
 */
public abstract class ChartTouchListener {
    public enum ChartGesture {
        /**
         * The library lists more gesture kinds.
         */
        NONE, DRAG, SINGLE_TAP
    }
}
