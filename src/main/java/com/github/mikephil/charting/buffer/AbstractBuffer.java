package com.github.mikephil.charting.b;

/**
* Buffer base class.
*/
public abstract class a_2<T> {

    /**
     * index in the buffer
     */
    protected int a = 0;

    /**
     * float-buffer that holds the values to draw
     */
    public final float[] b;

    /**
     * animation phase x-axis
     */
    protected float c = 1f;

    /**
     * animation phase y-axis
     */
    protected float d = 1f;

    protected int e = 0;

    protected int f = 0;

    public a_2(int size) {
        a = 0;
        // Capacity is fixed here; each write advances a, so size must hold every float that one
        // fill produces.
        b = new float[size];
    }

    /**
     * Resets the buffer index to 0 and makes the buffer reusable.
     */
    public void a() {
        // Only the index resets; old values stay until they are overwritten.
        this.a = 0;
    }

    /**
     * current size of the buffer
     */
    public int b() {
        return b.length;
    }

    /**
     * Set the phases used for animations.
     */
    public void a(float phaseX, float phaseY) {
        this.c = phaseX;
        this.d = phaseY;
    }
}
