/*
 * Draws a red ring over the view's background at a point given in percent. setPosition stores the
 * point and invalidates the view, so onDraw repaints the ring there.
 */
package com.evvirio.iot.nfctemp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A phone picture (the view's background) with a ring where its NFC antenna is. The position is
 * in percent of the picture's width and height, as the local database holds it.
 */
public class NFCPositionView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Percent of the width and height; values outside 0 to 100 are drawn as given, with the centre
     * outside the view.
     */
    private int x;
    private int y;

    public NFCPositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(224, 49, 49));
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring scales with the view: in a 400 by 800 view the radius is 50 and the stroke
        // 12.5, and position (50, 25) puts the centre at (200, 200).
        float radius = Math.min(getWidth(), getHeight()) / 8f;
        paint.setStrokeWidth(radius / 4);
        canvas.drawCircle(getWidth() * x / 100f, getHeight() * y / 100f, radius, paint);
    }
}
