/*
 * Shows the stored sensor cards in a grid and reacts to a card reader, which is either NFC or a
 * Wi-Fi reader that the user picks and the fragment saves. When the reader reports a card,
 * readCard opens a loader for its settings, ReadProgressListener holds a blocking dialog during
 * the transfer, and onFinish refreshes the card and opens ChartActivity. Manage mode adds check
 * boxes, and selectedFlags keeps one Boolean for each cardItems entry at the same index for delete
 * and upload. Workers return results through runOnUiThread or a Handler. onAttach builds the
 * adapter, onCreateView binds views, and onResume binds the reader.
 */
package com.evvirio.iot.nfctemp.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.adapter.CardAdapter;
import com.evvirio.iot.nfctemp.activities.ChartActivity;
import com.evvirio.iot.nfctemp.activities.MainActivity;
import com.evvirio.iot.nfctemp.base.BaseFragment;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.nfctemp.dialog.CardDeleteDialog;
import com.evvirio.iot.nfctemp.dialog.CheckBoxChangeListener;
import com.evvirio.iot.nfctemp.dialog.ConnectHintDialog;
import com.evvirio.iot.nfctemp.dialog.ConnectTypeDialog;
import com.evvirio.iot.nfctemp.dialog.ConnectTypeSelectDialog;
import com.evvirio.iot.nfctemp.dialog.LoadingDialog;
import com.evvirio.iot.nfctemp.dialog.ReaderConnectDialog;
import com.evvirio.iot.nfctemp.dialog.RoundProgressDialog;
import com.evvirio.iot.nfctemp.dialog.UploadDialog;
import com.evvirio.iot.nfctemp.dialog.UploadResultDialog;
import com.evvirio.iot.nfctemp.mode.ThSetting;
import com.evvirio.iot.nfctemp.mode.UploadData;
import com.evvirio.iot.nfctemp.mode.UploadResult;
import com.evvirio.iot.nfctemp.utils.ConfirmDialogs;
import com.evvirio.iot.nfctemp.utils.ConnectManager;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;
import com.evvirio.iot.nfctemp.utils.LogUtils;
import com.evvirio.iot.nfctemp.utils.TemperatureUtils;
import com.evvirio.iot.nfctemp.views.MyGifView;
import com.evvirio.iot.sdk.command.CardChangeEvent;
import com.evvirio.iot.sdk.command.CardListener;
import com.evvirio.iot.sdk.command.CardManager;
import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.Device;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.DeviceException;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.sdk.command.OperationException;
import com.evvirio.iot.sdk.command.SdkException;
import com.evvirio.iot.sdk.command.SettingLoader;
import com.evvirio.iot.sdk.command.SettingTransferEvent;
import com.evvirio.iot.sdk.command.SettingTransferListener;
import com.evvirio.iot.sdk.core.card.CardEvent;
import com.evvirio.iot.sdk.core.card.CardException;
import com.evvirio.iot.sdk.core.card.CardId;
import com.evvirio.iot.sdk.core.card.CardReader;
import com.evvirio.iot.sdk.util.ObjectUtils;
import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FragmentDiscovery extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {
    /**
     * Global flag that marks a Wi-Fi scan as wanted. WifiScanHandler drops scan results when the
     * reader already holds a card and this flag is false. initConnection clears it and sets it
     * again only when a scan is needed. A type choice in showConnectTypeDialog always sets it,
     * even when NFC is chosen.
     */
    public static boolean isWifiScanRequested = false;
    private String logTag = "FragmentDiscovery";
    /**
     * Receives card events from cardReader. initReader registers it again after every reader reset
     * or rebind.
     */
    private CardListener readCardListener = new CardEventListener();
    private ReaderConnectDialog wifiReconnectDialog;
    private Dialog disconnectDialog;
    private SettingTransferListener readProgressListener = new ReadProgressListener();
    /**
     * Loader returned by cardReader.openReader in readCard. It is cleared before each open
     * attempt, so a failed open leaves it null and load is skipped, and onDestroy stops whichever
     * loader is current.
     */
    SettingLoader activeCardReaderTask = null;
    /**
     * Current device from ConnectManager, assigned in initReader. It stays null until the first
     * onResume, and setCanReadCard does nothing while it is null.
     */
    Device cardReader;

    private RelativeLayout selectLayout;
    private LinearLayout uploadLayout;
    private LinearLayout manageLayout;
    private LinearLayout cancelLayout;
    private LinearLayout selectAllLayout;
    /**
     * One flag per card, kept at the same index as cardItems. setManageMode and deletion replace
     * this list with a new all-false one, so a reference taken earlier, for example through
     * getSelectedFlags, still points at the old list.
     */
    private ArrayList<Boolean> selectedFlags = new ArrayList<Boolean>();
    /**
     * True while check boxes are shown. It controls whether a grid tap toggles a flag or opens the
     * chart, whether back leaves manage mode, and which timeout setCanReadCard applies.
     */
    private boolean isSelectMode = false;

    private ImageView connectTypeIcon;

    private ProgressDialog scanProgressDialog;
    /**
     * Blocking dialog shown while a card's settings are transferred. It is built in initViews with
     * the connect type that is current at that time.
     */
    LoadingDialog cardReadDialog;

    private TextView producerTips;
    private TextView manageButton;
    private TextView cancelManageButton;
    private LinearLayout connectLayout;
    private MainActivity mainActivity;
    /**
     * Rows of the grid, handed to the CardAdapter constructor. Deletion edits this list in place
     * and then calls notifyDataSetChanged.
     */
    ArrayList<CardAdapter.CardItem> cardItems = new ArrayList<CardAdapter.CardItem>();
    private TextView selectAllText;
    private TextView clearText;
    private TextView cancelText;
    private GridView cardGridView;
    private CardAdapter cardAdapter;
    View rootView;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the current toast
     * instead of queueing behind it.
     */
    Toast toast = null;
    private ConnectHintDialog connectedDialog;
    /**
     * Cached connect type. updateConnectIcon reloads it from getConnectType, and a choice in the
     * type dialog overwrites it before saveConnectType persists it.
     */
    private int connectType;
    private List<Integer> supportedConnectTypes;
    private boolean isWifiScanInProgress = false;
    /**
     * Mirrors setUserVisibleHint. scanWifi starts a scan only while this is true.
     */
    private boolean isUserVisible = false;
    private boolean isFirstLoad = true;
    private MyGifView gifView;
    private RoundProgressDialog uploadProgressDialog;
    private UploadResultDialog uploadSuccessHandler;
    private UploadResultDialog uploadFailHandler;
    private UploadDialog uploadDialog;
    private CardDeleteDialog deleteConfirmDialog;
    LoadingDialog deleteProgressDialog;
    /**
     * Receives the upload outcome from uploadCards. what 1 means every selected card was accepted
     * and what 2 means at least one failed. Built without an explicit Looper, it runs on the
     * looper of the thread that creates the fragment, which lets the worker thread hand the result
     * back to that thread.
     */
    Handler messageHandler =new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
                        uploadProgressDialog.dismiss();
                    }
                    // Each result dialog is created on first use and then reused. Exceptions from
                    // showing it are only printed, so a failed show leaves the progress dialog
                    // dismissed with no result on screen.
                    if (uploadSuccessHandler == null)  {
                        uploadSuccessHandler = new UploadResultDialog(getActivity());
                        try {
                            uploadSuccessHandler.showSuccess();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            uploadSuccessHandler.showSuccess();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
                        uploadProgressDialog.dismiss();
                    }
                    if (uploadFailHandler == null)  {
                        uploadFailHandler = new UploadResultDialog(getActivity());
                        try {
                            uploadFailHandler.showFailure();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            uploadFailHandler.showFailure();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * Casts the host to MainActivity, so this fragment needs that activity as host. initAdapter
     * runs here so cardAdapter exists before onCreateView binds it to the grid. On the first
     * attach cardReader is still null, so setCanReadCard has no effect yet.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) getActivity();
        initAdapter(context);
        setCanReadCard(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned on later calls. initViews still runs every time,
        // so view references, dialogs and listeners are bound again to the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_discovery, container, false);
        }
        initViews(rootView);
        return rootView;
    }

    @Override
    protected void initView() {

    }

    /**
     * Steps run in this order: the manage button and tip follow the adapter's count, then a
     * pending reconnect is handled, then the reader is bound, then the icon is updated.
     * setupBackKey comes last because it needs getView, which exists only after onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(logTag, "FragmentDiscovery 进入到Resume");
        // onResume already runs on the main thread, and runOnUiThread runs the task at once there,
        // so the visibility update finishes before the reader is touched.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cardAdapter.getCount() != 0){
                    manageButton.setVisibility(View.VISIBLE);
                }else {
                    manageButton.setVisibility(View.GONE);
                    producerTips.setVisibility(View.VISIBLE);
                }
            }
        });
        // The icon stays disabled until wifiScanListener.onCardDetected reports a connected
        // non-NFC reader. initConnection clears needReconnect at its end.
        if (CurApplication.needReconnect) {
            connectTypeIcon.setEnabled(false);
            initConnection();
        }
        initReader();
        updateConnectIcon();
        setupBackKey();
    }

    /**
     * A type of -1 from getConnectType is treated as none saved yet. With NFC present, NFC is
     * chosen and saved, and saving also restarts the reader. Otherwise the type dialog opens, but
     * it does not block, so getConnectType is still -1 at the next check and the Wi-Fi branch
     * waits for the user's choice. For Wi-Fi, a reader with no card starts a scan, and a reader
     * that has a card but is not ready reconnects.
     */
    void initConnection() {
        if (getConnectType() == -1) {
            if (DeviceInfo.isNfcAvailable(getActivity())) {
                connectType = CurApplication.CONNECT_TYPE_NFC;
                saveConnectType();
            } else {
                showConnectTypeDialog();
            }
        }
        if (getConnectType() == CurApplication.CONNECT_TYPE_WIFI) {
            LogUtils.d("---scanWifi----");
            connectTypeIcon.setImageResource(R.drawable.ic_wifi_selector);
            isWifiScanRequested = false;
            producerTips.setText(getResources().getString(R.string.fragment_WiFi_tips));
            ConnectManager.getInstance().connect(getContext());
            Device device = ConnectManager.getInstance().getCurrentReader();
            setCanReadCard(true);
            if (device instanceof CardReader) {
                CardReader adapterDevice = (CardReader) device;
                adapterDevice.setListener(wifiScanListener);
                if (adapterDevice.getCard() == null) {
                    isWifiScanRequested = true;
                    if (getConnectType() == CurApplication.CONNECT_TYPE_WIFI) {
                        scanWifi();
                    }
                    updateConnectIcon();
                } else {
                    if (!device.isReady()) {
                        adapterDevice.reconnect();
                    }
                }
            }
        }

        CurApplication.needReconnect = false;
    }

    /**
     * Maps the flag to the reader timeout: true passes 21 and false passes 24. Callers pass
     * !isSelectMode, so manage mode uses 24 and normal mode uses 21.
     */
    void setCanReadCard(boolean canReadCard) {
        if (cardReader != null) {
            LogUtils.w("FragmentDiscovery setCanReadCard=" + canReadCard);
            cardReader.setTimeout(canReadCard ? 21 : 24);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(logTag, "FragmentDiscovery 进入到Pause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(logTag, "进入到stop");
    }

    /**
     * Reloads connectType and swaps the icon and tip text. A type that is neither NFC nor Wi-Fi,
     * such as -1, leaves both unchanged.
     */
    private void updateConnectIcon() {
        connectType = getConnectType();
        if (connectType == CurApplication.CONNECT_TYPE_NFC) {
            connectTypeIcon.setImageResource(R.drawable.ic_nfc_selector);
            producerTips.setText(getResources().getString(R.string.fragment_produce_tips));
        } else if (connectType == CurApplication.CONNECT_TYPE_WIFI){
            ConnectManager.getInstance().getCurrentReader();
            connectTypeIcon.setImageResource(R.drawable.ic_wifi_selector);
            producerTips.setText(getResources().getString(R.string.fragment_WiFi_tips));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(logTag, "进入到onDestroy");
        // Only a loader that readCard opened successfully is non-null here.
        if (activeCardReaderTask != null) {
            activeCardReaderTask.stop();
        }
    }

    /**
     * Fetches the views and builds the two loading dialogs. The delete dialog is given -1 rather
     * than a connect type. With cards present the empty-list tip is hidden, otherwise the manage
     * button is hidden. All click handling goes through onClick and onItemClick on this fragment.
     */
    private void initViews(View view) {
        connectLayout = view.findViewById(R.id.fragment_discover_ll_connect);
        selectAllLayout = view.findViewById(R.id.ll_select_all);
        connectTypeIcon = view.findViewById(R.id.fragment_discover_iv_connect_type);
        gifView = view.findViewById(R.id.gif_view);
        producerTips = view.findViewById(R.id.fragment_produce_tips);
        manageButton = view.findViewById(R.id.tv_manage);
        cancelManageButton = view.findViewById(R.id.tv_cancel2);
        cardGridView = view.findViewById(R.id.fragment_produce_gv);

        cardReadDialog = new LoadingDialog(getActivity(), R.style.CustomDialog, getConnectType());
        deleteProgressDialog = new LoadingDialog(getActivity(), R.style.CustomDialog, -1);
        selectLayout = view.findViewById(R.id.rl_select);
        uploadLayout = view.findViewById(R.id.ll_upLoad);
        selectAllLayout = view.findViewById(R.id.ll_select_all);
        manageLayout = view.findViewById(R.id.ll_manage);
        cancelLayout = view.findViewById(R.id.ll_cancel);

        selectAllText = view.findViewById(R.id.tv_select_all);
        clearText = view.findViewById(R.id.tv_clear);
        cancelText = view.findViewById(R.id.btn_cancel);

        if (cardAdapter != null && cardAdapter.getCount() > 0) {
            LogUtils.d("进入无卡提示");
            producerTips.setVisibility(View.GONE);
        }else {
            manageButton.setVisibility(View.GONE);
        }

        cardGridView.setAdapter(cardAdapter);
        cardGridView.setOnItemLongClickListener(this);
        cardGridView.setOnItemClickListener(this);
        cancelText.setOnClickListener(this);
        view.findViewById(R.id.tv_delete).setOnClickListener(this);
        selectAllText.setOnClickListener(this);
        clearText.setOnClickListener(this);
        connectLayout.setOnClickListener(this);
        view.findViewById(R.id.tv_upload).setOnClickListener(this);
        manageButton.setOnClickListener(this);
        cancelManageButton.setOnClickListener(this);
    }

    /**
     * Binds the fragment to whatever reader ConnectManager now holds. reset comes before
     * setCardListener, so the listener is attached to a freshly reset reader. The call to
     * updateSelectMode then restores the timeout that matches the current mode.
     */
    public void initReader() {
        ConnectManager.getInstance().connect(getContext());
        cardReader = ConnectManager.getInstance().getCurrentReader();
        LogUtils.log(logTag, "Device" + cardReader);
        cardReader.reset();

        // readCardListener is set when the field is declared, so this branch only matters if the
        // field has been cleared.
        if (readCardListener == null)
            readCardListener = new CardEventListener();
        cardReader.setCardListener(readCardListener);

        //设置多选模式或单选模式
        updateSelectMode();
        LogUtils.i("---FragmentDiscovery added OnReadCardListener-----");
    }

    /**
     * Has the activity rebuild its device before initReader fetches the current reader, so a
     * changed connect type takes effect. saveConnectType calls this after every change.
     */
    public void restartReader() {
        if (mainActivity != null) {
            mainActivity.initDevice();
        }
        initReader();
    }

    /**
     * Fills cardItems from the cards that DeviceHub's manager stores, each with the same
     * background drawable. When the manager is null, the adapter is built over whatever cardItems
     * already holds, and the NFC device lookup only feeds the log. A null context returns early
     * and leaves cardAdapter null.
     */
    private void initAdapter(Context context) {
        if (context == null) {
            LogUtils.w("Fragment data initData() context is empty");
            return;
        }
        CardManager cardManager = DeviceHub.getManager();
        if (cardManager == null) {
            LogUtils.w("Fragment Data Card Manager == null");
            Device device = DeviceHub.find("NFC");
            if (device == null) {
                LogUtils.w("Fragment Data Device == null");
            } else {
                LogUtils.w("device toString=" + device.toString());
            }
            cardAdapter = new CardAdapter(cardItems, getContext(), this);
        } else {
            List<DeviceCard> cards = cardManager.getCards();
            for (DeviceCard card : cards) {
                CardAdapter.CardItem cardItem = new CardAdapter.CardItem(card, R.drawable.temp_background3);
                cardItems.add(cardItem);
            }
            cardAdapter = new CardAdapter(cardItems, getContext(), this);
        }
    }

    /**
     * Routes every click registered in initViews. tv_manage resets the select-all and clear pair
     * before entering manage mode. btn_cancel only clears the flags, hides the check boxes and
     * hides the upload bar, and leaves the other layouts that setManageMode controls as they are.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_upload: {
                onUploadClick();
                break;
            }
            case R.id.fragment_discover_ll_connect: {
                showConnectTypeDialog();
                break;
            }
            case R.id.tv_select_all:
                selectAll(true);
                break;
            case R.id.tv_clear:
                selectAll(false);
                break;
            case R.id.tv_manage:
                clearText.setVisibility(View.GONE);
                selectAllText.setVisibility(View.VISIBLE);
                setManageMode(true);
                break;
            case R.id.tv_cancel2:
                setManageMode(false);
                break;
            case R.id.btn_cancel:
                selectedFlags.clear();
                cardAdapter.setCheckMode(false);
                setSelectState(false);
                break;
            case R.id.tv_delete:
                deleteSelectedCards();
                break;
        }
    }

    private void onUploadClick() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(getContext());
        // Upload starts only when at least one flag is set. Otherwise a notice with a single
        // confirm button is shown.
        if (selectedFlags.contains(true)) {
            showUploadDialog();
        } else {
            normalDialog.setTitle(getResources().getString(R.string.tips))
                    .setMessage(getResources().getString(R.string.noSelectTips))
                    .setPositiveButton(getResources().getString(R.string.confirm), null)
                    .create().show();
            normalDialog.setNegativeButton(getResources().getString(R.string.cancel), null);
        }
    }

    /**
     * The upload dialog is created once and reused. On commit it closes, shows the round progress
     * dialog, and starts uploadCards with messageHandler, so the result dialog appears on the main
     * thread. uploadCards pairs cardAdapter.getCards() with selectedFlags by index, so that list
     * must line up with cardItems.
     */
    private void showUploadDialog() {
        if (uploadDialog == null) {
            uploadDialog = new UploadDialog(getContext(), R.style.MyDialogStyle, new UploadDialog.UploadCallback() {
                @Override
                public void onCommit(String url, String username) {
                    uploadDialog.dismiss();
                    if (uploadProgressDialog == null) {
                        uploadProgressDialog = new RoundProgressDialog(getContext(), R.style.MyDialogStyle);
                        uploadProgressDialog.show();
                        uploadProgressDialog.setTips(getString(R.string.upload_prossing));
                    } else {
                        uploadProgressDialog.show();
                    }
                    uploadCards(url, username, cardAdapter.getCards(), messageHandler);
                }

                @Override
                public void onCancel() {

                }
            });
            uploadDialog.show();
        } else {
            uploadDialog.show();
        }
    }

    /**
     * Shows or hides the upload bar and moves the reader timeout to the value for the new mode. It
     * returns the mode just set.
     */
    private boolean setSelectState(boolean isSelects) {
        isSelectMode = isSelects;
        if (isSelects) {
            uploadLayout.setVisibility(View.VISIBLE);
        } else {
            uploadLayout.setVisibility(View.GONE);
        }
        setCanReadCard(!isSelects);
        return isSelectMode;
    }

    /**
     * Switches the manage layout. Entering it rebuilds selectedFlags with one false entry per
     * card, for example three cards give [false, false, false], so flag indexes match grid
     * positions. Leaving it keeps the old flags.
     */
    void setManageMode (boolean isSelectedCards) {
        setSelectState(isSelectedCards);
        manageButton.setVisibility(isSelectedCards ? View.GONE : View.VISIBLE);
        selectAllLayout.setVisibility(isSelectedCards ? View.VISIBLE: View.GONE);
        connectLayout.setVisibility(isSelectedCards ? View.GONE : View.VISIBLE);
        cancelManageButton.setVisibility(isSelectedCards ? View.VISIBLE : View.GONE);

        cardAdapter.setCheckMode(isSelectedCards);
        if (isSelectMode()) {
            selectedFlags = new ArrayList<Boolean>();
            for (int i = 0; i < cardItems.size(); i++) {
                selectedFlags.add(false);
            }
        }
    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    /**
     * Applies the timeout for the current mode again after initReader has bound a reader.
     */
    public void updateSelectMode() {
        setCanReadCard(!isSelectMode());
    }

    /**
     * Sets every flag to the same value and then swaps the visible button between select-all and
     * clear. With no flags the loop does nothing but the buttons still swap.
     */
    private void selectAll(boolean b) {
        for (int i = 0; i < selectedFlags.size(); i++) {
            selectedFlags.set(i, b);
            cardAdapter.notifyDataSetChanged();
        }
        selectAllText.setVisibility(b ? View.GONE : View.VISIBLE);
        clearText.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows a notice when nothing is selected. Otherwise it opens the delete confirmation, which
     * is built once and reused, and its callback reads the fields at confirm time.
     */
    private void deleteSelectedCards() {
        Log.e(logTag, "进入到删除卡片操作");
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(getContext());
        if (!selectedFlags.contains(true)){
            normalDialog.setTitle(getResources().getString(R.string.tips))
                    .setMessage(getResources().getString(R.string.noSelectTips))
                    .setPositiveButton(getResources().getString(R.string.confirm), null)
                    .create().show();
        }else {
            if (deleteConfirmDialog == null) {
                deleteConfirmDialog = new CardDeleteDialog(getContext(), R.style.MyDialogStyle, new CardDeleteDialog.DeleteListener() {
                    @Override
                    public void onConfirm() {
                        deleteConfirmDialog.dismiss();
                        // The progress dialog cannot be cancelled, so the user cannot act on the
                        // list while the worker thread removes the cards.
                        if (!deleteProgressDialog.isShowing()) {
                            deleteProgressDialog.show();
                            deleteProgressDialog.setCanceledOnTouchOutside(false);
                            deleteProgressDialog.setCancelable(false);
                        }

                        // The rows and flags the grid draws are edited here, on the UI thread.
                        final ArrayList<String> cardId=new ArrayList<String>();
                        // Selected rows are marked null first and removed afterwards, so indexes
                        // stay stable during the scan. For example, items A, B, C with flags
                        // [true, false, true] give ids [A, C] and rows [null, B, null], then [B]
                        // with flags [false].
                        for (int j = 0; j < cardItems.size(); j++) {
                            if (selectedFlags.get(j)){
                                cardId.add(cardItems.get(j).getCardId());
                                cardItems.set(j, null);
                            }
                        }

                        // List.remove(Object) removes only the first matching null, so the loop
                        // repeats until none is left.
                        while (cardItems.contains(null)) {
                            cardItems.remove(null);
                        }
                        // The flags are rebuilt at the new length, so later index access stays
                        // within cardItems.
                        selectedFlags = new ArrayList<Boolean>();
                        for (int j = 0; j < cardItems.size(); j++) {
                            selectedFlags.add(false);
                        }
                        System.out.println("1长度为" + cardItems.size());
                        cardAdapter.notifyDataSetChanged();

                        //启动新的线程删除存储的卡片，防止UI线程卡顿
                        new Thread() {
                            @Override
                            public void run() {
                                for (int i = 0; i < cardId.size(); i++) {
                                    // Each id is looked up through the manager, which is
                                    // initialised with the fragment's context before removeCard.
                                    // The rows were already dropped from the grid, so this only
                                    // clears stored data.
                                    DeviceCard card = DeviceHub.getManager().findCard(cardId.get(i));
                                    CardManager cardManager = DeviceHub.getManager();
                                    cardManager.init(getContext());
                                    cardManager.removeCard(card);
                                }


                                // Back on the main thread, the dialog is dismissed and the grid
                                // redrawn. When no cards remain, manage mode ends and the
                                // empty-list tip shows again.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (deleteProgressDialog.isShowing()) {
                                            deleteProgressDialog.dismiss();
                                        }
                                        System.out.println("进入UI子线程");
                                        cardAdapter.notifyDataSetChanged();
                                        System.out.println("2长度为" + cardItems.size());
                                        Toast.makeText(getActivity(), getResources().getString(R.string.CardsDeleted), Toast.LENGTH_SHORT).show();
                                        if (cardItems.size() == 0) {
                                            cardAdapter.setCheckMode(false);
                                            producerTips.setVisibility(View.VISIBLE);
                                            setManageMode(false);
                                            manageButton.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        }.start();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                deleteConfirmDialog.show();
            } else {
                deleteConfirmDialog.show();
            }


        }
    }

    /**
     * Returns the live list, not a copy, so changes through it affect upload and delete.
     */
    public ArrayList<Boolean> getSelectedFlags() {
        return selectedFlags;
    }

    /**
     * Consumes every long press, so long presses trigger nothing.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }

    /**
     * In manage mode a tap flips the row's check box and the flag at the same position. Otherwise
     * it opens ChartActivity with the card id under KEY_CARD_ITEM_CLICK, the same key that
     * ReadProgressListener.onFinish uses.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isSelectMode()) {
            CheckBox checkBox = view.findViewById(R.id.card_checkbox);
            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
                selectedFlags.set(position, false);
            } else {
                checkBox.setChecked(true);
                selectedFlags.set(position, true);
            }
            cardAdapter.notifyDataSetChanged();
        } else {
            Intent intent = new Intent(getContext(), ChartActivity.class);
            intent.putExtra("KEY_CARD_ITEM_CLICK", cardAdapter.getCards().get(position).getCardId());
            getContext().startActivity(intent);
        }
    }


    /**
     * Posts to the main thread, so reader callbacks can call it from any thread.
     */
    protected void showToast(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                } else {
                    toast.setText(message);
                }
                toast.show();
            }
        });
    }

    /**
     * Runs the adapter's updateCard and then resetCard on the main thread, after a read has
     * changed the card's stored data.
     */
    private void refreshCard(final DeviceCard card) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cardAdapter.updateCard(card);
                cardAdapter.resetCard(card);
            }
        });

    }

    /**
     * Reads only cards that already list settings. Otherwise it shows a toast. openReader gets a
     * null password unless the card reports a read password. Any of the three exceptions from
     * openReader is printed and leaves activeCardReaderTask null, so load is skipped without a
     * message. load reports through readProgressListener.
     */
    public void readCard(DeviceCard card) {
        LogUtils.d("readCard");
        List<CardSetting> cardSettings = card.listSetting();
        if (cardSettings != null && cardSettings.size() != 0) {
            {
                String password = null;
                if (card.hasReadPassword()) {
                    password = "";
                }
                try {
                    activeCardReaderTask = null;
                    activeCardReaderTask = cardReader.openReader(card, password);
                } catch (SdkException e) {
                    e.printStackTrace();
                } catch (DeviceException e) {
                    e.printStackTrace();
                } catch (OperationException e) {
                    e.printStackTrace();
                }
                if (ObjectUtils.isNotNull(activeCardReaderTask) && ObjectUtils.isNotNull(cardSettings)) {
                    try {
                        logSettings(cardSettings);
                        System.out.println(cardReader.getClass());
                        activeCardReaderTask.load(cardSettings, readProgressListener);
                    } catch (OperationException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            showToast(getString(R.string.have_not_card_setting));
        }
    }

    /**
     * Writes each setting's name, creation date and getCode value to the debug log.
     */
    private void logSettings(List<CardSetting> settings) {
        for (CardSetting setting : settings) {
            LogUtils.d("Setting name=" + setting.getName());
            LogUtils.d("Create time=" + setting.getCreatedDate());
            LogUtils.d("Data length=" + setting.getCode());
        }
    }

    /**
     * Prints reader type and card properties to standard output. A null card prints nothing.
     */
    private void logCardInfo(DeviceCard card) {
        if (card != null) {
            System.out.println("有新的卡片从读卡器中读取。");
            System.out.println("读卡器：" + cardReader.getType());
            System.out.println("卡类型：" + card.getType());
            System.out.println("卡名称：" + card.getName());
            System.out.println("读密码：" + card.hasReadPassword());
            System.out.println("写密码：" + card.hasWritePassword());
            System.out.println("容量：" + card.getSize());
        }
    }

    /**
     * The root view is made focusable and takes focus so that its key listener gets the back key.
     * In manage mode back clears the flags and leaves manage mode, and returning true stops the
     * activity from also handling it. Outside manage mode false lets back work as usual.
     */
    private void setupBackKey() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && (isSelectMode())) {
                    selectedFlags.clear();
                    cardAdapter.setCheckMode(false);
                    setManageMode(false);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Handles card events from cardReader. A changed card and a card marked not applicable take
     * the same path: reset the reader, log the card, and read its settings. Timeout and unattach
     * are ignored. An exception shows a toast and resets the reader.
     */
    private class CardEventListener implements CardListener {
        @Override
        public void onAttached(CardChangeEvent event) {
            LogUtils.d("onCardAttached");
            LogUtils.d(event.getMessage());
        }

        @Override
        public void onChanged(CardChangeEvent event) {
            LogUtils.d("onCardChanged");
            DeviceCard card = event.getNewCard();
            cardReader.reset();
            logCardInfo(card);
            readCard(card);
        }

        @Override
        public void onNotApplicable(CardChangeEvent event) {
            LogUtils.d("onCardNotApplicable");
            DeviceCard card = event.getNewCard();
            cardReader.reset();
            logCardInfo(card);
            readCard(card);
        }

        @Override
        public void onTimeout(CardChangeEvent event) {
        }

        @Override
        public void onUnattached(CardChangeEvent event) {
        }

        @Override
        public void onException(CardChangeEvent event) {
            // showToast posts to the main thread itself. The outer post also moves
            // cardReader.reset onto that thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(getString(R.string.nonsupport_label_tips));
                    cardReader.reset();
                }
            });
        }

    }

    /**
     * Follows the settings transfer started by readCard and keeps cardReadDialog in step with it.
     */
    private class ReadProgressListener implements SettingTransferListener {
        /**
         * Consumes the first back press so the loading dialog cannot be closed by back. Other keys
         * and repeated back events return false.
         */
        private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        @Override
        public void onStart(SettingTransferEvent event) {
            System.out.println("开始读取数据了");
            // The dialog is made uncancellable before it shows, so neither an outside tap nor back
            // closes it during the transfer.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!cardReadDialog.isShowing()) {
                        cardReadDialog.setCanceledOnTouchOutside(false);
                        cardReadDialog.setOnKeyListener(keyListener);
                        cardReadDialog.setCancelable(false);
                        cardReadDialog.show();
                        System.out.println("读进度条显示了");
                    }
                }
            });
        }

        @Override
        public void onProgress(SettingTransferEvent event) {
            if (!event.hasError()) {
                // Percent is total divided by target times 100, with total cast to float first so
                // the division is not integer division. For example total 50 and target 200 give
                // 25.0. A target of 0 gives Infinity or NaN rather than an exception.
                System.out.println("读取温湿度数据进度（％）：" +
                        ",Target= " + event.getTargetAmount() +
                        ",Total= " + event.getTotalAmount() +
                        ",Percent= " + (float) event.getTotalAmount() / event.getTargetAmount() * 100);
            } else {
                System.out.println("读取温湿度数据发生异常错误：" + event.getErrorMessage());
            }
        }

        /**
         * Runs whether or not the transfer failed. It hides the tip, closes the dialog, opens the
         * chart for the card, refreshes the card's row and resets the reader for the next card.
         */
        @Override
        public void onFinish(SettingTransferEvent event) {
            Log.e(logTag, "进入到readFinish");
            if (!event.hasError()) {
                System.out.println("成功读取温湿度设置：" + event.getFileName());
            } else {
                System.out.println("读取温湿度设置失败：" + event.getErrorMessage());
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    producerTips.setVisibility(View.GONE);
                    if (cardReadDialog.isShowing()) {
                        cardReadDialog.dismiss();
                    }
                }
            });

            Intent intent = new Intent(getContext(), ChartActivity.class);
            intent.putExtra("KEY_CARD_ITEM_CLICK", event.getCard().getId());
            startActivity(intent);
            // 读卡之后刷新卡片数据
            refreshCard(event.getCard());
            cardReader.reset();
        }

        /**
         * A paused transfer closes the loading dialog and shows a toast. onResume shows the dialog
         * again under the same rules as onStart.
         */
        @Override
        public void onPause(SettingTransferEvent event) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cardReadDialog.isShowing()) {
                        cardReadDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), getString(R.string.read_pause), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onResume(SettingTransferEvent event) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!cardReadDialog.isShowing()) {
                        cardReadDialog.setCanceledOnTouchOutside(false);
                        cardReadDialog.setOnKeyListener(keyListener);
                        cardReadDialog.setCancelable(false);
                        cardReadDialog.show();
                    }
                }
            });
        }

        @Override
        public void onCancel(SettingTransferEvent event) {
        }

    }


    /**
     * Offers only the types this device supports, NFC first and then Wi-Fi, so the list can be
     * empty. Choosing NFC disconnects a current CardReader. Every choice is saved, which also
     * restarts the reader, and a Wi-Fi choice then starts a scan before the icon is updated.
     */
    private void showConnectTypeDialog() {
        supportedConnectTypes = new ArrayList<Integer>();
        if (DeviceInfo.isNfcAvailable(getActivity()))
            supportedConnectTypes.add(CurApplication.CONNECT_TYPE_NFC);
        if (DeviceInfo.hasWifi(getActivity()))
            supportedConnectTypes.add(CurApplication.CONNECT_TYPE_WIFI);
        //connection mode selection page
        ConnectTypeSelectDialog dialog = new ConnectTypeSelectDialog(
                getActivity(),
                R.style.MyDialogStyle,
                supportedConnectTypes);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnItemClickListener(new ConnectTypeSelectDialog.OnTypeSelectListener() {

            @Override
            public void onTypeSelected(int supportType) {
                connectType = supportType;
                if (supportType == CurApplication.CONNECT_TYPE_NFC && cardReader instanceof CardReader) {
                    ((CardReader) cardReader).disconnect();
                }
                isWifiScanRequested = true;
                saveConnectType();
                if (supportType == CurApplication.CONNECT_TYPE_WIFI)
                    scanWifi();
                updateConnectIcon();
            }


        });
        dialog.show();
    }

    /**
     * commit writes the type synchronously under key connectType in preferences file connectType,
     * so it is stored before the reader is rebuilt. connect and restartReader then apply the new
     * type.
     */
    private void saveConnectType() {
        SharedPreferences sp = getActivity().getSharedPreferences("connectType", Context.MODE_PRIVATE);
        sp.edit().putInt("connectType", connectType).commit();
        ConnectManager.getInstance().connect(getActivity());
        restartReader();
    }

    /**
     * Also copies visibility into MainActivity.isDebugMode. WifiScanHandler and
     * showWifiReconnectDialog act only while that flag is true, so Wi-Fi dialogs appear only while
     * this page is visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isUserVisible = isVisibleToUser;
        MainActivity.isDebugMode = isVisibleToUser;
        LogUtils.d("DiscoverFragment isVisibleToUser-->" + isVisibleToUser);
    }

    /**
     * Shows a scan progress dialog and starts the scan on a worker thread. The worker attaches the
     * reader, sets wifiScanListener, starts scanning, and registers readCardListener. Results come
     * back through onCardListUpdated to wifiHandler, which closes the dialog. A startScan
     * CardException is only printed.
     */
    private void scanWifi() {
        if (isUserVisible) {
            isWifiScanInProgress = true;
            scanProgressDialog = new ProgressDialog(getActivity());
            scanProgressDialog.setMessage(getString(R.string.scan_wifi));
            scanProgressDialog.setCanceledOnTouchOutside(false);
            scanProgressDialog.show();
            new Thread() {
                @Override
                public void run() {
                    Device device = ConnectManager.getInstance().getCurrentReader();
                    device.attach(getContext());
                    if (device instanceof CardReader) {
                        try {
                            ((CardReader) device).setListener(wifiScanListener);
                            ((CardReader) device).startScan();
                            device.setCardListener(readCardListener);
                        } catch (CardException e) {
                            e.printStackTrace();
                        }
                    }
                    super.run();
                }
            }.start();
        }
    }

    /**
     * Created with no Looper argument, so it runs on the looper of the thread that builds the
     * fragment. That lets scan results from the SDK reach the dialogs.
     */
    WifiScanHandler wifiHandler = new WifiScanHandler();

    /**
     * Turns scan results into UI. what 0 means no readers were found and what 1 carries a List of
     * CardId. The scan dialog is closed for every message, but the rest runs only while
     * MainActivity.isDebugMode is true.
     */
    private class WifiScanHandler extends Handler {

        CardReader wifiAdapterHolder;
        ConnectTypeDialog wifiListDialog;

        @Override
        public void handleMessage(final Message msg) {
            if (scanProgressDialog != null) {
                scanProgressDialog.dismiss();
            }
            if (MainActivity.isDebugMode) {
                if (msg.what == 0) {
                    Toast.makeText(getActivity(), getString(R.string.no_available_wifi), Toast.LENGTH_SHORT).show();
                }
                if (msg.what == 1) {
                    LogUtils.d("--handleMessage--->");
                    Device dv = ConnectManager.getInstance().getCurrentReader();
                    if (!(dv instanceof CardReader)) {
                        return;
                    }
                    wifiAdapterHolder = (CardReader) dv;
                    // A reader that already has a card and no pending scan request ignores further
                    // scan results.
                    if (wifiAdapterHolder.getCard() != null && !isWifiScanRequested) {
                        return;
                    }
                    // The cast matches what wifiScanListener.onCardListUpdated puts in msg.obj.
                    List<CardId> adapterList = (List<CardId>) msg.obj;
                    // While the list dialog is open it is refreshed in place. Otherwise a new one
                    // is created and gets a new click listener.
                    if (wifiListDialog != null && wifiListDialog.isShowing()) {
                        wifiListDialog.setItems(adapterList);
                    } else {
                        wifiListDialog = new ConnectTypeDialog(getActivity(), R.style.MyDialogStyle, adapterList);
                        wifiListDialog.show();
                        wifiListDialog.setOnItemClickListener(new ConnectTypeDialog.OnTypeSelectListener() {
                            @Override
                            public void onTypeSelected(CardId wifiAdapter) {
                                try {
                                    wifiAdapterHolder.openStatusReader(wifiAdapter);
                                    showWifiReconnectDialog();
                                } catch (CardException e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                    }
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Listens to the Wi-Fi reader. onCardListUpdated reports scan results to wifiHandler.
     * onCardDetected, onCardLost and onCardUpdated drive the connected, lost and cannot-connect
     * dialogs. UI work is posted with runOnUiThread.
     */
    private com.evvirio.iot.sdk.core.card.CardListener wifiScanListener = new com.evvirio.iot.sdk.core.card.CardListener() {
        @Override
        public void onCardListUpdated(List<CardId> adapters) {
            LogUtils.d("------onScanned------->" + adapters);
            // An empty list is sent as message 0. Otherwise message 1 carries the list itself, and
            // each entry's id is then logged.
            if (adapters.size() == 0) {
                wifiHandler.sendEmptyMessage(0);
            } else {
                Message msg = new Message();
                msg.obj = adapters;
                msg.what = 1;
                LogUtils.d("------Message------->" + msg);
                wifiHandler.sendMessage(msg);

                for (int i = 0; i < adapters.size(); i++) {
                    CardId wifiCard = adapters.get(i);
                    String wifiname = wifiCard.getId();
                    LogUtils.d("------->" + wifiname);
                }
            }
        }

        @Override
        public void onCardDetected(CardEvent event) {
            LogUtils.d("Wifi已成功连接！");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Device reader = ConnectManager.getInstance().getCurrentReader();
                    // A reader of type NFC is skipped, so leftover Wi-Fi events change nothing
                    // after a switch to NFC.
                    if (!reader.getType().equals("NFC")) {
                        connectTypeIcon.setEnabled(true);
                        if (wifiReconnectDialog != null) {
                            wifiReconnectDialog.dismiss();
                        }
                        if (disconnectDialog != null) {
                            disconnectDialog.dismiss();
                        }
                        // While MainActivity.isConnectLocked is set, the icon is still enabled and
                        // the dialogs closed, but no connected dialog or toast appears and
                        // isWifiScanInProgress keeps its value.
                        if (!MainActivity.isConnectLocked) {
                            showConnectedDialog();
                            isWifiScanInProgress = false;
                            showToast(getActivity().getString(R.string.wifi_connected));
                        }
                    }
                }
            });
        }

        @Override
        public void onCardLost(CardEvent event) {
            LogUtils.d("Wifi已断开连接！");
            // Nothing happens while MainActivity.isConnectLocked is set. Otherwise a disconnect
            // dialog offers to reconnect, which shows the reconnect dialog and calls reconnect, or
            // to cancel, which disconnects. The icon stays disabled until onCardDetected.
            if (!MainActivity.isConnectLocked) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Device reader = ConnectManager.getInstance().getCurrentReader();
                        if (!reader.getType().equals("NFC")) {
                            if (wifiReconnectDialog != null) {
                                wifiReconnectDialog.dismiss();
                            }
                            connectTypeIcon.setEnabled(false);
                            // Only one disconnect dialog is shown at a time, so repeated lost
                            // events do not stack dialogs.
                            if (disconnectDialog == null || !disconnectDialog.isShowing()) {
                                disconnectDialog = ConfirmDialogs.showConfirmDialog(getActivity(), getString(R.string.wifi_disconnected), getString(R.string.reader_reconnect),
                                        getActivity().getString(R.string.card_reader_conn_cancel), new ConfirmDialogs.DialogClickListener() {
                                            @Override
                                            public void onConfirm() {
                                                Device reader = ConnectManager.getInstance().getCurrentReader();
                                                if (reader instanceof CardReader) {
                                                    showWifiReconnectDialog();
                                                    ((CardReader) reader).reconnect();
                                                }
                                            }

                                            @Override
                                            public void onCancel() {
                                                Device reader = ConnectManager.getInstance().getCurrentReader();
                                                if (reader instanceof CardReader) {
                                                    ((CardReader) reader).disconnect();
                                                }
                                            }
                                        });
                            }
                        }
                    }
                });
                // The CARD_WIFI_DISCONNECT broadcast goes out for every lost event while unlocked,
                // whatever the reader type. The NFC check applies only to the dialog.
                Intent intent = new Intent();
                intent.setAction("CARD_WIFI_DISCONNECT");
                getActivity().sendBroadcast(intent);
            }
        }

        @Override
        public void onCardUpdated(CardEvent event) {
            LogUtils.d("Wifi无法连接，请检查后重试！");
            // Same dialog flow as onCardLost, with its own message and no broadcast.
            if (!MainActivity.isConnectLocked) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Device reader = ConnectManager.getInstance().getCurrentReader();
                        if (!reader.getType().equals("NFC")) {
                            if (wifiReconnectDialog != null) {
                                wifiReconnectDialog.dismiss();
                            }
                            connectTypeIcon.setEnabled(false);
                            if (disconnectDialog == null || !disconnectDialog.isShowing()) {

                                disconnectDialog = ConfirmDialogs.showConfirmDialog(getActivity(), getString(R.string.wifi_can_not_connect),
                                        getString(R.string.reader_reconnect),
                                        getActivity().getString(R.string.card_reader_conn_cancel), new ConfirmDialogs.DialogClickListener() {
                                            @Override
                                            public void onConfirm() {
                                                Device reader = ConnectManager.getInstance().getCurrentReader();
                                                if (reader instanceof CardReader) {
                                                    showWifiReconnectDialog();
                                                    ((CardReader) reader).reconnect();
                                                }
                                            }

                                            @Override
                                            public void onCancel() {
                                                Device reader = ConnectManager.getInstance().getCurrentReader();
                                                if (reader instanceof CardReader) {
                                                    ((CardReader) reader).disconnect();
                                                }
                                            }
                                        });
                            }
                        }
                    }
                });
            }

        }
    };

    /**
     * The dialog is built once. Its confirm disconnects the current CardReader. It shows only
     * while this page is visible and the connection is not locked.
     */
    private void showWifiReconnectDialog() {
        if (wifiReconnectDialog == null) {
            wifiReconnectDialog = new ReaderConnectDialog(getActivity(), R.style.MyDialogStyle,
                    new CheckBoxChangeListener.Callback() {

                        @Override
                        public void onConfirm() {
                            Device reader = ConnectManager.getInstance().getCurrentReader();
                            if (reader instanceof CardReader) {
                                ((CardReader) reader).disconnect();
                            }
                        }
                    });
        }

        wifiReconnectDialog.setCanceledOnTouchOutside(false);
        if (MainActivity.isDebugMode && !MainActivity.isConnectLocked) {
            wifiReconnectDialog.show();
        }
    }

    /**
     * Reuses one connected dialog. Clearing needReconnect stops the next onResume from running
     * initConnection again.
     */
    private void showConnectedDialog() {
        if (connectedDialog == null) {
            connectedDialog = new ConnectHintDialog(getActivity(), R.style.MyDialogStyle);
        }
        connectedDialog.show();
        connectedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        CurApplication.needReconnect = false;
    }

    /**
     * Written by the upload worker thread. It starts true and any failure for any card sets it
     * false.
     */
    private boolean isUploadSuccessful = false;
    /**
     * Runs on a new thread because call.execute blocks. Each selected card is sent as its own JSON
     * POST. A failure does not stop the loop, but the batch then reports what 2. For example, with
     * three cards selected and the second answering a non-zero result, all three are sent and the
     * failure dialog shows. Flags are read by index from selectedFlags, which must be at least as
     * long as listDatas.
     */
    public void uploadCards(final String url, final String username, final List<CardAdapter.CardItem> listDatas, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                isUploadSuccessful = true;
                //选中上传
                for (int i = 0; i < listDatas.size(); i++) {
                    if (selectedFlags.get(i)) {
                        // Only the first setting of each card is uploaded. A selected card
                        // without one has no record to send and counts as a failure.
                        if (listDatas.get(i).card.listSetting().isEmpty()) {
                            isUploadSuccessful = false;
                            continue;
                        }
                        CardSetting thSetting = listDatas.get(i).card.listSetting().get(0);
                        UploadData uploadData = new UploadData();
                        // buildRecordData and buildConfData return empty objects when the setting
                        // has no sensor data, and the request is still sent.
                        UploadData.RecordData recordData = buildRecordData(listDatas.get(i).card, thSetting);
                        UploadData.ConfData confData = buildConfData(listDatas.get(i).card, thSetting);
                        // Also stores the setting's start time in lastStartDate.
                        fillTemperatureData(thSetting, uploadData);

                        uploadData.setUsername(username);
                        uploadData.setConf(confData);
                        uploadData.setRecord(recordData);

                        Log.d("DDDD", uploadData.uploadDataDetail());

                        // Gson serialises the fields of uploadData into the body string.
                        Gson gson = new Gson();
                        String str = gson.toJson(uploadData);
                        Log.d("DDD", JSON_MEDIA_TYPE.toString());

                        try {
                            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, str);
                            Request request = new Request.Builder()
                                    .url(url)
                                    .post(body)
                                    .build();
                            Call call = httpClient.newCall(request);
                            Response response = call.execute();
                            // isSuccessful covers HTTP codes 200 to 299. The body must then parse
                            // as UploadResult with result 0, and any other result or a parse
                            // exception counts as a failure.
                            if (response.isSuccessful()) {
                                String aaa = response.body().string();
                                try {
                                    UploadResult uploadResult = new Gson().fromJson(aaa, UploadResult.class);
                                    if (uploadResult.getResult() != 0) {
                                        isUploadSuccessful = false;
                                    }
                                    LogUtils.d("-------上传返回的结果" + aaa);
                                } catch (Exception e) {
                                    isUploadSuccessful = false;
                                    e.printStackTrace();
                                }

                            } else {
                                isUploadSuccessful = false;
                                LogUtils.d("-------上传返回的结果2" + response.message());
                            }
                        } catch (IOException e) {
                            isUploadSuccessful = false;
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            isUploadSuccessful = false;
                            e.printStackTrace();
                        }
                    }
                }
                if (isUploadSuccessful) {
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        }).start();

    }

    /**
     * Sends both arrays when both exist, and only temperatures when the humidity array is null.
     * Nothing is set when the temperature array is null.
     */
    private void fillTemperatureData(CardSetting thSetting, UploadData data) {
        float[] tempValues = TemperatureUtils.getTemperatures(thSetting);
        float[] rhValues = TemperatureUtils.getHumidities(thSetting);
        lastStartDate = thSetting.getStartTime();
        if ((tempValues == null) || (rhValues == null)) {
            if (tempValues != null) {
                data.setTems(tempValues);
            }
        } else {
            data.setHums(rhValues);
            data.setTems(tempValues);
        }
    }

    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Fills the configuration part from the order JSON in the setting's tag and from the setting
     * itself, but only when the setting has sensor data. A local SimpleDateFormat is used because
     * that class is not thread-safe and this runs on the upload thread.
     */
    private UploadData.ConfData buildConfData(DeviceCard card, CardSetting thSetting) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        UploadData.ConfData confData = new UploadData.ConfData();
        if (thSetting != null && thSetting.getSensorData() != null) {
            ThSetting.Order order = ThSetting.Order.fromJson(thSetting.getTag());
            confData.setTag(card.getId());
            confData.setArticle(order.getProduceName());
            confData.setBarCode(order.getNumber());
            confData.setCompany(order.getCompanyName());
            confData.setConfigBy(order.getCreator());
            try {
                // The order time is parsed with the yyyy-MM-dd HH:mm pattern and sent in
                // Date.toString form. A ParseException leaves the delivery time unset.
                confData.setDeliveryTime(dateFormat.parse(order.getTime()).toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            confData.setEndDate(thSetting.getEndTime().toString());
            confData.setFrequency(thSetting.getSampleInterval());
            confData.setHumLowerLimit((int) thSetting.getHighAlarm());
            confData.setHumUpperLimit((int) thSetting.getLowAlarm());
            confData.setHumNeed(thSetting.getSensorType() != CardSetting.SettingType.TEMP);
            confData.setRemark(order.getRemark());
            confData.setShippingAddress(order.getSendAddr());
            confData.setStartDate(thSetting.getStartTime().toString());
            confData.setStartupDelay(thSetting.getCount());
            confData.setTemLowerLimit((int) thSetting.getHighLimit());
            confData.setTemUpperLimit((int) thSetting.getLowLimit());
            confData.setShipTo(order.getReceiptAddr());
        }
        return confData;
    }

    private Date lastStartDate;

    /**
     * Builds the record part only when the setting has sensor data. Otherwise the record is
     * returned empty.
     */
    private UploadData.RecordData buildRecordData(DeviceCard card, CardSetting thSetting) {
        UploadData.RecordData recordData = new UploadData.RecordData();
        if (thSetting != null && thSetting.getSensorData() != null) {
            ThSetting.Order order = ThSetting.Order.fromJson(thSetting.getTag());
            recordData.setArticle(order.getProduceName());
            recordData.setStartDate(thSetting.getStartTime().toString());
            recordData.setEndDate(thSetting.getEndTime().toString());
            recordData.setHumTime(calculateHumTime(thSetting));
            recordData.setTag(card.getId());
            int flag = getCardStatus(thSetting);
            // Maps getCardStatus to a string: not started 0 gives "1", running 1 gives "2", and
            // ended 2 gives "3".
            switch (flag) {
                case 0:
                    recordData.setStatus("1");
                    break;
                case 1:
                    recordData.setStatus("2");
                    break;
                case 2:
                    recordData.setStatus("3");
                    break;
            }
            // Uses the order's config id when present. Otherwise it builds one from the card id
            // and the setting's start time in milliseconds.
            recordData.setConfId(order.getConfigId() == null ? card.getId() + thSetting.getStartTime().getTime() : order.getConfigId());
            recordData.setType("NFC");
            recordData.setCumHumMax(TemperatureUtils.getCumHumMax(thSetting));
            recordData.setCumHumMin(TemperatureUtils.getCumHumMin(thSetting));
            recordData.setCumTemMax(TemperatureUtils.getCumTemMax(thSetting));
            recordData.setCumTemMin(TemperatureUtils.getCumTemMin(thSetting));
            recordData.setHumMax(TemperatureUtils.getMax(TemperatureUtils.getHumidities(thSetting)));
            recordData.setHumMin(TemperatureUtils.getMin(TemperatureUtils.getHumidities(thSetting)));
            recordData.setTemMax(TemperatureUtils.getMax(TemperatureUtils.getTemperatures(thSetting)));
            recordData.setTemMin(TemperatureUtils.getMin(TemperatureUtils.getTemperatures(thSetting)));
            // Fallback sent as the app version when the package manager cannot find this package.
            String versionName = "1.1";
            try{
                versionName = getContext().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }
            recordData.setApp(versionName);
            // Firmware fields are sent only when the card has firmware info.
            if (card.getFirmwareInfo() != null) {
                recordData.setFirmware(card.getFirmwareInfo().getVersion());
                recordData.setStcFirmwareVersion(card.getFirmwareInfo().getVendor());
                recordData.setTransmitVelocity(card.getFirmwareInfo().getHardwareRevision());
                recordData.setFlashCapacity(card.getFirmwareInfo().getBuild());
                recordData.setFrameCapacity(card.getFirmwareInfo().getMemorySize());
                recordData.setHardwareVersion(card.getFirmwareInfo().getSerial());
            }
            recordData.setDumpEnergy(card.getLastPower());
        }
        return recordData;
    }

    /**
     * Returns 0 when the setting or its file is missing or empty. Otherwise it multiplies the
     * sensor data size by the sample interval, so 120 samples with interval 5 give 600.
     */
    private int calculateHumTime(CardSetting thSettingAll) {
        if (thSettingAll == null || thSettingAll.getFile() == null || thSettingAll.getFile().length() <= 0)
            return 0;
        return thSettingAll.getSensorData().getSize() * thSettingAll.getSampleInterval();
    }

    /**
     * Returns 0 before the start time, 1 from start to just before the end, and 2 at or after the
     * end. For a start at 10:00 and an end at 12:00, 11:00 gives 1. A null start time leaves
     * clStartTime at its creation time, which is not earlier than clNow, so the end time decides
     * unless the clock moved between the two reads.
     */
    private int getCardStatus(CardSetting thSetting) {
        Calendar clNow = Calendar.getInstance();
        clNow.setTimeInMillis(System.currentTimeMillis());
        Calendar clStartTime = Calendar.getInstance();
        if (thSetting.getStartTime() != null) {
            clStartTime.setTime(thSetting.getStartTime());
        }
        Calendar clEndTime = Calendar.getInstance();
        clEndTime.setTime(thSetting.getEndTime());

        return clNow.getTimeInMillis() - clStartTime.getTimeInMillis() < 0 ?
                0 : (clNow.getTimeInMillis() - clEndTime.getTimeInMillis() < 0 ? 1 : 2);
    }

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");


    /**
     * One client shared by all uploads. The ten-minute connect and read timeouts mean a stalled
     * server can keep the worker thread and the progress dialog waiting that long for each phase.
     */
    OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.MINUTES).readTimeout(10, TimeUnit.MINUTES).build();
}
