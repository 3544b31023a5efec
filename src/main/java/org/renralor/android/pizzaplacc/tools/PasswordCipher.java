/*
 * Derives a 32-byte key from a fixed salt string plus two device identifiers by hashing with
 * SHA-256 twice, then builds a CipherTool from it. encryptPassword and decryptPassword pass their
 * input to that CipherTool and return an empty string on any failure.
 */
package org.renralor.android.pizzaplacc.tools;

import android.content.Context;

import java.security.MessageDigest;

public class PasswordCipher {

	private byte[] key;
	CipherTool cipherTool;

	public PasswordCipher(Context context) {
		String deviceId = Device.getDeviceId(context);

		// An empty identifier becomes "unknown", so the key string always includes a text for it.
		if (deviceId.length() == 0) {
			deviceId = "unknown";
		}

		String androidDeviceId = Device.getAndroidDeviceId(context);

		if (androidDeviceId.length() == 0) {
			androidDeviceId = "unknown";
		}

		String keyStr = new String("PASSWORD_KEY_SALT_PLACEHOLDER"
				+ deviceId + androidDeviceId + "unknown");

		key = keyStr.getBytes();

		MessageDigest digest;

		try {
			digest = MessageDigest.getInstance("SHA-256");

			digest.reset(); // 32 bytes
			digest.update(key);
			key = digest.digest();

			digest.reset();
			// The second round hashes the first 32-byte digest concatenated with itself, 64 bytes
			// in total.
			digest.update(key);
			digest.update(key);
			key = digest.digest(); // 32 bytes
		} catch (Exception e) {
			// If SHA-256 is unavailable, key keeps the raw bytes of the concatenated string.
			e.printStackTrace();
		}

		try {
			cipherTool = new CipherTool(key);
		} catch (Exception e) {
			cipherTool = null;
		}
	}

	public String encryptPassword(String password) {
		String rv = "";

		try {
			// When cipherTool is null, the resulting NullPointerException is caught too, so "" is
			// returned.
			rv = cipherTool.encrypt(password);
		} catch (Exception e) {
		}

		return rv;
	}

	public String decryptPassword(String password) {
		String rv = "";

		try {
			rv = cipherTool.decrypt(password);
		} catch (Exception e) {

		}

		return rv;
	}
}
