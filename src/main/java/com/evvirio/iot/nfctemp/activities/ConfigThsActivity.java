/*
 * Collects a shipment order and temperature and humidity alarm settings from a form, checks them,
 * and writes them to an NFC tag. Text watchers mark bad fields while the user types. submit()
 * builds a ThSetting from the fields and checks lengths and required fields again. It then saves
 * the setting as JSON in a cache file, broadcasts the file path and shows the loading dialog.
 * While that dialog is showing, a card reported to CardCallback is written by writeCard through a
 * data transfer, and WriteCallback.onFinish shows the result dialog. The fields setting,
 * pendingWriter and nfcReader carry state between the form, the card callbacks and the dialogs.
 */
package com.evvirio.iot.nfctemp.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.activities.barcode.BarcodeScannerActivity;
import com.evvirio.iot.nfctemp.base.BaseNfcActivity;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.nfctemp.base.ToastHelper;
import com.evvirio.iot.nfctemp.dialog.CancelConfigDialog;
import com.evvirio.iot.nfctemp.dialog.ConfigSuccessDialog;
import com.evvirio.iot.nfctemp.dialog.LoadingDialog;
import com.evvirio.iot.nfctemp.dialog.ReConfigDialog;
import com.evvirio.iot.nfctemp.mode.ThSetting;
import com.evvirio.iot.nfctemp.utils.ConnectManager;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;
import com.evvirio.iot.nfctemp.utils.FileUtils;
import com.evvirio.iot.nfctemp.utils.LogUtils;
import com.evvirio.iot.sdk.command.CardChangeEvent;
import com.evvirio.iot.sdk.command.CardListener;
import com.evvirio.iot.sdk.command.CardTransferEvent;
import com.evvirio.iot.sdk.command.CardTransferListener;
import com.evvirio.iot.sdk.command.DataTransfer;
import com.evvirio.iot.sdk.command.Device;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.DeviceException;
import com.evvirio.iot.sdk.command.DeviceStatus;
import com.evvirio.iot.sdk.command.DeviceStatusListener;
import com.evvirio.iot.sdk.command.OperationException;
import com.evvirio.iot.sdk.command.SdkException;
import com.evvirio.iot.sdk.command.UnsupportedCardException;
import com.evvirio.iot.sdk.core.nfc.NfcDevice;
import com.evvirio.iot.sdk.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * The activity is its own click listener for the back bar, the scan button, the current-time
 * button and the make-card view; onClick tells them apart by view id.
 */
public class ConfigThsActivity extends BaseNfcActivity implements View.OnClickListener {
    private EditText minTempEdit;

    private EditText maxHumidityEdit, minHumidityEdit;

    private EditText remarkEdit;

    private TextView makeCardView;

    private EditText samplingTimesEdit;

    private Button currentTimeButton;

    private CheckBox stopBtnCheck;

    private CheckBox stopTimerCheck, stopReadCheck;

    private CheckBox humidityCheck, stopRegularCheck;

    private ConfigSuccessDialog resultDialog;

    private ToastHelper toaster;

    ReConfigDialog passwordDialog;

    CancelConfigDialog hintDialog;

    LoadingDialog progressDialog;

    /**
     * Reader taken from ConnectManager in initDevice. Outside Wi-Fi mode, onNewIntent casts it to
     * NfcDevice, so in that mode it has to be an NfcDevice.
     */
    Device nfcReader;

    /**
     * Set by submit() from the current form. handleCard builds it only if it is still null when a
     * card arrives, so a card never waits for a submit before it can be written.
     */
    ThSetting setting;
    private RelativeLayout toolBarBack;
    private LinearLayout humidityLayout;
    private LinearLayout highSetLayout;

    private TextView titleView;
    private TextView samplingTimesLabel;
    private TextView minuteLabel;
    private EditText waybillNbEdit;
    private EditText waybillTimeEdit;
    private EditText companyNameEdit;
    private EditText serviceIdEdit;
    private EditText userIdEdit;
    private EditText produceNameEdit;
    private EditText waybillCreatorEdit;
    private EditText sendAddrEdit;
    private EditText receiptAddrEdit;
    private EditText delayTimeEdit;
    private EditText intervalSampEdit;
    private EditText maxTempEdit;

    /**
     * Registered on the reader in initDevice; it receives card arrivals and sends writable cards
     * to handleCard.
     */
    private CardListener cardListener = new CardCallback();

    /**
     * Passed to every transfer that writeCard starts; its onFinish drives the success or failure
     * dialog.
     */
    private CardTransferListener writeListener = new WriteCallback();

    protected DataTransfer currentWriter = null;

    private DeviceStatusListener eventListener = new DeviceEventListener();

