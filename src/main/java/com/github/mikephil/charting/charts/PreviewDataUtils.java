/*
 * Shrinks a line data set for preview charts by keeping its endpoints and each stretch's extremes,
 * and copies the style fields from the source.
 */
package com.github.mikephil.charting.charts;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds the small data sets that preview charts draw in place of a long recording.
 */
public class PreviewDataUtils {

    /**
     * A new set of at most previewCount of the source's entries, in x order and unchanged: the
     * first, the last, and the lowest and highest of each stretch between them, so that a value
     * beyond a limit still shows. A source that is short enough is copied whole. The label,
     * colour, line width and axis are the source's; start and stop only name the recording.
     */
    public static ILineDataSet createPreviewDataSet(ILineDataSet source, int previewCount, Date start, Date stop) {
        int count = source.getEntryCount();
        List<Entry> entries = new ArrayList<Entry>();
        if (count <= previewCount) {
            for (int i = 0; i < count; i++) {
                entries.add(source.getEntryForIndex(i));
            }
        } else {
            entries.add(source.getEntryForIndex(0));
            // Each stretch adds at most two entries, so the first entry, the last entry and two
            // per stretch stay within previewCount: 10 gives 4 stretches and at most 10 entries.
            int stretches = (previewCount - 2) / 2;
            for (int s = 0; s < stretches; s++) {
                // The long cast keeps (count - 2) * s from overflowing int. The stretches cover
                // indices 1 to count - 2 in turn: with count 100 and 4 stretches they are 1-24,
                // 25-49, 50-73 and 74-98.
                int from = 1 + (int) ((long) (count - 2) * s / stretches);
                int to = 1 + (int) ((long) (count - 2) * (s + 1) / stretches);
                int low = from, high = from;
                for (int i = from; i < to; i++) {
                    // Strict comparisons keep the earliest index among equal values.
                    low = source.getEntryForIndex(i).getY() < source.getEntryForIndex(low).getY() ? i : low;
                    high = source.getEntryForIndex(i).getY() > source.getEntryForIndex(high).getY() ? i : high;
                }
                // The smaller index goes first so entries stay in x order. A stretch whose lowest
                // and highest are the same entry adds it once.
                entries.add(source.getEntryForIndex(Math.min(low, high)));
                if (low != high) {
                    entries.add(source.getEntryForIndex(Math.max(low, high)));
                }
            }
            entries.add(source.getEntryForIndex(count - 1));
        }
        LineDataSet preview = new LineDataSet(entries, source.getLabel());
        preview.setColor(source.getColor());
        preview.setLineWidth(source.getLineWidth());
        preview.setAxisDependency(source.getAxisDependency());
        return preview;
    }
}
