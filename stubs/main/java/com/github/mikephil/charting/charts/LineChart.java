/*
 * Draws line data sets on a View inside a content rectangle that onDraw lays out from the offsets,
 * the axis label widths, the x-label height and the legend height. It maps x through a panning
 * window and y through each set's axis range. notifyDataSetChanged recomputes the x bounds and
 * axis ranges from the entries, then clamps the window again.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineChart (the library is not served by any registry): a View
 * that draws each data set as a line scaled to its axis, the grid, axis labels and limit lines,
 * the legend and the marker of a highlighted entry. It shows a window of at most
 * setVisibleXRangeMaximum x-units that a drag pans; a tap highlights the nearest entry. Setters
 * may run on worker threads, so they only postInvalidate().
 */
public class LineChart extends View {
    /** the left axis */
    protected YAxis mAxisLeft = new YAxis();
    /** the right axis, off until enabled */
    protected YAxis mAxisRight = new YAxis();
    /** the smallest inset of the data from the view's edges, in dp */
    protected float mMinOffset = 15f;

    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final ChartAnimator animator = new ChartAnimator(animation -> postInvalidate());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private volatile LineData data;
    private volatile Highlight[] highlights;
    private String noDataText = "No chart data available.";
    private OnChartGestureListener gestureListener;
    private OnChartValueSelectedListener valueSelectedListener;
    private MarkerView marker;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private float xMin;
    private float xMax;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private volatile float lowestVisibleX;
    private float lastTouchX;
    private float downX;
    private ChartTouchListener.ChartGesture lastGesture = ChartTouchListener.ChartGesture.NONE;

    public LineChart(Context context) {
        super(context);
        // Unlike the library, where both y axes start enabled, only the left axis shows until the
        // right one is enabled.
        mAxisRight.setEnabled(false);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAxisRight.setEnabled(false);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mAxisRight.setEnabled(false);
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        valueSelectedListener = listener;
    }

