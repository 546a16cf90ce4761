/*
 * Unlike MPAndroidChart, the orientation, draw-inside and form setters keep nothing here, so only
 * the two alignments take effect.
 */
package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend (the library is not served by any registry): one line
 * and label per data set, in a row at the top or bottom, on the left or right.
 */
public class Legend extends ComponentBase {
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;

    public enum LegendForm {
        LINE
    }

    public enum LegendHorizontalAlignment {
        LEFT, RIGHT
    }

    public enum LegendVerticalAlignment {
        TOP, BOTTOM
    }

    public enum LegendOrientation {
        HORIZONTAL
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /** The entries always stand in one row */
    public void setOrientation(LegendOrientation orientation) {
    }

    /** The legend always stands outside the data */
    public void setDrawInside(boolean inside) {
    }

    /** Every entry is drawn as a line */
    public void setForm(LegendForm form) {
    }
}
