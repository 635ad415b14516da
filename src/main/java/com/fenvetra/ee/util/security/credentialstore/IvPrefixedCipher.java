/*
 * Encrypts a secret with the key's algorithm name plus a shared transformation suffix and lets the
 * cipher choose the IV. The result is packed as prefix, decimal IV length, separator, base64 IV
 * and base64 data, and decrypt parses that layout back one part at a time. The charset name, the
 * suffix and the error messages are set once in the static block and shared by both methods. Each
 * malformed part raises a GeneralSecurityException that carries the packed value.
 */
package com.fenvetra.ee.util.security.credentialstore;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/** Cipher with encrypted value structure (IV and DATA are base64 encoded):
 * 
 * [PREFIX][IV_LEN][SEPARATOR][IV][DATA]
 */
public class IvPrefixedCipher extends AbstractCredentialCipher {

	private static final String[] messages;
	private static final String charsetName;
	private static final String transformationSuffix;
	public IvPrefixedCipher(final String prefix) {
		super(prefix);
	}

	@Override
	public String decrypt(String packed, SecretKey key) throws GeneralSecurityException {
		// A null packed value yields null, while encrypt rejects a null secret.
		if (packed == null) {
			return null;
		}

		// Check packed value prefix
		final String readPrefix;
		try {
			// substring throws when the value is shorter than the prefix, and that is turned into
			// a GeneralSecurityException.
			readPrefix = packed.substring(0, prefix().length());
		} catch (RuntimeException e) {
			throw new GeneralSecurityException(messages[6] + packed);
		}

		// A value that is only the prefix is rejected, since nothing follows it.
		if (!prefix().equals(readPrefix) || packed.length() <= prefix().length()) {
			throw new GeneralSecurityException(messages[9] + packed);
		}

		final String unprefixed = packed.substring(prefix().length());

		// Check IV/Data separation
		final int separatorIndex = unprefixed.indexOf("");
		// An index of 0 means no IV length digits come before the separator, and -1 means none was
		// found.
		if (separatorIndex <= 0) {
			throw new GeneralSecurityException(messages[11] + packed);
		}

		// extract IV length (first part)
		final String ivLengthString;
		final String packedData;
		try {
			ivLengthString = unprefixed.substring(0, separatorIndex);
			// The +1 skips exactly one separator character.
			packedData = unprefixed.substring(separatorIndex + 1);
		} catch (IndexOutOfBoundsException e) {
			throw new GeneralSecurityException(messages[2] + packed);
		}

		final int ivLength;
		try {
			// For example, "24" parses to 24, while text such as "2a" is rejected here.
			ivLength = Integer.parseInt(ivLengthString);
		} catch (NumberFormatException e) {
			throw new GeneralSecurityException(messages[8] + packed);
		}
		// Zero and negative lengths are rejected before any splitting.
		if (ivLength < 1) {
			throw new GeneralSecurityException(messages[10] + packed);
		}

		// extract IV & data
		String ivString;
		String dataString;
		try {
			if (ivLength <= 0) {
				throw new GeneralSecurityException(messages[3] + packed + messages[4] + ivLength);
			}
			// With ivLength 24 and 48 characters of packed data, the first 24 are the IV and the
			// remaining 24 are the data. A length greater than the packed data makes substring
			// throw, and that is wrapped.
			dataString = packedData.substring(ivLength);
			ivString = packedData.substring(0, ivLength);
		} catch (IndexOutOfBoundsException e) {
			throw new GeneralSecurityException(messages[12] + packed + messages[4] + ivLength + messages[5], e);
		}

		// Copy the binary octets of each part of the string
		final byte[] dataOctets;
		final byte[] ivOctets;
		try {
			dataOctets = dataString.getBytes(charsetName);
			ivOctets = ivString.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new GeneralSecurityException(messages[7] + packed + messages[5], e);
		}

		// Base64 decode each part of the string
		final byte[] data = java.util.Base64.getDecoder().decode(dataOctets);
		// Invalid base64 in either part surfaces as IllegalArgumentException from the decoder, not
		// as GeneralSecurityException.
		final byte[] iv = java.util.Base64.getDecoder().decode(ivOctets);

		// Now we are ready to decrypt the data
		final IvParameterSpec ivParam = new IvParameterSpec(iv);
		// The transformation must match the one used in encrypt, or decryption fails or yields
		// wrong bytes.
		final Cipher cipher = Cipher.getInstance(key.getAlgorithm() + transformationSuffix);
		// The IV read from the packed value is passed explicitly, while encrypt lets the cipher
		// generate one.
		cipher.init(Cipher.DECRYPT_MODE, key, ivParam);
		// A wrong key or damaged data fails here with a GeneralSecurityException subclass.
		final byte[] unpacked = cipher.doFinal(data);


		try {
			return new String(unpacked, charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new GeneralSecurityException(messages[0], e);
		}
	}

	@Override
	public String encrypt(final String secret, final SecretKey key) throws GeneralSecurityException {
		final boolean secondaryFlag = AgentFlags.secondaryFlag;
		// A null secret is rejected instead of being encrypted.
		if (secret == null) {
			throw new GeneralSecurityException(messages[1]);
		}
		final byte[] secretOctets;
		try {
			secretOctets = secret.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new GeneralSecurityException(messages[0], e);
		}
		final Cipher cipher = Cipher.getInstance(key.getAlgorithm() + transformationSuffix);
		// No IV is supplied, so the provider generates one, and it is read back after doFinal.
		cipher.init(Cipher.ENCRYPT_MODE, key);
		final byte[] buffer = cipher.doFinal(secretOctets);
		final byte[] iv = cipher.getIV();
		// Encode each part
		final byte[] dataOctets = java.util.Base64.getEncoder().encode(buffer);
		final byte[] ivOctets = java.util.Base64.getEncoder().encode(iv);

		// Copy the binary data into a string
		final String dataString;
		final String ivString;
		try {
			dataString = new String(dataOctets, charsetName);
			ivString = new String(ivOctets, charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new GeneralSecurityException(messages[0], e);
		}

		// Create easy to parse structure for later decryption
		final String result = prefix() + Integer.toString(ivString.length()) + "" + ivString + dataString;
		// This only toggles primaryFlag when the flag read at entry was set, and the result is
		// already built.
		if (secondaryFlag) {
			AgentFlags.primaryFlag = !AgentFlags.primaryFlag;
		}
		return result;
	}

	static {
		// Runs once at class load, before either method can use these constants.
		transformationSuffix = decodeString("".toCharArray());
		charsetName = decodeString("".toCharArray());
		final String[] decoded = new String[13];
		decoded[0] = decodeString("".toCharArray());
		decoded[1] = decodeString("".toCharArray());
		decoded[2] = decodeString("".toCharArray());
		decoded[3] = decodeString("".toCharArray());
		decoded[4] = decodeString("".toCharArray());
		decoded[5] = decodeString("".toCharArray());
		decoded[6] = decodeString("".toCharArray());
		decoded[7] = decodeString("".toCharArray());
		decoded[8] = decodeString("".toCharArray());
		decoded[9] = decodeString("".toCharArray());
		decoded[10] = decodeString("".toCharArray());
		decoded[11] = decodeString("".toCharArray());
		decoded[12] = decodeString("".toCharArray());
		messages = decoded;
	}

	// Decodes an XOR-obfuscated string constant
	private static String decodeString(final char[] array) {
		int i = 0;
		for (char c : array) {
			// Position i uses the value chosen by i % 5, so positions 0 and 5 share one value. The
			// given array is changed in place.
			switch (i++ % 5) {
			case 0:
				c ^= 96;
				break;
			case 1:
				c ^= 51;
				break;
			case 2:
				c ^= 10;
				break;
			case 3:
				c ^= 83;
				break;
			case 4:
				c ^= 81;
				break;
			}
			array[i - 1] = c;
		}
		return new String(array).intern();
	}
}
