/*
 * Builds the About screen. It shows the installed version, hides the NFC-position row on devices
 * without NFC, and wires four rows to the update download, the help screen, the NFC position
 * dialog and the firmware info screen. Each time the view is created it starts an UpdateChecker
 * thread that fetches version info from CurApplication.versionUrl. That thread stores the parsed
 * result in latestInfo and posts a message to handler, which then updates updateInfoView.
 * versionName is read in onCreateView before the thread starts, because the checker compares the
 * fetched version against it.
 */
package com.evvirio.iot.nfctemp.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.activities.FirmwareInfoActivity;
import com.evvirio.iot.nfctemp.activities.HelpActivity;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.nfctemp.dialog.NFCPositionDialog;
import com.evvirio.iot.nfctemp.mode.NFCLocal;
import com.evvirio.iot.nfctemp.mode.NFCLocalDao;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;
import com.evvirio.iot.nfctemp.utils.NfcLocalRepository;
import com.evvirio.iot.nfctemp.utils.downloadservice.UpdateDownloader;
import com.evvirio.iot.nfctemp.utils.downloadservice.services.VersionInfo;
import com.evvirio.iot.nfctemp.utils.downloadservice.services.VersionParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class FragmentAbout extends Fragment implements View.OnClickListener{

    private RelativeLayout backLayout;
    private LinearLayout contentLayout;
    private TextView titleView;
    private TextView versionNameView;
    private LinearLayout versionBtn, useLayout,nfcTagLayout, firmwareInfoLayout;
    /**
     * Stays null if the package lookup fails; UpdateChecker's equals comparison is then false, so
     * a null name is always reported as a new version.
     */
    private String versionName;

    /**
     * Message codes sent from UpdateChecker to handler; handleMessage has no case for MSG_ERROR,
     * so a failed check leaves updateInfoView's text as it was.
     */
    private final int MSG_CURRENT = 0;
    private final int MSG_NEW_VERSION = 1;
    private final int MSG_ERROR = 2;

    private TextView updateInfoView;
    /**
     * Written by the UpdateChecker thread before it sends MSG_NEW_VERSION, and read by handler
     * only for that message.
     */
    private VersionInfo latestInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        backLayout = view.findViewById(R.id.tool_bar_ll_back);
        contentLayout = view.findViewById(R.id.fragment_about_content);
        titleView = view.findViewById(R.id.tool_bar_tv_title);
        versionNameView = view.findViewById(R.id.fragment_about_tv_versionname);
        versionBtn = view.findViewById(R.id.verBtn);
        useLayout = view.findViewById(R.id.useBtn);
        nfcTagLayout = view.findViewById(R.id.NfcTagBtn);
        firmwareInfoLayout = view.findViewById(R.id.FirmwareInfoBtn);
        updateInfoView = view.findViewById(R.id.update_infor);

        // The divider v_line is hidden or shown together with the NFC row, so no stray line is
        // left when the row is gone.
        if(!DeviceInfo.isNfcAvailable(getActivity())){
            nfcTagLayout.setVisibility(View.GONE);
            view.findViewById(R.id.v_line).setVisibility(View.GONE);
        }else {
            nfcTagLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.v_line).setVisibility(View.VISIBLE);
            nfcTagLayout.getLayoutParams();
        }
        titleView.setText(getResources().getString(R.string.us));
        backLayout.setVisibility(View.GONE);

        versionBtn.setOnClickListener(this);
        useLayout.setOnClickListener(this);
        nfcTagLayout.setOnClickListener(this);
        firmwareInfoLayout.setOnClickListener(this);

        try {
            versionName = getContext().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The version code is kept as a string only for the debug label and stays empty if the
        // lookup fails.
        PackageManager manager = getContext().getPackageManager();
        String versionCode = "";
        try {
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
            versionCode = info.versionCode + "";

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A new checker thread starts on every onCreateView, so each recreation of the view sends
        // another request.
        UpdateChecker cv = new UpdateChecker();
        new Thread(cv).start();

        String vision;
        // Non-release builds show two lines. For example, name 1.4, code 14 and buildType debug
        // give "1.4" and then " 14 (debug)". Release builds show the name alone.
        if(!CurApplication.isRelease) {
            vision = versionName + "\n " + versionCode + " (" + CurApplication.buildType + ")";
        }else {
            vision = versionName;
        }
        versionNameView.setText(vision);

        return view;
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.verBtn:
                UpdateDownloader startDownload = new UpdateDownloader(getContext());
                startDownload.start();
                break;
            case R.id.useBtn:
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
                break;
            case R.id.NfcTagBtn:
                showNfcDialog();
                break;
            case R.id.FirmwareInfoBtn:
                Intent intent1 = new Intent(getActivity(), FirmwareInfoActivity.class);
                startActivity(intent1);
                break;
        }
    }

    private void showNfcDialog(){
        // The two placeholders are bound in order: DeviceInfo.getModel() to the model column and
        // DeviceInfo.getManufacturer() to the brand column.
        String ws ="where " + NFCLocalDao.Properties.Model.columnName + "=? and " + NFCLocalDao.Properties.Brand.columnName + "=?";
        List<NFCLocal> ls = NfcLocalRepository.getInstance(getActivity()).queryRecords(ws,DeviceInfo.getModel(),DeviceInfo.getManufacturer());
        if(ls.isEmpty()){
            Toast.makeText(getActivity(),getResources().getString(R.string.noNfcTips),Toast.LENGTH_SHORT).show();
        }else {
            // Only the first matching record's P_x and P_y are used. Model F8332 passes false as
            // the dialog's last argument and every other model passes true. The null check keeps
            // equals from being called on a null model.
            if(DeviceInfo.getModel() != null && DeviceInfo.getModel().equals("F8332")) {

                NFCPositionDialog dialog = new NFCPositionDialog(getActivity(), ls.get(0).getP_x().intValue(), ls.get(0).getP_y().intValue(), false);
                dialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
                dialog.show();
            }else {
                NFCPositionDialog dialog = new NFCPositionDialog(getActivity(), ls.get(0).getP_x().intValue(), ls.get(0).getP_y().intValue(), true);
                dialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
                dialog.show();
            }
        }
    }

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * the fragment, so handleMessage runs there and not on the checker thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // getContext() is null once the fragment is detached, which can happen before the
            // background check answers; the message is then dropped.
            if(getContext() != null) {
                switch (msg.what) {
                    case MSG_CURRENT:
                        updateInfoView.setText(getContext().getResources().getString(R.string.current_new));
                        break;
                    case MSG_NEW_VERSION:
                        updateInfoView.setText(getContext().getResources().getString(R.string.newVersion) + latestInfo.getVersionName());
                        break;
                }
            }
        }
    };

    /**
     * Fetches the latest version info and reports whether the installed version is current.
     */
    public class UpdateChecker implements Runnable {
        InputStream inputStream;

        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(CurApplication.versionUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.setRequestMethod("GET");
                // inputStream is assigned only on HTTP 200; otherwise it keeps its earlier value,
                // which is null on a fresh checker.
                if (conn.getResponseCode() == 200) {
                    inputStream = conn.getInputStream();
                }
                latestInfo = VersionParser.parse(inputStream);
                // Any difference in version name is reported as MSG_NEW_VERSION, including a
                // server version older than the installed one.
                if (latestInfo.getVersionName().equals(versionName)) {
                    Message msg = new Message();
                    msg.what = MSG_CURRENT;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = MSG_NEW_VERSION;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = MSG_ERROR;
                handler.sendMessage(msg);
            } finally {
                conn.disconnect();
            }
        }
    }
}
