/*
 * Shows a title-less dialog that closes on an outside touch. The constructor reads WifiInfo and
 * DhcpInfo once from the given WifiProcess and writes each value into its own TextView, so the
 * values do not refresh while the dialog is open.
 */
package com.pritario.smartwifi.stateview;

import android.app.Dialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.text.format.Formatter;
import android.view.Window;
import android.widget.TextView;

import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.smartwifi_googleplay.R;

/**
 * Shows the current connection: SSID, BSSID, RSSI, speed, MAC and the DHCP addresses.
 */
public class ConnectionInfoDialog extends Dialog {

	public ConnectionInfoDialog(Context context, WifiProcess wifiproc) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_connection_info);
		setCanceledOnTouchOutside(true);

		WifiInfo info = wifiproc.getConnectionInfo();
		DhcpInfo dhcp = wifiproc.getDhcpInfo();

		setText(R.id.ssid, "SSID: " + info.getSSID());
		setText(R.id.bssid, "BSSID: " + info.getBSSID());
		setText(R.id.rssi, "RSSI: " + info.getRssi());
		setText(R.id.speed, "Speed: " + info.getLinkSpeed() + WifiInfo.LINK_SPEED_UNITS);
		setText(R.id.mac, "MAC: " + info.getMacAddress());
		setText(R.id.ipaddress, "IP: " + Formatter.formatIpAddress(dhcp.ipAddress));
		setText(R.id.gateway, "Gateway: " + Formatter.formatIpAddress(dhcp.gateway));
		setText(R.id.netmask, "Netmask: " + Formatter.formatIpAddress(dhcp.netmask));
		setText(R.id.dns1, "DNS1: " + Formatter.formatIpAddress(dhcp.dns1));
		setText(R.id.dns2, "DNS2: " + Formatter.formatIpAddress(dhcp.dns2));
	}

	/**
	 * Each id must exist in dialog_connection_info, or findViewById returns null and setText
	 * throws.
	 */
	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}
}
