/*
 * Supplies AbstractLogAppenderInterceptor with its config key, its logger and field index 1. The
 * base class reads the appender name from that field and writes the configured pattern back to it.
 * The name, description and registry id are set once in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

public class LogbackAppenderInterceptor extends AbstractLogAppenderInterceptor {

    private static final Logger logger;
    private static final String name;
    private static final String description;
    private static final int interceptorId;
    /**
     * The base class reads the appender name and writes the pattern at this index, unlike
     * Log4jAppenderInterceptor, which uses 0.
     */
    private static final int appenderIndex = 1;
    private static final String configKey;

    static {
        name = decodeString(decodeChars(""));
        description = decodeString(decodeChars(""));
        // The logger name comes from its own string, not from name as in Log4jAppenderInterceptor.
        logger = Logger.getLogger(decodeString(decodeChars("")));
        // Ordinal of the matching registry constant, so reordering that enum changes this id.
        interceptorId = FastInterceptorClassRegistry.Id.LogbackAppenderInterceptor.ordinal();
        configKey = decodeString(decodeChars(""));
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    protected String getConfigKey() {
        return configKey;
    }

    @Override
    protected int getAppenderIndex() {
        return appenderIndex;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }


    /**
     * Only a one-character input is altered, by XOR with 0x3a; longer inputs are returned
     * unchanged before decodeString runs.
     */
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3a;
        }
        return chars;
    }

    /**
     * XORs each character in place with the key character at index modulo key length. For example,
     * index 5 with this five-character key wraps back to key character 0. The result is interned.
     */
    private static String decodeString(char[] chars) {
        char[] buffer = chars;
        int length = buffer.length;
        int index = 0;
        while (true) {
            int limit = length;
            if (limit > index) {
                char[] target = buffer;
                int position = index;
                target[position] = (char) (target[position] ^ "9K\fS:".charAt(index % "9K\fS:".length()));
                index++;
                length = limit;
            } else {
                return new String(buffer).intern();
            }
        }
    }

}
