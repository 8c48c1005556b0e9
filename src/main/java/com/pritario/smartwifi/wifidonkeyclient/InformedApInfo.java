/*
 * Serializable record pairing one BSSID with the epoch-millisecond time at which the record was
 * created.
 */
package com.pritario.smartwifi.wifidonkeyclient;

import java.io.Serializable;

public class InformedApInfo implements Serializable{
    private static final long serialVersionUID = 8683101095062016605L;
    private static String CLASS_VERSION = "1.000";
    public String mBssid;
    public long mReportedTime;

    public InformedApInfo(String bssid) {
        mBssid = bssid;
        mReportedTime = System.currentTimeMillis();
    }
}
