/*
 * Represents one piece of a JAX-RS transaction name: a kind that selects a request value, an
 * optional property chain read from that value by reflection, and an argument index for the
 * argument kind. appendTo reads the selected value from a JaxrsRequestInfo and appends it, or the
 * resolved property, to the caller's builder. The URI kind uses the settings map shared with
 * JaxRsNamingRules, so URI segmenting follows the live configuration. Parts are built by the
 * pattern parser in JaxRsNamingRules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.UriNamingUtil;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JaxRsNamePart {
    /**
     * Compared by exact, case-sensitive equals against the fixed kind strings in appendTo; a kind
     * that matches none appends nothing.
     */
    private final String kind;
    private final String propertyChain;
    /**
     * Boxed so it can be null for kinds other than the argument kind; the argument branch unboxes
     * it.
     */
    private final Integer index;
    private static final String[] decodedStrings;
    private static final Logger logger;

    public JaxRsNamePart(String kind, String propertyChain, Integer index) {
        this.kind = kind;
        this.propertyChain = propertyChain;
        this.index = index;
    }

    public JaxRsNamePart(String kind, String propertyChain) {
        this(kind, propertyChain, null);
    }

    public JaxRsNamePart(String kind) {
        this(kind, null, null);
    }

    public String getKind() {
        return this.kind;
    }

    public String getPropertyChain() {
        return this.propertyChain;
    }

    /**
     * Unboxes index, so it may only be called on parts built with the three-argument constructor
     * and a non-null index.
     */
    public int getIndex() {
        return this.index;
    }

    public void appendTo(JaxrsRequestInfo info, StringBuilder nameBuilder) {
        // While the flag is 0 the first matching kind ends the chain of checks and the final
        // append happens once; any other value lets later checks and the direct append run as
        // well.
        int guard = RuntimeFlags.intGuard;
        Object node = null;
        block13 : {
            if (this.kind.equals(decodedStrings[1])) {
                // The raw URI path is shaped by the segment scheme and count held in the shared
                // settings map, so configuration changes apply to the next request.
                node = UriNamingUtil.applyUriScheme(info.getUriPath(), JaxRsNamingRules.getSettings());
                if (guard == 0) break block13;
            }
            if (this.kind.equals(decodedStrings[8])) {
                node = info.getContext();
                if (guard == 0) break block13;
            }
            if (this.kind.equals(decodedStrings[9])) {
                node = info.getPathTemplate();
                if (guard == 0) break block13;
            }
            if (this.kind.equals(decodedStrings[5])) {
                node = info.getMethodName();
                if (guard == 0) break block13;
            }
            if (this.kind.equals(decodedStrings[6])) {
                node = info.getOperation();
                if (guard == 0) break block13;
            }
            if (this.kind.equals(decodedStrings[4])) {
                node = info.getClassName();
                if (guard == 0) break block13;
            }
            if (this.kind.equals(decodedStrings[7])) {
                Object[] args = info.getResolvedArgs();
                // Example: with index 2 and three resolved args the part takes args[2]; with two
                // args, 2 is not below 2, so node stays null and nothing is appended.
                if (args != null && this.index.intValue() < args.length) {
                    node = args[this.getIndex()];
                } else if (logger.isDebugEnabled()) {
                    // A null argument array gets its own message; otherwise the message shows the
                    // requested index and the array contents.
                    if (args == null) {
                        logger.debug(decodedStrings[10]);
                        if (guard == 0) break block13;
                    }
                    logger.debug(decodedStrings[3] + this.index + decodedStrings[2] + StringUtils.arrayToString(args));
                }
            }
        }
        // Null covers an unknown kind, an argument index out of range and a request field that is
        // itself null; the name gets no text from this part in every such case.
        if (node == null) {
            return;
        }
        // With a chain, only the resolved property is appended and the return below skips the raw
        // value; without one the value is appended through its toString.
        if (!StringUtils.isEmpty(this.propertyChain)) {
            nameBuilder.append(this.resolveProperty(node, this.propertyChain));
            if (guard == 0) return;
        }
        nameBuilder.append(node);
    }

    /**
     * On ReflectionException the exception is logged at info and an empty string is returned, so a
     * broken chain drops this part from the name and the parts after it still run.
     */
    private Object resolveProperty(Object node, String chain) {
        try {
            return ReflectionUtil.getPropertyChainValue(node, chain);
        }
        catch (ReflectionException reflectionException) {
            logger.info(decodedStrings[0], reflectionException);
            return "";
        }
    }

    /**
     * Only one-character inputs change: that character is XORed with 49 before unscramble runs.
     */
    private static char[] toScrambledChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            int first = 0;
            chars[first] = (char)(chars[first] ^ 49);
        }
        return chars;
    }

    // Decodes an obfuscated string literal with a rotating five-value XOR key.
    private static String unscramble(char[] chars) {
        // Key cycles by index mod 5; positions 3 and 4 share 49, so index 8 (8 % 5 = 3) and index
        // 9 (9 % 5 = 4) use the same key.
        int length = chars.length;
        int i = 0;
        while (length > i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            ++i;
        }
        return new String(chars).intern();
    }

    static {
        // All eleven entries are filled before the logger is assigned, and appendTo indexes the
        // array from 0 to 10, so its size must stay at least 11.
        String[] decoded = new String[11];
        decoded[0] = JaxRsNamePart.unscramble(JaxRsNamePart.toScrambledChars(""));
        decoded[1] = JaxRsNamePart.unscramble(JaxRsNamePart.toScrambledChars(""));
        decoded[2] = JaxRsNamePart.unscramble(JaxRsNamePart.toScrambledChars(""));
        decoded[3] = JaxRsNamePart.unscramble(JaxRsNamePart.toScrambledChars(""));
        decoded[4] = JaxRsNamePart.unscramble(JaxRsNamePart.toScrambledChars(""));
        decoded[5] = JaxRsNamePart.unscramble(JaxRsNamePart.toScrambledChars(""));
        decoded[6] = JaxRsNamePart.unscramble(JaxRsNamePart.toScrambledChars(""));
        decoded[7] = JaxRsNamePart.unscramble(JaxRsNamePart.toScrambledChars(""));
        decoded[8] = JaxRsNamePart.unscramble(JaxRsNamePart.toScrambledChars(""));
        decoded[9] = JaxRsNamePart.unscramble(JaxRsNamePart.toScrambledChars(""));
        decoded[10] = JaxRsNamePart.unscramble(JaxRsNamePart.toScrambledChars(""));
        decodedStrings = decoded;
        logger = Logger.getLogger(JaxRsNamePart.unscramble(JaxRsNamePart.toScrambledChars("")));
    }
}
