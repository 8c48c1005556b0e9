/*
 * Shows a text snapshot of the current Wi-Fi connection inside a menu view. initialize stores the
 * WifiProcess and adds a white TextView. prepare then registers this view as a WifiProcess
 * callback and fills the text from the connection and DHCP info, and clear unregisters it. The
 * inherited mbPrepared flag lets prepare and clear each act once per cycle, and initialize has to
 * run before the first prepare. Every event callback is empty, so the text is refreshed only when
 * clear and prepare run again.
 */
package com.pritario.smartwifi.EXPIRED;

import android.content.Context;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.menuview.AbstractMenuView;
import com.pritario.smartwifi.smartwifi_googleplay.R;

import java.util.List;

public class ConnectInfoMenuView extends AbstractMenuView implements WifiProcess.WifiEventCallback {

	private TextView infoView;
	
	private WifiProcess mWifiProc;
	
	public ConnectInfoMenuView(Context context) {
		super(context);
	}
	
	/**
	 * Only this constructor assigns the inherited button drawables, background color and TITLE;
	 * the one-argument constructor leaves them as the superclass has them.
	 */
	public ConnectInfoMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ID_PREV_BUTTON = R.drawable.menu_3_previous_selector;
		ID_NEXT_BUTTON = R.drawable.menu_3_next_selector;
		ID_TITLE_BUTTON = R.drawable.menu_3_title_selector;
		ID_BACKGROUND_COLOR = R.color.color_transparent;
		
		TITLE = context.getString(R.string.connect_info);
	}

	public void initialize(WifiProcess wifiProc) {
		
		mWifiProc = wifiProc;
		infoView = new TextView(getContext());
		addView(infoView);
		infoView.setTextColor(Color.WHITE);
	}

	@Override
	public void onWifiScanStateChanged(int state) {
		
	}

	@Override
	public void onSignalChanged(int rssi) {
		
	}

	@Override
	public void onWifiStateChanged(int state) {
		
	}

	@Override
	public void onNetworkIdsChanged(List<WifiConfigurationEx> wifiExs) {
		
	}
	
	@Override
	public void onFilteringListChanged() {
		
	}

	@Override
	public void clear() {
		if (mbPrepared) {
			mWifiProc.unregisterCallback(this);
			mbPrepared = false;
		}
	}

	@Override
	public void prepare() {
		if (!mbPrepared) {
			mWifiProc.registerCallback(this);
			
			final WifiInfo wInfo = mWifiProc.getConnectionInfo();
			final DhcpInfo dhcp = mWifiProc.getDhcpInfo();
			
			// setText clears whatever an earlier prepare wrote, and the appends that follow add
			// one line per field.
			infoView.setText("SSID: " + wInfo.getSSID() + "\n");
			infoView.append("BSSID: " + wInfo.getBSSID() + "\n");
			infoView.append("MAC: " + wInfo.getMacAddress() + "\n");
			infoView.append("RSSI: " + wInfo.getRssi() + "\n");
			infoView.append("Speed: " + wInfo.getLinkSpeed() + "\n");
			infoView.append("\n");
			
			// DHCP addresses are packed ints that formatIpAddress turns into dotted form, e.g.
			// 0x0100A8C0 becomes 192.168.0.1.
			infoView.append("IpAddress: " + Formatter.formatIpAddress(dhcp.ipAddress) + "\n");
			infoView.append("ServerIp: " + Formatter.formatIpAddress(dhcp.serverAddress) + "\n");
			infoView.append("Gateway: " + Formatter.formatIpAddress(dhcp.gateway) + "\n");
			infoView.append("Netmask: " + Formatter.formatIpAddress(dhcp.netmask) + "\n");
			infoView.append("DNS1: " + Formatter.formatIpAddress(dhcp.dns1) + "\n");
			infoView.append("DNS2: " + Formatter.formatIpAddress(dhcp.dns2) + "\n");
			infoView.append("lease: " + dhcp.leaseDuration);
			
			mbPrepared = true;
		}
	}

}
