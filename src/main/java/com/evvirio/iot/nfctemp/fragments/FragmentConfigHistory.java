/*
 * Lists the saved configuration files and keeps the list in step with new ones. While the view
 * exists, an ExtractBroadcastReceiver registered for FILE_ACTION hands each broadcast file path to
 * configAdapter, and onResume trims the adapter and redraws it. Tapping a row reads the file,
 * parses it as a ThSetting and opens ConfigThsActivity with it. The add row opens the same
 * activity with no setting.
 */
package com.evvirio.iot.nfctemp.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.activities.ConfigThsActivity;
import com.evvirio.iot.nfctemp.adapter.ConfigFileAdapter;
import com.evvirio.iot.nfctemp.mode.ExtractBroadcastReceiver;
import com.evvirio.iot.nfctemp.mode.ThSetting;
import com.evvirio.iot.nfctemp.utils.FileUtils;
import com.evvirio.iot.nfctemp.utils.LogUtils;

import java.io.File;

public class FragmentConfigHistory extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private RelativeLayout backLayout;
    private RelativeLayout addCardLayout;
    private TextView titleView;
    private ListView configListView;
    private ConfigFileAdapter configAdapter;
    private ExtractBroadcastReceiver broadcastReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config, container, false);
        backLayout = view.findViewById(R.id.tool_bar_ll_back);
        addCardLayout = view.findViewById(R.id.rl_add_card);
        titleView = view.findViewById(R.id.tool_bar_tv_title);
        configListView = view.findViewById(R.id.configList);
        addCardLayout.setOnClickListener(this);
        setUp();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The receiver is registered with each new view, so it goes with the view.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume always runs after onCreateView, so configAdapter is already set. Trimming
        // before notifyDataSetChanged makes the redraw show the trimmed contents.
        configAdapter.trimToLimit();
        configAdapter.notifyDataSetChanged();
    }

    private void setUp() {
        titleView.setText(getResources().getString(R.string.createNewWaybill));
        backLayout.setVisibility(View.GONE);

        configAdapter = new ConfigFileAdapter(getActivity());
        configListView.setAdapter(configAdapter);
        configListView.setOnItemClickListener(this);
        configListView.setOnItemLongClickListener(this);

        broadcastReceiver = new ExtractBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter(ExtractBroadcastReceiver.FILE_ACTION);
        // Registration happens once per created view, matching the single unregister in
        // onDestroyView; each broadcast path is wrapped in a File and handed to
        // configAdapter.addFile.
        getActivity().registerReceiver(broadcastReceiver,intentFilter);
        broadcastReceiver.setOnBroadcastCallback(new ExtractBroadcastReceiver.BroadcastCallback() {
            @Override
            public void onGetFile(String path) {
                File file = new File(path);

                configAdapter.addFile(file);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rl_add_card:
                Intent intent = new Intent(getActivity(), ConfigThsActivity.class);
                startActivity(intent);
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) throws NumberFormatException {
        ConfigFileAdapter adapter = (ConfigFileAdapter) configListView.getAdapter();
        // The item comes back through the list's adapter, which is the configAdapter set in setUp.
        File file = (File) adapter.getItem(position);
        LogUtils.log(file.getPath());
        byte[] bytes = FileUtils.readBytes(file);
        // If readBytes returns null the tap does nothing. Otherwise the bytes are decoded with
        // FileUtils.CHARSET before parsing.
        if (bytes != null) {
            String json = new String(bytes, FileUtils.CHARSET);
            // ThSetting.fromJson returns null for malformed JSON, so ConfigThsActivity can receive
            // a null KEY_THSETTING extra.
            ThSetting thSetting = ThSetting.fromJson(json);

            Intent intent = new Intent(getActivity(), ConfigThsActivity.class);
            intent.putExtra("KEY_THSETTING", thSetting);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
}