    public Description getDescription() {
        return description;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /** the window stops where the drag stops */
    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    /** the chart does not zoom */
    public void setScaleEnabled(boolean enabled) {
    }

    /**
     * Ignored, so a pinch does nothing here, unlike the library, where this lets a pinch scale
     * both axes together.
     */
    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Ignored: the library fills the content area with a grid background colour when this is true.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    /**
     * Ignored: a drag here never changes the highlight, which the library can do with this on.
     */
    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    /**
     * Ignored: the library draws a border around the content area when this is true.
     */
    public void setDrawBorders(boolean enabled) {
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public void animateX(int durationMillis) {
        // onDraw never reads the animator's phase, so lines appear whole instead of being revealed
        // along x as in the library; the animator only triggers redraws.
        animator.animateX(durationMillis);
    }

    public void setNoDataText(String text) {
        noDataText = text;
        postInvalidate();
    }

    public LineData getLineData() {
        return data;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** The x range and the axes' ranges follow the data again */
    public void notifyDataSetChanged() {
        LineData current = data;
        if (current == null) {
            return;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float[] left = {Float.MAX_VALUE, -Float.MAX_VALUE}, right = {Float.MAX_VALUE, -Float.MAX_VALUE};
        for (ILineDataSet set : current.getDataSets()) {
            float[] range = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                range[0] = Math.min(range[0], e.getY());
                range[1] = Math.max(range[1], e.getY());
            }
        }
        xMin = minX > maxX ? 0 : minX;
        xMax = minX > maxX ? 0 : maxX;
        calculate(mAxisLeft, left);
        calculate(mAxisRight, right);
        moveViewToX(lowestVisibleX);
        postInvalidate();
    }

    private static void calculate(YAxis axis, float[] range) {
        axis.calculate(range[0] > range[1] ? 0 : range[0], range[0] > range[1] ? 1 : range[1]);
    }

    public void highlightValues(Highlight[] highlights) {
        this.highlights = highlights;
        postInvalidate();
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
        moveViewToX(lowestVisibleX);
    }

    private float visibleXRange() {
        return Math.max(Math.min(visibleXRangeMaximum, xMax - xMin), 1f);
    }

    public void moveViewTo(float x, float y, YAxis.AxisDependency axis) {
        moveViewToX(x);
    }

    /** The window starts at x, kept within the data */
    public void moveViewToX(float x) {
        float lowest = Math.max(xMin, Math.min(x, xMax - visibleXRange()));
        if (lowest != lowestVisibleX) {
            lowestVisibleX = lowest;
            postInvalidate();
        }
    }

    public float getLowestVisibleX() {
        return Math.max(lowestVisibleX, xMin);
    }

    public float getHighestVisibleX() {
        return Math.min(getLowestVisibleX() + visibleXRange(), xMax);
    }

    public float getXChartMin() {
        return xMin;
    }

    public float getXChartMax() {
        return xMax;
    }

    public float getYChartMin() {
        return Math.min(mAxisLeft.getAxisMinimum(), mAxisRight.getAxisMinimum());
    }

    public float getYChartMax() {
        return Math.max(mAxisLeft.getAxisMaximum(), mAxisRight.getAxisMaximum());
    }

    private float dp(float value) {
        return Utils.convertDpToPixel(value);
    }

    private float xToPixel(float x) {
        return content.left + (x - getLowestVisibleX()) / visibleXRange() * content.width();
    }

    private float yToPixel(AxisBase axis, float y) {
        float span = axis.getAxisMaximum() - axis.getAxisMinimum();
        return content.bottom - (y - axis.getAxisMinimum()) / (span == 0 ? 1 : span) * content.height();
    }

    private void setTextPaint(com.github.mikephil.charting.components.ComponentBase component) {
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setTextSize(dp(component.getTextSize()));
        paint.setColor(component.getTextColor());
        paint.setTypeface(component.getTypeface());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LineData current = data;
        if (current == null || current.getEntryCount() == 0) {
            // The description's text is never drawn here, unlike the library, which draws it in a
            // corner when enabled; here it only lends its style to the no-data text.
            setTextPaint(description);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        paint.setTextAlign(Paint.Align.LEFT);
        setTextPaint(legend);
        float legendHeight = legend.isEnabled() ? paint.getTextSize() * 1.6f : 0;
        setTextPaint(xAxis);
        float xLabelHeight = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() ? paint.getTextSize() * 1.6f : 0;
        // Only TOP counts as top; the library's BOTH_SIDED and inside positions all draw as plain
        // bottom labels here.
        boolean xTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        boolean legendTop = legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        content.set(dp(mMinOffset) + axisLabelWidth(mAxisLeft), dp(mMinOffset) + (xTop ? xLabelHeight : 0) + (legendTop ? legendHeight : 0),
                getWidth() - dp(mMinOffset) - axisLabelWidth(mAxisRight),
                getHeight() - dp(mMinOffset) - (xTop ? 0 : xLabelHeight) - (legendTop ? 0 : legendHeight));
        drawXAxis(canvas, xTop);
        drawYAxis(canvas, mAxisLeft, true);
        drawYAxis(canvas, mAxisRight, false);
        drawLimitLines(canvas, true);
        drawData(canvas, current.getDataSets());
        drawLimitLines(canvas, false);
        drawLegend(canvas, current.getDataSets(), legendTop ? legendHeight * 0.7f : getHeight() - legendHeight * 0.3f);
        drawMarkers(canvas, current.getDataSets());
    }

    private float axisLabelWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0;
        }
        setTextPaint(axis);
        return Math.max(paint.measureText(axis.getFormattedLabel(axis.getAxisMaximum())),
                paint.measureText(axis.getFormattedLabel(axis.getAxisMinimum()))) + dp(5);
    }

    private void drawXAxis(Canvas canvas, boolean top) {
        if (!xAxis.isEnabled()) {
            return;
        }
        setTextPaint(xAxis);
        paint.setTextAlign(Paint.Align.CENTER);
        int count = Math.max(xAxis.getLabelCount(), 2) - 1;
        for (int i = 0; i <= count; i++) {
            // Labels fall at even fractions of the visible range, not on the rounded steps the
            // library computes, so they can show any value.
            float x = getLowestVisibleX() + visibleXRange() * i / count;
            float px = xToPixel(x);
            if (xAxis.isDrawLabelsEnabled()) {
                setTextPaint(xAxis);
                canvas.drawText(xAxis.getFormattedLabel(x), px,
                        top ? content.top - paint.getTextSize() * 0.4f : content.bottom + paint.getTextSize() * 1.2f, paint);
            }
            if (xAxis.isDrawGridLinesEnabled()) {
                setLinePaint(Color.LTGRAY, 1f, xAxis.getGridDashPathEffect());
                canvas.drawLine(px, content.top, px, content.bottom, paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            setLinePaint(Color.GRAY, 1f, null);
            float y = top ? content.top : content.bottom;
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        int count = Math.max(axis.getLabelCount(), 2) - 1;
        for (int i = 0; i <= count; i++) {
            float value = axis.getAxisMinimum() + (axis.getAxisMaximum() - axis.getAxisMinimum()) * i / count;
            float py = yToPixel(axis, value);
            if (axis.isDrawLabelsEnabled()) {
                setTextPaint(axis);
                paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
                canvas.drawText(axis.getFormattedLabel(value), left ? content.left - dp(3) : content.right + dp(3),
                        py + paint.getTextSize() / 3, paint);
            }
            if (axis.isDrawGridLinesEnabled()) {
                setLinePaint(Color.LTGRAY, 1f, axis.getGridDashPathEffect());
                canvas.drawLine(content.left, py, content.right, py, paint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            setLinePaint(Color.GRAY, 1f, null);
            float x = left ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void setLinePaint(int color, float widthDp, android.graphics.PathEffect effect) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(dp(widthDp));
        paint.setPathEffect(effect);
    }

    private void drawLimitLines(Canvas canvas, boolean behindData) {
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled() || axis.isDrawLimitLinesBehindDataEnabled() != behindData) {
                continue;
            }
            for (LimitLine line : axis.getLimitLines()) {
                float py = yToPixel(axis, line.getLimit());
                setLinePaint(line.getLineColor(), line.getLineWidth(), line.getDashPathEffect());
                canvas.drawLine(content.left, py, content.right, py, paint);
                setTextPaint(line);
                LimitLine.LimitLabelPosition position = line.getLabelPosition();
                boolean leftEnd = position == LimitLine.LimitLabelPosition.LEFT_TOP
                        || position == LimitLine.LimitLabelPosition.LEFT_BOTTOM;
                boolean above = position == LimitLine.LimitLabelPosition.LEFT_TOP
                        || position == LimitLine.LimitLabelPosition.RIGHT_TOP;
                paint.setTextAlign(leftEnd ? Paint.Align.LEFT : Paint.Align.RIGHT);
                canvas.drawText(line.getLabel(), leftEnd ? content.left + dp(4) : content.right - dp(4),
                        above ? py - dp(3) : py + paint.getTextSize() + dp(1), paint);
                paint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }

    private void drawData(Canvas canvas, List<ILineDataSet> sets) {
        int saved = canvas.save();
        canvas.clipRect(content);
        float margin = visibleXRange();
        float from = getLowestVisibleX() - margin, to = getHighestVisibleX() + margin;
        for (ILineDataSet set : sets) {
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getX() >= from && e.getX() <= to) {
                    float px = xToPixel(e.getX()), py = yToPixel(axis, e.getY());
                    if (path.isEmpty()) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
            }
            // Only the path is drawn: there are no entry circles, value texts or fill, and no
            // cubic or stepped modes, all of which the library draws or applies as set.
            setLinePaint(set.getColor(), set.getLineWidth(), set.getDashPathEffect());
            canvas.drawPath(path, paint);
        }
        canvas.restoreToCount(saved);
    }

    private void drawLegend(Canvas canvas, List<ILineDataSet> sets, float baseline) {
        if (!legend.isEnabled()) {
            return;
        }
        setTextPaint(legend);
        float size = paint.getTextSize();
        float width = 0;
        for (ILineDataSet set : sets) {
            width += set.getLabel() == null || set.getLabel().isEmpty() ? 0 : size * 2 + paint.measureText(set.getLabel());
        }
        float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT
                ? content.left : content.right - width;
        for (ILineDataSet set : sets) {
            if (set.getLabel() == null || set.getLabel().isEmpty()) {
                continue;
            }
            setLinePaint(set.getColor(), Math.max(set.getLineWidth(), 2f), null);
            // Each legend form is a short line in the set's colour, whereas the library's default
            // form is a square.
            canvas.drawLine(x, baseline - size / 3, x + size, baseline - size / 3, paint);
            setTextPaint(legend);
            canvas.drawText(set.getLabel(), x + size * 1.3f, baseline, paint);
            x += size * 2 + paint.measureText(set.getLabel());
        }
    }

    private void drawMarkers(Canvas canvas, List<ILineDataSet> sets) {
        Highlight[] current = highlights;
        if (marker == null || current == null) {
            return;
        }
        for (Highlight h : current) {
            if (h.getDataSetIndex() >= sets.size()) {
                continue;
            }
            ILineDataSet set = sets.get(h.getDataSetIndex());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getX() == h.getX()) {
                    YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
                    marker.refreshContent(e, h);
                    marker.draw(canvas, xToPixel(e.getX()), yToPixel(axis, e.getY()));
                    break;
                }
            }
        }
    }

    /**
     * Drag pans the window and reports onChartTranslate; a tap highlights the entry nearest to it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LineData current = data;
        if (!touchEnabled || current == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastTouchX = event.getX();
                lastGesture = ChartTouchListener.ChartGesture.NONE;
                if (gestureListener != null) {
                    gestureListener.onChartGestureStart(event, lastGesture);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (lastGesture != ChartTouchListener.ChartGesture.DRAG
                        && Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    lastGesture = ChartTouchListener.ChartGesture.DRAG;
                }
                if (lastGesture == ChartTouchListener.ChartGesture.DRAG && dragEnabled && content.width() > 0) {
                    float dx = event.getX() - lastTouchX;
                    lastTouchX = event.getX();
                    moveViewToX(getLowestVisibleX() - dx * visibleXRange() / content.width());
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (gestureListener != null) {
                        gestureListener.onChartTranslate(event, dx, 0f);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (lastGesture == ChartTouchListener.ChartGesture.NONE) {
                    lastGesture = ChartTouchListener.ChartGesture.SINGLE_TAP;
                    if (gestureListener != null) {
                        gestureListener.onChartSingleTapped(event);
                    }
                    // This always highlights the nearest entry, however far away it is; the
                    // library instead clears the highlight when the tap repeats the current one or
                    // lies beyond its maximum highlight distance.
                    highlightNearest(current.getDataSets(), event.getX(), event.getY());
                }
                if (gestureListener != null) {
                    gestureListener.onChartGestureEnd(event, lastGesture);
                }
                return true;
            default:
                return true;
        }
    }

    private void highlightNearest(List<ILineDataSet> sets, float touchX, float touchY) {
        Entry best = null;
        int bestSet = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int s = 0; s < sets.size(); s++) {
            ILineDataSet set = sets.get(s);
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                // nearest in x first, then nearest in y among the sets
                float distance = Math.abs(xToPixel(e.getX()) - touchX) * 1000
                        + Math.abs(yToPixel(axis, e.getY()) - touchY);
                if (distance < bestDistance) {
                    best = e;
                    bestSet = s;
                    bestDistance = distance;
                }
            }
        }
        if (best == null) {
            highlightValues(null);
            if (valueSelectedListener != null) {
                valueSelectedListener.onNothingSelected();
            }
            return;
        }
        Highlight h = new Highlight(best.getX(), best.getY(), bestSet);
        highlightValues(new Highlight[]{h});
        if (valueSelectedListener != null) {
            valueSelectedListener.onValueSelected(best, h);
        }
    }
}
