/*
 * Decodes a server reply into public fields. The constructor records the HTTP status, reads the
 * declared number of body bytes, decrypts them with the shared KEY and parses the text line by
 * line, then takes the SessionId header. Lines before the first [shared_apinfo] marker fill the
 * single-AP fields: ssid, bssid, password, security and WEP key index. Each marker after that
 * starts a new SharedApInfo appended to mSharedList, and the ssid, bssid and security lines that
 * follow fill that entry. Callers read the fields right after construction and check hasContent()
 * to learn whether a body was decrypted and parsed.
 */
package com.pritario.smartwifi.wifidonkeyclient;

import com.pritario.common.PritarioAgent.AesChiper;
import com.pritario.smartwifi.apstate.ApState;
import com.pritario.smartwifi.comutil.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class AwdResponseBean extends AwdProtocol {
    public final static int SC_ALEADY_EXIST =                   7051;
    public final static int SC_OK =                             HttpStatus.SC_OK;
    public final static int SC_BAD_REQUEST =                    HttpStatus.SC_BAD_REQUEST;
    public final static int SC_NOT_FOUND =                      HttpStatus.SC_NOT_FOUND;
    public final static int SC_UNAUTHORIZED =                   HttpStatus.SC_UNAUTHORIZED;
    public int mIdStatus;
    public String mSessionId;
    public String mSsid;
    public String mBssid;
    public String mPassword;
    public String mSecurity;
    public String mWepKeyIndexStr;
    /**
     * Stays 0 unless a wepkeyindex line parses to a value from 0 to 3.
     */
    public int mWepKeyIndex = 0;
    public ArrayList<SharedApInfo> mSharedList = new ArrayList<SharedApInfo>();

    /**
     * True only when decrypted text reached parseResponse.
     */
    private boolean mbHasContent = false;

    public AwdResponseBean(HttpResponse response) {
        mIdStatus = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // The body is skipped when the entity is missing or its length is 0 or unknown (reported
        // as negative), and hasContent() then stays false.
        if (entity != null && response.getEntity().getContentLength() > 0) {
            int length = (int)response.getEntity().getContentLength();
            String responsemsg = null;
            byte[] ba = new byte[length]; 
            MyLog.i(this, MyLog.getMethodName(), "Response length: " + length, true);
            try {
                // a single read may return fewer bytes than requested
                InputStream in = response.getEntity().getContent();
                int offset = 0;
                while (offset < length) {
                    int count = in.read(ba, offset, length - offset);
                    // A negative count means the stream ended early; the unread tail of ba stays
                    // zero and is still passed to decryption.
                    if (count < 0) {
                        break;
                    }
                    offset += count;
                }
                in.close();
                responsemsg = new String(AesChiper.dec(KEY, ba));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception above leaves responsemsg null, so parseResponse returns false.
            MyLog.i("AAA", "Response Content: " + (responsemsg != null ? responsemsg.length() + " chars" : null));
            mbHasContent = parseResponse(responsemsg);
        }

        // Read regardless of status or body, so a reply made only of headers can still supply a
        // session id; when several SessionId headers arrive, the last one wins.
        Header h = response.getLastHeader("SessionId");
        mSessionId = (h != null) ? h.getValue() : null;
    }

    public boolean hasContent() {
        return mbHasContent;
    }

    /**
     * Returns true for any non-null text, even text with no recognised keys; unknown lines are
     * ignored, and password lines are masked in the log.
     */
    private boolean parseResponse(String responsemsg) {
        boolean result = false;
        boolean bsharedlist = false;
        // Replaced before any field is written, because shared mode begins only at a
        // [shared_apinfo] marker, which creates and adds a fresh entry.
        SharedApInfo sharedapinfo = new SharedApInfo();
        if (responsemsg != null) {
            String[] responseinfo = responsemsg.split("\n");
            if (responseinfo != null) {
                for (String aninfo : responseinfo) {
                    MyLog.v(this, "whole message: " + MyLog.getMethodName(), aninfo.startsWith("password: ") ? "password: ****" : aninfo, false);
                    // Once shared mode starts it never ends, and password and wepkeyindex lines
                    // are ignored for shared entries.
                    if (bsharedlist) {
                        if (aninfo.startsWith("[shared_apinfo]")) {
                            sharedapinfo = new SharedApInfo();
                            mSharedList.add(sharedapinfo);
                        } else if (aninfo.startsWith("ssid: ")) {
                            sharedapinfo.mSsid = aninfo.substring("ssid: ".length());
                            MyLog.v(this, MyLog.getMethodName(), "ssid: " + sharedapinfo.mSsid, false);
                        } else if (aninfo.startsWith("bssid: ")) {
                            sharedapinfo.mBssid = aninfo.substring("bssid: ".length());
                            MyLog.v(this, MyLog.getMethodName(), "bssid: " + sharedapinfo.mBssid, false);
                        } else if (aninfo.startsWith("security: ")) {
                            sharedapinfo.midSecurity = ApState.convertStringToSecurityId(aninfo.substring("security: ".length()));
                            MyLog.v(this, MyLog.getMethodName(), "security: " + sharedapinfo.midSecurity, false);
                        }
                    } else {
                        if (aninfo.startsWith("[shared_apinfo]")) {
                            sharedapinfo = new SharedApInfo();
                            mSharedList.add(sharedapinfo);
                            bsharedlist = true;
                        } else if (aninfo.startsWith("ssid: ")) {
                            mSsid = aninfo.substring("ssid: ".length());
                            MyLog.v(this, MyLog.getMethodName(), "ssid: " + mSsid, false);
                        } else if (aninfo.startsWith("bssid: ")) {
                            mBssid = aninfo.substring("bssid: ".length());
                            MyLog.v(this, MyLog.getMethodName(), "bssid: " + mBssid, false);
                        } else if (aninfo.startsWith("password: ")) {
                            mPassword = aninfo.substring("password: ".length());
                            MyLog.v(this, MyLog.getMethodName(), "password: ****", false);
                        } else if (aninfo.startsWith("security: ")) {
                            mSecurity = aninfo.substring("security: ".length());
                            MyLog.v(this, MyLog.getMethodName(), "security: " + mSecurity, false);
                        } else if (aninfo.startsWith("wepkeyindex: ")) {
                            mWepKeyIndexStr = aninfo.substring("wepkeyindex: ".length());
                            MyLog.v(this, MyLog.getMethodName(), "wepkeyindex: " + mWepKeyIndexStr, false);
                            try {
                                mWepKeyIndex = Integer.parseInt(mWepKeyIndexStr);
                            } catch (Exception e) {
                                mWepKeyIndex = 0;
                            }
                            // Clamps the index to 0..3: "2" keeps 2, while "5", "-1" or "abc" all
                            // become 0.
                            if (mWepKeyIndex < 0 || mWepKeyIndex >= 4) {
                                mWepKeyIndex = 0;
                            }
                        }
                    }
                }
                result = true;
            } else {
                mbHasContent = false;
            }
        }
        return result;
    }
}
