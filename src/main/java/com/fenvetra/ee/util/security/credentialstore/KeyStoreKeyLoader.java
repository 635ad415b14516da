package com.fenvetra.ee.util.security.credentialstore;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Wrapper around a keystore that contains one de/encryption key.
 * <p>
 * Also provides helpers to create a keystore, store a new key in it and save
 * it to a file.
 */
class KeyStoreKeyLoader {

	private final static String keyAlias;
	private final static String[] messages;
	private final SecretKey key;
	private static final String[] algorithms;
	private static final int[] keySizes;

	KeyStoreKeyLoader(final String path, final char[] password) throws IOException, GeneralSecurityException {
		final KeyStore ks = KeyStoreFiles.loadKeyStore(path, password);
		key = ks == null ? null : getKeyFromStore(messages[0], password, ks);
	}

	private SecretKey getKeyFromStore(final String alias, final char[] password, final KeyStore ks) throws GeneralSecurityException {
		if (ks == null) {
			return null;
		}
		final KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(password));
		// No entry under the alias means there is no key
		if (ske == null) {
			return null;
		}
		return ske.getSecretKey();
	}

	SecretKey getKey() {
		return key;
	}

	/**
	 * Determines whether a credential store holds a de/encryption key.
	 * 
	 * @param path
	 *          Location (path) of a credential store.
	 * @param password
	 *          Password of a credential store.
	 * @return Flag whether a credential store holds a de/encryption key.
	 * @throws IOException
	 *           Could not open the keystore for any reason.
	 * @throws GeneralSecurityException
	 *           Could not open the keystore for any reason.
	 */
	static boolean isKeyAvailable(final String path, final char[] password) throws IOException, GeneralSecurityException {
		final KeyStoreKeyLoader loader = new KeyStoreKeyLoader(path, password);
		return loader.getKey() != null;
	}

	/**
	 * Generates a new secret key of the given algorithm.
	 * <p>
	 * The generated key is verified by encrypting and decrypting
	 * {@link #keyAlias} with it.
	 * 
	 * @param algorithm
	 *          Algorithm for which to generate a secret key
	 * @param keySize
	 *          Key size.
	 * @return Null if the given algorithm is not supported or if the key could
	 *         not be generated.
	 */
	private static SecretKey generateVerifiedKey(final String algorithm, final int keySize) {
		final SecureRandom random = new SecureRandom();
		try {
			final KeyGenerator keygen = KeyGenerator.getInstance(algorithm);
			keygen.init(keySize, random);
			final SecretKey key = keygen.generateKey();
			final String encrypted = DesCipher.encrypt(keyAlias, key);
			final String decrypted = DesCipher.decrypt(encrypted, key);
			return decrypted.equals(keyAlias) ? key : null;
		} catch (final NoSuchAlgorithmException e) {
			return null;
		} catch (final GeneralSecurityException e) {
			return null;
		}
	}

	/**
	 * Generates a new secret key. It is verified that the generated key can be
	 * restored before returning it.
	 * 
	 * @return The new generated secret key, or null if none could be generated.
	 */
	private static SecretKey generateAnyKey() {
		final int counter = AgentFlags.counter;
		SecretKey key = null;
		global:
{
for (int i = 0; i < algorithms.length; ++i) {
				key = generateVerifiedKey(algorithms[i], keySizes[i]);
				if (key != null) {
					break global;
				}
				if (counter != 0) {
					break global;
				}
			}
}
		return key;
	}

	/**
	 * Creates a new keystore.
	 * 
	 * @param password
	 *          Password of the new keystore.
	 * @return The new keystore.
	 * @throws GeneralSecurityException
	 *           Error loading the keystore for any reason.
	 */
	static KeyStore createKeyStore(final char[] password) throws GeneralSecurityException {
		try {
			KeyStore ks = KeyStore.getInstance(messages[1]);
			ks.load(null, password);
			return ks;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Generates a new key and stores the key to the keystore.
	 * <p>
	 * Does not save the keystore, so it is not yet perpetual.
	 * 
	 * @param ks
	 *          The keystore.
	 * @param keyPassword
	 *          Password of the key (password of the keystore keeps locking the
	 *          persistent keystore).
	 * @return The generated key.
	 * @throws KeyStoreException
	 *           Could not store the key for any reason.
	 */
	static SecretKey storeNewKey(final KeyStore ks, final char[] keyPassword) throws KeyStoreException {
		final SecretKey newKey = generateAnyKey();
		ks.setEntry(messages[0], new KeyStore.SecretKeyEntry(newKey), new KeyStore.PasswordProtection(keyPassword));
		return newKey;
	}

	/**
	 * Stores a given keystore to a physical file.
	 * 
	 * @param ks
	 *          Keystore to store.
	 * @param path
	 *          Store path.
	 * @param password
	 *          Password to open the store.
	 * @return Success status
	 * @throws IOException
	 *           Could not store the keystore for any reason.
	 * @throws GeneralSecurityException
	 *           Could not store the keystore for any reason.
	 */
	static boolean saveKeyStore(final KeyStore ks, final String path, final char[] password) throws IOException, GeneralSecurityException {
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(path);
			ks.store(outputStream, password);
			return true;
		} finally {
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
			}
		}
	}

	// --- auxiliary ---------------------------

	// Toggles the first character of a single-character string before decoding
	private static char[] toXoredChars(final String string) {
		final char[] chars = string.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 'u';
		}
		return chars;
	}

	// Decodes an XOR-obfuscated string constant
	private static String decodeString(final char[] array) {
		int i = 0;
		for (char c : array) {
			switch (i++ % 5) {
			case 1:
				c ^= ';';
				break;
			case 2:
				c ^= 'y';
				break;
			case 3:
				c ^= '4';
				break;
			case 4:
				c ^= 'u';
				break;
			case 0:
				c ^= '\u0011';
				break;
			}
			array[i - 1] = c;
		}
		return new String(array).intern();
	}
	
	static {
		keyAlias = decodeString(toXoredChars(""));

		messages = new String[]{
			decodeString(toXoredChars("")),
			decodeString(toXoredChars(""))};
		algorithms = new String[]{
			decodeString(toXoredChars("")),
			decodeString(toXoredChars("")),
			decodeString(toXoredChars("")),
			decodeString(toXoredChars("")),
			decodeString(toXoredChars(""))};

		keySizes = new int[]{};
	}
}
