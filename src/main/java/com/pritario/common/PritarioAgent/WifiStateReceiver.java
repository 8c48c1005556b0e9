/*
 * Listens for Wi-Fi network state broadcasts and starts the agent's upload once Wi-Fi reports
 * CONNECTED. Only network-state-changed broadcasts are examined, and events for network types
 * other than "WIFI" are ignored. The other detailed states and the disconnected state fall into
 * empty branches, so they log nothing and trigger no upload.
 */
package com.pritario.common.PritarioAgent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;

/**
 * Wifi接続状態を監視するレシーバ。
 * Wifi接続された段階でAppsterAgentの送信処理を起動する。
 */
public class WifiStateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// WIFIのAPへのステータスが取得された時
		if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
		{
			// Reads the NetworkInfo and BSSID extras attached to the broadcast. The BSSID is
			// passed along but is not used by the shown branches.
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
			
			handleNetworkStateChanged(networkInfo, bssid);
		}
	}

	private void handleNetworkStateChanged(NetworkInfo networkInfo, String bssid)
	{
		DetailedState detailed = networkInfo.getDetailedState();
		State state = networkInfo.getState();
		
		// Compares the type name with "WIFI" and returns early for anything else.
		if (!networkInfo.getTypeName().equals("WIFI"))
			return;

		// Detailed states are tested in order before the coarse state, so the DISCONNECTED branch
		// is reached only when none of the listed detailed states matched. Only CONNECTED leads to
		// flushNetwork.
		if(detailed.equals(DetailedState.OBTAINING_IPADDR))
		{
			//IP取得中
		}
		else if (detailed.equals(DetailedState.CONNECTED))
		{
			// WIFI接続完了
			TempUtil.d(this, TempUtil.getMethodName(), "wifi connected.", false);
			
			//PritarioAgentのUploadシーケンスを起動させる。
			PritarioAgent.flushNetwork();
		}
		else if(detailed.equals(DetailedState.CONNECTING))
		{
			// WIFI接続中
		}
		else if(detailed.equals(DetailedState.DISCONNECTING))
		{
			// WIFI切断中
		}
		else if(state.equals(State.DISCONNECTED))
		{
			// WIFI切断
		}
	}
}
