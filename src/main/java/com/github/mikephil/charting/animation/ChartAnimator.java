/*
 * Holds the X and Y drawing phases, both 1 when nothing animates. animateX runs an ObjectAnimator
 * that drives phaseX from 0 to 1 through setPhaseX, and each frame is reported to the listener
 * given at construction.
 */
package com.github.mikephil.charting.animation;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Build;

/**
* Object responsible for animations in the Chart.
*/
public class ChartAnimator {

    protected float mPhaseX = 1f;

    /**
     * No method here changes mPhaseY, so it stays 1 unless a subclass sets it.
     */
    protected float mPhaseY = 1f;

    /**
     * object that is updated upon animation update
     */
    private ValueAnimator.AnimatorUpdateListener mListener;


    /**
     * With this constructor mListener stays null.
     */
    public ChartAnimator() {
    }

    public ChartAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        this.mListener = listener;
    }

    /**
     * Animates the "phaseX" property from 0 to 1, in a linear fashion.
     *
     * @param durationMillis animation duration
     */
    public void animateX(int durationMillis) {

        // ObjectAnimator needs API level 11; below that the call returns and no animation runs.
        if (Build.VERSION.SDK_INT < 11) {
            return;
        }

        // The property is looked up by name, so this relies on a setter matching "phaseX".
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "phaseX", 0f, 1f);
        animatorX.setDuration(durationMillis);
        animatorX.addUpdateListener(mListener);

        animatorX.start();
    }

    public float getPhaseX() {
        return mPhaseX;
    }

    /**
     * The "phaseX" property that the animator sets.
     */
    public void setPhaseX(float phase) {
        mPhaseX = phase;
    }

    public float getPhaseY() {
        return mPhaseY;
    }
}
