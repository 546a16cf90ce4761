/*
 * Chart popup for a humidity series: refreshContent writes the highlighted point's 1-based number,
 * its humidity in whole %RH and its sample time, and getOffset places the popup centered above the
 * point. The sample time is the start time of the card's first setting plus the point's index
 * times that setting's sample interval in minutes, so the card needs at least one setting whenever
 * a point is highlighted.
 */
package com.evvirio.iot.nfctemp.views;

import android.content.Context;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.utils.DateUtils;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import java.util.Date;

/**
 * Custom implementation of the MarkerView.
 */
public class HumidityMarkerView extends MarkerView {
    private TextView contentView;
    private DeviceCard card;

    public HumidityMarkerView(Context context, int layoutResource, DeviceCard card) {
        super(context, layoutResource);
        this.card = card;
        contentView = findViewById(R.id.tvContent);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if (e instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) e;

            // Rounds x to a whole index by formatting it with no decimals or grouping and parsing
            // the text: x = 4.0 gives index 4 for the time and point number 5 in the label.
            long xPointValue = Long.parseLong(Utils.formatNumber(ce.getX(), 0, false));
            long xCurrentPoint = Long.parseLong(Utils.formatNumber(ce.getX(), 0, false)) + 1;
            Date mDate = getDateAtPoint(xPointValue);

            contentView.setText(getResources().getString(R.string.firstFew) + xCurrentPoint
                    + getResources().getString(R.string.nbHumidity) + Utils.formatNumber(ce.getHigh(), 0, false) + "%RH" + getResources().getString(R.string.time)
                    + DateUtils.format(mDate, "yyyy-MM-dd HH:mm"));
        } else {
            long xPointValue = Long.parseLong(Utils.formatNumber(e.getX(), 0, false));
            long xCurrentPoint = Long.parseLong(Utils.formatNumber(e.getX(), 0, false)) + 1;
            Date mDate = getDateAtPoint(xPointValue);
            contentView.setText(getResources().getString(R.string.firstFew) + xCurrentPoint
                    + getResources().getString(R.string.nbHumidity) + Utils.formatNumber(e.getY(), 0, false) + "%RH" + getResources().getString(R.string.time)
                    + DateUtils.format(mDate, "yyyy-MM-dd HH:mm"));
        }
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {

        // Moves the popup left by half its width and up by its full height, so a 200×80 popup is
        // drawn at (-100, -80).
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    private Date getDateAtPoint(long position) {

        int intervalSamp = card.listSetting().get(0).getSampleInterval();
        Date startTime = card.listSetting().get(0).getStartTime();
        // Converts minutes to milliseconds in long arithmetic: interval 5 at index 12 gives
        // 3,600,000 ms, one hour after the start.
        Date currentPointDate = new Date(startTime.getTime() + intervalSamp * position * 60 * 1000);

        return currentPointDate;
    }

}
