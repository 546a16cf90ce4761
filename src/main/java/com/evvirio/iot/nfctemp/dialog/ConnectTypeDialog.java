/*
 * Shows a dialog three quarters of the screen wide, with one row per reader showing its getId
 * text. The adapter rows and the readers list stay in the same order, so a tapped row index picks
 * the matching CardId for the listener. setItems swaps in a newer list and refills the adapter in
 * that same order.
 */
package com.evvirio.iot.nfctemp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;
import com.evvirio.iot.sdk.core.card.CardId;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi readers found by a scan, by network name. Tapping a row reports that reader and
 * closes the dialog.
 */
public class ConnectTypeDialog extends Dialog {
    private final Context context;
    private List<CardId> readers;
    private ArrayAdapter<String> adapter;
    private OnTypeSelectListener listener;

    public ConnectTypeDialog(Context context, int theme, List<CardId> readers) {
        super(context, theme);
        this.context = context;
        this.readers = readers;
    }

    public void setOnItemClickListener(OnTypeSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a newer scan result in the open list.
     */
    public void setItems(List<CardId> readers) {
        // The list is replaced before names() runs so that row i and readers.get(i) stay the same
        // reader; adapter only exists after onCreate, so the dialog must have been shown first.
        this.readers = readers;
        adapter.clear();
        adapter.addAll(names());
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (CardId reader : readers) {
            names.add(reader.getId());
        }
        return names;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_connect_type_select);
        LinearLayout content = findViewById(R.id.dialog_connect_type_content);
        // For example, a screen width of 1080 makes the content 810 wide.
        content.getLayoutParams().width = (int) (DeviceInfo.getScreenWidth(context) * 0.75);
        ListView list = findViewById(R.id.dialog_connect_type_list);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (listener != null) {
                    // Row i matches readers index i because the adapter was filled from names() in
                    // list order.
                    listener.onTypeSelected(readers.get(i));
                }
                // Dismisses even when no listener is set, so a tap always closes the dialog.
                dismiss();
            }
        });
    }

    public interface OnTypeSelectListener {
        void onTypeSelected(CardId reader);
    }
}
