package com.fenvetra.ee.util.security.credentialstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class KeyStoreFiles {

	private static final String keyStoreType;

	/**
	 * Loads a key store from a file.
	 * <p>
	 * The stream to the key store file is guaranteed to be closed.
	 * 
	 * @param path
	 *          keystore file name
	 * @param password
	 * @return The loaded keystore
	 * @throws IOException
	 *           error loading the keystore, for example: wrong password or file
	 *           not found
	 * @throws GeneralSecurityException
	 *           error loading the keystore, for example: wrong password or file
	 *           not found
	 */
	public static KeyStore loadKeyStore(final String path, final char[] password) throws IOException, GeneralSecurityException {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(path);
			KeyStore ks = KeyStore.getInstance(keyStoreType);
			ks.load(inputStream, password);
			return ks;
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	public static boolean fileExists(final String path) {
		return new File(path).exists();
	}

	static {
		keyStoreType = decodeString("".toCharArray());
	}

	// Decodes an XOR-obfuscated string constant
	private static String decodeString(final char[] array) {
		int i = 0;
		for (char c : array) {
			switch (i++ % 5) {
			case 0:
				c ^= 117;
				break;
			case 1:
				c ^= 72;
				break;
			case 2:
				c ^= 105;
				break;
			case 3:
				c ^= 48;
				break;
			case 4:
				c ^= 17;
				break;
			}
			array[i - 1] = c;
		}
		return new String(array).intern();
	}
}
