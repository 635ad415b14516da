/*
 * Static, non-instantiable front over two cipher instances built once and shared; encrypt always
 * forwards to the IV-prefixed one, while decrypt inspects the value first.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.security.GeneralSecurityException;
import javax.crypto.SecretKey;

/**
 * The cipher the credential store encrypts with: an IV-prefixed value, without a marker of its own. A value that does
 * not start with that cipher's prefix is in the older, randomly padded format.
 */
final class DesCipher {

	private static final AbstractCredentialCipher CIPHER = new IvPrefixedCipher("");
	private static final AbstractCredentialCipher PADDED_CIPHER = new RandomPaddedCipher("");

	private DesCipher() {
	}

	static String encrypt(final String secret, final SecretKey key) throws GeneralSecurityException {
		return CIPHER.encrypt(secret, key);
	}

	static String decrypt(final String encrypted, final SecretKey key) throws GeneralSecurityException {
		// A null value skips the prefix test and goes to the IV-prefixed cipher, so that cipher's
		// handling of null applies.
		if (encrypted != null && !encrypted.startsWith(CIPHER.prefix())) {
			return PADDED_CIPHER.decrypt(encrypted, key);
		}
		return CIPHER.decrypt(encrypted, key);
	}
}
