/*
 * Wraps the Android WifiManager behind a lazily created singleton; init must be called with a
 * Context first, since every other method uses wifiManager directly. It reports the current SSID
 * without quotes, filters scan results to networks whose SSID starts with WNFCRead-, and connects
 * to an SSID by reusing a saved configuration or adding an open one.
 */
package com.evvirio.iot.sdk.device.task.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.evvirio.iot.sdk.card.WifiEntry;
import com.evvirio.iot.sdk.core.card.CardId;
import com.evvirio.iot.sdk.util.ObjectUtils;
import com.evvirio.iot.sdk.util.SdkLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiHelper {

	private static WifiHelper instance;
	private WifiManager wifiManager;

	public static WifiHelper getInstance() {
		if (ObjectUtils.isNull(instance)) {
			// The second null check inside the lock keeps two racing threads from both creating an
			// instance.
			synchronized (WifiHelper.class) {
				if (ObjectUtils.isNull(instance)) {
					instance = new WifiHelper();
				}
			}
		}
		return instance;

	}

	public void init(Context context) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}
	public void enableWifi(){
    	if(!wifiManager.isWifiEnabled()){
    		wifiManager.setWifiEnabled(true);
    	}
    }
	
	public String getConnectedSsid(){
		if (wifiManager.getConnectionInfo() != null) {
			SdkLog.debug(wifiManager.getConnectionInfo().getSSID());
			SdkLog.debug("ip:" + wifiManager.getConnectionInfo().getIpAddress());
		}
		// Quotes around the SSID are removed, so a reported "Lab" becomes Lab; no connection info
		// or no SSID gives an empty string.
		return wifiManager.getConnectionInfo() == null ? "" : 
			   wifiManager.getConnectionInfo().getSSID() == null ? "" :
				   wifiManager.getConnectionInfo().getSSID().replace("\"", "");
	}
	
	public List<CardId> scanNfcDevices(){
		 Pattern pattern = Pattern.compile("^WNFCRead-.*");
		 // startScan only requests a scan; getScanResults returns whatever results the system
		 // holds at that moment.
		 wifiManager.startScan();	//开启扫描
	      List<ScanResult> results = wifiManager. getScanResults(); //拿到结果
	      List<CardId> adapters = new ArrayList<CardId>();
	      for (ScanResult result : results) {
				Matcher matcher = pattern.matcher(result.SSID);
				// matches requires the whole SSID to fit, and .* allows anything after the prefix.
				if(matcher.matches()){
					WifiEntry adapter = new WifiEntry(result);
					adapters.add(adapter);
				}
			}
		return adapters;
	}
	
	 public boolean connectNetwork(String ssid) {   
			if(wifiManager.getConfiguredNetworks() != null){
				
				// A saved network whose unquoted SSID equals ssid is enabled and reported as
				// success without adding anything.
				for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {   
					if (config != null && config.SSID.replace("\"","").equals(ssid)) {   
						wifiManager.enableNetwork(config.networkId,true);   
						SdkLog.debug("enable1");
						return true;   
					}   
				}   
				
				WifiConfiguration wifiCong = new WifiConfiguration();     //创建一个WifiConfiguration对象  
				// WifiConfiguration expects the SSID in double quotes; only KeyMgmt.NONE is
				// allowed, so this describes an open network with no password.
				wifiCong.SSID = "\"" + ssid + "\"";   
				wifiCong.allowedAuthAlgorithms.clear();  
				wifiCong.allowedGroupCiphers.clear();  
				wifiCong.allowedKeyManagement.clear();  
				wifiCong.allowedPairwiseCiphers.clear();  
				wifiCong.allowedProtocols.clear(); 
				wifiCong.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);   
				wifiCong.hiddenSSID = false; 
				wifiCong.status = WifiConfiguration.Status.ENABLED; 
				Log.i("wifiCong", wifiCong.toString());
				int wifiId = wifiManager.addNetwork(wifiCong);
				// The new entry is confirmed by finding its networkId among saved networks; if
				// addNetwork failed, nothing matches and false is returned.
				for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {   
					if (config != null && config.networkId == wifiId) {   
						wifiManager.enableNetwork(wifiId,true);   
						SdkLog.debug("enable2");
						return true;   
					}   
				} 

				return false;
			}
			return false;   
		}   
}
