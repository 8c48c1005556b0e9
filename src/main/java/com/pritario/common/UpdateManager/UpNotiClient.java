/*
 * Asks a fixed update-notification server whether a newer release exists, and copies the answer
 * into the bean the caller passes in. The request uses the custom method "UPDATE" and protocol
 * "AUNP". Its path carries the app name, version, store and language, and its headers carry device
 * and network details. Every field the bean gets comes from response headers, never from the body.
 * A Check-Period value is applied whatever the status is. The text fields, store id and force flag
 * are filled only on status 200, the one case that returns true.
 */
package com.pritario.common.UpdateManager;

import android.util.Log;

import com.pritario.smartwifi.comutil.MyLog;
import com.pritario.smartwifi.smartwifi_googleplay.DataFactory;
import com.pritario.smartwifi.smartwifi_googleplay.PreferenceAgent;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpRequest;

/**
 * Client class for update notify purpose
 *
 */
public class UpNotiClient
{
    /**
     * Both protocol version parts are 1, so the request line reads "UPDATE <path> AUNP/1.1".
     */
    public static final int UPNOTI_PROTOCOL_MINOR = 1;
    public static final int UPNOTI_PROTOCOL_MANOR = 1;
    
    public static final String UPNOTI_SERVER_ADDRESS = "upnoti.server.example";
    public static final int UPNOTI_SERVER_PORT = 9705;

    public static final String UPNOTI_PROTOCOL_NAME = "AUNP";

    public static final String SERVER_ADDRESS = UPNOTI_SERVER_ADDRESS;
    private static final int SERVER_PORT = UPNOTI_SERVER_PORT;

    private static final int SC_NO_CONTENT = 204;
    private static final int SC_OK = 200;

    /**
     * Kept from the constructor; CheckUpdate never reads it.
     */
    PreferenceAgent mPref;
    
    public UpNotiClient(PreferenceAgent pref) {
        mPref = pref;
    }

    /**
     * check update
     * @param bean container
     * @return Result
     */
    boolean CheckUpdate(UpdateManager.UpNotiBean bean){
    	Log.e("network", "UpNotiClient:" + MyLog.getMethodName());
        // With version "2.1" and language "en", the request path becomes
        // "smartwifi_googleplay/2.1/googleplay/en".
        String appinfo = "smartwifi_googleplay/" + DataFactory.APP_VERSION_STRING + "/googleplay/" + DataFactory.LANGUAGE_CODE;
        ProtocolVersion protover = new ProtocolVersion(UPNOTI_PROTOCOL_NAME, UPNOTI_PROTOCOL_MANOR, UPNOTI_PROTOCOL_MINOR);
        BasicHttpRequest request = new BasicHttpRequest("UPDATE", appinfo, protover);
        HttpClient client = new DefaultHttpClient();
        try{
            // Host and port are fixed, so every check goes to the same endpoint whatever the
            // device network is.
            HttpHost target = new HttpHost(SERVER_ADDRESS, SERVER_PORT);
            request.addHeader("Appname", "Smart WiFi");
            request.addHeader("AppGroupId", "smartwifi");
            request.addHeader("Platform", "android");
            request.addHeader("Platform-Version", DataFactory.PLATFORM_VERSION);
            request.addHeader("Manufacturer", DataFactory.MANUFACTURER);
            request.addHeader("Model", DataFactory.MODEL_NAME);
            request.addHeader("NetworkCode", DataFactory.NETWORK_CODE);
            request.addHeader("NetworkCountry", DataFactory.NETWORK_COUNTRY_CODE);
            // Sends the device clock in milliseconds since the epoch as a decimal string.
            request.addHeader("DevTime", "" + System.currentTimeMillis());
            
            System.currentTimeMillis();
            
            // Sends to the explicit host, because the request path holds no scheme or host of its
            // own.
            HttpResponse response = client.execute(target, request);
            if (response == null)
                return false;
            
            HttpEntity entity = response.getEntity();
            if (entity == null)
                return false;
            
            Header headers[] = response.getAllHeaders();
            for (Header h : headers) {
                h.getElements();
            }
            
            byte[] b = new byte[1024];
            // Reads at most 1024 bytes of the body; nothing after this looks at them, since the
            // outcome comes from the status and headers.
            entity.getContent().read(b);
            
            // This runs before the status test, so a 204 or any other status can still change the
            // period. Only a positive value replaces the bean's current one: "3600" sets 3600,
            // while "0" or "-5" keeps the value loaded from preferences.
            Header header = response.getLastHeader("Check-Period");
            if (header != null) {
                String val = header.getValue();
                if (val != null) {
                    long period = Long.parseLong(val);
                    if (period > 0) {
                        bean.mCheckPeriod = period;
                    }
                }
            }

            {
                // Any status other than 200 (204 included) falls through and returns false, and
                // the title, message, store id and force flag keep their previous values.
                if (response.getStatusLine().getStatusCode() == SC_OK) {
                    header = response.getLastHeader("Title");
                    if (header != null) {
                        String val = header.getValue();
                        if (val != null) {
                            // Header values arrive URL-encoded, so "New%20version+ready" becomes
                            // "New version ready".
                            bean.mTitle = URLDecoder.decode(val);
                        }
                    }

                    header = response.getLastHeader("Message");
                    if (header != null) {
                        String val = header.getValue();
                        if (val != null) {
                            bean.mMessage= URLDecoder.decode(val);
                        }
                    }

                    header = response.getLastHeader("Extra");
                    if (header != null) {
                        String val = header.getValue();
                        if (val != null) {
                            // Stored without decoding; launchUpdatePage appends it to the store
                            // URI as the app id.
                            bean.mAppLinkIdOfStore = val;
                        }
                    }

                    header = response.getLastHeader("Last-Version");
                    if (header != null) {
                        String val = header.getValue();
                        if (val != null) {
                            bean.mLastVersion = val;
                        }
                    }

                    header = response.getLastHeader("Force");
                    if (header != null) {
                        String val = header.getValue();
                        // Only "true", in any letter case, sets the flag; any other value leaves
                        // it as it was.
                        if (val != null && val.equalsIgnoreCase("true")) {
                            bean.mbUpdateForce= true;
                        }
                    }
                    
                    return true;
                }
            }            
        } catch (UnknownHostException e) {
        	
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        } catch (NullPointerException e){
        	
        	e.printStackTrace();
        } finally {
            // Runs on every exit once the client exists, including the early false returns and the
            // true return, so its connections are always released.
            client.getConnectionManager().shutdown();
        }
        
	    return false;
    }}
