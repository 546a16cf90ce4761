package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart's ViewPortHandler (the library is not served by any registry);
 * nothing reads it.
 */
public class ViewPortHandler {
}
