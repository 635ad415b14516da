/*
 * Builds a transaction name for a JAX-RS request by letting each configured name part append its
 * text to one StringBuilder. The part list is read from JaxRsNamingRules, which can replace it at
 * any time when configuration changes. After all parts are appended, each occurrence of one fixed
 * marker has its first character removed. A context that is not JaxrsRequestInfo gets no name: the
 * method logs the case and returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.AgentConfig;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

public class JaxRsNameFormatter implements AgentConfig {
    private static final Logger logger;
    private static final String[] decodedStrings;

    @Override
    public String computeName(TransactionContext3 cxt, Map<String, String> args) {
        // The flag is read once per call; while it is 0 both loops below run to completion, and
        // any other value makes each loop stop after its first pass.
        int guard = RuntimeFlags.intGuard;
        // Only JaxrsRequestInfo carries the fields the parts read; any other context falls through
        // to the null return.
        if (cxt instanceof JaxrsRequestInfo) {
            JaxrsRequestInfo requestInfo = (JaxrsRequestInfo)cxt;
            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[1] + requestInfo.toString());
                // The debug output reads the part list separately from the loop below, so a
                // configuration change between the two reads can make the logged list differ from
                // the one used.
                logger.debug(decodedStrings[2] + StringUtils.arrayToString(JaxRsNamingRules.getParts().toArray()));
            }
            StringBuilder nameBuilder = new StringBuilder();
            // The reference is taken once, so a list swapped in by JaxRsNamingRules mid-loop does
            // not affect this name.
            List<JaxRsNamePart> parts = JaxRsNamingRules.getParts();
            int i = 0;
            while (i < parts.size()) {
                JaxRsNamePart p = parts.get(i);
                p.appendTo(requestInfo, nameBuilder);
                ++i;
                if (guard == 0) continue;
                break;
            }
            // Delete the first character of each match until none is left.
            int i2 = -1;
            // Example with a one-character marker "x" and builder "axbx": indexOf gives 1 and
            // "abx" remains, then 2 and "ab" remains, then -1 ends the loop.
            while ((i2 = nameBuilder.indexOf(decodedStrings[0])) != -1) {
                nameBuilder.deleteCharAt(i2);
                if (guard == 0) continue;
                break;
            }
            return nameBuilder.toString();
        }
        // Logged at info rather than debug, so every call with a non-JAX-RS context leaves an info
        // entry.
        logger.info(decodedStrings[3]);
        return null;
    }

    private static char[] toScrambledChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            int first = 0;
            chars[first] = (char)(chars[first] ^ 76);
        }
        return chars;
    }

    // Decodes an obfuscated string literal with a rotating five-value XOR key.
    private static String unscramble(char[] chars) {
        int length = chars.length;
        int i = 0;
        while (length > i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 76;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            ++i;
        }
        return new String(chars).intern();
    }

    static {
        // The lookup array must be filled before the logger is created, since computeName reads
        // decodedStrings[1] through [3] and it must never see a null entry.
        String[] decoded = new String[4];
        decoded[0] = JaxRsNameFormatter.unscramble(JaxRsNameFormatter.toScrambledChars(""));
        decoded[1] = JaxRsNameFormatter.unscramble(JaxRsNameFormatter.toScrambledChars(""));
        decoded[2] = JaxRsNameFormatter.unscramble(JaxRsNameFormatter.toScrambledChars(""));
        decoded[3] = JaxRsNameFormatter.unscramble(JaxRsNameFormatter.toScrambledChars(""));
        decodedStrings = decoded;
        logger = Logger.getLogger(JaxRsNameFormatter.unscramble(JaxRsNameFormatter.toScrambledChars("")));
    }
}
