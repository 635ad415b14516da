package com.fenvetra.ee.util.security.credentialstore;

import java.security.GeneralSecurityException;
import javax.crypto.SecretKey;

/** The cipher the credential store encrypts with: an IV-prefixed value, without a marker of its own. */
final class DesCipher {

	private static final AbstractCredentialCipher CIPHER = new IvPrefixedCipher("");

	private DesCipher() {
	}

	static String encrypt(final String secret, final SecretKey key) throws GeneralSecurityException {
		return CIPHER.encrypt(secret, key);
	}

	static String decrypt(final String encrypted, final SecretKey key) throws GeneralSecurityException {
		return CIPHER.decrypt(encrypted, key);
	}
}
