/*
 * Tests CredentialStoreTool both as a separate JVM process, to observe its exit code, and through
 * its static create, verify, encrypt and encode operations, which return false and print usage on
 * a wrong argument count. It also checks CipherFactory.createVault on an absent file and on a file
 * that is not a key store, and the IvPrefixedCipher and RandomPaddedCipher types on null input and
 * malformed packed values. Stores sit in a TemporaryFolder, and one test asserts that failed
 * operations never create the store file.
 */
package com.fenvetra.ee.util.security.credentialstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.GeneralSecurityException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CredentialStoreToolTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Launches the tool's main in a child JVM using this JVM's java binary and class path, so its
     * exit code can be read without ending the test run.
     */
    private static int runMain(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = CredentialStoreTool.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // stderr is merged into stdout and drained to end of stream, so the child cannot block on
        // a full pipe before waitFor returns.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        while (in.read() >= 0) {
            // drain
        }
        return p.waitFor();
    }

    @Test
    public void tooFewArgumentsPrintUsageAndExitNonZero() throws Exception {
        // A single argument is too few; the process exits with 1.
        assertEquals(1, runMain("verify"));
    }

    @Test
    public void eachOperationOnAStoreInATempFolderFailsWithoutWritingIt() throws Exception {
        String store = new File(folder.getRoot(), "store.jks").getPath();
        // the command and option names are hidden constants: every call lands in the first operation
        assertEquals(1, runMain("", "", "secret", "", store));
        PrintStream out = new PrintStream(new ByteArrayOutputStream());
        // The same five arguments as the process run; output goes to a discarded buffer.
        assertFalse(CredentialStoreTool.create(new String[] {"", "", "secret", "", store}, out));
        assertFalse(CredentialStoreTool.verify(new String[] {"", "", "secret", "", store}, out));
        assertFalse(CredentialStoreTool.encrypt(new String[] {"", "", "secret", "", store, "", "text"}, out));
        assertFalse(CredentialStoreTool.encode(new String[] {"", "", "text"}, out));
        // None of the failed operations left a store file behind.
        assertFalse(new File(store).exists());
    }

    @Test
    public void operationsRejectAWrongNumberOfArguments() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush, so every usage line reaches the buffer before it is counted.
        PrintStream out = new PrintStream(buffer, true);
        assertFalse(CredentialStoreTool.verify(new String[] {"", ""}, out));
        assertFalse(CredentialStoreTool.create(new String[] {"", "", "", ""}, out));
        assertFalse(CredentialStoreTool.encrypt(new String[] {"", "", "", "", ""}, out));
        assertFalse(CredentialStoreTool.encode(new String[] {""}, out));
        // each rejection printed the six usage lines
        assertEquals(24, buffer.toString().split("\\r?\\n", -1).length - 1);
    }

    @Test
    public void aVaultNeedsAReadableKeyStore() throws Exception {
        File missing = new File(folder.getRoot(), "missing.jks");
        try {
            // A path with no file behind it fails with FileNotFoundException.
            new CipherFactory().createVault(missing.getPath(), "secret");
            fail();
        } catch (FileNotFoundException expected) {
            // no store file
        }
        File junk = folder.newFile("junk.jks");
        FileOutputStream os = new FileOutputStream(junk);
        // Three arbitrary bytes, which no key store format accepts.
        os.write(new byte[] {1, 2, 3});
        os.close();
        try {
            new CipherFactory().createVault(junk.getPath(), "secret");
            fail();
        } catch (GeneralSecurityException expected) {
            // not a key store
        }
    }

    @Test
    public void ciphersPassNullThroughDecryptionAndRefuseToEncryptIt() throws Exception {
        // Both cipher kinds share the same null behaviour, so one loop covers them.
        AbstractCredentialCipher[] ciphers = {new IvPrefixedCipher("P"), new RandomPaddedCipher("P")};
        for (AbstractCredentialCipher c : ciphers) {
            // Decrypting null answers null; encrypting null must throw GeneralSecurityException.
            assertNull(c.decrypt(null, null));
            try {
                c.encrypt(null, null);
                fail();
            } catch (GeneralSecurityException expected) {
                // nothing to encrypt
            }
        }
    }

    @Test
    public void ivPrefixedValuesMustCarryThePrefixAndSomethingAfterIt() {
        IvPrefixedCipher c = new IvPrefixedCipher("P");
        // Empty, a wrong leading character, and the prefix alone with nothing after it are all
        // rejected.
        for (String packed : new String[] {"", "Q1", "P"}) {
            try {
                c.decrypt(packed, null);
                fail(packed);
            } catch (GeneralSecurityException expected) {
                // The message ends with the rejected value, the empty one included.
                assertTrue(expected.getMessage().endsWith(packed));
            }
        }
    }
}
