package com.pritario.common.PritarioAgent;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The body encryption of the app's protocols ("Content-Encoding: custom0"): AES with a 128-bit
 * key, PKCS#5 padding.
 */
public class AesChiper {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static byte[] enc(byte[] key, byte[] data) throws Exception {
		return run(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] dec(byte[] key, byte[] data) throws Exception {
		return run(Cipher.DECRYPT_MODE, key, data);
	}

	/**
	 * A new Cipher is made on each call, so enc and dec never share cipher state between threads.
	 */
	private static byte[] run(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The key length picks the AES variant; a key that isn't 16, 24 or 32 bytes makes init
		// throw.
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}
}
