/*
 * Hosts a three-page main screen (discovery, config history, about) in a ViewPager with a tab bar
 * and a sliding indicator image, and hands NFC tech-discovered intents to the current reader.
 * onCreate connects through ConnectManager and resets the reader, then binds the tab views,
 * measures the indicator and builds the pager, in that order. Tab clicks and page changes both
 * recolour the tabs. Page changes also slide the indicator and, on pages 1 and 2, switch the
 * reader timeout through setCanReadCard. Leaving the app takes two back presses within two
 * seconds.
 */
package com.evvirio.iot.nfctemp.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.adapter.MyFragmentAdapter;
import com.evvirio.iot.nfctemp.base.BaseNfcActivity;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.nfctemp.fragments.FragmentAbout;
import com.evvirio.iot.nfctemp.fragments.FragmentConfigHistory;
import com.evvirio.iot.nfctemp.fragments.FragmentDiscovery;
import com.evvirio.iot.nfctemp.utils.ConnectManager;
import com.evvirio.iot.nfctemp.utils.LogUtils;
import com.evvirio.iot.sdk.command.Device;
import com.evvirio.iot.sdk.core.nfc.NfcDevice;

import java.util.ArrayList;

public class MainActivity extends BaseNfcActivity
		implements View.OnClickListener {

	/**
	 * This is the reader taken from ConnectManager in initDevice; onNewIntent casts it to
	 * NfcDevice and onDestroy resets it.
	 */
	Device device;

	private ViewPager viewPager;
	private ArrayList fragments;
	// 标题页显示布局及图标
	private TextView homeLabel, deployLabel, usLabel;
	private ImageView homeIcon, deployIcon, usIcon;
	private LinearLayout homeTab, deployTab, usTab;
	// 切换标尺 同时定义ViewPager三个页面滑动用到的变量
	private ImageView scrollbar;
	/**
	 * Set in initScrollbar. tagWidth is a third of the screen width, offsetDefault centres the
	 * indicator bitmap inside one tab, and bmWidth is the bitmap's width.
	 */
	private int tagWidth, offset2, offsetDefault, bmWidth;
	private long waitTime = 0;
	/**
	 * The index of the page the indicator was last moved to; both pager callbacks use it as the
	 * animation's start position.
	 */
	private int current = 0;

	/**
	 * Written only by setCanReadCard, which also changes the reader timeout.
	 */
	private boolean canReadCard = true;

	/**
	 * These static flags are shared by every instance. isConnectLocked is set to false in onResume
	 * and to true in onDestroy.
	 */
	public static boolean isRunning = true;
	public static  boolean isConnectLocked = false;

	/**
	 * Static like the flags above, so it is shared by every instance; nothing in this class reads
	 * or writes it.
	 */
	public static boolean isDebugMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initDevice();
		// bindViews has to run before initViewPager, which recolours the tab labels and icons that
		// bindViews looks up. initScrollbar sets offsetDefault and bmWidth, which the page listener
		// built in initViewPager reads.
		bindViews();
		initScrollbar();
		initViewPager();
	}

	/**
	 * Precondition: getCurrentReader must return a non-null device after connect, since it is
	 * reset and given timeout 21 at once. 21 is the same value setCanReadCard(true) sets.
	 */
	public void initDevice() {
		//拿到了我们连接到的机器
		ConnectManager.getInstance().connect(this);
		device = ConnectManager.getInstance().getCurrentReader();
		device.reset();
		device.setTimeout(21);
		LogUtils.info("-----------mDevice inited------------");
	}

	private void bindViews() {
		homeTab = findViewById(R.id.ll_home);
		homeLabel = findViewById(R.id.tv_home_layout);
		homeIcon = findViewById(R.id.iv_home);
		deployTab = findViewById(R.id.ll_deploy);
		deployLabel = findViewById(R.id.tv_deploy_layout);
		deployIcon = findViewById(R.id.iv_deploy);
		usTab = findViewById(R.id.ll_us);
		usLabel = findViewById(R.id.tv_us_layout);
		usIcon = findViewById(R.id.iv_us);
		homeTab.setOnClickListener(new TabClickListener(0));
		homeLabel.setOnClickListener(new TabClickListener(0));
		homeIcon.setOnClickListener(new TabClickListener(0));
		deployTab.setOnClickListener(new TabClickListener(1));
		deployLabel.setOnClickListener(new TabClickListener(1));
		deployIcon.setOnClickListener(new TabClickListener(1));
		usTab.setOnClickListener(new TabClickListener(2));
		usLabel.setOnClickListener(new TabClickListener(2));
		usIcon.setOnClickListener(new TabClickListener(2));
	}


	/**
	 * Handles NFC tag intents delivered to this activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		System.out.println("----------------onNewIntent(Intent intent)-----------------");
		String action = intent.getAction();
		// Only tech-discovered intents are handled. In Wi-Fi connect mode the tag is not passed on
		// and a message is shown instead. In other modes the reader must be an NfcDevice, or the
		// cast throws ClassCastException.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			if (getConnectType() == CurApplication.CONNECT_TYPE_WIFI) {
				showMessage(MainActivity.this.getString(R.string.wifiModeAttachLabel));
			} else {
				((NfcDevice) device).handleIntent(intent);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isConnectLocked = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		device.reset();
		isConnectLocked = true;
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Because waitTime starts at 0, the first back press always shows the toast and records
		// the time. A second press within 2000 ms finishes the activity and exits the process. The
		// event is consumed either way.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (System.currentTimeMillis() - waitTime > 2000) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.exitToast), Toast.LENGTH_SHORT).show();
				waitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			return true;
		}
		// 如果不写这个的话,和上面那个keyCode是平级的，任何事件都被拦截了
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * For example, with a 1080-pixel-wide screen and a 60-pixel bitmap, tagWidth is 360,
	 * offsetDefault is (360−60)/2 = 150 and offset2 is 720. The matrix shifts the indicator 150
	 * pixels right, under the first tab.
	 */
	public void initScrollbar() {
		scrollbar = findViewById(R.id.scrollbar);
		bmWidth = BitmapFactory.decodeResource(getResources(), R.drawable.scrollbar).getWidth();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenW = displayMetrics.widthPixels;
		offsetDefault = (screenW / 3 - bmWidth) / 2;
		tagWidth = screenW / 3;
		offset2 = 2 * tagWidth;
		// setImageCursor位置
		Matrix matrix = new Matrix();
		matrix.postTranslate(offsetDefault, 0);
		scrollbar.setImageMatrix(matrix);

	}

	private void initViewPager() {
		viewPager = findViewById(R.id.viewPager);
		fragments = new ArrayList();
		Fragment fragment1 = new FragmentDiscovery();
		Fragment fragment2 = new FragmentConfigHistory();
		Fragment fragment3 = new FragmentAbout();
		fragments.add(fragment1);
		fragments.add(fragment2);
		fragments.add(fragment3);
		// The adapter is given the list in display order, and onPageSelected relies on index 0
		// being the FragmentDiscovery.
		viewPager.setAdapter(new MyFragmentAdapter(getSupportFragmentManager(), fragments));
		viewPager.setCurrentItem(0);
		LogUtils.info("进入0页面");
		resetTabColors();
		homeLabel.setTextColor(getResources().getColor(R.color.bar_color));
		homeIcon.setImageResource(R.drawable.ic_home_p);
		// The listener is created here, after initScrollbar, because its field one is computed
		// from offsetDefault and bmWidth when it is built.
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}

	public void setCanReadCard(boolean ables){
		canReadCard = ables;
		if (device != null) {
			// Switches the reader timeout between 21 when reading is allowed and 24 when it is
			// not, and does nothing to the reader if there is none.
			device.setTimeout(ables ? 21 : 24);
		}
	}

	// 重设三个Tab初始颜色
	private void resetTabColors () {
		homeLabel.setTextColor(getResources().getColor(R.color.defualt_text));
		homeIcon.setImageResource(R.drawable.ic_home_n);
		deployLabel.setTextColor(getResources().getColor(R.color.defualt_text));
		deployIcon.setImageResource(R.drawable.ic_deploy_n);
		usLabel.setTextColor(getResources().getColor(R.color.defualt_text));
		usIcon.setImageResource(R.drawable.ic_us_n);
	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * The step between tab positions, which equals the tab width: with offsetDefault 150 and
		 * bmWidth 60 it is 150·2+60 = 360.
		 */
		private int one = offsetDefault * 2 + bmWidth;

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// The animation runs from the old page's slot to the new one, e.g. page 0 to 2 moves
			// the indicator from 0 to 720 pixels with a step of 360. current is updated only after
			// the animation is built, so the start still uses the old page.
			Animation animation = new TranslateAnimation(
					one*current, one*arg0, 0, 0);
			current = arg0;
			animation.setFillAfter(true);
			// 移动速度
			animation.setDuration(300);
			scrollbar.startAnimation(animation);
			// Page 0 asks the discovery fragment to update its select mode. Pages 1 and 2 turn
			// card reading off and switch the reader timeout.
			if (current == 0){
				LogUtils.info("进入读数据界面");
				FragmentDiscovery fragmentDiscovery =
						(FragmentDiscovery)(fragments.get(current));
				fragmentDiscovery.updateSelectMode();
			}
			else if(current == 1){
				LogUtils.info("进入配置界面");
				setCanReadCard(false);
			} else if (current == 2) {
				LogUtils.info("进入帮助界面");
				setCanReadCard(false);
			}
			switch (arg0) {
			case 0:
				// 重设所有颜色
				resetTabColors();
				homeLabel.setTextColor(getResources().getColor(R.color.bar_color));
				homeIcon.setImageResource(R.drawable.ic_home_p);
				break;
			case 1:
				// 重设所有颜色
				resetTabColors();
				deployLabel.setTextColor(getResources().getColor(R.color.bar_color));
				deployIcon.setImageResource(R.drawable.ic_deploy_p);
				break;
			case 2:
				// 重设所有颜色
				resetTabColors();
				usLabel.setTextColor(getResources().getColor(R.color.bar_color));
				usIcon.setImageResource(R.drawable.ic_user_p);
				break;
			default:
				break;
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			// arg0 is the scroll state, not a page: the indicator stays on the current page.
			Animation animation = new TranslateAnimation(current * one, one * viewPager.getCurrentItem(), 0, 0);
			current = viewPager.getCurrentItem();
			animation.setFillAfter(true);
			// 移动速度
			animation.setDuration(200);
			scrollbar.startAnimation(animation);
		}
	}

	// 标题标签的点击监听
	public class TabClickListener implements View.OnClickListener {
		/**
		 * The page this tab selects; all three views of a tab get a listener with the same index.
		 */
		private int index = 0;

		public TabClickListener(int i) {
			this.index = i;
		}

		@Override
		public void onClick(View v) {
			// Colours are also set here and not only in onPageSelected, so the tab looks selected
			// even when the page does not change, for example when the current tab is tapped
			// again.
			viewPager.setCurrentItem(index);
			switch (index){
			case 0:
				// 重设所有颜色
				resetTabColors();
				homeLabel.setTextColor(getResources().getColor(R.color.bar_color));
				homeIcon.setImageResource(R.drawable.ic_home_p);
				break;
				case 1:
				// 重设所有颜色
				resetTabColors();
				deployLabel.setTextColor(getResources().getColor(R.color.bar_color));
				deployIcon.setImageResource(R.drawable.ic_deploy_p);
				break;
				case 2:
				// 重设所有颜色
				resetTabColors();
				usLabel.setTextColor(getResources().getColor(R.color.bar_color));
				usIcon.setImageResource(R.drawable.ic_user_p);
				break;
				default:
					break;
			}
		}
	}
}
