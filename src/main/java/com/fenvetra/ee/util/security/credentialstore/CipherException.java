/*
 * Extends GeneralSecurityException, so callers that already catch that type also handle cipher
 * failures; the two-argument form keeps the underlying cause.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.security.GeneralSecurityException;

/** Encryption or decryption with the credential store's key failed. */
public class CipherException extends GeneralSecurityException {

	public CipherException(final String message) {
		super(message);
	}

	public CipherException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
