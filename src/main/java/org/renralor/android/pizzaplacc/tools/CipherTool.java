/*
 * Encrypts and decrypts strings with AES in CBC mode under one fixed key. encrypt puts a fresh
 * random IV before the cipher text and Base64-encodes both, and decrypt splits that IV back off
 * before decrypting.
 */
package org.renralor.android.pizzaplacc.tools;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short strings with the given key; the text form is Base64 of a random IV
 * followed by the cipher text.
 */
public class CipherTool {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SecretKeySpec key;

	public CipherTool(byte[] key) throws Exception {
		this.key = new SecretKeySpec(key, "AES");
		// Initialising a throwaway cipher here makes a key of the wrong length fail in the
		// constructor rather than on first use.
		Cipher.getInstance(TRANSFORMATION).init(Cipher.ENCRYPT_MODE, this.key);
	}

	public String encrypt(String text) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A new IV on each call gives different output for the same text.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		// Example: 5 UTF-8 bytes pad to 16, so the result is 16 + 16 = 32 bytes, or 44 Base64
		// characters.
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	public String decrypt(String text) throws Exception {
		byte[] data = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}
}
