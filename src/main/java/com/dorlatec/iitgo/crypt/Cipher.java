package com.dorlatec.iitgo.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * Channel and storage cipher by id; only 31 = AES-256 exists (others give null): ECB, no IV, pad of
 * p = 16 - (n mod 16) bytes of value p, removed by the last byte; setKey(String) = SHA-256 of UTF-8.
 * The host's end matches: RSA keys as unsigned big-endian bytes, RSAAlgorithm = OAEP with MD5 + MGF1-MD5.
 */
public class Cipher {
	private static final byte AES256 = 31;

	private byte[] key;

	private Cipher() {
	}

	public static Cipher getInstance(byte algorithm) {
		return algorithm == AES256 ? new Cipher() : null;
	}

	public byte getAlgorithm() {
		return AES256;
	}

	public int getBlockSize() {
		return 16;
	}

	public void setKey(byte[] key) {
		this.key = key.clone();
	}

	public void setKey(String passphrase) {
		try {
			key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] encrypt(byte[] data) {
		return encrypt(data, 0, data.length);
	}

	public byte[] encrypt(byte[] data, int off, int len) {
		int p = 16 - len % 16;
		byte[] buf = Arrays.copyOfRange(data, off, off + len + p);
		Arrays.fill(buf, len, buf.length, (byte) p);
		return run(javax.crypto.Cipher.ENCRYPT_MODE, buf);
	}

	public byte[] decrypt(byte[] data) {
		byte[] buf = run(javax.crypto.Cipher.DECRYPT_MODE, data);
		return Arrays.copyOf(buf, buf.length - (buf[buf.length - 1] & 0xFF));
	}

	private byte[] run(int mode, byte[] data) {
		try {
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, "AES"));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
