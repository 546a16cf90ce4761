/*
 * Lists connection types given as integers and reports the one the user taps. The caller's list is
 * kept as passed and read by the adapter on each call, so its order decides both the row labels
 * and the value sent to OnTypeSelectListener for a tapped position. onCreate sets the layout,
 * narrows the content to 75% of screen width, and attaches the adapter and the click handler.
 */
package com.evvirio.iot.nfctemp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.nfctemp.utils.DensityUtils;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;

import java.util.List;

public class ConnectTypeSelectDialog extends Dialog {
    private Context context;
    private ListView typeList;
    private ConnectTypeAdapter adapter;
    private List<Integer> types;
    private OnTypeSelectListener listener;

    public void setOnItemClickListener(OnTypeSelectListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    public ConnectTypeSelectDialog(Context context, int theme, List<Integer> datas) {
        super(context, theme);
        this.context = context;
        this.types = datas;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_connect_type_select);

        LinearLayout content = findViewById(R.id.dialog_connect_type_content);
        // The width is written into the content's existing layout params at 75% of screen width,
        // truncated, so 1080 px gives 810 px.
        content.getLayoutParams().width = (int) (DeviceInfo.getScreenWidth(context) * 0.75);

        typeList = findViewById(R.id.dialog_connect_type_list);
        adapter = new ConnectTypeAdapter();
        typeList.setAdapter(adapter);
        typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The listener is optional; with none set, a tap only closes the dialog.
                if (listener != null) {
                    listener.onTypeSelected(types.get(i));
                }
                dismiss();
            }
        });
    }

    class ConnectTypeAdapter extends BaseAdapter {

        @Override
        public Object getItem(int i) {
            return getTypeName(i);
        }

        @Override
        public int getCount() {
            return types.size();
        }

        public String getTypeName(int position) {
            int type = types.get(position);
            // There are only two labels: the NFC constant gives "NFC", and every other value is
            // labelled "WIFI".
            if (type == CurApplication.CONNECT_TYPE_NFC) {
                return "NFC";
            } else if (type == CurApplication.CONNECT_TYPE_WIFI) {
                return "WIFI";
            } else {
                return "WIFI";
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new TextView is built for every row instead of reusing the passed view. Each row
            // is 48 dp high, converted to pixels by DensityUtils, with centred text.
            TextView textView = new TextView(context);
            textView.setText(getTypeName(i));
            textView.setHeight(DensityUtils.dp2px(context, 48));
            textView.setGravity(Gravity.CENTER);
            return textView;
        }
    }


    public static interface OnTypeSelectListener {
        public void onTypeSelected(int type);
    }

}
