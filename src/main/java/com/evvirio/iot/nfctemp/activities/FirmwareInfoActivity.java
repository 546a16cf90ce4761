/*
 * Shows the firmware details and battery voltage of a card: first the card passed in the intent,
 * then each card the reader reports. initReader registers a CardListener on the current reader.
 * When a new card arrives, its details are posted to the UI thread and a status reader is started,
 * whose callbacks update the voltage field. NFC tag intents that reach onNewIntent are forwarded
 * to the reader unless the app is in Wi-Fi mode. Every status callback resets the shared reader,
 * and onDestroy resets it and stops any status reader.
 */
package com.evvirio.iot.nfctemp.activities;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.BaseNfcActivity;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.nfctemp.utils.ConnectManager;
import com.evvirio.iot.nfctemp.utils.LogUtils;
import com.evvirio.iot.sdk.command.CardChangeEvent;
import com.evvirio.iot.sdk.command.CardListener;
import com.evvirio.iot.sdk.command.Device;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.sdk.command.DeviceStatus;
import com.evvirio.iot.sdk.command.DeviceStatusListener;
import com.evvirio.iot.sdk.command.DeviceException;
import com.evvirio.iot.sdk.command.FirmwareInfo;
import com.evvirio.iot.sdk.command.OperationException;
import com.evvirio.iot.sdk.command.UnsupportedCardException;
import com.evvirio.iot.sdk.command.StatusReader;
import com.evvirio.iot.sdk.core.nfc.NfcDevice;

