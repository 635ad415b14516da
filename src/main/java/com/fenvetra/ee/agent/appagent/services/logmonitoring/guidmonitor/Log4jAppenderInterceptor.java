/*
 * Supplies AbstractLogAppenderInterceptor with its config key, its logger and field index 0. The
 * base class reads the appender name from that field and writes the configured pattern back to it.
 * The name, description and registry id are fixed in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

public class Log4jAppenderInterceptor extends AbstractLogAppenderInterceptor {
	private static final Logger logger;
	private static final String name;
	private static final String description;
	private static final int interceptorId;
	/**
	 * The base class reads and writes at this same index; LogbackAppenderInterceptor uses 1.
	 */
	private static final int appenderIndex = 0;
	private static final String configKey;

	static {
		configKey = decodeString("".toCharArray());
		name = decodeString("".toCharArray());
		description = decodeString("".toCharArray());
		// The logger is named after name, so name must be assigned earlier in this block.
		logger = Logger.getLogger(name);
		// Ordinal of the matching registry constant, so reordering that enum changes this id.
		interceptorId = FastInterceptorClassRegistry.Id.Log4jAppenderInterceptor.ordinal();
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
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
     * XORs each character in place with the key character at index modulo key length. For example,
     * index 6 with this five-character key uses key character 1. The result is interned.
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
                target[position] = (char) (target[position] ^ "EK5YX".charAt(index % "EK5YX".length()));
                index++;
                length = limit;
            } else {
                return new String(buffer).intern();
            }
        }
    }
}
