package com.fenvetra.ee.util.security.credentialstore;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/** Facility to encrypt/decrypt credentials to avoid storing passwords as clear
 * text.
 * <p>
 * Usage example:
 * 
 * <pre>
 *   try {
 *       CredentialVault cv = new CredentialVault(&quot;/tmp/cs&quot;, &quot;keystorePassword&quot;.toCharArray());
 *       final String clearTextPassword = &quot;p4ss&quot;;
 *       final String encrytedPassword = cv.encrypt(clearTextPassword);
 *       System.out.println(&quot;Stored Password: &quot; + encrytedPassword);
 *       System.out.println(&quot;Decrypted Password: &quot; + cv.decrypt(encrytedPassword));
 *   } catch (IOException e) {
 *       // handle error
 *   } catch (GeneralSecurityException e) {
 *       // handle error
 *   }
 * </pre>
 * 
 */
public class CredentialVault {

	private static final String[] messages;
	private final char[] password;
	private final String storePath;
	private SecretKey secretKey;

	/**
	 * Creates an instance of the CredentialVault.
	 * 
	 * @param path
	 *          Path including full file name of the credential's keystore.
	 * @param password
	 *          Clear text password of the credential's keystore.
	 * @throws IOException
	 *           Could not open the keystore for any reason.
	 * @throws GeneralSecurityException
	 *           Could not open the keystore for any reason.
	 */
	@Deprecated
	public CredentialVault(final String path, final char[] password) throws IOException, GeneralSecurityException {
		super();
		final int counter = AgentFlags.counter;
		storePath = path;
		this.password = password;
		final KeyStoreKeyLoader keyStoreKeyLoader = new KeyStoreKeyLoader(path, password);
		this.secretKey = keyStoreKeyLoader.getKey();

		if (this.secretKey == null) {
			throw (new CipherException(messages[1]));
		}
		if (AgentFlags.primaryFlag) {
			AgentFlags.counter = counter + 1;
		}
	}

	/**
	 * Convenience constructor to allow clear text password as string.
	 * 
	 * @param path
	 * @param password
	 * @throws IOException
	 * @throws GeneralSecurityException 
	 * @see #CredentialVault(String, char[])
	 */
	CredentialVault(final String path, final String password) throws IOException, GeneralSecurityException {
		this(path, password.toCharArray());
	}

	/**
	 * Encrypts a handed over clear text secret and returns the encrypted value.
	 * 
	 * @param secret
	 *          the secret to be encrypted
	 * @return the encrypted value
	 * @throws CipherException
	 *           encryption/decryption failed
	 */
	public String encrypt(final String secret) throws CipherException {
		try {
			return DesCipher.encrypt(secret, secretKey);
		} catch (GeneralSecurityException e) {
			throw new CipherException(messages[0] + e.getMessage(), e);
		}
	}

	/**
	 * Decrypts the handed over encrypted value to a clear text secret.
	 * 
	 * @param encrypted
	 *          the secret to be decrypted
	 * @return the clear text secret
	 * @throws CipherException
	 *           encryption/decryption failed
	 */
	public String decrypt(final String encrypted) throws CipherException {
		try {
			return DesCipher.decrypt(encrypted, secretKey);
		} catch (GeneralSecurityException e) {
			throw new CipherException(messages[2] + e.getMessage(), e);
		}
	}


	// --- Auxiliary----------------------------------------

	static {
		final String[] decoded = new String[3];
		decoded[0] = decodeString("".toCharArray());
		decoded[1] = decodeString("".toCharArray());
		decoded[2] = decodeString("".toCharArray());
		messages = decoded;
	}

	// Decodes an XOR-obfuscated string constant
	private static String decodeString(final char[] array) {
		int i = 0;
		for (char c : array) {
			switch (i++ % 5) {
			case 0:
				c ^= 72;
				break;
			case 1:
				c ^= 40;
				break;
			case 2:
				c ^= 25;
				break;
			case 3:
				c ^= 60;
				break;
			case 4:
				c ^= 106;
				break;
			}
			array[i - 1] = c;
		}
		return new String(array).intern();
	}
}
