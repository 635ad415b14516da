/*
 * Supplies JDBC class names, method names and argument-pattern strings as constants, plus static
 * helpers that build MethodSignature lists from them for instrumentation. The constants are
 * decoded at class initialization: DRIVER_CLASS and DATA_SOURCE_CLASS by their field initializers,
 * the rest in the static block, in textual order. Every helper builds a new list or signature on
 * each call, while getExitMethods returns the shared array.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.util.RuntimeFlags;

import java.util.ArrayList;
import java.util.List;

public abstract class JdbcSignatureDefinitions {
    public static final String DEFAULT_METHOD;
    public static final String DEFAULT_EMPTY;
    public static final String ARG_FLAG_W;
    public static final String ARG_FLAG_S;
    public static final String ARG_FLAG_T;
    public static final String EXECUTE_METHOD;
    public static final String EXECUTE_QUERY_METHOD;
    public static final String EXECUTE_BATCH_METHOD;
    public static final String CLOSE_METHOD;
    public static final String CLOSE_RESULT_METHOD;
    public static final String GET_CONNECTION_METHOD;
    public static final String PREPARE_METHOD;
    public static final String CONNECT_METHOD;
    public static final String BATCH_METHOD;
    public static final String ROLLBACK_METHOD;
    public static final String COMMIT_METHOD;
    public static final String ARG_ANY;
    public static final String BIND_METHOD;
    public static final String TRANSACTION_CLASS;
    public static final String RESULT_SET_CLASS;
    public static final String PREPARED_CLASS;
    public static final String STATEMENT_CLASS;
    public static final String CALLABLE_CLASS;
    public static final String BATCH_CLASS;
    public static final String CONNECTION_CLASS;
    /**
     * These field initializers run before the static block below, because static initialization
     * follows textual order.
     */
    public static final String DRIVER_CLASS = xorDecode(toXorChars(""));
    public static final String DATA_SOURCE_CLASS = xorDecode(toXorChars(""));

    /**
     * Fourteen entries, filled in the static block and returned as-is by getExitMethods.
     */
    public static final String[] strings;

    static {
        CONNECT_METHOD = xorDecode(toXorChars(""));
        PREPARE_METHOD = xorDecode(toXorChars(""));
        DEFAULT_EMPTY = xorDecode(toXorChars(""));
        ARG_FLAG_T = xorDecode(toXorChars(""));
        GET_CONNECTION_METHOD = xorDecode(toXorChars(""));
        EXECUTE_QUERY_METHOD = xorDecode(toXorChars(""));
        CLOSE_RESULT_METHOD = xorDecode(toXorChars(""));
        PREPARED_CLASS = xorDecode(toXorChars(""));
        DEFAULT_METHOD = xorDecode(toXorChars(""));
        CONNECTION_CLASS = xorDecode(toXorChars(""));
        TRANSACTION_CLASS = xorDecode(toXorChars(""));
        CALLABLE_CLASS = xorDecode(toXorChars(""));
        ARG_FLAG_S = xorDecode(toXorChars(""));
        STATEMENT_CLASS = xorDecode(toXorChars(""));
        CLOSE_METHOD = xorDecode(toXorChars(""));
        BIND_METHOD = xorDecode(toXorChars(""));
        ARG_FLAG_W = xorDecode(toXorChars(""));
        ROLLBACK_METHOD = xorDecode(toXorChars(""));
        BATCH_METHOD = xorDecode(toXorChars(""));
        RESULT_SET_CLASS = xorDecode(toXorChars(""));
        COMMIT_METHOD = xorDecode(toXorChars(""));
        EXECUTE_BATCH_METHOD = xorDecode(toXorChars(""));
        BATCH_CLASS = xorDecode(toXorChars(""));
        ARG_ANY = xorDecode(toXorChars(""));
        EXECUTE_METHOD = xorDecode(toXorChars(""));

        strings = new String[]{xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};
    }

    /**
     * Returns the field itself, so a caller writing into the array changes it for every other
     * user.
     */
    public static String[] getExitMethods() {
        return strings;
    }

    /**
     * Two signatures on CONNECT_METHOD: one with no parameters and one with a single ARG_ANY.
     */
    protected static List<MethodSignature> connectSignatures() {
        List<MethodSignature> signatures = new ArrayList<MethodSignature>();
        signatures.add(new MethodSignature(CONNECT_METHOD, new String[0]));
        signatures.add(new MethodSignature(CONNECT_METHOD, new String[]{ARG_ANY}));
        return signatures;
    }

    /**
     * Builds a signature with no parameters, from PREPARE_METHOD alone.
     */
    protected static MethodSignature prepareSignature() {
        return new MethodSignature(PREPARE_METHOD, new String[0]);
    }

    protected static MethodSignature executeSignature() {
        return new MethodSignature(EXECUTE_METHOD, new String[0]);
    }

    /**
     * Builds a no-parameter signature on GET_CONNECTION_METHOD.
     */
    protected static MethodSignature commitSignature() {
        return new MethodSignature(GET_CONNECTION_METHOD, new String[0]);
    }

    /**
     * Builds four signatures on the same class and method, each starting with ARG_ANY; three add a
     * second parameter of ARG_FLAG_W, ARG_FLAG_S or ARG_FLAG_T. For class X and method m this
     * gives (ANY), (ANY, W), (ANY, S) and (ANY, T), in that order.
     */
    protected static List<MethodSignature> signatures(String clazz, String method) {
        int state = RuntimeFlags.stateEe;
        List<MethodSignature> signatures = new ArrayList<MethodSignature>();

        MethodSignature signature = new MethodSignature(clazz, method);
        signature.addParameter(ARG_ANY);
        signatures.add(signature);

        signature = new MethodSignature(clazz, method);
        signature.addParameter(ARG_ANY);
        signature.addParameter(ARG_FLAG_W);
        signatures.add(signature);

        signature = new MethodSignature(clazz, method);
        signature.addParameter(ARG_ANY);
        signature.addParameter(ARG_FLAG_S);
        signatures.add(signature);

        signature = new MethodSignature(clazz, method);
        signature.addParameter(ARG_ANY);
        signature.addParameter(ARG_FLAG_T);
        signatures.add(signature);


        if (RuntimeFlags.stateA)
            RuntimeFlags.stateEe = state + 1;
        return signatures;
    }

    /**
     * Two signatures on DEFAULT_METHOD: one with no parameters and one with two ARG_ANY
     * parameters.
     */
    protected static List<MethodSignature> closeSignatures() {
        List<MethodSignature> signatures = new ArrayList<MethodSignature>();
        signatures.add(new MethodSignature(DEFAULT_METHOD, new String[0]));
        signatures.add(new MethodSignature(DEFAULT_METHOD, new String[]{ARG_ANY, ARG_ANY}));
        return signatures;
    }

    /**
     * A one-character input is XORed with 78 before xorDecode runs; longer inputs pass through
     * unchanged.
     */
    private static char[] toXorChars(String init) {
        char[] chars = init.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (78 ^ (int) chars[0]);
        }
        return chars;
    }

    /**
     * Each character is XORed in place with a key picked by its index mod 5 from 117, 71, 113, 97
     * and 78, so index 8 uses key 97; interning lets equal constants share one instance.
     */
    private static String xorDecode(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; ++i) {
            char key = 0;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 97;
                    break;
                case 4:
                    key = 78;
                    break;
                default:
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
