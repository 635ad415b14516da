/*
 * Extends GeneralSecurityException with a message only, so handlers of security errors also catch
 * it.
 */
package com.fenvetra.ee.util.security.credentialstore;

import java.security.GeneralSecurityException;

/** The machine's hardware addresses, part of a machine-bound key, could not be read. */
public class HardwareAddressException extends GeneralSecurityException {

	public HardwareAddressException(final String message) {
		super(message);
	}
}
