package com.naver.android.ncleaner.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Field cipher of the package database: AES with a fixed key, Base64 text. encrypt is deterministic
 * (the database is searched by its result) and decrypt is its inverse. null stays null.
 */
public class StringCrypto {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final SecretKeySpec KEY = new SecretKeySpec("ncleaner.pkgdb.k".getBytes(UTF8), "AES");

	public static String encrypt(String plain) {
		if (plain == null) {
			return null;
		}
		return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, plain.getBytes(UTF8)), Base64.NO_WRAP);
	}

	public static String decrypt(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(encrypted, Base64.NO_WRAP)), UTF8);
	}

	private static byte[] crypt(int mode, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, KEY);
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
