/*
 * Wraps a WifiConfiguration and keeps five address strings in mIpAddrs (0 IP, 1 gateway, 2
 * netmask, 3 DNS1, 4 DNS2), which the getters return as stored. The constructor fills them from
 * the configuration's static IP settings, loadFormCurrentIp overwrites them from the current DHCP
 * lease, and setAddress replaces them with caller values. setAddress and setIpSetMode also write
 * into the wrapped configuration and, when given a WifiProcess, pass this object to its
 * updateNetwork so the change reaches the system. The IP mode is not cached here; getIpSetMode
 * reads it back from the configuration on every call.
 */
package com.pritario.common.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.IpConfiguration;
import android.net.StaticIpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.comutil.MyLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Wi-Fiコンフィグレーションクラス拡張 for Android v4.x<br>
 * IPアドレスの取得/設定を行う
 *
 */
public class WifiConfigurationEx_v4x extends WifiConfigurationEx {
    /**
     * コンストラクタ<br>
     * @param context コンテキスト
     * @param conf Wi-Fiコンフィグレーション
     */
    WifiConfigurationEx_v4x(Context context, WifiConfiguration conf) {
        mConf = conf;
        if ( mConf != null ) {
            mSsid = new String(mConf.SSID);
            mSecurityId = ApState.getWifiConfigurationSecurity(mConf);
            mIpAddrs[0] = "0.0.0.0";
            mIpAddrs[1] = "0.0.0.0";
            mIpAddrs[2] = "0.0.0.0";
            mIpAddrs[3] = "0.0.0.0";
            mIpAddrs[4] = "0.0.0.0";

            if ( mConf.getStaticIpConfiguration() !=null ) {
                StaticIpConfiguration link =mConf.getStaticIpConfiguration();
                LinkAddress address = link.ipAddress;
                if ( address !=null ) {
                    mIpAddrs[0] = address.getAddress().getHostAddress();
                    mIpAddrs[2] = WifiUtil.convertLenthToNetmask(address.getNetworkPrefixLength());
                }
                if ( link.gateway !=null ) {
                    mIpAddrs[1] = link.gateway.getHostAddress();
                }
                Collection<InetAddress> tmpdns = link.dnsServers;
                if ( tmpdns !=null ) {
                    Iterator<InetAddress> iterdns = tmpdns.iterator();
                    if ( iterdns !=null && iterdns.hasNext() ) {
                        InetAddress dns = iterdns.next();
                        if ( dns !=null ) {
                            mIpAddrs[3] = dns.getHostAddress();
                        }
                    }
                    if ( iterdns.hasNext() ) {
                        InetAddress dns = iterdns.next();
                        if ( dns !=null ) {
                            mIpAddrs[4] = dns.getHostAddress();
                        }
                    }
                }
            }
        }
    }

    /**
     * ネットワーク情報のロード<br>
     * 未サポート
     * @param context コンテキスト
     */
    @Override
    public void loadFromSystemSetting(Context context) {
        // 未サポート
    }

    /**
     * Wi-Fiから現在のIPを取得<br>
     * Wi-Fiから現在のIPの取得を行う(DHCP動作)
     * @param context コンテキスト
     */
    @Override
    public void loadFormCurrentIp(Context context) {
        // DhcpInfo reports each address as an int with the first octet in the low byte, which is
        // the order Formatter.formatIpAddress expects, so no byte swapping is needed.
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiMan.getDhcpInfo();

        mIpAddrs[0] = Formatter.formatIpAddress(dhcp.ipAddress);
        mIpAddrs[1] = Formatter.formatIpAddress(dhcp.gateway);
        mIpAddrs[2] = Formatter.formatIpAddress(dhcp.netmask);
        mIpAddrs[3] = Formatter.formatIpAddress(dhcp.dns1);
        mIpAddrs[4] = Formatter.formatIpAddress(dhcp.dns2);
    }

