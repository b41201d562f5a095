package com.dorlatec.iitgo.crypt;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/** RSA encryption with a host's public key: OAEP with the given digest (MD5) and MGF1 of it, empty label. */
public class RSAAlgorithm {

	public static byte[] publicKeyEncrypt(byte[] data, RSAPublicKey key, MessageDigest md) throws IOException {
		try {
			String alg = md.getAlgorithm();
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPPadding");
			c.init(javax.crypto.Cipher.ENCRYPT_MODE, key.toKey(), new OAEPParameterSpec(alg, "MGF1",
					new MGF1ParameterSpec(alg), PSource.PSpecified.DEFAULT));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
