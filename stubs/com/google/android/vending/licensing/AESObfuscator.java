// Stand-in for the Google Play licensing library's obfuscator: it only holds its arguments.
package com.google.android.vending.licensing;

public class AESObfuscator {

	/**
	 * The library derives an AES key from these; here they are dropped.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
