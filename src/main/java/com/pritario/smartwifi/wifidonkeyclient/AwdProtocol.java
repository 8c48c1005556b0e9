package com.pritario.smartwifi.wifidonkeyclient;

import org.apache.http.ProtocolVersion;

/**
 * The WifiDonkey protocol (AWDP/1.0) that the request and response beans speak: its version and
 * the key of its encrypted bodies.
 */
public class AwdProtocol {
	public static final String AWDP_NAME = "AWDP";
	public static final int AWDP_MAJOR = 1;
	public static final int AWDP_MINOR = 0;

	protected static final byte[] KEY = "SmartWiFiDonkey1".getBytes();

	/**
	 * Shared by every caller; ProtocolVersion is immutable, so one instance serves all requests.
	 */
	protected static ProtocolVersion protover = new ProtocolVersion(AWDP_NAME, AWDP_MAJOR,
			AWDP_MINOR);

	public static ProtocolVersion getProtocolVersion() {
		return protover;
	}
}
