package com.britenex.share.mod.passcode;

import java.security.MessageDigest;

/**
 * The stored form of a passcode (pref lock_passcode): a SHA-256 hex digest of the key and the
 * passcode. A typed passcode is right when encode(key, typed) equals the stored form.
 */
public class PasscodeStore {

	public static String encode(String key, String plain) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((key + ":" + plain).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
