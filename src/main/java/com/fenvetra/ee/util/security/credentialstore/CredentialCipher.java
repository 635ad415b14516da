package com.fenvetra.ee.util.security.credentialstore;

import java.lang.reflect.InvocationTargetException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Encrypts and decrypts Strings using DES encryption with 3 keys. The key seed can optionally
 * include the MAC addresses of the local machine.
 */
public final class CredentialCipher {
    private static final long seedMultiplier = 25214903917L;
    private static final long fixedSeed = 2587540296L;
    private static final int keyByteLength = 8;

    // Encryption parameters
    // The logical MAC address key has a cleartext prefix, to differentiate it from the cross-machine key
    private static final String macPrefix;
    private static final String defaultPrefix;
    private static final String hardwareAddressMethodName;

    // Key algorithm name and error message texts, decoded once at class load
    private static final String[] strings;

    static {
        hardwareAddressMethodName = decode("");
        macPrefix = decode("");
        defaultPrefix = decode("");
        strings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
    }

    private CredentialCipher() {
        // Purely static utility class
    }

    /**
     * Decodes a stored string by XOR-ing each character with a repeating five value mask.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 89;
                    break;
                case 1:
                    mask = 13;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 115;
                    break;
                default:
                    mask = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Derives an encryption key. The seed is the seed multiplier XOR'd with the fixed seed value;
     * if requested, the value derived from the machine's MAC addresses is XOR'd in as well.
     */
    private static SecretKey deriveKey(final boolean useMACKey) throws GeneralSecurityException {
        long seed = seedMultiplier;

        if (useMACKey) {
            seed ^= hardwareSeed();
        }

        seed = seed ^ fixedSeedValue();

        final Random r = new Random(seed);
        final byte[] keyBytes = new byte[keyByteLength * 4];

        r.nextBytes(keyBytes);

        final DESedeKeySpec keySpec = new DESedeKeySpec(keyBytes);

        return SecretKeyFactory.getInstance(strings[6]).generateSecret(keySpec);
    }

    /**
     * Encrypts a String and prefixes the result to mark which kind of key was used.
     */
    public static String encrypt(final String clear, final boolean useMACKey) throws CredentialException {
        SecretKey key = null;
        try {
            key = deriveKey(useMACKey);
        } catch (final GeneralSecurityException e) {
            throw new CredentialException(strings[3] + e.getMessage(), e);
        }

        final String prefix = (useMACKey) ? macPrefix : defaultPrefix;

        try {
            return prefix + DesCipher.encrypt(clear, key);
        } catch (final GeneralSecurityException e) {
            throw new CredentialException(strings[4] + e.getMessage(), e);
        }
    }

    /**
     * Decrypts a String, choosing the key by its prefix.
     */
    public static String decrypt(final String encrypted) throws CredentialException {
        String prefix;
        boolean useMACKey;

        try {
            prefix = encrypted.substring(0, macPrefix.length());
        } catch (final RuntimeException e) {
            throw new CredentialException(strings[0]);
        }

        if (prefix.equals(macPrefix)) {
            useMACKey = true;
        } else if (!prefix.equals(defaultPrefix)) {
            throw new CredentialException(strings[2]);
        } else {
            useMACKey = false;
        }

        SecretKey key = null;
        try {
            key = deriveKey(useMACKey);
        } catch (final GeneralSecurityException e) {
            throw new CredentialException(strings[3] + e.getMessage(), e);
        }

        try {
            return DesCipher.decrypt(encrypted.substring(prefix.length()), key);
        } catch (final GeneralSecurityException e) {
            throw new CredentialException(strings[1] + e.getMessage(), e);
        }

    }

    /**
     * Returns a seed derived from the machine's MAC addresses, or 0 if none could be found.
     */
    private static long hardwareSeed() throws HardwareAddressException {
        final byte[] hardwareAddress = xorHardwareAddresses();
        if (hardwareAddress != null) {
            return bytesToLong(hardwareAddress);
        }
        return 0;
    }


    private static long fixedSeedValue() {
        return fixedSeed;
    }

    /**
     * Returns the integer value of an array of bytes in big-endian order
     */
    private static long bytesToLong(final byte[] bytes) {
        long ret = 0;
        for(int i = 0; i < bytes.length; i++){
            ret <<= 8;
            ret += bytes[i] & 0xFF;
        }

        return ret;
    }

    /**
     * Finds a hardware address for the local machine(s) using reflection.
     * It is stored on a best-effort basis.
     *
     * @return the hardware address, or null if it is unobtainable
     */
    private static byte[] xorHardwareAddresses() throws HardwareAddressException {
        // The hardware address key ties the encrypted data to the machine it was created on.
        // The addresses of all network adaptors are xored together into the
        // final hardware address key which is used to encrypt the data.
        // A machine whose MAC addresses change cannot read previously stored credentials;
        // keys without MAC addresses must be used where portable access is needed.

        final byte[] INITAL_HARDWARE_ADDRESS_VALUE = null; // Value to report on failure to initialize
        byte[] hardwareaddressKey = INITAL_HARDWARE_ADDRESS_VALUE;
        try {
            final Iterator<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
            while (interfaces.hasNext()) {
                NetworkInterface networkInterface = interfaces.next();

                // Gets the hardware address as a byte array, looked up via reflection
                byte[] hardwareaddress = null;
                try {
                    hardwareaddress = (byte[]) NetworkInterface.class.getDeclaredMethod(hardwareAddressMethodName, (Class[]) null).invoke(networkInterface, (Object[]) null);
                } catch (final NoSuchMethodException e) {
                    throw new HardwareAddressException(strings[5]);
                } catch (final InvocationTargetException e) {
                    throw new HardwareAddressException(strings[5]);
                } catch (final IllegalAccessException e) {
                    throw new HardwareAddressException(strings[5]);
                }

                if (hardwareaddress != null){
                    if (hardwareaddressKey == INITAL_HARDWARE_ADDRESS_VALUE) {
                        hardwareaddressKey = new byte[keyByteLength];
                    }

                    int bytesToXor = Math.min(hardwareaddressKey.length, hardwareaddress.length);
                    for (int i = 0; i < bytesToXor; i++) {
                        hardwareaddressKey[i] ^= hardwareaddress[i];
                    }
                }
            }
        } catch (final SocketException e) {
            hardwareaddressKey = INITAL_HARDWARE_ADDRESS_VALUE;
        }

        return hardwareaddressKey;
    }

}
