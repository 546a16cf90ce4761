package com.github.mikephil.charting.i;

/**
 * Stand-in for MPAndroidChart's ViewPortHandler, under the name the library copy's value
 * formatter uses (the library is not served by any registry); nothing reads it.
 */
public class l {
}
