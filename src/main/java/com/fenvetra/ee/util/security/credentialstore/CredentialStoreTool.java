/*
 * Implements a command-line tool that reads a command word and option/value arguments, runs one of
 * four actions on a key store file or on a piece of text, prints the outcome and exits with status
 * 0 on success or 1 otherwise. Command words, option names and every printed message are static
 * constants, built once by the static initializer before main runs. Each action first checks the
 * exact argument count, then walks the option slots from index 1, then calls KeyStoreFiles,
 * KeyStoreKeyLoader, CipherFactory with CredentialVault, or CredentialCipher. The encrypt and
 * encode actions print a ciphertext only after decrypting it back to the input.
 */
package com.fenvetra.ee.util.security.credentialstore;

import com.fenvetra.ee.agent.util.AgentFlags;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Command line tool to manage the keystore and credentials.
 */

@SuppressWarnings("unused")
public class CredentialStoreTool {
    /**
     * Command words that main compares with equals against the lowercased first argument.
     */
    private static final String VERIFY_CMD;
    private static final String CREATE_CMD;
    private static final String ENCRYPT_CMD;
    private static final String ENCODE_CMD;
    /**
     * Option names compared against each lowercased option slot. VALUE_OPT is shared by encrypt
     * and encode, and FLAG_OPT is read only by encode.
     */
    private static final String PASSWORD_OPT;
    private static final String NAME_OPT;
    private static final String VALUE_OPT;
    private static final String FLAG_OPT;
    /**
     * Used to build boolean results through != 0 and in argument-count checks, so changing either
     * value changes both the returned results and the accepted counts; for example, TRUE_VALUE + 4
     * gives the five slots that verify and create require.
     */
    private static final int TRUE_VALUE = 1;
    private static final int FALSE_VALUE = 0;

    /**
     * Printed text, always read by fixed index, so reordering the table changes what every error
     * and usage line says.
     */
    private static final String[] messages;

    static {
        // Runs once when the class loads, so all constants are set before main compares any
        // argument.
        PASSWORD_OPT = decode("");
        VALUE_OPT = decode("");
        ENCRYPT_CMD = decode("");
        VERIFY_CMD = decode("");
        FLAG_OPT = decode("");
        NAME_OPT = decode("");
        CREATE_CMD = decode("");
        ENCODE_CMD = decode("");

        // All 27 slots are filled before the array is published through messages.
        String[] table = new String[27];
        table[0] = decode("");
        table[1] = decode("");
        table[2] = decode("");
        table[3] = decode("");
        table[4] = decode("");
        table[5] = decode("");
        table[6] = decode("");
        table[7] = decode("");
        table[8] = decode("");
        table[9] = decode("");
        table[10] = decode("");
        table[11] = decode("");
        table[12] = decode("");
        table[13] = decode("");
        table[14] = decode("");
        table[15] = decode("");
        table[16] = decode("");
        table[17] = decode("");
        table[18] = decode("");
        table[19] = decode("");
        table[20] = decode("");
        table[21] = decode("");
        table[22] = decode("");
        table[23] = decode("");
        table[24] = decode("");
        table[25] = decode("");
        table[26] = decode("");
        messages = table;
    }

