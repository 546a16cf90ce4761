/*
 * Base for render buffers: a fixed float array that subclasses fill from index 0, plus the x and y
 * animation phases they scale by. setPhases must be called before a fill for the phases to take
 * effect, and reset rewinds the write position.
 */
package com.github.mikephil.charting.buffer;

/**
* Buffer base class.
*/
public abstract class AbstractBuffer<T> {

    /**
     * index in the buffer
     */
    protected int index = 0;

    /**
     * float-buffer that holds the values to draw
     */
    public final float[] buffer;

    /**
     * animation phase x-axis
     */
    protected float phaseX = 1f;

    /**
     * animation phase y-axis
     */
    protected float phaseY = 1f;

    protected int mFrom = 0;

    protected int mTo = 0;

    public AbstractBuffer(int size) {
        index = 0;
        // Capacity is fixed here; each write advances index, so size must hold every float that one
        // fill produces.
        buffer = new float[size];
    }

    /**
     * Resets the buffer index to 0 and makes the buffer reusable.
     */
    public void reset() {
        // Only the index resets; old values stay until they are overwritten.
        this.index = 0;
    }

    /**
     * current size of the buffer
     */
    public int size() {
        // This is the capacity, not the number of floats written, which index tracks.
        return buffer.length;
    }

    /**
     * Set the phases used for animations.
     */
    public void setPhases(float phaseX, float phaseY) {
        this.phaseX = phaseX;
        this.phaseY = phaseY;
    }
}
