/*
 * Runs a key exchange over a stream pair. GetRSAPublicKey reads an RSA public key as a
 * length-prefixed modulus and exponent, and InitCipher creates the chosen cipher with a random
 * key. DoCipherKeyExchange then sends the algorithm byte, a 4-byte big-endian length and the
 * RSA-encrypted key, and it returns false unless both earlier steps have run. The array b is
 * reused by readInt and writeInt, so one instance must not serve several threads at once.
 */
package com.dorlatec.iitgo.util;

import android.util.Log;

import com.dorlatec.iitgo.crypt.Cipher;
import com.dorlatec.iitgo.crypt.RSAAlgorithm;
import com.dorlatec.iitgo.crypt.RSAPublicKey;
import com.dorlatec.iitgo.rdesktop.Config;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class auth {
	InputStream is = null;
	OutputStream os = null;
	private RSAPublicKey RSA_key;
	private byte[] Cipher_key = null;
	private Cipher _cipher;
	byte b[] = new byte[4];

	public auth(InputStream is, OutputStream os) {
		this.is = is;
		this.os = os;
	}

	/**
	 * Each length is a big-endian int; readBytes rejects a negative length and throws EOFException
	 * if the stream ends early.
	 */
	public boolean GetRSAPublicKey() throws IOException {
		int size = readInt(is);
		byte[] modulus = readBytes(is, size);
		size = readInt(is);
		byte[] exponent = readBytes(is, size);
		RSA_key = new RSAPublicKey(modulus, exponent);
		return true;
	}

	/**
	 * The key is twice the block size, so a 16-byte block gives 32 SecureRandom bytes; an
	 * unsupported type throws IOException.
	 */
	public void InitCipher(byte type) throws IOException {
		this._cipher = Cipher.getInstance(type);
		if (this._cipher == null)
			throw (new IOException("Cipher is not supported"));
		this.Cipher_key = new byte[this._cipher.getBlockSize() * 2];
		SecureRandom random = new SecureRandom();
		random.nextBytes(this.Cipher_key);
		_cipher.setKey(Cipher_key);
	}

	/**
	 * If MD5 is unavailable the exception is only logged and null is passed on. Nothing is flushed
	 * here.
	 */
	public boolean DoCipherKeyExchange() throws IOException {
		if (this._cipher == null) {
			return false;
		}
		if (RSA_key == null) {
			return false;
		}
		MessageDigest MD5 = null;
		try {
			MD5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			Log.w(Config.TAG, e);
		}
		byte output[] = RSAAlgorithm.publicKeyEncrypt(this._cipher.getKey(),
				RSA_key, MD5);
		os.write(_cipher.getAlgorithm());
		writeInt(os, output.length);
		os.write(output);
		return true;
	}

	/**
	 * Null until InitCipher has run.
	 */
	public byte[] GetCipherKey() {
		if (_cipher != null)
			return _cipher.getKey();
		return null;
	}

	public Cipher DoRdesktopKeyExchange() {
		return null;

	}

	private void writeInt(OutputStream os, int value) throws IOException {
		b[0] = (byte) (value >>> 24);
		b[1] = (byte) (value >>> 16);
		b[2] = (byte) (value >>> 8);
		b[3] = (byte) value;

		os.write(b);

	}

	/**
	 * Loops because read may return fewer than four bytes; bytes 00 00 01 00 give 256.
	 */
	private int readInt(InputStream is) throws IOException {
		int off = 0;
		int l = 4;
		while (off < l) {
			int read = is.read(b, off, l - off);
			if (read <= 0)
				throw new EOFException("EOF reading int");
			off += read;
		}
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16)
				| ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	// reads exactly length bytes, growing the buffer only as data arrives
	private byte[] readBytes(InputStream is, int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid length " + length);
		// A length of 10000 is read in pieces of at most 4096, 4096 and 1808 bytes; length 0
		// returns an empty array without reading.
		int chunkSize = Math.min(length, 4096);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int read = is.read(chunk, 0, Math.min(chunk.length, remaining));
			if (read <= 0)
				throw new EOFException("EOF reading data");
			out.write(chunk, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	// reads until the array is full or the stream ends
	private void readFully(InputStream is, byte[] data) throws IOException {
		// Unlike readBytes, a short stream ends the loop without error and leaves the rest of data
		// unchanged.
		int off = 0;
		while (off < data.length) {
			int read = is.read(data, off, data.length - off);
			if (read <= 0)
				break;
			off += read;
		}
	}

}