    /**
     * SystemSettingへの登録<br>
     * 未サポート(IPアドレスのログ出力のみ)
     * @param context コンテキスト
     */
    @Override
    public void saveToSystemSetting(Context context) {
        // ログ出力のみ
        MyLog.e(this, MyLog.getMethodName(), mIpAddrs[0]);
   }

    /**
     * IPアドレス情報の取得
     * @param index アドレス種別(0:IPアドレス,1:ゲートウェイ,2:ネットマスク,3:DNS1,4:DNS2)
     * @return アドレス文字列(範囲外の場合はnull)
     */
    @Override
    public String getAddress(int index) {
        // Indexes follow the slot order of mIpAddrs; anything outside 0 to 4 returns null instead
        // of throwing.
        String str = null;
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
     * IPアドレスの登録
     * @param ipAddress IPアドレス
     * @param gateway ゲートウェイ
     * @param netmask ネットマスク
     * @param dns1 DNS1
     * @param dns2 DNS2
     * @param wifiproc Wi-Fi処理
     */
    @Override
    public void setAddress(String ipAddress, String gateway, String netmask, String dns1, String dns2, WifiProcess wifiproc) {
        // Every address is parsed before anything is stored, so a single unparsable value leaves
        // both the strings and the configuration as they were.
        StaticIpConfiguration link = new StaticIpConfiguration();

        try {
            link.ipAddress = new LinkAddress( InetAddress.getByName(ipAddress), WifiUtil.convertNetmaskToLenth(netmask));
            link.gateway = InetAddress.getByName(gateway);
            link.dnsServers.add(InetAddress.getByName(dns1));
            link.dnsServers.add(InetAddress.getByName(dns2));
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // A bad address changes neither the cached strings nor the network.
            return;
        }

        // The strings are stored only once every address has been parsed.
        mIpAddrs[0] = ipAddress;
        mIpAddrs[1] = gateway;
        mIpAddrs[2] = netmask;
        mIpAddrs[3] = dns1;
        mIpAddrs[4] = dns2;

        // With a null configuration the strings are still updated, but nothing is written to the
        // system.
        if ( mConf != null ) {
            mConf.setStaticIpConfiguration(link);
            if ( wifiproc != null ) {
                // The static settings are attached before updateNetwork runs, so the network it
                // pushes already carries the new addresses.
                wifiproc.updateNetwork(this);
            }
         }
    }

    /**
     * IPアドレス取得モードの登録
     * @param mode IPアドレス取得モード(0:DHCP,1:STATIC)
     * @param wifiproc Wi-Fi処理
     */
    @Override
    public void setIpSetMode(int mode, WifiProcess wifiproc) {
        // This changes only the configuration's assignment mode; the addresses set through
        // setAddress stay as they are.
        if ( mConf != null ) {
            // Any mode other than these two maps to UNASSIGNED.
            if ( mode == ID_MODE_STATICIP ) {
                mConf.setIpAssignment(IpConfiguration.IpAssignment.STATIC);
            }
            else if ( mode == ID_MODE_DHCP ) {
                mConf.setIpAssignment(IpConfiguration.IpAssignment.DHCP);
            }
            else {
                mConf.setIpAssignment(IpConfiguration.IpAssignment.UNASSIGNED);
            }

            if ( wifiproc != null ) {
               wifiproc.updateNetwork(this);
            }
        }
    }

    /**
     * IPアドレス取得モードの取得<br>
     * STATIC以外の場合はDHCP(0)として扱う。<br>
     * @return ipSetMode IPアドレス取得モード
     */
    @Override
    public int getIpSetMode() {
        // Starts as 0 so a null configuration, UNASSIGNED or any other mode reads back as 0; only
        // STATIC yields 1.
        int ipSetMode = 0;

        if ( mConf != null ) {
            if ( mConf.getIpAssignment() == IpConfiguration.IpAssignment.STATIC ) {
                ipSetMode = 1;
            }
            else if ( mConf.getIpAssignment() == IpConfiguration.IpAssignment.DHCP ) {
                ipSetMode = 0;
            }
        }
        return ipSetMode;
    }
}