public class FirmwareInfoActivity extends BaseNfcActivity implements
		View.OnClickListener {
	private TextView titleView;
	private LinearLayout electricityLayout;
	private View electricityDivider;
	private RelativeLayout backLayout;
	private EditText capacityInput;
	private EditText hardwareInput;
	private EditText versionInput;
	private EditText electricityInput;
	private EditText firmwareInfoInput;
	private EditText velocityInput;

	/**
	 * Set in initReader and used from both the UI thread and the card callbacks. cardOperation
	 * holds the most recently opened status reader so that onDestroy can stop it.
	 */
	Device reader;
	StatusReader cardOperation;
	String cardKey;

	private CardListener cardListener = new CardCallback();
	DeviceStatusListener operationListener=new OperationListener();


	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_firmware_info);
		findViews();
		setupToolbar();
		// reader is non-null only after initReader, and onNewIntent, onDestroy and the card
		// callbacks all call it.
		initReader();
		DeviceCard card=loadCardFromIntent();
		if(card!=null){
			showFirmwareInfo(card);
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		System.out.println("----------------onNewIntent(Intent intent)-----------------");
		// Only tech-discovered NFC intents are handled. In Wi-Fi mode a message is shown instead;
		// in any other mode the cast requires the current reader to be an NfcDevice.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			if (getConnectType() == CurApplication.CONNECT_TYPE_WIFI) {
				showMessage(getString(R.string.wifiModeAttachLabel));
			} else {
				((NfcDevice) reader).handleIntent(intent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets reader without a null check, which relies on initReader having run in onCreate.
		reader.reset();

		if (cardOperation != null) {
			cardOperation.stop();
		}
	}

	private void setupToolbar() {
		backLayout.setOnClickListener(this);
		titleView.setText(getResources().getString(R.string.FirmwareInfoTips));
	}


	private void findViews() {
		backLayout = findViewById(R.id.tool_bar_ll_back);
		electricityLayout= findViewById(R.id.ll_electricity);
		electricityDivider = findViewById(R.id.view_electricity);
		titleView = findViewById(R.id.tool_bar_tv_title);
		firmwareInfoInput = findViewById(R.id.et_firmware_Info);
		capacityInput = findViewById(R.id.et_capacity);
		velocityInput= findViewById(R.id.etTransmit_velocity);
		hardwareInput = findViewById(R.id.et_hardware_name);
		versionInput = findViewById(R.id.et_stcFirmware_version);
		electricityInput = findViewById(R.id.et_Electricity);
	}

	private DeviceCard loadCardFromIntent() {
		Bundle bundle = this.getIntent().getExtras();
		DeviceCard card=null;
		if (bundle != null) {
			cardKey = bundle.getString("KEY_CARD_ITEM_CLICK");

			card = DeviceHub.getManager().findCard(cardKey);
			if (card == null) {
				LogUtils.warn("传过来的Card不存在");
			}
		}
		return card;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tool_bar_ll_back:
			finish();
			break;

		default:
			break;
		}

	}



	public void initReader() {
		ConnectManager.getInstance().connect(this);
		reader = ConnectManager.getInstance().getCurrentReader();
		reader.reset();
		reader.setTimeout(4100);

		// The field initialiser already sets cardListener, so this branch only takes effect if the
		// field is null.
		if (cardListener == null) {
			cardListener = new CardCallback();
		}
		reader.setCardListener(cardListener);
		LogUtils.debug("---FragmentDiscovery added OnReadCardListener-----");

	}

	/**
	 * Fills the fields directly from the card's FirmwareInfo. A vendor value of exactly "1.0"
	 * hides the electricity row and its divider; any other value shows them. A last power of −1
	 * shows the power-exception text; any other value is shown with a "V" suffix, e.g. 3.1 →
	 * "3.1V".
	 */
	protected void showFirmwareInfo(DeviceCard card) {
		FirmwareInfo info = card.getFirmwareInfo();
		firmwareInfoInput.setText(info.getVersion() + "");
		capacityInput.setText(info.getBuild() + "KB");
		velocityInput.setText(info.getHardwareRevision()+"kpbs");
		hardwareInput.setText(info.getSerial() + "");
		versionInput.setText(info.getVendor() + "");
		if(info.getVendor().equals("1.0")){
			electricityDivider.setVisibility(View.GONE);
			electricityLayout.setVisibility(View.GONE);
		}else {
			electricityDivider.setVisibility(View.VISIBLE);
			electricityLayout.setVisibility(View.VISIBLE);
		}

		float power = card.getLastPower();
		if (power == -1) {
			electricityInput.setText(getString(R.string.powerException));
		} else {
			electricityInput.setText((power + "V"));
		}
	}

	void clearFields() {
		firmwareInfoInput.setText("");
		capacityInput.setText("");
		velocityInput.setText("");
		hardwareInput.setText("");
		versionInput.setText("");
		electricityInput.setText("");
	}

	private class CardCallback implements CardListener {
		@Override
		public void onAttached(CardChangeEvent event) {
			LogUtils.info("onCardAttached");
			LogUtils.info(event.getMessage());

		}

		@Override
		public void onChanged(CardChangeEvent event) {
			LogUtils.info("onCardChanged");
			// The UI update is only posted, so the reader reset and status start below run on the
			// callback's thread and can happen before the fields change.
			final DeviceCard  card = event.getNewCard();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showFirmwareInfo(card);
				}
			});
			try {
				reader.reset();
				cardOperation = reader.openStatusReader(card);
				try {
					// If start throws UnsupportedCardException, the exception is logged and start
					// never registered operationListener. cardOperation still holds the opened
					// status reader, so onDestroy will stop it.
					cardOperation.start(reader.getVersion(), operationListener);
				}catch (UnsupportedCardException e){
					LogUtils.info("不是温度标签不能改变标签状态");
					e.printStackTrace();
				}
			} catch (OperationException e) {
				e.printStackTrace();
			} catch (DeviceException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onUnattached(CardChangeEvent event) {

		}

		@Override
		public void onTimeout(CardChangeEvent event) {

		}

		@Override
		public void onException(CardChangeEvent event) {

		}

		/**
		 * Clears the previous card's values and shows the not-supported toast, posting both to the
		 * UI thread because they touch views.
		 */
		@Override
		public void onNotApplicable(CardChangeEvent event) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					clearFields();
					Toast.makeText(getApplicationContext(), getString(R.string.nonsupport_label_tips), Toast.LENGTH_SHORT).show();
				}
			});

		}

	}

	/**
	 * Every callback resets the reader after handling its event; onPower is the only callback that
	 * changes the screen.
	 */
	private class OperationListener implements DeviceStatusListener {


		@Override
		public void onEvent(DeviceStatus event) {
			reader.reset();
		}

		@Override
		public void onResult(DeviceStatus event) {
			reader.reset();
		}

		@Override
		public void onPower(final DeviceStatus event) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A failed power read shows the failure text instead of a voltage. The reset
					// below runs without waiting for this UI update.
					if(event.isSucceed()) {
						electricityInput.setText(event.getRawPower() + "V");
					}else {
						electricityInput.setText(getResources().getString(R.string.getPowerFailedTips));
					}
				}
			});
			System.out.println(event.isSucceed()+"电量获取是否成功");
			reader.reset();
		}

		@Override
		public void onBoot(DeviceStatus event) {
			reader.reset();
		}
	}
}
