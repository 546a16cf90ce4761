/*
 * Chart popup for a combined temperature and humidity chart: refreshContent picks the label and
 * unit by the highlighted data set, treating set 0 as temperature and any other set as humidity,
 * and adds the point's sample time on a second line. Label and unit strings are loaded once in the
 * constructor. The time is the setting's start time plus the index times the sample interval in
 * minutes.
 */
package com.evvirio.iot.nfctemp.views;

import android.content.Context;
import android.content.res.Resources;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.sdk.command.CardSetting;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ThMarkerView extends MarkerView {

    CardSetting setting;
    TextView contentView;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    String tempLabel;
    String humidityLabel;
    String tempUnit;
    String humidityUnit;
    int tempColor;
    int humidityColor;

    public ThMarkerView(Context context, int layoutResource, CardSetting setting) {
        super(context, layoutResource);
        this.setting = setting;
        contentView = findViewById(R.id.tvContent);
        loadResources();
    }

    /**
     * Resolves the strings and colors once, so each redraw only joins cached values.
     */
    void loadResources() {
        Resources r = getResources();
        tempLabel = r.getString(R.string.temp);
        humidityLabel = r.getString(R.string.humidity);
        tempUnit = r.getString(R.string.tempUnit);
        humidityUnit = r.getString(R.string.humidityUnit);

        tempColor = r.getColor(R.color.tempLineColor);
        humidityColor = r.getColor(R.color.humidityLineColor);
    }

    @Override
    public MPPointF getOffset() {

        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        int dataIndex = highlight.getDataSetIndex();
        System.out.println("getDataSetIndex= " + dataIndex);
        // x is rounded to a whole index; the point number shown is one higher.
        long xPointValue = Long.parseLong(Utils.formatNumber(e.getX(), 0, false));
        long xCurrentPoint = xPointValue + 1;

        if (e instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) e;
            // Candle entries show only their high value, rounded to a whole number with grouping.
            contentView.setText("" + Utils.formatNumber(ce.getHigh(), 0, true));

        } else {
            String point = getResources().getString(R.string.firstFew) + xCurrentPoint
                    + getResources().getString(R.string.nbTemp);

            String title = (dataIndex == 0) ? tempLabel : humidityLabel;
            String unit = (dataIndex == 0) ? tempUnit : humidityUnit;

            // Values are rounded to whole numbers, and the time follows after a line break.
            contentView.setText(point + title + Utils.formatNumber(e.getY(), 0, true) + unit +
                    " \n" + formatPointTime(xPointValue));
        }
        super.refreshContent(e, highlight);
    }

    private String formatPointTime(long position) {
        int intervalSamp = setting.getSampleInterval();
        long startTime = setting.getStartTime().getTime();
        // Converts minutes to milliseconds: interval 1 at index 90 gives 5,400,000 ms, 90 minutes
        // after the start.
        long curTime = startTime + intervalSamp * position * 60 * 1000;
        return dateFormat.format(new Date(curTime));
    }
}
