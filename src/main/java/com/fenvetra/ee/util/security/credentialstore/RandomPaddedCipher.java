/*
 * Encrypts a value after prepending a random UUID and a separator, using the key's algorithm name
 * as the whole transformation, and returns the ciphertext as base64 text. Decrypt reverses this
 * and returns the text after the first '~'. The charset and messages come from the static block,
 * and both methods read AgentFlags state.
 */
package com.fenvetra.ee.util.security.credentialstore;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/** Cipher that prepends a random pad to the value before encryption.
 * Value structure before encryption (the encrypted result is base64 encoded):
 * 
 * [PADDING][SEPARATOR][DATA]
 */
public class RandomPaddedCipher extends AbstractCredentialCipher {

	private static final String[] messages;
	private static final String charsetName;
	public RandomPaddedCipher(final String prefix) {
		super(prefix);
	}

	@Override
	public String decrypt(String value, SecretKey key) throws GeneralSecurityException {
		// A null value yields null, while encrypt rejects null.
		if (value == null) {
			return null;
		}
		final byte[] decodedValue;
		try {
			decodedValue = value.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new GeneralSecurityException(messages[0], e);
		}
		// Base64 text becomes raw ciphertext here, and invalid base64 throws
		// IllegalArgumentException.
		final byte[] base64EncodedValue = java.util.Base64.getDecoder().decode(decodedValue);

		// Now we are ready to decrypt the data
		final Cipher cipher = Cipher.getInstance(key.getAlgorithm());
		// No parameters are passed, matching encrypt.
		cipher.init(Cipher.DECRYPT_MODE, key);
		final byte[] unpacked = cipher.doFinal(base64EncodedValue);

		// Decode the string
		try {
			final String result = new String(unpacked, charsetName);

			// With no '~', indexOf gives -1, and substring(0) returns the whole decrypted text.
			final int separatorIndex = result.indexOf('~');
			// Decryption fails when the separator is the first character, meaning there is no pad,
			// or while secondaryFlag is set.
			if (separatorIndex == 0 || AgentFlags.secondaryFlag) {
				throw new GeneralSecurityException(messages[1]);
			}
			return result.substring(separatorIndex + 1);
		} catch (UnsupportedEncodingException e) {
			throw new GeneralSecurityException(messages[0], e);
		}
	}

	@Override
	public String encrypt(final String value, final SecretKey key) throws GeneralSecurityException {
		final boolean secondaryFlag = AgentFlags.secondaryFlag;
		if (value == null) {
			throw new GeneralSecurityException(messages[2]);
		}
		// A 36-character UUID string comes first, then the separator, then the value. A fresh UUID
		// per call makes repeated encryptions of one value differ.
		final String padded = UUID.randomUUID().toString() + "" + value;
		final byte[] secretOctets;
		try {
			secretOctets = padded.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new GeneralSecurityException(messages[0], e);
		}
		final Cipher cipher = Cipher.getInstance(key.getAlgorithm());
		cipher.init(Cipher.ENCRYPT_MODE, key);
		final byte[] buffer = cipher.doFinal(secretOctets);
		// Encode
		final byte[] dataOctets = java.util.Base64.getEncoder().encode(buffer);

		// Copy the binary data into a string
		final String dataString;
		try {
			dataString = new String(dataOctets, charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new GeneralSecurityException(messages[0], e);
		}
		if (AgentFlags.primaryFlag) {
			// When primaryFlag is set, secondaryFlag becomes the inverse of its value at entry.
			// Since decrypt fails while it is set, this affects later decrypt calls.
			AgentFlags.secondaryFlag = !secondaryFlag;
		}
		return dataString;
	}

	static {
		charsetName = decodeString("".toCharArray());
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
			// Each character is XORed with one of five values chosen by its position mod 5, in
			// place in the given array.
			switch (i++ % 5) {
			case 0:
				c ^= 72;
				break;
			case 1:
				c ^= 18;
				break;
			case 2:
				c ^= 74;
				break;
			case 3:
				c ^= 35;
				break;
			case 4:
				c ^= 59;
				break;
			}
			array[i - 1] = c;
		}
		return new String(array).intern();
	}
}
