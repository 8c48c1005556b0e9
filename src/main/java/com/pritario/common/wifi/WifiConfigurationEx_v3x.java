package com.pritario.common.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.smartwifi_googleplay.R;

/**
 * Wi-Fiコンフィグレーションクラス拡張 for Android v3.x<br>
 * IPアドレスの取得/設定/クリアのダミー処理を行う
 *
 */
public class WifiConfigurationEx_v3x extends WifiConfigurationEx {

    /**
     * コンストラクタ<br>
     * @param context コンテキスト
     * @param conf Wi-Fiコンフィグレーション
     */
    WifiConfigurationEx_v3x(Context context, WifiConfiguration conf) {
        mConf = conf;
        if ( mConf != null ) {
            // A new String is built from SSID, so a null SSID here would throw.
            mSsid = new String(mConf.SSID);
            mSecurityId = ApState.getWifiConfigurationSecurity(mConf);
        }
        // The five defaults come from string resources, so the slots are filled even when conf is
        // null; index order is IP, gateway, netmask, DNS1, DNS2.
        mIpAddrs[0] = context.getString(R.string.default_ipaddress);
        mIpAddrs[1] = context.getString(R.string.default_gateway);
        mIpAddrs[2] = context.getString(R.string.default_netmask);
        mIpAddrs[3] = context.getString(R.string.default_dns1);
        mIpAddrs[4] = context.getString(R.string.default_dns2);

    }

    /**
     * ネットワーク情報のロード
     * @param context コンテキスト
     */
    @Override
    public void loadFromSystemSetting(Context context) {
        // 設定内容の取得
        context.getContentResolver();
        // The content resolver is fetched but not used; only the mode is reset to 0.
        mIpSetMode = 0;
    }

    /**
     * Wi-Fiから現在のIPを取得<br>
     * 未サポート
     * @param context コンテキスト
     */
    @Override
    public void loadFormCurrentIp(Context context) {
        // 未サポート
    }

    /**
     * SystemSettingへの登録<br>
     * 未サポート
     * @param context コンテキスト
     */
    @Override
    public void saveToSystemSetting(Context context) {
        // 未サポート
    }

    /**
     * IPアドレス情報の取得
     * @param index アドレス種別(0:IPアドレス,1:ゲートウェイ,2:ネットマスク,3:DNS1,4:DNS2)
     * @return アドレス文字列(範囲外の場合はnull)
     */
    @Override
    public String getAddress(int index) {
        String str = null;
        // Indexes outside 0..4 return null instead of throwing.
        if ( (0 <= index) && (index < 5) ) {
            str = mIpAddrs[index];
        }
        return str;
    }

    /**
     * IPアドレスの取得
     * @return IPアドレス
     */
    @Override
    public String getIpAddress() {
        return mIpAddrs[0];
    }

    /**
     * ゲートウェイの取得
     * @return ゲートウェイ
     */
    @Override
    public String getGateway() {
        return mIpAddrs[1];
    }

    /**
     * ネットマスクの取得
     * @return ネットマスク
     */
    @Override
    public String getNetmask() {
        return mIpAddrs[2];
    }

    /**
     * DNS1の取得
     * @return DNS1
     */
    @Override
    public String getDns1() {
        return mIpAddrs[3];
    }

    /**
     * DNS2の取得
     * @return DNS2
     */
    @Override
    public String getDns2() {
        return mIpAddrs[4];
    }

    /**
     * IPアドレスの登録<br>
     * 未サポート(ダミー)。値の保持のみ行う
     * @param ipAddress IPアドレス
     * @param gateway ゲートウェイ
     * @param netmask ネットマスク
     * @param dns1 DNS1
     * @param dns2 DNS2
     * @param wifiproc Wi-Fi処理
     */
    @Override
    public void setAddress(String ipAddress, String gateway, String netmask, String dns1, String dns2, WifiProcess wifiproc) {
        // 値の保持のみ
        mIpAddrs[0] = ipAddress;
        // Values are only held in memory; nothing reaches the system, and null arguments are
        // stored as given.
        mIpAddrs[1] = gateway;
        mIpAddrs[2] = netmask;
        mIpAddrs[3] = dns1;
        mIpAddrs[4] = dns2;
    }

    /**
     * IPアドレス取得モードの登録<br>
     * 未サポート(ダミー)。値の保持のみ行う
     * @param mode IPアドレス取得モード
     * @param wifiproc Wi-Fi処理
     */
    @Override
    public void setIpSetMode(int mode, WifiProcess wifiproc) {
        // 値の保持のみ
        mIpSetMode = mode;
    }

    /**
     * IPアドレス取得モードの取得<br>
     * 未サポート(ダミー)
     * @return ipSetMode IPアドレス取得モード
     */
    @Override
    public int getIpSetMode() {
        // This returns whatever setIpSetMode last stored, or 0 after a load.
        return mIpSetMode;
    }
}
