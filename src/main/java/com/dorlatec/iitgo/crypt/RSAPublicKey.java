package com.dorlatec.iitgo.crypt;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

/** RSA public key from unsigned big-endian modulus and exponent bytes, as sent by the host. */
public class RSAPublicKey {
	private final RSAPublicKeySpec spec;

	public RSAPublicKey(byte[] modulus, byte[] exponent) {
		spec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent));
	}

	PublicKey toKey() throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePublic(spec);
	}
}
