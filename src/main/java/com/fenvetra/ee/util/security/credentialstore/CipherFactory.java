/*
 * Opens a CredentialVault on a keystore path and password; both methods build a new vault on each
 * call and let its IO and security exceptions pass through.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.io.IOException;
import java.security.GeneralSecurityException;

/** Opens the credential vault of a keystore file. */
public class CipherFactory {

	public CredentialVault createVault(final String path, final String password) throws IOException, GeneralSecurityException {
		return new CredentialVault(path, password);
	}

	public CredentialVault create(final String path, final String password) throws IOException, GeneralSecurityException {
		return createVault(path, password);
	}
}
