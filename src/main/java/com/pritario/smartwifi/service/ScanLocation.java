/*
 * Captures a serializable snapshot of one access point sighting: a Wi-Fi scan result, a location
 * fix, a caller-supplied distance and, for the connected AP only, DHCP and link details. Values
 * are copied out of Android framework objects into plain public fields, so later changes to those
 * objects are not seen. The two constructors differ only in whether mConApInfo is built. The
 * setters replace a snapshot, and passing null clears it. The helper classes are non-static inner
 * classes, so each instance holds a reference to its ScanLocation, and serializing one also writes
 * the enclosing object.
 */
package com.pritario.smartwifi.service;

import android.location.Location;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.pritario.smartwifi.apstate.ApState;

import java.io.Serializable;

public class ScanLocation implements Serializable
{
    /**
     * Fixed serialVersionUID keeps stored instances readable while the fields stay compatible;
     * changing fields incompatibly needs a new value.
     */
    private static final long serialVersionUID = 3980132715065129342L;
    
    public MyScanResult mScan;
    public MyLocation mLoc;
    /**
     * Stored unchanged from the caller; this class never computes or checks it.
     */
    public int mDistance;
    /**
     * Stays null for a scanned AP; only the connected-AP constructor fills it, so non-null marks
     * the connected entry.
     */
    public ConnectedApInfo mConApInfo = null;
    
    /**
     * Constructor for Scanned AP
     */
    public ScanLocation(ScanResult scan, Location loc, int dist, long scantime)
    {
        // A null scan gives a null mScan instead of failing; scantime comes from the caller, not
        // from the ScanResult.
        mScan = (scan == null) ? null : new MyScanResult(scan, scantime);
        mLoc = (loc == null) ? null : new MyLocation(loc);
        mDistance = dist;
        mConApInfo = null;
    }
    
    /**
     * Constructor for Connected AP
     */
    public ScanLocation(ScanResult scan, Location loc, int dist, DhcpInfo dhcp, WifiInfo wifiinfo, boolean bcaptive, boolean bstaticip, long scantime)
    {
        mScan = (scan == null) ? null : new MyScanResult(scan, scantime);
        mLoc = (loc == null) ? null : new MyLocation(loc);
        mDistance = dist;
        // Built even when dhcp and wifiinfo are both null, in which case its mDhcp, mLinkSpeed and
        // mRssi are null.
        mConApInfo = new ConnectedApInfo(dhcp, wifiinfo, bcaptive, bstaticip);
    }
    
    public void setLocation(Location loc)
    {
        // Passing null clears the stored location.
        mLoc = (loc == null) ? null : new MyLocation(loc);
    }
    
    public void setScanResult(ScanResult scan, long scantime)
    {
        mScan = (scan == null) ? null : new MyScanResult(scan, scantime);
    }
    
    public class MyLocation implements Serializable
    {
        private static final long serialVersionUID = 8898670843845087790L;
        public double latitude;
        public double longitude;
        public double altitude;
        public float accuracy;
        public String provider;
        public long time;
        public float speed;
        
        /**
         * loc must be non-null; the outer class checks for null before calling this.
         */
        public MyLocation(Location loc)
        {
            this.latitude = loc.getLatitude();
            this.longitude = loc.getLongitude();
            this.altitude = loc.getAltitude();
            this.accuracy = loc.getAccuracy();
            this.provider = loc.getProvider();
            this.time = loc.getTime();
            this.speed = loc.getSpeed();
        }
    }
    
    public class MyScanResult implements Serializable
    {
        private static final long serialVersionUID = 7023399275691136204L;
        public String SSID;
        public String BSSID;
        public String secutiry;
        public int level;
        public int frequency;
        /**
         * Boxed Long, although this constructor always sets it from a primitive.
         */
        public Long scantime;
        
        
        public MyScanResult(ScanResult scan, long time)
        {
            this.SSID = scan.SSID;
            this.BSSID = scan.BSSID;
            // Security is stored as text: ApState derives a security id from the scan, then
            // converts that id to a string.
            this.secutiry = ApState.convertSecurityIdToString(ApState.getScanResultSecurity(scan));
            this.level = scan.level;
            this.frequency = scan.frequency;
            this.scantime = time;
        }
    }
    
    public class MyDhcpInfo implements Serializable
    {
        
        private static final long serialVersionUID = -257960621037264893L;
        public int ipAddress;
        public int gateway;
        public int netmask;
        public int dns1;
        public int dns2;
        public int leaseDuration;
        
        /**
         * Copies the raw int fields, so addresses keep the platform's packed-int form.
         */
        public MyDhcpInfo(DhcpInfo dhcp)
        {
            this.ipAddress = dhcp.ipAddress;
            this.gateway = dhcp.gateway;
            this.netmask = dhcp.netmask;
            this.dns1 = dhcp.dns1;
            this.dns2 = dhcp.dns2;
            this.leaseDuration = dhcp.leaseDuration;
        }
        
    }
    
    public class ConnectedApInfo implements Serializable
    {
        
        private static final long serialVersionUID = 1132361346375578851L;
        public MyDhcpInfo mDhcp = null;
        public boolean mbCaptivePortal;
        public boolean mbStaticIp;
        public Integer mLinkSpeed; //Mbps
        public Integer mRssi; //raw rssi
        
        
        public ConnectedApInfo(DhcpInfo dhcp, WifiInfo wifiinfo, boolean bcaptive, boolean bstaticip)
        {
            this.mDhcp = (dhcp == null) ? null : new MyDhcpInfo(dhcp);
            this.mbCaptivePortal = bcaptive;
            this.mbStaticIp = bstaticip;
            
            // Both start as null so a missing WifiInfo can be told apart from a real zero speed or
            // RSSI.
            this.mLinkSpeed = this.mRssi = null;
            if(wifiinfo != null){
                this.mLinkSpeed = wifiinfo.getLinkSpeed();
                this.mRssi = wifiinfo.getRssi();
            }
            
        }
        
    }
    
}
