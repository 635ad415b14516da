/*
 * Records the URI, operation and action of an outgoing SOAP call, taken from the first parameter
 * of the intercepted method. The constructor reads three fields from that parameter by reflection
 * and keeps it as `target`; the getters return the stored values and `toString` puts them into one
 * line of text. The reads run in order inside one try block, so a failure leaves that field and
 * every later one null. Label strings and the logger name are built at class load by
 * `decodeString`.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SoapExitCallData extends ExitCallDataBase {

    static Logger logger;
    String uri;
    String operation;
    String action;
    Object target = null;

    protected SoapExitCallData(MethodExecutionEnvironment mee) {
        super(mee);
        // Assumes the intercepted method has at least one parameter; with none, this throws
        // ArrayIndexOutOfBoundsException before any field is read.
        target = mee.getParamValues()[0];
        try {
            // The raw field value goes through `QNameUtil.getLocalPart2`, so `uri` holds only its
            // local part. If any read throws, the reads after it are skipped.
            uri = QNameUtil.getLocalPart2(ReflectionUtil.getFieldValue(target, strings[4]));
            operation = (String) ReflectionUtil.getFieldValue(target, strings[5]);
            action = (String) ReflectionUtil.getFieldValue(target, strings[6]);
        } catch (ReflectionException2 e) {
            // Ignorable reflection failures are dropped without logging; either way the fields
            // that were not read stay null.
            if (!e.isIgnorable()) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public String getOperation() {
        return operation;
    }

    @Override
    public String getAction() {
        return action;
    }

    private static final String[] strings = {
            decodeString(stringToChars("")), //0
            decodeString(stringToChars("")), //1
            decodeString(stringToChars("")), //2
            decodeString(stringToChars("")), //3
            decodeString(stringToChars("")), //4
            decodeString(stringToChars("")), //5
            decodeString(stringToChars(""))};  //6

    static {
        logger = Logger.getLogger(decodeString(stringToChars("")));
    }

    @Override
    public String toString() {
        int counter = RuntimeFlags.counter;
        // Null fields are written out as the text "null" by string concatenation.
        String s = strings[3] + target + strings[0] + uri + '\''
                + strings[2] + operation + '\''
                + strings[1] + action + '\''
                + '}';
        // The counter is read before the flag is tested, but it is written back only when
        // `RuntimeFlags.enabled` is set.
        if (RuntimeFlags.enabled) {
            counter++;
            RuntimeFlags.counter = counter;
        }
        return s;
    }

    private static char[] stringToChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character array is XORed with 0x5f here; `decodeString` then applies its own
        // key on top, so such a character is XORed twice.
        if (chars.length == 1) {
            chars[0] ^= 0x5f;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        // Each character is XORed with a key chosen by its index mod 5, cycling through 56, 15,
        // 48, 23 and 95. For example, index 7 gives 7 % 5 = 2, so key 48. The array is changed in
        // place.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