    /**
     * Transfer opened by writeCard for the latest card. It is null when opening failed, and
     * onDestroy stops it if present.
     */
    DataTransfer pendingWriter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews has to run before initData and bindListeners, because both use the view fields
        // it assigns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_parameter);
        initViews();
        // fillFields runs here, before bindListeners adds the watchers and checkbox listeners.
        // Values loaded from an existing setting are therefore not checked as they are filled in,
        // and fillFields has to set the sampling field and humidity layout state itself.
        initData();
        initDevice();
        bindListeners();
        // The toaster is created after the other setup steps, so none of them may show a toast
        // through it.
        toaster = new ToastHelper(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        System.out.println("----------------onNewIntent(Intent intent)-----------------");
        if (getConnectType() == CurApplication.CONNECT_TYPE_WIFI) {
            showMessage(getString(R.string.wifiModeAttachLabel));
        } else {
            ((NfcDevice) nfcReader).handleIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Resets the reader and stops any transfer still open, so a tag write does not outlive the
        // screen.
        super.onDestroy();
        nfcReader.reset();
        if (pendingWriter != null) {
            pendingWriter.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("getConnectType()" + getConnectType());
    }

    /**
     * Connects first, then reads the current reader from the same manager, and resets it so state
     * left from an earlier screen is cleared before the card listener is attached.
     */
    private void initDevice() {
        ConnectManager.getInstance().connect(this);
        nfcReader = ConnectManager.getInstance().getCurrentReader();
        nfcReader.reset();
        // The field initializer already sets the listener; this check only recreates it if it has
        // been set to null.
        if (ObjectUtils.isNull(cardListener)) {
            cardListener = new CardCallback();
        }
        nfcReader.setCardListener(cardListener);
        LogUtils.log("-----------mDevice inited------------");
    }

    /**
     * Looks up every view and creates the four dialogs once. They are reused for the life of the
     * activity, and the loading dialog is told the connect type.
     */
    private void initViews() {
        toolBarBack = findViewById(R.id.tool_bar_ll_back);
        highSetLayout = findViewById(R.id.ll_high_set);
        humidityLayout = findViewById(R.id.ll_humidity);
        titleView = findViewById(R.id.tool_bar_tv_title);
        waybillNbEdit = findViewById(R.id.etWaybillNB);
        waybillTimeEdit = findViewById(R.id.etWaybillTime);
        currentTimeButton = findViewById(R.id.btn_curt_time);
        companyNameEdit = findViewById(R.id.et_company_name);
        serviceIdEdit = findViewById(R.id.et_service_id);
        userIdEdit = findViewById(R.id.et_user_id);
        produceNameEdit = findViewById(R.id.et_produce_name);
        waybillCreatorEdit = findViewById(R.id.etWaybill_creator);
        sendAddrEdit = findViewById(R.id.etSend_addr);
        receiptAddrEdit = findViewById(R.id.etReceipt_addr);
        delayTimeEdit = findViewById(R.id.etDelay_time);
        minuteLabel = findViewById(R.id.tv_minute);
        intervalSampEdit = findViewById(R.id.etIntercal_samp);
        maxTempEdit = findViewById(R.id.etMax_temp);
        minTempEdit = findViewById(R.id.etMin_temp);
        maxHumidityEdit = findViewById(R.id.etMax_humidity);
        minHumidityEdit = findViewById(R.id.etMin_humidity);
        remarkEdit = findViewById(R.id.et_remark);
        makeCardView = findViewById(R.id.tvMake_card);
        makeCardView.setOnClickListener(this);
        toolBarBack.setOnClickListener(this);
        samplingTimesEdit = findViewById(R.id.etSamplingTimes);
        samplingTimesLabel = findViewById(R.id.tv_sampling_times);
        stopBtnCheck = findViewById(R.id.cbStopBtn);
        stopReadCheck = findViewById(R.id.cbStopRead);
        humidityCheck = findViewById(R.id.cbHumidity);
        stopTimerCheck = findViewById(R.id.cbStopTimer);
        stopRegularCheck = findViewById(R.id.cb_stop_regular);
        progressDialog = new LoadingDialog(this, R.style.CustomDialog, getConnectType());
        resultDialog = new ConfigSuccessDialog(this);
        passwordDialog = new ReConfigDialog(this);
        hintDialog = new CancelConfigDialog(this, R.style.MyDialogStyle);
        Button btnScanBarCode = findViewById(R.id.btnScanBarCode);
        btnScanBarCode.setOnClickListener(this);
        // Pre-fills the shipment time with the current time as soon as the views exist.
        fillCurrentTime();
    }

    /**
     * Reads every field into a new ThSetting. Empty number fields become 0 through readInt and
     * readFloat. The range checks only put an error on the field and never stop the build;
     * submit() and validateInputs find those errors later through getError().
     */
    private ThSetting buildSetting() {
        String wayBillNB = readText(waybillNbEdit);
        String wayBillTime = readText(waybillTimeEdit);
        String companyName = readText(companyNameEdit);
        String serviceId = readText(serviceIdEdit);
        String userId = readText(userIdEdit);
        String produceName = readText(produceNameEdit);
        String wayBillCreator = readText(waybillCreatorEdit);
        String sendAddr = readText(sendAddrEdit);
        String receiptAddr = readText(receiptAddrEdit);
        String remark = readText(remarkEdit);
        Integer delayTime = readInt(delayTimeEdit);
        // A value above 9999 puts an error on the delay field, but the value is still stored in
        // the setting.
        if(delayTime > 9999){
            delayTimeEdit.setError(getResources().getString(R.string.MaxIntervalSamp));
        }
        Integer intervalSamp = readInt(intervalSampEdit);
        if(intervalSamp > 9999){
            intervalSampEdit.setError(getResources().getString(R.string.MaxIntervalSamp));
        }
        Float maxTemp = readFloat(maxTempEdit);
        // The bounds are -20 and 60. For example, 70 gets MaxTempValues and -25 gets
        // MaxMinTempValues.
        if(maxTemp > 60){
            maxTempEdit.setError(getResources().getString(R.string.MaxTempValues));
        } else if(maxTemp < -20){
            maxTempEdit.setError(getResources().getString(R.string.MaxMinTempValues));
        }
        Float minTemp = readFloat(minTempEdit);
        if(minTemp > 60){
            minTempEdit.setError(getResources().getString(R.string.MinTempValues));
        } else if(minTemp < -20){
            minTempEdit.setError(getResources().getString(R.string.MinMinTempValues));
        }
        // Because minTemp and maxTemp are Float, the message shows decimals: min 10 and max 5 add
        // "10.0>5.0" to the error on the max field.
        if(maxTemp < minTemp){
            maxTempEdit.setError(getResources().getString(R.string.MinTempBigMaxTemp)+minTemp + ">" + maxTemp);
        }
        Integer maxHumidity = readInt(maxHumidityEdit);
        // Humidity is only checked against 100 here; negative values are left to the humidity
        // watchers, which use 0 as the lower bound.
        if(maxHumidity > 100){
            maxHumidityEdit.setError(getResources().getString(R.string.MaxHumidityValues));
        }
        Integer minHumidity = readInt(minHumidityEdit);
        if(minHumidity > 100){
            minHumidityEdit.setError(getResources().getString(R.string.MaxHumidityValues));
        }
        // When max humidity is below min humidity, the error goes on the min field and not on the
        // max field.
        if(maxHumidity < minHumidity){
            minHumidityEdit.setError(getResources().getString(R.string.MinBigMaxHumidity));
        }

        // Without a regular stop the tag samples up to its most, 500000 times.
        Integer samplingTime = stopRegularCheck.isChecked() ? readInt(samplingTimesEdit) : 500000;
        // The cap matters only when a regular stop is checked, since the default is exactly
        // 500000. A typed 600000 gets an error but is still stored.
        if(samplingTime > 500000){
            samplingTimesEdit.setError(getResources().getString(R.string.MaxSamplingTimeError));
        }

        // Boot by button and boot delay are set to true on every build; the other flags follow the
        // check boxes.
        ThSetting thSetting = new ThSetting();
        // A new random UUID goes into the Order on every call, so each submit gives the order a
        // fresh id even when the fields are unchanged.
        ThSetting.Order order = new ThSetting.Order(wayBillNB, wayBillTime, companyName,
                serviceId, userId, produceName, wayBillCreator, sendAddr, receiptAddr, remark, UUID.randomUUID().toString());
        thSetting.setOrder(order);
        thSetting.setDelayTime(delayTime);
        thSetting.setIntervalSamp(intervalSamp);
        thSetting.setMaxTemp(maxTemp);
        thSetting.setMinTemp(minTemp);
        thSetting.setMaxHumidity(maxHumidity);
        thSetting.setMinHumidity(minHumidity);
        thSetting.setSamplingTime(samplingTime);
        thSetting.setBootBtn(true);
        thSetting.setBootDelay(true);
        thSetting.setStopBtn(stopBtnCheck.isChecked());
        thSetting.setStopRead(stopReadCheck.isChecked());
        thSetting.setCbStopRegulay(stopRegularCheck.isChecked());
        thSetting.setCbHumidity(humidityCheck.isChecked());
        return thSetting;
    }

    /**
     * Returns the field text as it is, so an empty field gives an empty string and never null.
     */
    String readText(EditText editText) {
        String txt = editText.getText().toString();
        if (txt == null || txt.equals("")) {
            txt = "";
        }
        return txt;
    }

    /**
     * Empty text returns 0 and sets no error, so required fields rely on validateInputs for
     * emptiness. Text that Integer.valueOf rejects, such as "12.5", "abc" or "99999999999", which
     * overflows int, sets FormatError on the field and returns 0. That error later blocks
     * validateInputs.
     */
    int readInt(EditText editText) {
        int result = 0;
        String txt = editText.getText().toString();
        if (txt == null || txt.equals("")) {
            return result;
        }
        try {
            result = Integer.valueOf(txt);
        } catch (NumberFormatException e) {
            editText.setError(getResources().getString(R.string.FormatError));
        }
        return result;
    }

    /**
     * Same contract as readInt, parsed with Float.valueOf. "-3.5" gives -3.5, and unparsable text
     * gives 0 with a FormatError on the field.
     */
    float readFloat(EditText editText) {
        float result = 0.0f;
        String txt = editText.getText().toString();
        if (txt == null|| txt.equals("") ) {
            return result;
        }
        try {
            result = Float.valueOf(txt);
        } catch (NumberFormatException e) {
            editText.setError(getResources().getString(R.string.FormatError));
        }
        return result;
    }

    private void initData() {
        titleView.setText(getResources().getString(R.string.configParameter));
        // When the starting intent carries a ThSetting under KEY_THSETTING, the form opens with
        // its values for editing; otherwise the fields keep their layout defaults.
        ThSetting thSetting = (ThSetting) getIntent().getSerializableExtra("KEY_THSETTING");
        if (thSetting != null) {
            fillFields(thSetting);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tool_bar_ll_back:
                finish();
                break;
            case R.id.btnScanBarCode:
                startScan();
                break;
            case R.id.btn_curt_time:
                fillCurrentTime();
                break;

            case R.id.tvMake_card:
                // The make-card view is the only path into submit() from the form.
                submit();
                break;
        }
    }

    /**
     * Runs buildSetting first so its range and format errors are already on the fields before the
     * checks below read them. Each check that fails shows the same toast, and nothing is saved or
     * written.
     */
    void submit() {
        setting = buildSetting();
        // The shipment number is the only field that gets its own error text here; it also names
        // the cache file.
        if (waybillNbEdit.getText().length() > 20) {
            waybillNbEdit.setError(getResources().getString(R.string.waybillNBTips));
            toaster.show(getResources().getString(R.string.configErrorToast));
        } else if (waybillTimeEdit.getText().length() > 20 || companyNameEdit.getText().length() > 20 ||
                serviceIdEdit.getText().length() > 40 || userIdEdit.getText().length() > 10 ||
                produceNameEdit.getText().length() > 20 || waybillCreatorEdit.getText().length() > 10 ||
                receiptAddrEdit.getText().length() > 30 || sendAddrEdit.getText().length() > 30 ||
                remarkEdit.getText().length() > 30) {
            toaster.show(getResources().getString(R.string.configErrorToast));
        } else if (!validateInputs()) {
            toaster.show(getResources().getString(R.string.configErrorToast));
        } else if (validateInputs()) {
            // At this point the field is non-empty, and readInt in buildSetting left no format
            // error on it, so valueOf parses the text. A 0 gets the minimum error and nothing is
            // written.
            if (Integer.valueOf(intervalSampEdit.getText().toString()) < 1) {
                intervalSampEdit.setError(getResources().getString(R.string.MinIntervalSamp));
            } else {
                // Only input that passes every check is saved and broadcast. That also shows the
                // loading dialog, which handleCard waits for.
                saveAndBroadcast();
            }
        }
    }

    /**
     * Lists the required fields. The first pass marks each empty one; the second pass finds the
     * first field in list order that carries any error, including range errors from the watchers
     * or buildSetting, focuses it and returns false. For example, if the service id is empty and
     * max temp is out of range, both are marked and focus goes to the service id. Company,
     * product, addresses, creator, time and remark are not required.
     */
    boolean validateInputs() {
        List<InputValidator> inputObjects = new ArrayList<>();
        inputObjects.add(InputValidator.of(serviceIdEdit));
        inputObjects.add(InputValidator.of(userIdEdit));
        inputObjects.add(InputValidator.of(waybillNbEdit));
        inputObjects.add(InputValidator.of(delayTimeEdit));
        // The sampling count is only required with a regular stop. Otherwise its earlier error is
        // cleared so that a disabled field cannot block the check.
        if (stopRegularCheck.isChecked()) {
            inputObjects.add(InputValidator.of(samplingTimesEdit));
        } else {
            samplingTimesEdit.setError(null);
        }
        inputObjects.add(InputValidator.of(intervalSampEdit));
        inputObjects.add(InputValidator.of(maxTempEdit));
        inputObjects.add(InputValidator.of(minTempEdit));
        inputObjects.add(InputValidator.of(maxHumidityEdit));
        inputObjects.add(InputValidator.of(minHumidityEdit));

        int amount = inputObjects.size();
        for (int i = 0; i < amount; ++i) {
            InputValidator inputObject = inputObjects.get(i);
            if (inputObject.isEmpty()) {
                inputObject.showEmptyError();
            }
        }

        for (int i = 0; i < amount; ++i) {
            InputValidator inputObject = inputObjects.get(i);
            if (inputObject.hasError()) {
                inputObject.focus();
                return false;
            }
        }

        return true;
    }

    /**
     * Wraps one EditText. Its error state is the field's own error, so errors set by watchers, by
     * readInt or by buildSetting all count.
     */
    static class InputValidator {
        final EditText editText;

        static InputValidator of(EditText editText) {
            return new InputValidator(editText);
        }

        public InputValidator(EditText editText) {
            this.editText = editText;
        }

        void focus() {
            // Makes the field focusable before asking for focus, so that the request can take
            // effect.
            editText.setFocusable(true);
            editText.requestFocus();
        }

        boolean hasError() {
            return editText.getError() != null;
        }

        boolean isEmpty() {
            // TextUtils.isEmpty is true for null or zero-length text; text made only of spaces is
            // not empty.
            return TextUtils.isEmpty(editText.getText());
        }

        void showEmptyError() {
            // Reads the message through the field's own resources, because this static nested
            // class has no activity reference.
            editText.setError(editText.getResources().getString(R.string.noNullTips));
        }
    }

    /**
     * Attaches the watchers. The shipment number, service id and user id also flag empty text. The
     * other text fields only flag length. The number fields get range watchers. The regular-stop
     * and humidity boxes toggle the related views.
     */
    private void bindListeners() {
        currentTimeButton.setOnClickListener(this);
        waybillNbEdit.addTextChangedListener(new WaybillNbWatcher(waybillNbEdit));
        // The trailing 1 is the tag argument of LimitedLengthWatcher.
        waybillTimeEdit.addTextChangedListener(new LimitedLengthWatcher(20, waybillTimeEdit, 1));
        companyNameEdit.addTextChangedListener(new LimitedLengthWatcher(20, companyNameEdit, 1));
        serviceIdEdit.addTextChangedListener(new MaxLengthWatcher(serviceIdEdit, 40));
        userIdEdit.addTextChangedListener(new MaxLengthWatcher(userIdEdit, 10));
        produceNameEdit.addTextChangedListener(new LimitedLengthWatcher(20, produceNameEdit, 1));
        remarkEdit.addTextChangedListener(new LimitedLengthWatcher(30, remarkEdit, 1));
        waybillCreatorEdit.addTextChangedListener(new LimitedLengthWatcher(10, waybillCreatorEdit, 1));
        sendAddrEdit.addTextChangedListener(new LimitedLengthWatcher(30, sendAddrEdit, 1));
        receiptAddrEdit.addTextChangedListener(new LimitedLengthWatcher(30, receiptAddrEdit, 1));

        // The interval watcher is given the sampling-count field as well.
        intervalSampEdit.addTextChangedListener(new SamplingIntervalWatcher(intervalSampEdit, samplingTimesEdit));
        delayTimeEdit.addTextChangedListener(new DelayTimeWatcher(delayTimeEdit));
        maxHumidityEdit.addTextChangedListener(new MaxHumidityWatcher(maxHumidityEdit));
        minHumidityEdit.addTextChangedListener(new MinHumidityWatcher(minHumidityEdit));
        maxTempEdit.addTextChangedListener(new MaxTempWatcher(maxTempEdit));
        minTempEdit.addTextChangedListener(new MinTempWatcher(minTempEdit));
        stopRegularCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the regular stop off greys the label, disables and empties the count
                // field and clears its error. The field has no watcher of its own, so an old error
                // would otherwise stay.
                if (!isChecked) {
                    samplingTimesLabel.setTextColor(getResources().getColor(R.color.tips));
                    samplingTimesEdit.setEnabled(false);
                    samplingTimesEdit.setText("");
                    samplingTimesEdit.setError(null);
                } else {
                    // Turning it on enables the field and empties it, so the count has to be
                    // entered again before validateInputs will pass.
                    samplingTimesLabel.setTextColor(getResources().getColor(R.color.defualt_text));
                    samplingTimesEdit.setEnabled(true);
                    samplingTimesEdit.setText("");
                }
            }
        });

        humidityCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    // Hiding the humidity block does not clear its fields, and buildSetting still
                    // reads them.
                    humidityLayout.setVisibility(View.GONE);
                } else {
                    humidityLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Formats the time as year-month-day, two spaces, then hour:minute. Calendar.MONTH counts from
     * zero, hence the +1. Only the minute is padded: minute 5 becomes ":05", while hour 9 and day
     * 3 stay "9" and "3".
     */
    private void fillCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        int curYear = calendar.get(Calendar.YEAR);
        int curMonth = calendar.get(Calendar.MONTH) + 1;
        int curDay = calendar.get(Calendar.DATE);
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        int curMoment = calendar.get(Calendar.MINUTE);
        String moment = String.valueOf(curMoment);
        if (moment.length() == 1) {
            waybillTimeEdit.setText(curYear + "-" + curMonth + "-" + curDay +
                    "  " + curHour + ":0" + curMoment);
            // Puts the cursor after the inserted time.
            waybillTimeEdit.setSelection(waybillTimeEdit.getText().length());
        } else {
            waybillTimeEdit.setText(curYear + "-" + curMonth + "-" + curDay +
                    "  " + curHour + ":" + curMoment);
            waybillTimeEdit.setSelection(waybillTimeEdit.getText().length());
        }
    }

    private void saveAndBroadcast() {
        // The reader timeout is set before the write is armed.
        nfcReader.setTimeout(22);
        // The cache file is written from the setting that submit() just built.
        File cacheFile = saveSettingToCache(setting);
        if (cacheFile != null) {
            // The broadcast carries only the path of the cache file, not the setting itself.
            Intent intent = new Intent("com.evvirio.iot.nfctemp.action");
            intent.putExtra("KEY_CACHE_SETTING", cacheFile.getPath());
            sendBroadcast(intent);
            // Showing the loading dialog is what lets handleCard write the next card, so a failed
            // save never arms a write.
            progressDialog.show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The file sits under a fixed folder in the app cache and is named by the shipment number, so
     * submitting the same number again reuses that file. validateInputs requires the number, which
     * keeps the name non-empty. Any IOException is printed and turned into a null return.
     */
    public File saveSettingToCache(ThSetting thSetting) {
        File cacheFile = null;
        try {
            // 创建缓存文件夹
            File cacheDir;
            cacheDir = FileUtils.getOrCreateDir(FileUtils.getCacheDir(this), "/NFCTempHumidity");
            // 创建缓存文件
            cacheFile = FileUtils.getOrCreateFile(cacheDir, thSetting.getOrder().getNumber());
            // 写入缓存文件
            FileUtils.writeFile(cacheFile, thSetting.toJson().getBytes(FileUtils.CHARSET),
                    false);
        } catch (IOException e) {
            e.printStackTrace();
            cacheFile = null;
        }
        return cacheFile;
    }

    private void startScan() {
        // When the camera permission is already held, the scanner starts at once with request code
        // 1. Otherwise it is started from onRequestPermissionsResult if the user grants the
        // permission.
        if (DeviceInfo.hasOrRequestPermission(this, Manifest.permission.CAMERA, CurApplication.PERMISSION_REQUEST_CODE)) {
            Intent newIntent = new Intent(this, BarcodeScannerActivity.class);
            startActivityForResult(newIntent, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers an empty result array
        if (grantResults != null && grantResults.length > 0) {
            // Only the first result is checked, since only the camera permission is requested with
            // this code.
            if (requestCode == CurApplication.PERMISSION_REQUEST_CODE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent newIntent = new Intent(this, BarcodeScannerActivity.class);
                startActivityForResult(newIntent, 1);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches both scanner launches.
        if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
            String extra = data.getStringExtra("KEY_BARCODE_SCAN_RESULT");
            if (extra != null) {
                // Setting the text runs WaybillNbWatcher, so a scanned code longer than 20
                // characters is flagged at once.
                waybillNbEdit.setText(extra);
                waybillNbEdit.setSelection(extra.length());
            }
        }
    }

    /**
     * Copies a saved setting into the form. Order fields are set only when the setting has an
     * order; the check boxes and number fields are always set.
     */
    protected void fillFields(ThSetting thSetting) {
        // 填充数据到界面元素中...
        ThSetting.Order order = thSetting.getOrder();
        if (order != null) {
            waybillNbEdit.setText(order.getNumber());
            waybillTimeEdit.setText(order.getTime());
            companyNameEdit.setText(order.getCompanyName());
            serviceIdEdit.setText(order.getServiceId());
            userIdEdit.setText(order.getUserId());
            produceNameEdit.setText(order.getProduceName());
            waybillCreatorEdit.setText(order.getCreator());
            sendAddrEdit.setText(order.getSendAddr());
            receiptAddrEdit.setText(order.getReceiptAddr());
            remarkEdit.setText(order.getRemark());
        }
        stopReadCheck.setChecked(thSetting.isStopRead());
        stopRegularCheck.setChecked(thSetting.isCbStopRegulay());
        humidityCheck.setChecked(thSetting.isCbHumidity());
        stopBtnCheck.setChecked(thSetting.isStopBtn());
        // The humidity block is shown or hidden here by hand, because the humidity check listener
        // is not yet attached when this runs from onCreate.
        humidityLayout.setVisibility(thSetting.isCbHumidity() ? View.VISIBLE : View.GONE);

        // The delay field and its minute label get the normal text colour before the loaded value
        // is shown.
        delayTimeEdit.setTextColor(getResources().getColor(R.color.defualt_text));
        minuteLabel.setTextColor(getResources().getColor(R.color.defualt_text));
        delayTimeEdit.setText(String.valueOf(thSetting.getDelayTime()));
        intervalSampEdit.setText(String.valueOf(thSetting.getInterrvalSamp()));

        // Mirrors the regular-stop listener by hand: without a regular stop the count field is
        // emptied and disabled and the label is greyed; with one, the saved count is shown.
        if (!stopRegularCheck.isChecked()) {
            samplingTimesEdit.setText("");
            samplingTimesEdit.setEnabled(false);
            samplingTimesLabel.setTextColor(getResources().getColor(R.color.tips));
        } else {
            samplingTimesEdit.setText(String.valueOf(thSetting.getSamplingTime()));
        }
        maxTempEdit.setText(String.valueOf(thSetting.getMaxTemp()));
        minTempEdit.setText(String.valueOf(thSetting.getMinTemp()));

        maxHumidityEdit.setText(String.valueOf(thSetting.getMaxHumidity()));
        minHumidityEdit.setText(String.valueOf(thSetting.getMinHumidity()));

    }

    /**
     * Prints the reader type and the card's type, name, password flags and size for a non-null
     * card; a null card prints nothing.
     */
    private void logCardInfo(DeviceCard card) {
        if (ObjectUtils.isNotNull(card)) {
            System.out.println("有新的卡片从读卡器中读取。" );
            System.out.println("读卡器：" + nfcReader.getType());
            System.out.println("卡类型：" + card.getType());
            System.out.println("卡名称：" + card.getName() );
            System.out.println("读密码：" + card.hasReadPassword() );
            System.out.println("写密码：" + card.hasWritePassword() );
            System.out.println("容量：" + card.getSize() );
        }
    }

    /**
     * Opens a transfer for the card and starts writing the setting through writeListener. Each SDK
     * exception on opening is printed and leaves pendingWriter null.
     */
    private void writeCard(DeviceCard card, ThSetting thSetting) {
        final String compose = null;
        String password = card.hasWritePassword() ? compose : null;
        // A transfer that cannot be opened leaves no writer of an earlier card to start.
        pendingWriter = null;
        try {
            pendingWriter = nfcReader.openDataTransfer(card, password);
        } catch (SdkException e) {
            e.printStackTrace();
        } catch (DeviceException e) {
            e.printStackTrace();
        } catch (OperationException e) {
            e.printStackTrace();
        }

        if (ObjectUtils.isNotNull(pendingWriter)) {
            // The name and passwords are set on the card before toCardSetting, so the card setting
            // it builds carries them.
            card.setName("欢乐夏日婚纱纪念");
            card.setReadPassword("");
            card.setWritePassword(password);
            try {
                pendingWriter.start(thSetting.toCardSetting(card), writeListener);
            } catch (UnsupportedCardException e) {
                // The toast is posted to the UI thread, as Android requires for toasts, and the
                // reader is reset there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.nonsupport_label_tips), Toast.LENGTH_SHORT).show();
                        nfcReader.reset();
                    }
                });
                e.printStackTrace();
            } catch (OperationException e) {
                e.printStackTrace();
            }
        } else {
            // The failure dialog offers to try again.
            onReaderEvent(new DeviceStatus());
        }
    }

    /**
     * Dismisses the loading dialog, then on the UI thread shows success or failure. Dismissing
     * success resets the reader and clears the reminded flag, so the next card that already holds
     * settings asks again. Dismissing failure resets the reader and calls submit() again, which
     * rebuilds the setting and re-arms the write if the input still passes.
     */
    void onReaderEvent(final DeviceStatus event) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.isSucceed()) {
                    resultDialog.setDialogOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resultDialog.dismissDialog();
                            nfcReader.reset();
                            passwordDialog.setReminded(false);
                        }
                    });
                    resultDialog.showSuccess();
                } else {
                    resultDialog.setDialogOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resultDialog.dismissDialog();
                            nfcReader.reset();
                            submit();
                        }
                    });
                    resultDialog.showFailure();
                }
            }
        });
    }

    /**
     * Checks the minimum temperature while the user types, against the bounds -20 to 60 inclusive
     * and against the max temperature field.
     */
    class MinTempWatcher implements TextWatcher {
        private int lowerLimit = -20;
        private int upperLimit = 60;
        final EditText editText;

        public MinTempWatcher(EditText edit) {
            editText = edit;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                double value = Double.parseDouble(s.toString()) / 1;
                int temp = (int) value;
                final String newValue = String.valueOf(temp);
                if (newValue.length() != s.length()) {
                    editText.setText(newValue);
                    editText.setSelection(newValue.length());
                }
            } catch (NumberFormatException e) {

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is flagged as required and the range checks are skipped.
            if (s.length() == 0) {
                editText.setError(getResources().getString(R.string.noNullTips));
                return;
            }
            double minTemperature;
            try {
                minTemperature = Double.parseDouble(s.toString());
                if (minTemperature > upperLimit) {
                    editText.setError(getResources().getString(R.string.cannotBig)
                            + " " + upperLimit);
                    editText.setTextColor(getResources().getColor(R.color.red));
                } else if (minTemperature < lowerLimit) {
                    editText.setError(getResources().getString(R.string.cannotSmall)
                            + " " + lowerLimit);
                    editText.setTextColor(getResources().getColor(R.color.red));
                } else {
                    // A value in range resets the colour of both temperature fields.
                    editText.setTextColor(getResources().getColor(R.color.defualt_text));
                    maxTempEdit.setTextColor(getResources()
                            .getColor(R.color.defualt_text));
                }
            } catch (NumberFormatException e) {
                // Unparsable text returns before the cross-check, which needs a number.
                editText.setError(getResources().getString(R.string.FormatError));
                editText.setTextColor(getResources().getColor(R.color.red));
                return;
            }
            try {
                double maxTemperature = Double.parseDouble(maxTempEdit
                        .getText().toString());
                // The cross-check runs even after a range error and may replace that message with
                // the min-greater-than-max one.
                if (minTemperature > maxTemperature) {
                    editText.setError(getResources().getString(R.string.MinBigMaxHumidity));
                    editText.setTextColor(getResources().getColor(R.color.red));
                } else {
                    // When the max field is in range and not below this value, any error on it
                    // came from the crossing and is cleared. For example, with min 10 and max 5
                    // the min field gets the crossing error; once min is changed to 3, the error
                    // on max is removed.
                    if ((maxTemperature <= upperLimit
                            && maxTemperature >= lowerLimit)
                            && minTemperature <= maxTemperature) {
                        if (maxTempEdit.getError() != null) {
                            maxTempEdit.setError(null);
                            editText.setTextColor(getResources().getColor(R.color.defualt_text));
                        }
                    }
                }
            } catch (NumberFormatException e) {

            }
        }
    }

    /**
     * Mirror of MinTempWatcher for the maximum temperature, with the same -20 to 60 bounds and the
     * same decimal cutting; it cross-checks against the min field.
     */
    class MaxTempWatcher implements TextWatcher {
        private int lowerLimit = -20;
        private int upperLimit = 60;
        final EditText editText;

        public MaxTempWatcher(EditText edit) {
            editText = edit;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                double value = Double.parseDouble(s.toString()) / 1;
                int temp = (int) value;
                final String newValue = String.valueOf(temp);
                if (newValue.length() != s.length()) {
                    editText.setText(newValue);
                    editText.setSelection(newValue.length());
                }
            } catch (NumberFormatException e) {

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                editText.setError(getResources().getString(R.string.noNullTips));
                return;
            }
            double maxTemperature;
            try {
                // For example, 65 gets the "cannot be bigger" error with 60, and -30 gets the
                // "cannot be smaller" error with -20.
                maxTemperature = Double.parseDouble(s.toString());
                if (maxTemperature > upperLimit) {
                    editText.setError(getResources().getString(R.string.cannotBig)
                            + " " + upperLimit);
                    editText.setTextColor(getResources().getColor(R.color.red));
                } else if (maxTemperature < lowerLimit) {
                    editText.setError(getResources().getString(R.string.cannotSmall)
                            + " " + lowerLimit);
                    editText.setTextColor(getResources().getColor(R.color.red));
                } else {
                    editText.setTextColor(getResources().getColor(R.color.defualt_text));
                    minTempEdit.setTextColor(getResources()
                            .getColor(R.color.defualt_text));
                }
            } catch (NumberFormatException e) {
                editText.setError(getResources().getString(R.string.FormatError));
                editText.setTextColor(getResources().getColor(R.color.red));
                return;
            }
            try {
                double minTemperature = Double.parseDouble(minTempEdit
                        .getText().toString());
                // A min above this max puts the crossing error on this field.
                if (minTemperature > maxTemperature) {
                    editText.setError(getResources().getString(R.string.MinBigMaxHumidity));
                    editText.setTextColor(getResources().getColor(R.color.red));
                } else {
                    // A valid min that is not above this max clears any error on the min field.
                    if ((minTemperature <= upperLimit
                            && minTemperature >= lowerLimit)
                            && minTemperature <= maxTemperature) {
                        if (minTempEdit.getError() != null) {
                            minTempEdit.setError(null);
                        }
                    }
                }
            } catch (NumberFormatException e) {

            }

        }

    }

    /**
     * Checks the minimum humidity between 0 and 100 inclusive and against the max humidity field,
     * in the same way as the temperature watchers.
     */
    class MinHumidityWatcher implements TextWatcher {
        private int lowerLimit = 0;
        private int upperLimit = 100;
        final EditText editText;

        public MinHumidityWatcher(EditText edit) {
            editText = edit;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                double value = Double.parseDouble(s.toString()) / 1;
                int temp = (int) value;
                final String newValue = String.valueOf(temp);
                if (newValue.length() != s.length()) {
                    editText.setText(newValue);
                    editText.setSelection(newValue.length());
                }
            } catch (NumberFormatException e) {

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                editText.setError(getResources().getString(R.string.noNullTips));
                return;
            }
            double minHumidity;
            try {
                minHumidity = Double.parseDouble(s.toString());
                if (minHumidity > upperLimit) {
                    editText.setError(getResources().getString(R.string.cannotBig)
                            + " " + upperLimit);
                    editText.setTextColor(getResources().getColor(R.color.red));
                } else if (minHumidity < lowerLimit) {
                    editText.setError(getResources().getString(R.string.cannotSmall)
                            + " " + lowerLimit);
                    editText.setTextColor(getResources().getColor(R.color.red));
                } else {
                    editText.setTextColor(getResources().getColor(R.color.defualt_text));
                    maxHumidityEdit.setTextColor(getResources()
                            .getColor(R.color.defualt_text));
                }
            } catch (NumberFormatException e) {
                editText.setTextColor(getResources().getColor(R.color.red));
                editText.setError(getResources().getString(R.string.FormatError));
                return;
            }
            try {
                double maxHumidity = Double.parseDouble(maxHumidityEdit
                        .getText().toString());
                // A min of 80 against a max of 50 puts the crossing error on this field.
                if (minHumidity > maxHumidity) {
                    editText.setError(getResources().getString(R.string.MinBigMaxHumidity));
                    editText.setTextColor(getResources().getColor(R.color.red));
                } else {
                    // A max in range that is at least this min clears the max field's error.
                    if ((maxHumidity <= upperLimit
                            && maxHumidity >= lowerLimit)
                            && minHumidity <= maxHumidity) {
                        if (maxHumidityEdit.getError() != null) {
                            maxHumidityEdit.setError(null);
                        }
                    }
                }
            } catch (NumberFormatException e) {

            }
        }

    }

    /**
     * Checks the maximum humidity between 0 and 100 inclusive and clears the min field's error
     * once the pair is valid again.
     */
    class MaxHumidityWatcher implements TextWatcher {
        private int lowerLimit = 0;
        private int upperLimit = 100;
        final EditText editText;

        public MaxHumidityWatcher(EditText edit) {
            editText = edit;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                double value = Double.parseDouble(s.toString()) / 1;
                int temp = (int) value;
                final String newValue = String.valueOf(temp);
                if (newValue.length() != s.length()) {
                    editText.setText(newValue);
                    editText.setSelection(newValue.length());
                }
            } catch (NumberFormatException e) {

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                editText.setError(getResources().getString(R.string.noNullTips));
                return;
            }
            double maxHumidity;
            try {
                // 120 gets the "cannot be bigger" error with 100, and -5 gets the "cannot be
                // smaller" error with 0.
                maxHumidity = Double.parseDouble(s.toString());
                if (maxHumidity > upperLimit) {
                    editText.setError(getResources().getString(R.string.cannotBig)
                            + " " + upperLimit);
                    editText.setTextColor(getResources().getColor(R.color.red));
                } else if (maxHumidity < lowerLimit) {
                    editText.setError(getResources().getString(R.string.cannotSmall)
                            + " " + lowerLimit);
                    editText.setTextColor(getResources().getColor(R.color.red));
                } else {
                    editText.setTextColor(getResources().getColor(R.color.defualt_text));
                    minHumidityEdit.setTextColor(getResources()
                            .getColor(R.color.defualt_text));
                }
            } catch (NumberFormatException e) {
                editText.setError(getResources().getString(R.string.FormatError));
                return;
            }
            try {
                double minHumidity = Double.parseDouble(minHumidityEdit
                        .getText().toString());
                // A min of 80 against a max of 50 puts the crossing error on this field.
                if (minHumidity > maxHumidity) {
                    editText.setError(getResources().getString(R.string.MinBigMaxHumidity));
                    editText.setTextColor(getResources().getColor(R.color.red));
                } else {
                    // A min in range that is not above this max clears any error on the min field.
                    if ((minHumidity <= upperLimit
                            && minHumidity >= lowerLimit)
                            && minHumidity <= maxHumidity) {
                        if (minHumidityEdit.getError() != null) {
                            minHumidityEdit.setError(null);
                        }
                    }
                }
            } catch (NumberFormatException e) {

            }
        }


    }

    /**
     * Checks the delay between 0 and 9999 inclusive. Empty or unparsable text sets no error here;
     * emptiness is caught by validateInputs.
     */
    class DelayTimeWatcher implements TextWatcher {
        private int lowerLimit = 0;
        private int upperLimit = 9999;
        final EditText editText;

        public DelayTimeWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                double value = Double.parseDouble(s.toString()) / 1;
                int temp = (int) value;
                final String newValue = String.valueOf(temp);
                if (newValue.length() != s.length()) {
                    editText.setText(newValue);
                    editText.setSelection(newValue.length());
                }
            } catch (NumberFormatException e) {

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A limit of -1 turns the range check off. With the limits 0 and 9999 set above, this
            // never returns early.
            if (lowerLimit == -1 || upperLimit == -1) {
                return;
            }
            try {
                double value = Double.parseDouble(s.toString());
                // 12000 gets the "cannot be bigger" error with 9999. A value in range resets the
                // colour but leaves any earlier error in place.
                if (value > upperLimit) {
                    editText.setError(getResources().getString(R.string.cannotBig)
                            + " " + upperLimit);
                    editText.setTextColor(getResources().getColor(R.color.red));
                } else if (value < lowerLimit) {
                    editText.setError(getResources().getString(R.string.cannotSmall)
                            + " " + lowerLimit);
                    editText.setTextColor(getResources().getColor(R.color.red));
                } else {
                    editText.setTextColor(getResources().getColor(R.color.defualt_text));
                }
            } catch (NumberFormatException e) {

            }

        }

    }

    /**
     * Checks the sampling interval between 1 and 255 inclusive, which is tighter than the 9999
     * that buildSetting checks. The error includes the current value as parsed: 300 shows "300.0".
     */
    class SamplingIntervalWatcher implements TextWatcher {
        private int minValue = 1;
        private int maxValue = 255;
        private final EditText editText;
        private EditText samplingTimesEdit;

        public SamplingIntervalWatcher(EditText editText, EditText samplingTimesEdit) {
            this.editText = editText;
            this.samplingTimesEdit = samplingTimesEdit;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                double value = Double.parseDouble(s.toString()) / 1;
                int temp = (int) value;
                final String newValue = String.valueOf(temp);
                if (newValue.length() != s.length()) {
                    editText.setText(newValue);
                    editText.setSelection(newValue.length());
                }
            } catch (NumberFormatException e) {

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text gets the required error but keeps the normal colour.
            if (s != null && s.length() != 0) {
                try {
                    double value = Double.parseDouble(s.toString());
                    if (value > maxValue) {
                        editText.setError(getResources().getString(R.string.cannotBig)
                                + " " + maxValue + ". " + getResources().getString(R.string.currentValues) + value);
                        editText.setTextColor(getResources().getColor(R.color.red));
                    } else if (value < minValue) {
                        editText.setError(getResources().getString(R.string.cannotSmall)
                                + " " + minValue + ". " + getResources().getString(R.string.currentValues) + value);
                        editText.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        editText.setTextColor(getResources().getColor(R.color.defualt_text));
                    }
                } catch (NumberFormatException e) {

                }
            } else {
                editText.setError(getResources().getString(R.string.noNullTips));
                editText.setTextColor(getResources().getColor(R.color.defualt_text));
                return;
            }
        }

    }

    /**
     * Flags text longer than the limit with its current length; for the user id, 12 characters
     * against the limit of 10 shows 12. Empty text gets the required error, and anything else
     * clears the error.
     */
    class MaxLengthWatcher implements TextWatcher {
        private EditText editText;
        private int maxLength;

        public MaxLengthWatcher(EditText editText, int len) {
            this.editText = editText;
            this.maxLength = len;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int len = s.length();
            if (len > maxLength) {
                editText.setError(getResources().getString(R.string.noUp)
                        + " " + maxLength
                        + " " + getResources().getString(R.string.charNb)
                        + " " + getResources().getString(R.string.currentValues) + len + "个");
                editText.setTextColor(getResources().getColor(R.color.red));
            } else if (s.length() == 0) {
                editText.setError(getResources().getString(R.string.noNullTips));
            } else {
                editText.setError(null);
                editText.setTextColor(getResources().getColor(R.color.defualt_text));
            }
        }
    }

    /**
     * Same rule as MaxLengthWatcher with a fixed limit of 20, but empty text is also shown in red.
     */
    class WaybillNbWatcher implements TextWatcher {
        private int maxLength = 20;
        private EditText editText;

        public WaybillNbWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int len = s.length();
            if (len > maxLength) {
                editText.setError(getResources().getString(R.string.noUp)
                        + " " + maxLength
                        + " " + getResources().getString(R.string.charNb)
                        + " " + getResources().getString(R.string.currentValues) + len + "个");
                editText.setTextColor(getResources().getColor(R.color.red));
            } else if (s.length() == 0) {
                editText.setError(getResources().getString(R.string.noNullTips));
                editText.setTextColor(getResources().getColor(R.color.red));
            } else {
                editText.setError(null);
                editText.setTextColor(getResources().getColor(R.color.defualt_text));
            }
        }
    }

    /**
     * Length-only check for optional text fields; empty text is allowed. onTextChanged and
     * afterTextChanged both measure the field.
     */
    class LimitedLengthWatcher implements TextWatcher {
        private int maxLength = 0;
        private EditText editText;
        private long tag;

        public LimitedLengthWatcher(int maxLength, EditText editText, long tag) {
            this.maxLength = maxLength;
            this.editText = editText;
            this.tag = tag;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // afterTextChanged runs after onTextChanged for the same edit, so an over-long field
            // ends with this cannotBig message and not the noUp one set there.
            if (editText.length() > maxLength) {
                editText.setError(getResources().getString(R.string.cannotBig) + " " + maxLength + " " + getResources().getString(R.string.charNb));
                editText.setTextColor(getResources().getColor(R.color.red));
            } else {
                editText.setTextColor(getResources().getColor(R.color.defualt_text));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Over the limit, the error is set and the cursor moved to the end; within it, the
            // error is cleared, so shortening the text removes the mark.
            int len = editText.length();
            if (len > maxLength) {
                editText.setError(getResources().getString(R.string.noUp) + " " + maxLength + " " + getResources().getString(R.string.charNb));
                editText.setSelection(s.length());
                editText.setTextColor(getResources().getColor(R.color.red));
            } else {
                editText.setError(null);
            }
        }
    }

    /**
     * Every reader callback resets the reader. Only onEvent also shows the result dialog, through
     * onReaderEvent.
     */
    private class DeviceEventListener implements DeviceStatusListener {

        @Override
        public void onEvent(DeviceStatus event) {
            onReaderEvent(event);
            nfcReader.reset();
        }

        @Override
        public void onResult(DeviceStatus event) {
            nfcReader.reset();
        }

        @Override
        public void onPower(DeviceStatus event) {
            nfcReader.reset();
        }

        @Override
        public void onBoot(DeviceStatus event) {
            nfcReader.reset();
        }
    }

    private class WriteCallback implements CardTransferListener {

        @Override
        public void onStart(CardTransferEvent event) {
            LogUtils.log("onWriteStart");
        }

        @Override
        public void onProgress(CardTransferEvent event) {
            LogUtils.log("onWriteProgress");
        }

        /**
         * The result dialog shows the failure or the success the write reported, and the reader is
         * reset afterwards on the UI thread.
         */
        @Override
        public void onFinish(CardTransferEvent event) {
            // The log line gives the written file name on success or the error message on failure.
            if (!event.hasError())
                System.out.println("成功写入温湿度设置：" + event.getFileName() );
            else
                System.out.println("写入温湿度设置失败：" + event.getErrorMessage());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dialogs are only touched on the UI thread. The loading dialog is closed
                    // first, so the result dialog is not shown behind it.
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    try {
                        // The event's own error flag chooses between the failure and success
                        // dialog.
                        if (event.hasError()) {
                            resultDialog.showFailure();
                        } else {
                            resultDialog.showSuccess();
                        }
                        // Dismissing the result clears the reminded flag, so the next card that
                        // already holds settings asks for confirmation again.
                        resultDialog.setDialogOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resultDialog.dismissDialog();
                                passwordDialog.setReminded(false);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The reader is reset after the result is shown, whatever the outcome.
                    nfcReader.reset();
                }
            });
        }

        @Override
        public void onPause(CardTransferEvent event) {
            LogUtils.log("onWritePause");
        }

        @Override
        public void onResume(CardTransferEvent event) {
            LogUtils.log("onWriteResume");
        }

        @Override
        public void onCancel(CardTransferEvent event) {
            LogUtils.log("onWriteCancel");
        }
    }

    private class CardCallback implements CardListener {
        @Override
        public void onAttached(CardChangeEvent event) {
            LogUtils.log("onCardAttached");
            LogUtils.log(event.getMessage());
        }

        /**
         * Decides what to do with a new card. Type 2 while humidity is checked stops with a hint
         * dialog. A type other than 4 that is above the SDK's last known type only gets a toast.
         * Any other card goes to handleCard.
         */
        @Override
        public void onChanged(CardChangeEvent event) {
            DeviceCard newCard = event.getNewCard();
            logCardInfo(newCard);
            // In this case the loading dialog is dismissed. Since handleCard writes only while it
            // is showing, nothing is written to this card until the user submits again.
            if(newCard.getType() == 2 && humidityCheck.isChecked() == true){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(hintDialog == null){
                            hintDialog = new CancelConfigDialog(getApplicationContext(),R.style.MyDialogStyle);
                            hintDialog.show();
                            progressDialog.dismiss();
                            hintDialog.setOnCancelClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hintDialog.dismiss();
                                }
                            });
                        }else{
                            hintDialog.show();
                            progressDialog.dismiss();
                            hintDialog.setOnCancelClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hintDialog.dismiss();
                                }
                            });
                        }
                    }
                });
            }else if(newCard.getType() != 4 && newCard.getType() > newCard.getSdkLastType()){
                System.out.println(" newCard.getType() = " + newCard.getType());
                System.out.println(" newCard.getSdkLastType() = " + newCard.getSdkLastType());
                // No write is started for this card; only the toast is shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toaster.show(getResources()
                                .getString(R.string.upAppTips));
                    }
                });
            }else{
                LogUtils.log("onCardChanged ready to write");
                handleCard(newCard);
            }

        }

        @Override
        public void onNotApplicable(CardChangeEvent event) {
            LogUtils.log("onCardNotApplicable");
            handleCard(event.getNewCard());
        }

        /**
         * Writes only while the loading dialog is showing, which means after a successful
         * saveAndBroadcast and before a result closes it. A card with no existing settings, or one
         * the user has already agreed to overwrite, is written at once. Otherwise the overwrite
         * dialog asks first.
         */
        private void handleCard(final DeviceCard card) {
            if (progressDialog.isShowing()) {
                if (setting == null) {
                    setting = buildSetting();
                }
                passwordDialog.setCard(card);
                if (!passwordDialog.hasSettings() || passwordDialog.isReminded()) {
                    writeCard(card, setting);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            passwordDialog.showDialog();
                            passwordDialog.setOnCancelClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Cancel leaves the reminded flag false, so the next card asks
                                    // again; the loading dialog stays open.
                                    passwordDialog.setReminded(false);
                                    passwordDialog.dismissDialog();
                                }
                            });
                            passwordDialog.setOnCoverClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Choosing to overwrite marks the choice. submit() then
                                    // rebuilds the setting from the current fields, re-saves it
                                    // and re-shows the loading dialog, and the card is written
                                    // with the new setting.
                                    passwordDialog.setReminded(true);
                                    passwordDialog.dismissDialog();
                                    submit();
                                    writeCard(card, setting);
                                }
                            });
                        }
                    });
                }
            }
        }

        @Override
        public void onTimeout(CardChangeEvent event) {
            LogUtils.log("onCardTimeout");
        }

        @Override
        public void onUnattached(CardChangeEvent event) {
            LogUtils.log("onCardUnattached");
        }

        /**
         * A card error shows the unsupported-label toast and resets the reader on the UI thread.
         */
        @Override
        public void onException(CardChangeEvent event) {
            LogUtils.log("onCardException");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getString(R.string.nonsupport_label_tips), Toast.LENGTH_SHORT).show();
                    nfcReader.reset();
                }
            });

        }
    }
}
