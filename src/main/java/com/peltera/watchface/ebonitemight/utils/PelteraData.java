package com.peltera.watchface.ebonitemight.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A private store whose values are kept AES-encrypted with a 16-character key. A value that the
 * key cannot decrypt reads as the default.
 */
public class PelteraData {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private final SharedPreferences sharedPrefs;
	private final SecretKeySpec secretKey;

	public PelteraData(Context context, String name, String key) {
		sharedPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
	}

	public int getInt(String key, int defValue) {
		String value = get(key);
		return value == null ? defValue : Integer.parseInt(value);
	}

	public long getLong(String key, long defValue) {
		String value = get(key);
		return value == null ? defValue : Long.parseLong(value);
	}

	public void putInt(String key, int value) {
		put(key, String.valueOf(value));
	}

	public void putLong(String key, long value) {
		put(key, String.valueOf(value));
	}

	private void put(String key, String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			byte[] stored = ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
			sharedPrefs.edit().putString(key, Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private String get(String key) {
		String stored = sharedPrefs.getString(key, null);
		if (stored == null) {
			return null;
		}
		try {
			byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(bytes, 0, IV_LENGTH));
			return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}
}
