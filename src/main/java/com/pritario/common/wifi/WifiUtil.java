/*
 * Static helpers that build WifiConfiguration objects for open, WPA, WEP and enterprise networks,
 * each starting from getClearedNetwork and adding a quoted SSID and the security fields of that
 * type. Other helpers run the system ping command, check the platform level for static IP support,
 * validate dotted IPv4 strings, and convert netmasks between dotted form and prefix length. The
 * netmask conversions are used by the v4.x configuration wrapper to move between its stored
 * strings and the platform's prefix-length static settings.
 */
package com.pritario.common.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.comutil.MyUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class WifiUtil {

    /**
     * Wi-Fiコンフィグレーションのクリア
     * @return wifiConf Wi-Fiコンフィグレーション
     */
    public static WifiConfiguration getClearedNetwork() {
        MyLog.v("WifiProcess", MyLog.getMethodName(), "", false);
        WifiConfiguration wifiConf = new WifiConfiguration();
        // Each reset sits in its own try block so a field that throws on this platform does not
        // stop the remaining resets.
        try { wifiConf.allowedAuthAlgorithms.clear(); } catch (Exception e){ }
        try { wifiConf.allowedGroupCiphers.clear(); } catch (Exception e){ }
        try { wifiConf.allowedKeyManagement.clear(); } catch (Exception e){ }
        try { wifiConf.allowedPairwiseCiphers.clear(); } catch (Exception e){ }
        try { wifiConf.allowedProtocols.clear(); } catch (Exception e){ }
        try { wifiConf.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE); } catch (Exception e){ }
        try { wifiConf.enterpriseConfig.setIdentity(null); } catch (Exception e){ }
        try { wifiConf.enterpriseConfig.setAnonymousIdentity(null); } catch (Exception e){ }
        try { wifiConf.enterpriseConfig.setPassword(null); } catch (Exception e){ }
        try { wifiConf.enterpriseConfig.setClientCertificateAlias(null); } catch (Exception e){ }
        try { wifiConf.enterpriseConfig.setCaCertificateAlias(null); } catch (Exception e){ }
        try { wifiConf.enterpriseConfig.setClientCertificateAlias(null); } catch (Exception e){ }
        wifiConf.SSID = null;
        wifiConf.priority = 0;
        // A networkId of -1 marks a configuration not yet added to the system, so adding it later
        // creates a new network entry.
        wifiConf.networkId = -1;
        return wifiConf;
    }

    /**
     * Openタイプのデフォルトアクセスポイント設定<br>
     * アクセスポイントのSSIDから、OPENのデフォルトアクセスポイントの設定を行う
     * @param ssid SSID
     * @return wifiConf Wi-Fiコンフィグレーション
     */
    public static WifiConfiguration getDefaultOpenNetwork(String ssid) {
        WifiConfiguration wifiConf = getClearedNetwork();
        wifiConf.SSID = new String(ApState.convertToQuotedString(ssid));
        // KeyMgmt.NONE with no WEP key is how an open network is expressed.
        try { wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE); } catch (Exception e){ }
        wifiConf.networkId = -1;
        return wifiConf;
    }

    /**
     * WPAタイプのデフォルトアクセスポイント設定<br>
     * アクセスポイントのSSIDとパスワードから、WPAのデフォルトアクセスポイントの設定を行う
     * @param ssid SSID
     * @param password パスワード
     * @return wifiConf Wi-Fiコンフィグレーション
     */
    public static WifiConfiguration getDefaultWpaNetwork(String ssid, String password) {
        WifiConfiguration wifiConf = getClearedNetwork();
        wifiConf.SSID = new String(ApState.convertToQuotedString(ssid));
        if ( !TextUtils.isEmpty(password) ) {
            // A 64-character hex string is taken as a raw pre-shared key and stored unquoted;
            // anything else is a passphrase and must be quoted. An empty or null password leaves
            // preSharedKey unset.
            if (password.length() == 64 && MyUtil.isHexString(password)) {
                // must be raw hex string
                try { wifiConf.preSharedKey = password; } catch (Exception e) { }
            } else {
                try { wifiConf.preSharedKey = ApState.convertToQuotedString(password); } catch (Exception e) { }
            }
        }

        wifiConf.networkId = -1;
        return wifiConf;
    }

    /**
     * WEPタイプのデフォルトアクセスポイント設定<br>
     * アクセスポイントのSSID, キーのインデックス, キーから、WEPのデフォルトアクセスポイントの設定を行う
     * @param ssid SSID
     * @param idx キーのインデックス
     * @param key キー
     * @return wifiConf Wi-Fiコンフィグレーション
     */
    public static WifiConfiguration getDefaultWepNetwork(String ssid, int idx, String key) {
        WifiConfiguration wifiConf = getClearedNetwork();
        wifiConf.SSID = new String(ApState.convertToQuotedString(ssid));
        if ( !TextUtils.isEmpty(key) ) {
            // A key such as "0123456789" (10 hex digits) is stored raw, while "abcde" is stored
            // quoted as ASCII text.
            if ( isHexWepKey(key) ) {
                // idx selects the key slot; an index outside the wepKeys array throws, the key is
                // not stored, but wepTxKeyIndex below is still set to idx.
                try { wifiConf.wepKeys[idx] = key; } catch (Exception e){ }
            } else {
                try { wifiConf.wepKeys[idx] = ApState.convertToQuotedString(key); } catch (Exception e){ }
            }
        }
        // Both OPEN and SHARED authentication are allowed so the access point may use either.
        try { wifiConf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN); } catch (Exception e){ }
        try { wifiConf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED); } catch (Exception e){ }
        try { wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE); } catch (Exception e){ }
        try { wifiConf.wepTxKeyIndex = idx; } catch (Exception e){ }
        wifiConf.networkId = -1;
        return wifiConf;
    }

    /**
     * EnterPriseタイプのデフォルトアクセスポイント設定<br>
     * アクセスポイントのSSIDから、EnterPriseのデフォルトアクセスポイントの設定を行う(パスワードは未使用)
     * @param ssid SSID
     * @param password パスワード
     * @return wifiConf Wi-Fiコンフィグレーション
     */
    public static WifiConfiguration getDefaultEnterpriseNetwork(String ssid, String password) {
        // Only the SSID is set; the password parameter is not read.
        WifiConfiguration wifiConf = getClearedNetwork();
        wifiConf.SSID = new String(ApState.convertToQuotedString(ssid));
        wifiConf.networkId = -1;
        return wifiConf;
    }

    /**
     * WEPキー種別判定<br>
     * 設定されたWEPキーがHEX形式か文字列形式かを判定する
     * @param wepKey WEPキー
     * @return true(16進数),false(文字)
     */
    private static boolean isHexWepKey(String wepKey) {
        // Lengths 10, 26 and 58 are the hex forms of WEP-40, WEP-104 and 256-bit keys; any other
        // length is treated as text without checking its characters.
        final int len = wepKey.length();
        /* WEP-40, WEP-104, and some vendors using 256-bit WEP (built-in / open) */
        if (len != 10 && len != 26 && len != 58) {
            return false;
        }
        return MyUtil.isHexString(wepKey);
    }

    /**
     * PING実行(command)<br>
     * IPアドレスのPINGお実行を行う
     * @param Ip IPアドレス
     * @param retryCount リトライ回数
     * @param timeoutSec タイムアウト(sec)
     * @return true 成功
     */
    public static boolean ping(String Ip, Integer retryCount, Integer timeoutSec) {
        // Stays false unless the ping process exits with code 0, so an exception or an unreachable
        // host both yield false.
        boolean result = false;
        Runtime runtime = Runtime.getRuntime();
        try {
            /*
             -c ... send count
             -w ... timeout [sec]
             */
            String[] pingcmd = { "ping", "-c", retryCount.toString(), "-w", timeoutSec.toString(), Ip };
            MyLog.w("AAA", "ping start");
            Process proc = runtime.exec(pingcmd);
            MyLog.w("AAA", "ping wait");
            // Blocks the calling thread until ping ends, which -w bounds to roughly timeoutSec
            // seconds.
            proc.waitFor();
            byte[] ba = new byte[1024];
            MyLog.w("AAA", "ping result");
            // Only the first 1024 bytes of output are read, and only to be logged; the same buffer
            // then takes the error stream.
            proc.getInputStream().read(ba);
            MyLog.w("AAA", "ping getInputStream--------------");
            MyLog.w("AAA", new String(ba));
            proc.getErrorStream().read(ba);
            MyLog.w("AAA", "ping getErrorStream--------------");
            MyLog.w("AAA", new String(ba));
            int exit = proc.exitValue();
            if (exit == 0) {
                result = true;
            }
        } catch (IOException e) {
            MyLog.e("AAA", "IOException");
            MyLog.e("Smart WiFi", "[" + MyLog.getMethodName() + "] IOException ", e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            MyLog.e("AAA", "InterruptedException");
            MyLog.e("Smart WiFi", "[" + MyLog.getMethodName() + "] InterruptedException ", e);
            e.printStackTrace();
        }

        return result;
    }

    /**
     * PINGコマンド有効/無効検査
     * @return true  有効
     *         false 無効
     */
    public static boolean isPingCommandAvailable() {
        Runtime runtime = Runtime.getRuntime();
        String pingcmd = "ping";
        MyLog.w("AAA", "ping TEST");

        try {
            // Only checks that a "ping" process can be started; it is neither waited for nor is
            // its exit code read.
            runtime.exec(pingcmd);
        } catch (IOException e) {
            // 対応外
            MyLog.w("AAA", "ping IOException");
            return false;
        }
        MyLog.w("AAA", "PING ok");
        return true;
    }

    // 固定IP アドレス設定を持つコンフィグは接続出来ないバージョンのチェック。11-13だけ。
    /**
     * 静的IPアドレスが使用可能かチェック<br>
     * Android バージョンがver3.0-3.2の場合に、静的IPアドレスが使用できないとして扱う
     * @return true 静的IPアドレスが使用可/false 静的IPアドレスが駄目
     */
    public static boolean isStaticIpAvailable() {

        // API levels 11 to 13 are reported as unable to use static IP; every other level returns
        // true.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * 固定IP設定方式切り替えバージョンチェック関数<br>
     * 固定IP設定値方式が変更（選択式→直接入力）になったバージョンチェック<br>
     * 0.0.0.0固定 or エントリ入力
     * @return true 0.0.0.0固定
     */
    public static boolean isOldVersionStaticIpMethod() {

        // The two tests together reduce to any level below ICE_CREAM_SANDWICH (API 14).
        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * IPアドレスチェック<br>
     * 指定された文字がIPアドレスか否かをチェック
     * @param value 検査対象の文字
     * @return true ipアドレス/false ipアドレスでない
     */
    public static boolean isIpAddress(String value) {
        if (value == null) {
            return false;
        }
        // start and end bound the current block: end is the next dot, or the string end for the
        // last block.
        int start = 0;
        int end = value.indexOf('.');
        int numBlocks = 0;
        // Empty blocks fail parsing, e.g. "1..2.3"; a trailing dot such as "1.2.3.4." is refused
        // after the loop.
        while (start < value.length()) {

            if (end == -1) {
                end = value.length();
            }

            try {
                // A non-numeric or empty block throws here and fails the check, as does any value
                // outside 0 to 255.
                int block = Integer.parseInt(value.substring(start, end));
                if ((block > 255) || (block < 0)) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }

            numBlocks++;

            start = end+1;
            end = value.indexOf('.', start);
        }
        return numBlocks == 4 && !value.endsWith(".");
    }

    /**
     * ネットマスクのアドレス長を取得<br>
     * @param netmask IPアドレス形式のネットマスク
     * @return アドレス長
     */
    public static int convertNetmaskToLenth(String netmask) {
        int result = 0;

        try {
            // A name that does not resolve leaves result at 0, or at the count already reached if
            // it failed mid-loop.
            byte[] nmbyte = InetAddress.getByName(netmask).getAddress();
            for (int i=0 ;i<4;i++) {
                for (int loop=0 ;loop<8;loop++) {
                    if ((nmbyte[i] &(1<<loop)) >=1) {
                        result++;
                    }
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        MyLog.a("Smart WiFi", MyLog.getMethodName(), netmask + " / " + result);

        return result;
    }

    /**
     * ネットマスクのアドレス長をIPアドレス形式へ変換<br>
     * @param lenth アドレス長
     * @return IPアドレス形式のネットマスク
     */
    public static String convertLenthToNetmask(int lenth) {
        int result = 0;
        int loop = lenth;
        for (int i=0 ;i<32;i++) {
            if ( loop >0 ) {
                // Each octet fills from its high bit, as Formatter puts the low byte first.
                result = result | (1 << ((i / 8) * 8 + 7 - i % 8));
            }
            loop--;
        }
        return  Formatter.formatIpAddress(result);
    }


}
