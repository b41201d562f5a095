package com.dorlatec.iitgo.crypt;

import android.util.Log;

import com.dorlatec.iitgo.rdesktop.Config;

import javax.crypto.spec.SecretKeySpec;

/** AES block decryption of whole packets (ECB, no padding handling), over the JDK's AES. */
public class NativeAES {
	private SecretKeySpec key;

	public boolean setDecryptKey(byte[] key, int bits) {
		this.key = new SecretKeySpec(key, "AES");
		return true;
	}

	public boolean decrypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
		try {
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
			c.init(javax.crypto.Cipher.DECRYPT_MODE, key);
			c.doFinal(in, inOff, len, out, outOff);
			return true;
		} catch (Exception e) {
			Log.w(Config.TAG, e);
			return false;
		}
	}
}