    /**
     * Reverses the XOR obfuscation applied to the stored string constants.
     */
    private static String decode(String encoded) {
        // Works on the char array from toCharArray, so the argument string itself is left
        // unchanged.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters; for example, index 7 gives 7 % 5 = 2 and so
            // key 102, and index 5 starts the cycle again with 29.
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 22;
                    break;
            }
            // XOR with the same key is its own inverse, so running a character through this step
            // twice returns the original character.
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance, but all comparisons in the
        // class still use equals.
        return new String(chars).intern();
    }

    /**
     * Dispatches the command given as the first argument and exits with its
     * result.
     */
    public static void main(String[] args) {
        // Read once into a local, so later changes to the shared flag do not affect this run.
        int flowState = AgentFlags.state;
        PrintStream out = System.out;

        // Fewer than a command and one more slot prints usage; because FALSE_VALUE is 0, the exit
        // expression yields status 1.
        if (args.length < 2) {
            printUsage(out);
            System.exit(FALSE_VALUE == 0 ? 1 : 0);
            return;
        }

        boolean success = false;
        // Only the command word is lowercased here; each action lowercases its own option slots
        // and keeps the values as typed.
        String op = args[0].toLowerCase();

        // When the flag state is zero, a matched command exits at once with 0 for success or 1 for
        // failure; otherwise control falls through to the later checks and the final usage print.
        if (op.equals(VERIFY_CMD)) {
            success = verify(args, out);
            if (flowState == 0) {
                System.exit(success ? 0 : (FALSE_VALUE == 0 ? 1 : 0));
                return;
            }
        }

        if (op.equals(CREATE_CMD)) {
            success = create(args, out);
            if (flowState == 0) {
                System.exit(success ? 0 : (FALSE_VALUE == 0 ? 1 : 0));
                return;
            }
        }

        if (op.equals(ENCRYPT_CMD)) {
            success = encrypt(args, out);
            if (flowState == 0) {
                System.exit(success ? 0 : (FALSE_VALUE == 0 ? 1 : 0));
                return;
            }
        }

        if (op.equals(ENCODE_CMD)) {
            success = encode(args, out);
            if (flowState == 0) {
                // The result is 1 on failure and FALSE_VALUE, which is 0, on success, the same
                // codes as the other branches.
                System.exit(!success ? 1 : FALSE_VALUE);
                return;
            }
        }

        // Reached when no command word matched, with success still false, so the exit status is 1.
        printUsage(out);
        System.exit(!success ? 1 : FALSE_VALUE);
    }

    /**
     * Make sure the password specified is good.
     *
     * @return true if the verification passes.
     */
    static boolean verify(final String[] args, final PrintStream out) {
        int flowState = AgentFlags.state;
        // expects the command plus the password and path options
        if (args.length != TRUE_VALUE + 4) {
            // TRUE_VALUE + 4 is 5: the command plus two option/value pairs, in either order.
            printUsage(out);
            return FALSE_VALUE != 0;
        }

        // parse command line args.
        String password = null;
        String path = null;

        // i takes the values 1 and 3, so the value reads at i + 1 touch indexes 2 and 4 and stay
        // within the five slots.
        int i = 1;
        while (i < args.length) {
            String option = args[i].toLowerCase();

            parse: {
                // A repeated option overwrites its earlier value; giving the password option twice
                // leaves path null, and the check below then prints usage.
                if (option.equals(PASSWORD_OPT)) {
                    password = args[i + 1];
                    if (flowState == 0) {
                        break parse;
                    }
                }

                // Any slot that is neither known option ends parsing with usage and a false
                // result.
                if (!option.equals(NAME_OPT)) {
                    printUsage(out);
                    return FALSE_VALUE != 0;
                }
                path = args[i + 1];
                if (flowState != 0) {
                    printUsage(out);
                    return FALSE_VALUE != 0;
                }
            }
            i += 2;
            if (flowState != 0) {
                break;
            }
        }

        // Both values must have been seen; the count check alone does not ensure this.
        if (password == null || path == null) {
            printUsage(out);
            return FALSE_VALUE != 0;
        }

        // make sure the keystore file exists
        if (!KeyStoreFiles.fileExists(path)) {
            // A missing file is reported before any key store loading is attempted.
            out.println(messages[12] + path);
            return FALSE_VALUE != 0;
        }

        boolean available = FALSE_VALUE != 0;
        try {
            // Each toCharArray call yields a new array holding the password. An I/O failure and a
            // security failure print different message pairs.
            available = KeyStoreKeyLoader.isKeyAvailable(path,
                    password.toCharArray());

            // Printed as soon as the call returns, before the result is checked.
            out.println(messages[13] + path);
        } catch (IOException e) {
            out.println(messages[9] + path + messages[10]);
            return FALSE_VALUE != 0;
        } catch (GeneralSecurityException e) {
            out.println(messages[11] + path + messages[14]);
            return FALSE_VALUE != 0;
        }

        if (available) {
            out.println(messages[9] + path + messages[15]);
            return TRUE_VALUE != 0;

        } else {
            out.println(messages[9] + path + messages[10]);
            return FALSE_VALUE != 0;
        }
    }

    /**
     * Create a keystore in the file system, load the keystore into memory,
     * reuse the saved keystore to verify the key, ensuring everything is fine.
     */
    static boolean create(String[] args, PrintStream out) {
        int flowState = AgentFlags.state;
        // expects the command plus the password and path options
        if (args.length != TRUE_VALUE + 4) {
            // Same five-slot rule and option parsing as verify.
            printUsage(out);
            return FALSE_VALUE != 0;
        }

        String password = null;
        String path = null;
        int i = 1;
        while (i < args.length) {
            String option = args[i].toLowerCase();

            parse: {
                if (option.equals(PASSWORD_OPT)) {
                    password = args[i + 1];
                    if (flowState == 0) {
                        break parse;
                    }
                }

                if (!option.equals(NAME_OPT)) {
                    printUsage(out);
                    return FALSE_VALUE != 0;
                }
                path = args[i + 1];
                if (flowState != 0) {
                    printUsage(out);
                    return FALSE_VALUE != 0;
                }
            }
            i += 2;
            if (flowState != 0) {
                break;
            }
        }

        if (password == null || path == null) {
            printUsage(out);
            return FALSE_VALUE != 0;
        }

        // overwrite is not allowed
        if (KeyStoreFiles.fileExists(path)) {
            // An existing file is refused, so the tool never replaces a key store.
            out.println(messages[20] + path);
            return FALSE_VALUE != 0;
        }

        // try to create the store
        KeyStore store = null;
        try {
            // The store is first built in memory with the password, and nothing is written until
            // saveKeyStore.
            store = KeyStoreKeyLoader.createKeyStore(password.toCharArray());
        } catch (GeneralSecurityException e) {
            out.println(messages[23] + e.getMessage());
            return FALSE_VALUE != 0;
        }

        // store a new key in the store
        try {
            // A key store failure here stops the action before anything is saved.
            KeyStoreKeyLoader.storeNewKey(store, password.toCharArray());
        } catch (KeyStoreException e) {
            out.println(messages[22] + e.getMessage());
            return FALSE_VALUE != 0;
        }

        // persist the key
        boolean success = FALSE_VALUE != 0;
        try {
            // I/O and security failures while saving print the same message.
            success = KeyStoreKeyLoader.saveKeyStore(store, path,
                    password.toCharArray());
        } catch (IOException e) {
            out.println(messages[21] + path + messages[7] + e.getMessage());
            return FALSE_VALUE != 0;
        } catch (GeneralSecurityException e) {
            out.println(messages[21] + path + messages[7] + e.getMessage());
            return FALSE_VALUE != 0;
        }

        report: {
            // With the flag state at zero, a successful save prints entry 25 only; a false result
            // prints entry 24 but does not return, so the read-back check below still runs.
            if (success) {
                out.println(messages[25] + path);
                if (flowState == 0) {
                    break report;
                }
            }
            out.println(messages[24] + path);
        }

        // verify it reading from the file and the password
        success = FALSE_VALUE != 0;
        try {
            // Reloads the store from the file with the same password, proving that the saved bytes
            // and the password work together.
            success = KeyStoreKeyLoader.isKeyAvailable(path,
                    password.toCharArray());
        } catch (IOException e) {
            out.println(messages[26] + path + messages[10]);
            return FALSE_VALUE != 0;
        } catch (GeneralSecurityException e) {
            out.println(messages[11] + path + messages[14]);
            return FALSE_VALUE != 0;
        }

        if (success) {
            out.println(messages[26] + path + messages[15]);
            return TRUE_VALUE != 0;

        } else {
            // A store that loads but reports no key is a failure, with its own leading message.
            out.println(messages[19] + path + messages[10]);
            return FALSE_VALUE != 0;
        }
    }

    /**
     * Encrypt the value using the key and populate the value to output
     */
    static boolean encrypt(String args[], PrintStream out) {
        int flowState = AgentFlags.state;
        // expects the command plus the password, path and text options
        if (args.length != 1 + 6) {
            // 1 + 6 is 7: the command plus three option/value pairs.
            printUsage(out);
            return FALSE_VALUE != 0;
        }

        String password = null;
        String path = null;
        String text = null;
        // i takes 1, 3 and 5, so the value reads touch indexes 2, 4 and 6 and stay within the
        // seven slots.
        int i = 1;
        while (i < args.length) {
            String arg = args[i].toLowerCase();

            parse: {
                if (arg.equals(PASSWORD_OPT)) {
                    password = args[i + 1];
                    if (flowState == 0) {
                        break parse;
                    }
                }

                if (arg.equals(NAME_OPT)) {
                    path = args[i + 1];
                    if (flowState == 0) {
                        break parse;
                    }
                }

                if (!arg.equals(VALUE_OPT)) {
                    printUsage(out);
                    return FALSE_VALUE != 0;
                }
                text = args[i + 1];
                if (flowState != 0) {
                    printUsage(out);
                    return FALSE_VALUE != 0;
                }
            }
            i += 2;
            if (flowState != 0) {
                break;
            }
        }

        // All three values are required; a repeated option leaves another one null and ends here
        // with usage.
        if (password == null || path == null || text == null) {
            printUsage(out);
            return FALSE_VALUE != 0;
        }

        // path does not exist, return error
        if (!KeyStoreFiles.fileExists(path)) {
            out.println(messages[12] + path);
            return FALSE_VALUE != 0;
        }

        // create the vault
        CredentialVault vault = null;
        try {
            // The vault is built from the key store file and password; I/O and security failures
            // print different messages.
            vault = new CipherFactory().createVault(path, password);
        } catch (IOException e) {
            out.println(messages[18] + path + messages[7] + e.getMessage());
            return FALSE_VALUE != 0;
        } catch (GeneralSecurityException e) {
            out.println(messages[17] + path + messages[7] + e.getMessage());
            return FALSE_VALUE != 0;
        }

        try {
            // Round-trips the text before printing, so a ciphertext that would not decrypt back to
            // the input is never shown.
            String secret = vault.encrypt(text);
            String s = vault.decrypt(secret);
            if (!text.equals(s)) {
                out.println(messages[16]);
                return FALSE_VALUE != 0;
            }
            out.println(secret);
            return TRUE_VALUE != 0;
        } catch (CipherException ce) {
            // A CipherException from either encrypt or decrypt ends up here.
            out.println(messages[8] + text + messages[7] + ce.getMessage());
            return FALSE_VALUE != 0;
        }
    }

    /**
     * Verify the text can be encoded and then decoded properly.
     */
    static boolean encode(String[] args, PrintStream out) {
        int flowState = AgentFlags.state;
        // expects the command plus the text option and an optional flag
        if (args.length != 1 + 2 && args.length != 1 + 3) {
            // Allows the command with one value pair (3 slots), or with the pair plus the flag (4
            // slots).
            printUsage(out);
            return FALSE_VALUE != 0;
        }

        boolean includePrefix = FALSE_VALUE != 0;
        String text = null;
        // The step varies: the value option takes two slots and the flag takes one. For example,
        // [cmd, flag, value-opt, x] moves i from 1 to 2 to 4, and [cmd, value-opt, x, flag] moves
        // it from 1 to 3 to 4.
        int i = 1;
        while (i < args.length) {
            String arg = args[i].toLowerCase();

            parse: {
                if (arg.equals(VALUE_OPT)) {
                    text = args[i + 1];
                    i += 2;
                    if (flowState == 0) {
                        break parse;
                    }
                }

                if (!arg.equals(FLAG_OPT)) {
                    printUsage(out);
                    return FALSE_VALUE != 0;
                }
                includePrefix = TRUE_VALUE != 0;
                i++;

                // The flag is accepted only in the four-slot form, so [cmd, flag, value-opt]
                // prints usage.
                if (args.length != 1 + 3) {
                    printUsage(out);
                    return FALSE_VALUE != 0;
                }
            }
            if (flowState != 0) {
                break;
            }
        }

        // A flag given without the value option leaves text null.
        if (text == null) {
            printUsage(out);
            return FALSE_VALUE != 0;
        }

        return encodeAndVerify(text, includePrefix, out);
    }

    /**
     * Encodes the text with the static CredentialCipher, decodes it again and prints the encoded
     * form only if the round trip returns the same text.
     */
    private static boolean encodeAndVerify(String text,
            boolean includePrefix, PrintStream output) {
        try {
            // includePrefix is passed through unchanged; it is true only when the flag option was
            // given.
            String secret = CredentialCipher.encrypt(text, includePrefix);

            String s = CredentialCipher.decrypt(secret);
            if (!text.equals(s)) {
                // Uses entry 6, not entry 16 as encrypt does, so the two round-trip failures print
                // different messages.
                output.println(messages[6]);
                return FALSE_VALUE != 0;
            }
            output.println(secret);
            return TRUE_VALUE != 0;
        } catch (CredentialException ce) {
            output.println(messages[8] + text + messages[7] + ce.getMessage());
            return FALSE_VALUE != 0;
        }
    }

    /**
     * Prints six entries in the fixed order 2, 1, 0, 5, 3, 4, and is called whenever the arguments
     * are not accepted.
     */
    private static void printUsage(PrintStream output) {

        output.println(messages[2]);
        output.println(messages[1]);
        output.println(messages[0]);

        output.println(messages[5]);
        output.println(messages[3]);
        output.println(messages[4]);
    }
}
