package com.github.mikephil.charting.a;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Build;

/**
* Object responsible for animations in the Chart.
*/
public class a_2 {

    protected float a = 1f;

    protected float b = 1f;

    /**
     * object that is updated upon animation update
     */
    private ValueAnimator.AnimatorUpdateListener c;


    public a_2() {
    }

    public a_2(ValueAnimator.AnimatorUpdateListener listener) {
        this.c = listener;
    }

    /**
     * Animates the "phaseX" property from 0 to 1, in a linear fashion.
     *
     * @param durationMillis animation duration
     */
    public void a(int durationMillis) {

        // ObjectAnimator needs API level 11; below that the call returns and no animation runs.
        if (Build.VERSION.SDK_INT < 11) {
            return;
        }

        // The property is looked up by name, so this relies on a setter matching "phaseX".
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "phaseX", 0f, 1f);
        animatorX.setDuration(durationMillis);
        animatorX.addUpdateListener(c);

        animatorX.start();
    }

    public float a() {
        return a;
    }

    /**
     * The "phaseX" property that the animator sets.
     */
    public void setPhaseX(float phase) {
        a = phase;
    }

    public float b() {
        return b;
    }
}
