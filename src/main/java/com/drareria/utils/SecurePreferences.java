package com.drareria.utils;

import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SecurePreferences keeps salted hashes of values in SharedPreferences instead of the values
 * themselves, so a stored entry can be checked but not read back or copied to another salt.
 */
public class SecurePreferences {

	private static final String HASH_ALGORITHM = "SHA-256";

	private final SharedPreferences preferences;

	public SecurePreferences(SharedPreferences preferences_) {
		preferences = preferences_;
	}

	/**
	 * Stores the hash of value with salt under key.
	 */
	public void saveHash(String key, byte[] value, byte[] salt) {
		// commit writes synchronously, so the hash is stored when this returns.
		preferences.edit().putString(key, hash(value, salt)).commit();
	}

	/**
	 * Checks the hash stored under key against the one of value with salt.
	 * @return true only if a hash is stored and it matches
	 */
	public boolean verify(String key, byte[] value, byte[] salt) {
		String stored = preferences.getString(key, null);
		// A key with nothing stored never verifies, whatever value and salt.
		return stored != null && stored.equals(hash(value, salt));
	}

	public void removeHash(String key) {
		preferences.edit().remove(key).commit();
	}

	/**
	 * Salt first, then value: changing the order changes every hash, and stored entries stop
	 * verifying.
	 */
	private static String hash(byte[] value, byte[] salt) {
		try {
			MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
			digest.update(salt);
			digest.update(value);
			return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is required of every Java platform, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
