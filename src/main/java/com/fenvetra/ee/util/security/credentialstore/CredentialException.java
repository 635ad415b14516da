/*
 * A plain checked Exception, not a GeneralSecurityException, so handlers of security errors do not
 * catch it; the two-argument form keeps the cause.
 */
package com.fenvetra.ee.util.security.credentialstore;

/** A credential could not be encrypted or decrypted with the built-in key. */
public class CredentialException extends Exception {

	public CredentialException(final String message) {
		super(message);
	}

	public CredentialException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
