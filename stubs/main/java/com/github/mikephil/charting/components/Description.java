package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description (the library is not served by any registry); every
 * screen turns it off, so it draws nothing.
 */
public class Description extends ComponentBase {
}
