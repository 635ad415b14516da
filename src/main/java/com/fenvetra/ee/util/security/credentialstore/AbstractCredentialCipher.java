/*
 * Base of the credential ciphers: each subclass fixes its output prefix through the constructor
 * and implements encrypt and decrypt with a given SecretKey.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.security.GeneralSecurityException;
import javax.crypto.SecretKey;

/** A way of turning a secret into a storable string with a key, and back; its output starts with its prefix. */
public abstract class AbstractCredentialCipher {

	private final String prefix;

	protected AbstractCredentialCipher(final String prefix) {
		this.prefix = prefix;
	}

	/**
	 * DesCipher tests stored values against this to choose which cipher decrypts them.
	 */
	protected String prefix() {
		return prefix;
	}

	public abstract String encrypt(String value, SecretKey key) throws GeneralSecurityException;

	public abstract String decrypt(String value, SecretKey key) throws GeneralSecurityException;
}
