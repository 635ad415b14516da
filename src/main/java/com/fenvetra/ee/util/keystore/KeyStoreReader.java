/*
 * Opens the file, lets KeyStore parse it with the given password, and closes the stream however
 * loading ends. Any failure to read or parse reaches the caller as the IOException or
 * GeneralSecurityException that load throws.
 */
package com.fenvetra.ee.util.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/** Loads the key store the agent's connection to the controller trusts. */
public final class KeyStoreReader {

    private KeyStoreReader() {
    }

    /**
     * Loads the key store file, of the JVM's default type; a relative file name is taken from
     * {@code baseDir}. A missing file throws {@link java.io.FileNotFoundException}.
     */
    public static KeyStore loadKeyStore(String fileName, String password, String baseDir)
            throws IOException, GeneralSecurityException {
        File file = new File(fileName);
        // A relative name with no baseDir is left to java.io.File, which resolves it against the
        // working directory.
        if (!file.isAbsolute() && baseDir != null) {
            file = new File(baseDir, fileName);
        }
        InputStream in = new FileInputStream(file);
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // A null password is passed on as null rather than as an empty array.
            ks.load(in, password == null ? null : password.toCharArray());
            return ks;
        } finally {
            in.close();
        }
    }
}
