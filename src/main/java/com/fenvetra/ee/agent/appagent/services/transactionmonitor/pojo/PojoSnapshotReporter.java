/*
 * Copies one named member of a transaction record's payload into the snapshot context of the
 * transaction's runtime state. reportSnapshot checks the record, then the payload, then the
 * runtime state, and returns with a debug message at the first one that is null. The member is
 * read by reflection and cast to String. Reflection failures are logged at error level unless
 * flagged ignorable.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

class PojoSnapshotReporter
{
    /**
     * Built once when the class loads. Index 0 is the key for the snapshot data, index 4 is the
     * member name read from the payload, and the rest are log messages.
     */
    private static final String[] encodedStrings = new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    static void reportSnapshot(TransactionContext programCtx, Logger logger, TransactionRecord txRecord) {
        if (txRecord==null){
            logger.debug(encodedStrings[3]);
            return;
        }
        Object payload = txRecord.getPayload();
        TransactionContext2 execCtx = programCtx.getRuntimeState();
        if (payload == null) {
            logger.debug(encodedStrings[2]); // No payload
            return;
        }
        if (execCtx == null) {
            logger.debug(encodedStrings[5]);
            return;
        }
        // The snapshot context is used without a null check, so the runtime state must supply one
        // at this point.
        SnapshotContext ctx = execCtx.getSnapshotContext();
        try {
            // The cast requires the member value to be a String or null; a value of another type
            // raises ClassCastException, which the catch below does not handle.
            ctx.addData(encodedStrings[0], (String) ReflectionUtil.getMemberValue(payload, encodedStrings[4]));
        } catch (ReflectionAccessException ex) {
            // Ignorable reflection failures are dropped without logging; others are logged with
            // the exception, and the method returns normally in both cases.
            if (!ex.isIgnorable())
                logger.error(encodedStrings[1], ex);
        }
    }

    // Decodes an obfuscated string constant: XOR with a repeating five-value key
    private static String decode(String encoded) {
        // The result is interned, so equal decoded constants share one String instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 89; break;
                case 1: key = 126; break;
                case 2: key = 113; break;
                case 3: key = 65; break;
                default: key = 101; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
