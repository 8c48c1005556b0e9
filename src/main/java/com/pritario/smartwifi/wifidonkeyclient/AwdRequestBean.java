/*
 * Builds the client's outgoing protocol messages. Each make*Method assembles a plain-text body of
 * bracketed sections made of "key: value" lines: [common] first, then [apinfo], [aploc_info] or
 * [extra] as the method needs. It ends the body with a newline and a NUL character, encrypts it
 * through getHttpRequest and stores the resulting request in mHttpRequest for callers to fetch
 * with getHttpRequest(). A successful make call replaces the previous request, and a failed one
 * leaves it as it was. Wi-Fi link and DHCP data come from the WifiProcess when one was given,
 * otherwise from the WifiManager. Location data comes only from the Location passed to the
 * three-argument constructor.
 */
package com.pritario.smartwifi.wifidonkeyclient;

import android.content.Context;
import android.location.Location;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.pritario.common.wifi.WifiConfigurationEx;
import com.pritario.common.wifi.WifiProcess;
import com.pritario.smartwifi.apstate.ApState;
import com.pritario.common.PritarioAgent.AesChiper;
import com.pritario.smartwifi.service.ScanLocation;
import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;

import java.io.UnsupportedEncodingException;
import java.util.TreeMap;

import org.apache.http.HttpRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class AwdRequestBean extends AwdProtocol{
    /**
     * Values for makeResultMethod's failreason argument, written unchanged into its "failreason:"
     * line.
     */
    public final static int FAILREASON_UNKNOWN =                99;  

    public final static int FAILREASON_INVALID_PASSWORD =       1;

    /**
     * Each name becomes the method token in the request line of the built request, in place of a
     * standard HTTP verb.
     */
    private static final String METHODNAME_PROVIDE =            "PROVIDE";
    private static final String METHODNAME_GATHER =             "GATHER";
    private static final String METHODNAME_REQUEST =            "REQUEST";
    private static final String METHODNAME_RESULT =             "RESULT";
    private static final String METHODNAME_DELETE =             "DELETE";
    private static final String METHODNAME_INFORM =             "INFORM";
    private static final String METHODNAME_INQUIRE =            "INQUIRE";
    private static final String METHODNAME_SHAREDLIST =         "SHAREDLIST";

    private Context mContext;
    private WifiManager mWifiMan =              null;
    private WifiProcess mWifiMgr =              null;
    private Location mLocation =                null;
    /**
     * Last successfully built request; null until a make* call succeeds.
     */
    private HttpRequest mHttpRequest =          null;
    private TreeMap<String, ScanLocation> mScanLocList = null;

    /**
     * With this constructor mWifiMgr and mLocation stay null, so Wi-Fi data comes from wifiman and
     * no [location] section is ever written.
     */
    public AwdRequestBean(Context context, WifiManager wifiman) {
        mContext = context;
        mWifiMan = wifiman;

    }

    /**
     * With this constructor getApInfo reads Wi-Fi data from wifimgr, and loc, when not null, feeds
     * the [location] section whenever a caller asks for location.
     */
    public AwdRequestBean(Context context, WifiProcess wifimgr, Location loc) {
        mContext = context;
        mWifiMgr = wifimgr;
        mLocation = loc;
    }

    /**
     * Builds a GATHER request: [common] with location, then one [aploc_info] section per map entry
     * in ascending key order. Returns false and builds nothing for a null map; an empty map still
     * yields a request carrying only [common].
     */
    public boolean makeGatherMethod(TreeMap<String, ScanLocation> scanloclist) {
        boolean result = false;
        if (scanloclist != null) {
            String messageinfo = getCommonInfo(true);
            // drains the list while appending each entry
            while(scanloclist.size() > 0) {
                String bssidkey = scanloclist.firstKey();
                ScanLocation scanloc = scanloclist.get(bssidkey);
                messageinfo += getScanLocApInfo(scanloc);
                // Removing the key after reading it makes firstKey() move on to the next entry, so
                // the caller's map is empty when this returns.
                scanloclist.remove(bssidkey);
            }
            // Every body ends with this newline plus a NUL character, and both are part of the
            // bytes that get encrypted.
            messageinfo += "\n\0";
            HttpRequest request = getHttpRequest(METHODNAME_GATHER, "/", messageinfo);
            if (request != null) {
                mHttpRequest = request;
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds a PROVIDE request that shares an AP: full [apinfo] with link, DHCP and captive lines,
     * then [extra] with the optional password. For WEP APs that have a configuration, [extra] also
     * carries the transmit key index. Returns false for a null ap or when encryption fails.
     */
    public boolean makeProvideMethod(ApState ap, String password, boolean bcaptive, long scantime) {
        boolean result = false;
        if (ap == null) {
        } else {
            String messageinfo = getCommonInfo(true);
            messageinfo += getApInfo(ap, true, true, bcaptive, scantime);
            messageinfo += getExtraTag();
            if (password != null) {
                messageinfo += "password: " + password + "\n";
            }
            if (ap.getSecurityId() == ApState.SECURITY_ID_WEP) {
                if (ap.mConfig != null && ap.mConfig.mConf != null) {
                    messageinfo += "wepkeyindex: " + ap.mConfig.mConf.wepTxKeyIndex + "\n";
                }
            }
            messageinfo += "\n\0";

            HttpRequest request = getHttpRequest(METHODNAME_PROVIDE, "/", messageinfo);
            if (request != null) {
                // The BSSID also travels as a plain header, outside the encrypted body.
                request.addHeader("Bssid", ap.mScan.BSSID);
                result = true;
                mHttpRequest = request;
            }
        }
        return result;
    }

    /**
     * Builds a REQUEST query for an AP. [apinfo] carries only scan fields: both flags are false,
     * scantime is 0 and captive is null, so no link, DHCP, scantime or captive lines are written.
     */
    public boolean makeRequestMethod(ApState ap, boolean bincludelocation) {
        boolean result = false;
        if (ap != null) {
            String messageinfo = getCommonInfo(bincludelocation);
            messageinfo += getApInfo(ap, false, false, null, 0);
            messageinfo += "\n\0";

            HttpRequest request = getHttpRequest(METHODNAME_REQUEST, "/", messageinfo);
            if (request != null) {
                request.addHeader("Bssid", ap.mScan.BSSID);
                result = true;
                mHttpRequest = request;
            }
        }
        return result;
    }

    /**
     * Reports the outcome of trying a credential. Link and DHCP data are included only when
     * bpasswordsuccess is true, and failreason is written only when it is false. Captive is passed
     * as null, so no captive line appears. A non-null sessionid is sent as a SessionId header.
     */
    public boolean makeResultMethod(ApState ap, String sessionid, boolean bincludelocation, boolean bpasswordsuccess, int failreason) {
        boolean result = false;
        if (ap == null) {
        } else {
            String messageinfo = getCommonInfo(bincludelocation);
            messageinfo += getApInfo(ap, bpasswordsuccess, bpasswordsuccess, null, 0);
            messageinfo += getExtraTag();
            messageinfo += "success: " + bpasswordsuccess + "\n";
            if (! bpasswordsuccess) {
                messageinfo += "failreason: " + failreason + "\n";
            }
            messageinfo += "\n\0";

            HttpRequest request = getHttpRequest(METHODNAME_RESULT, "/", messageinfo);
            if (request != null) {
                request.addHeader("Bssid", ap.mScan.BSSID);
                if (sessionid != null) {
                    request.addHeader("SessionId", sessionid);
                }
                result = true;
                mHttpRequest = request;
            }
        }
        return result;
    }

    /**
     * Builds a DELETE for a BSSID given only as a string. There is no [apinfo] section and no
     * location; the BSSID goes only in the header, and the optional password goes in [extra].
     */
    public boolean makeDeleteMethod(String bssid, String password) {
        boolean result = false;
        if (bssid != null) {
            String messageinfo = getCommonInfo(false);
            messageinfo += getExtraTag();
            if (password != null) {
                messageinfo += "password: " + password + "\n";
            }
            messageinfo += "\n\0";

            HttpRequest request = getHttpRequest(METHODNAME_DELETE, "/", messageinfo);
            if (request != null) {
                request.addHeader("Bssid", bssid);
                result = true;
                mHttpRequest = request;
            }
        }
        return result;
    }

    /**
     * Like PROVIDE but without [extra]: reports an AP with link, DHCP and captive data and no
     * credential.
     */
    public boolean makeInformMethod(ApState ap, boolean bincludelocation, boolean bcaptive, long scantime) {
        boolean result = false;
        if (ap == null) {
        } else {
            String messageinfo = getCommonInfo(bincludelocation);
            messageinfo += getApInfo(ap, true, true, bcaptive, scantime);
            messageinfo += "\n\0";

            HttpRequest request = getHttpRequest(METHODNAME_INFORM, "/", messageinfo);
            if (request != null) {
                request.addHeader("Bssid", ap.mScan.BSSID);
                result = true;
                mHttpRequest = request;
            }
        }
        return result;
    }

    /**
     * Asks for the shared list with only a [common] section and no location; it returns false only
     * when encryption fails.
     */
    public boolean makeSharedListMethod() {
        boolean result = false;
        String messageinfo = getCommonInfo(false);
        messageinfo += "\n\0";

        HttpRequest request = getHttpRequest(METHODNAME_SHAREDLIST, "/", messageinfo);
        if (request != null) {
            result = true;
            mHttpRequest = request;
        }
        return result;
    }

    /**
     * Returns the request from the latest successful make* call, or null if none has succeeded
     * yet.
     */
    public HttpRequest getHttpRequest() {
        return mHttpRequest;
    }

    private String getExtraTag() {
        String messageinfo = "[extra]\n";
        return messageinfo;
    }

    /**
     * Serialises a stored scan record. The {apinfo} subheader marks entries that carry connection
     * data, and {scaninfo} marks those with scan data only. Optional lines are left out rather
     * than written empty: scantime when 0, linkspeed and rssi when null, the DHCP block when no
     * DHCP info was kept, and {location} when no fix was stored.
     */
    private String getScanLocApInfo(ScanLocation scanloc) {
        String messageinfo = "[aploc_info]\n";
        messageinfo += (scanloc.mConApInfo == null) ? "{scaninfo}\n" : "{apinfo}\n"; 
        messageinfo += "bssid: " +          scanloc.mScan.BSSID + "\n";
        messageinfo += "ssid: " +           scanloc.mScan.SSID + "\n";
        messageinfo += "frequency: " +      scanloc.mScan.frequency + "\n";
        messageinfo += "security: " +       scanloc.mScan.secutiry + "\n";
        messageinfo += "level: " +          scanloc.mScan.level + "\n";
        messageinfo += ((scanloc.mScan.scantime == 0) ?   "" : "scantime: " + scanloc.mScan.scantime + "\n");
        if (scanloc.mConApInfo != null) {
            messageinfo += "captive: " +        scanloc.mConApInfo.mbCaptivePortal + "\n";
            messageinfo += ((scanloc.mConApInfo.mLinkSpeed == null) ?   "" : "linkspeed: " + scanloc.mConApInfo.mLinkSpeed + "\n");
            messageinfo += ((scanloc.mConApInfo.mRssi == null) ?   "" : "rssi: " + scanloc.mConApInfo.mRssi + "\n");
            if (scanloc.mConApInfo.mDhcp != null) {
                messageinfo += "ipaddress: " +      Formatter.formatIpAddress(scanloc.mConApInfo.mDhcp.ipAddress) + "\n";
                messageinfo += "gateway: " +        Formatter.formatIpAddress(scanloc.mConApInfo.mDhcp.gateway) + "\n";
                messageinfo += "netmask: " +        Formatter.formatIpAddress(scanloc.mConApInfo.mDhcp.netmask) + "\n";
                messageinfo += "dns1: " +           Formatter.formatIpAddress(scanloc.mConApInfo.mDhcp.dns1) + "\n";
                messageinfo += "dns2: " +           Formatter.formatIpAddress(scanloc.mConApInfo.mDhcp.dns2) + "\n";
                messageinfo += "staticip: " +       scanloc.mConApInfo.mbStaticIp + "\n";
                messageinfo += "lease: " +          scanloc.mConApInfo.mDhcp.leaseDuration + "\n";
            }
        }
        if (scanloc.mLoc != null) {
            ScanLocation.MyLocation loc = scanloc.mLoc;
            messageinfo += "{location}\n";
            messageinfo += "latitude: " +       loc.latitude + "\n";
            messageinfo += "longitude: " +      loc.longitude + "\n";
            messageinfo += "altitude: " +       loc.altitude + "\n";
            messageinfo += "accuracy: " +       loc.accuracy + "\n";
            messageinfo += "provider: " +       loc.provider + "\n";
            messageinfo += "time: " +           loc.time + "\n";
            messageinfo += "speed: " +          loc.speed + "\n";
        }
        messageinfo += "\n";
        return messageinfo;
    }

    /**
     * Writes the [apinfo] section from the AP's scan result. Link and DHCP lines are not taken
     * from ap; they are fetched at call time from whatever connection and DHCP info the manager
     * reports.
     */
    private String getApInfo(ApState ap, boolean bwifiinfo, boolean bdhcpinfo, Boolean bcaptive, long scantime) {
        String messageinfo = "[apinfo]\n";
        messageinfo += "bssid: " +          ap.mScan.BSSID + "\n";
        messageinfo += "ssid: " +           ap.mScan.SSID + "\n";
        messageinfo += "frequency: " +      ap.mScan.frequency + "\n";
        messageinfo += "security: " +       ap.getSecurityString() + "\n";
        messageinfo += "level: " +          ap.mScan.level + "\n";
        // A scantime of 0 means none: 0 writes nothing, while 1500 writes "scantime: 1500".
        messageinfo += ((scantime == 0) ?   "" : "scantime: " + scantime + "\n");

        WifiInfo wifiinfo = (mWifiMgr != null) ? mWifiMgr.getConnectionInfo() : mWifiMan.getConnectionInfo();
        if (bwifiinfo && (wifiinfo != null)) {
            messageinfo += "linkspeed: " +      wifiinfo.getLinkSpeed() + "\n";
            messageinfo += "rssi: " +           wifiinfo.getRssi() + "\n";
        }

        DhcpInfo dhcpinfo = (mWifiMgr != null) ? mWifiMgr.getDhcpInfo() : mWifiMan.getDhcpInfo();
        if (bdhcpinfo && (dhcpinfo != null)) {
            messageinfo += "ipaddress: " +      Formatter.formatIpAddress(dhcpinfo.ipAddress) + "\n";
            messageinfo += "gateway: " +        Formatter.formatIpAddress(dhcpinfo.gateway) + "\n";
            messageinfo += "netmask: " +        Formatter.formatIpAddress(dhcpinfo.netmask) + "\n";
            messageinfo += "dns1: " +           Formatter.formatIpAddress(dhcpinfo.dns1) + "\n";
            messageinfo += "dns2: " +           Formatter.formatIpAddress(dhcpinfo.dns2) + "\n";
            // staticip is false when ap has no configuration; otherwise it is true only for the
            // static-IP mode.
            messageinfo += "staticip: " +       ((ap.mConfig == null) ? false : (ap.mConfig.getIpSetMode() == WifiConfigurationEx.ID_MODE_STATICIP)) + "\n";
            messageinfo += "lease: " +          dhcpinfo.leaseDuration + "\n";
        }

        // Boxed so callers can pass null to omit the line; the primitive flags from
        // makeProvideMethod and makeInformMethod autobox to non-null values, so those two always
        // write it.
        if (bcaptive != null) {
            messageinfo += "captive: " +        bcaptive + "\n";
        }

        messageinfo += "\n";
        return messageinfo;
    }

    /**
     * Opens every body with device, app, platform and network identifiers from DataFactory plus
     * the current time in epoch milliseconds. A separate [location] section follows only when
     * blocation is true and a Location was supplied.
     */
    private String getCommonInfo(boolean blocation) {
        String messageinfo = "[common]\n";
        messageinfo += "devid: " +              DataFactory.DEVICE_ID + "\n";
        messageinfo += "devtime: " +            System.currentTimeMillis() + "\n";
        messageinfo += "appid: smartwifi_googleplay\n";
        messageinfo += "appversion: " +         DataFactory.APP_VERSION_STRING + "\n";
        messageinfo += "platform: android\n";
        messageinfo += "platformversion: " +    DataFactory.PLATFORM_VERSION + "\n";
        messageinfo += "networkcode: " +        DataFactory.NETWORK_CODE + "\n";
        messageinfo += "networkcountry: " +     DataFactory.NETWORK_COUNTRY_CODE + "\n";
        if (blocation && (mLocation != null)) {
            Location loc = mLocation;
            messageinfo += "\n";
            messageinfo += "[location]\n";
            messageinfo += "latitude: " +       loc.getLatitude() + "\n";
            messageinfo += "longitude: " +      loc.getLongitude() + "\n";
            messageinfo += "altitude: " +       loc.getAltitude() + "\n";
            messageinfo += "accuracy: " +       loc.getAccuracy() + "\n";
            messageinfo += "provider: " +       loc.getProvider() + "\n";
            messageinfo += "time: " +           loc.getTime() + "\n";
            messageinfo += "speed: " +          loc.getSpeed() + "\n";
        }
        messageinfo += "\n";
        return messageinfo;
    }

    /**
     * Encrypts the UTF-8 bytes of message with AesChiper.enc and the inherited KEY. It wraps the
     * result in an entity-enclosing request whose method is methodname and whose protocol version
     * is the inherited protover. Any exception from encoding or encryption is printed and becomes
     * a null return, which each make* method turns into false.
     */
    private HttpRequest getHttpRequest(String methodname, String uri, String message) {
        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(methodname, uri, protover);
        byte[] encpacket = null;
        try {
            encpacket = AesChiper.enc(KEY, message.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        ByteArrayEntity entity = new ByteArrayEntity(encpacket);
        entity.setContentEncoding("custom0");
        request.setEntity(entity);
        return request;
    }
}
