/*
 * Chart popup for a temperature series: refreshContent writes the highlighted point's 1-based
 * number, its temperature in °C to one decimal and its sample time, and getOffset centers the
 * popup above the point. The setting captured in the constructor supplies the start time and the
 * sample interval in minutes, from which each point's time is computed.
 */
package com.evvirio.iot.nfctemp.views;

import android.content.Context;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.utils.DateUtils;
import com.evvirio.iot.sdk.command.CardSetting;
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
public class TempMarkerView extends MarkerView {

    private TextView contentView;
    private CardSetting setting;

    public TempMarkerView(Context context, int layoutResource, DeviceCard card) {
        super(context, layoutResource);
        // The first setting is read once here; a missing card or setting leaves it null, as the
        // chart then gets no entries to mark. Later changes to the list are not seen.
        setting = card == null || card.listSetting().isEmpty() ? null : card.listSetting().get(0);
        contentView = findViewById(R.id.tvContent);
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if (e instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) e;
            // x is rounded to a whole index by formatting it with no decimals and parsing the
            // text; the displayed number adds one, so index 0 reads as point 1.
            long xPointValue = Long.parseLong(Utils.formatNumber(ce.getX(), 0, false));
            long xCurrentPoint = Long.parseLong(Utils.formatNumber(ce.getX(), 0, false)) + 1;
            Date mDate = getDateAtPoint(xPointValue);
            // Candle entries show their high value and other entries show y, both to one decimal,
            // so 23.46 appears as 23.5.
            contentView.setText(getResources().getString(R.string.firstFew) + xCurrentPoint
                    + getResources().getString(R.string.nbTemp) + Utils.formatNumber(ce.getHigh(), 1, false) + "°C"
                    + getResources().getString(R.string.time)
                    + DateUtils.format(mDate, "yyyy-MM-dd HH:mm"));
        } else {
            long xPointValue = Long.parseLong(Utils.formatNumber(e.getX(), 0, false));
            long xCurrentPoint = Long.parseLong(Utils.formatNumber(e.getX(), 0, false)) + 1;
            Date mDate = getDateAtPoint(xPointValue);
            contentView.setText(getResources().getString(R.string.firstFew) + xCurrentPoint
                    + getResources().getString(R.string.nbTemp) + Utils.formatNumber(e.getY(), 1, false) + "°C"
                    + getResources().getString(R.string.time)
                    + DateUtils.format(mDate, "yyyy-MM-dd HH:mm"));
        }
        // The base call re-measures and lays out the popup for the new text.
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {

        // An offset of minus half the width and minus the full height puts the popup's bottom
        // center on the point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    private Date getDateAtPoint(long position) {
        int intervalSamp = setting.getSampleInterval();
        Date startTime = setting.getStartTime();
        // The sample interval is in minutes: 10 minutes at index 6 lands 3,600,000 ms after the
        // start.
        Date currentPointDate = new Date(startTime.getTime() + intervalSamp * position * 60 * 1000);

        return currentPointDate;
    }

}
