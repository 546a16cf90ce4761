/*
 * Animated GIF view on android.graphics.Movie: onMeasure scales the movie to the available width
 * and onDraw draws the frame for the current playback time. While not paused, each draw schedules
 * the next, so the animation loops as long as the visible flag stays true. The visibility, window
 * and screen callbacks keep that flag current, and setPaused and setMovieTime choose which frame
 * is shown.
 */
package com.evvirio.iot.nfctemp.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.evvirio.iot.nfctemp.R;

import java.io.IOException;
import java.io.InputStream;

public class MyGifView extends View {
    private Movie movie;

    /**
     * Position within the movie in milliseconds; it is kept between frames, so pausing freezes it
     * and resuming continues from it.
     */
    private int movieTime = 0;

    private float scale;
    private int viewWidth;
    private int viewHeight;

    private float offsetX;
    private float offsetY;

    /**
     * Uptime at which playback time 0 was reached; 0 means not started, and the first draw then
     * sets it.
     */
    private long startTime;

    private boolean visible = true;

    private int resId;
    private volatile boolean paused = false;

    public MyGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public MyGifView(Context context) {
        this(context, null);
    }

    public MyGifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("NewApi")
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Movie drawing needs a software layer because it is not supported on hardware-accelerated
        // canvases.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Index 0 of the styled attributes is the GIF resource and index 1 the initial paused
        // state; -1 marks that no resource is given.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GifView, defStyle, R.style.Widget_GifView);
        resId = array.getResourceId(0, -1);
        paused = array.getBoolean(1, false);
        array.recycle();

        if (resId != -1) {
            setMovieResource(resId);
        }
    }

    public void setMovieResource(int resId) {
        this.resId = resId;
        InputStream stream = getResources().openRawResource(this.resId);
        this.movie = Movie.decodeStream(stream);
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The measured size depends on the movie's dimensions, so a new movie needs a new layout
        // pass.
        requestLayout();
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        requestLayout();
    }

    public Movie getMovie() {
        return movie;
    }

    /**
     * Picks the frame shown while paused; while playing, the next draw recomputes the time from
     * the clock.
     */
    public void setMovieTime(int time) {
        movieTime = time;
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            // Moves the start back by the current movie time so playback resumes from the frozen
            // frame: at movieTime 300 it resumes 300 ms into the movie.
            startTime = SystemClock.uptimeMillis() - movieTime;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            // Movie's width and height
            int movieWidth = movie.width();
            int movieHeight = movie.height();

            // View Attributes
            int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);

            // Set Scale so that the GIF fills the available width
            float scaleH = (float) movieWidth / (float) maximumWidth;

            // The scale makes the movie fill the width: a 200-pixel-wide movie in 400 pixels gives
            // scale 2, so a 150-pixel height then measures 300.
            scale = 1f / scaleH;

            viewWidth = maximumWidth;
            viewHeight = (int) (movieHeight * scale);
            setMeasuredDimension(viewWidth, viewHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        offsetX = (getWidth() - viewWidth) / 2.f;
        offsetY = (getHeight() - viewHeight) / 2.f;
        visible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            if (!paused) {
                updateMovieTime();
                drawFrame(canvas);
                invalidateIfVisible();
            } else {
                drawFrame(canvas);
            }
        }
    }

    @SuppressLint("NewApi")
    private void invalidateIfVisible() {
        if (visible) {
            if (Build.VERSION.SDK_INT >= 16) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    private void updateMovieTime() {
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }

        final int duration = movie.duration();
        int dur = duration != 0 ? duration : 800;
        // Loops by taking the elapsed time modulo the duration, or modulo 800 ms when the movie
        // reports none: 2500 ms into a 1000 ms movie shows the frame at 500.
        movieTime = (int) ((now - startTime) % dur);
    }

    private void drawFrame(Canvas canvas) {
        movie.setTime(movieTime);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(scale, scale);
        // The offsets are in view pixels, so they are divided by the scale to land in the right
        // place on the scaled canvas.
        movie.draw(canvas, offsetX / scale, offsetY / scale);
        canvas.restore();
    }

    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        visible = screenState == View.SCREEN_STATE_ON;
        invalidateIfVisible();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == View.VISIBLE;
        invalidateIfVisible();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == View.VISIBLE;
        invalidateIfVisible();
    }
}
