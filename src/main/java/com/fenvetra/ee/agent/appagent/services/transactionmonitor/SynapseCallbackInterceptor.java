/*
 * A fast interceptor that asks for the call's arguments at method entry. It returns the third
 * argument when there is one and it is non-null, and otherwise it returns the invoked object. Its
 * id, name and description come from static fields filled during class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SynapseCallbackInterceptor
extends AbstractFastInterceptor {
    /**
     * Static initialization finishes before any instance is built, so `lookupStrings` is already
     * filled when this instance field reads it.
     */
    private final Logger log = Logger.getLogger(lookupStrings[0]);
    /**
     * Static fields are initialized in textual order: `description`, `name`, `lookupStrings`, and
     * then the static block sets `interceptorId`.
     */
    private static final String description = SynapseCallbackInterceptor.decodeString("".toCharArray());
    private static final String name = SynapseCallbackInterceptor.decodeString("".toCharArray());
    private static final String[] lookupStrings = new String[]{SynapseCallbackInterceptor.decodeString("".toCharArray()), SynapseCallbackInterceptor.decodeString("".toCharArray()), SynapseCallbackInterceptor.decodeString("".toCharArray()), SynapseCallbackInterceptor.decodeString("".toCharArray())};
    private static final int interceptorId;

    @Override
    public boolean shouldPassParamsToOnMethodBegin () {
        return true;
    }

    @Override
    public Object onMethodBegin (Object object, Object[] objectArray) {
        // Needs at least three arguments with a non-null third. An array of length 2, or a null
        // third element, falls through to returning `object`.
        if (objectArray != null && objectArray.length > 2 && objectArray[2] != null) {
            if (this.log.isDebugEnabled()) {
                // The debug text includes the third argument's `hashCode`. The `isDebugEnabled`
                // guard skips building that string when debug logging is off.
                this.log.debug(lookupStrings[2] + objectArray[2].hashCode() + lookupStrings[1]);
            }
            return objectArray[2];
        }
        this.log.debug(lookupStrings[3]);
        return object;
    }

    @Override
    public int getInterceptorId () {
        return interceptorId;
    }

    @Override
    public String getName () {
        return name;
    }

    @Override
    public String getDescription () {
        return description;
    }

    // XOR-decodes an obfuscated string constant with a 5-byte rolling key
    private static String decodeString(char[] input) {
        int n = input.length;
        char[] output = input;
        int i = 0;
        while (n > i) {
            char[] cArray = output;
            int n2 = i;
            char c = cArray[n2];
            int n3 = i % 5;
            // For example, index 4 gives 4 % 5 = 4, which picks 14.
            int n4 = n3 != 0 ? (n3 != 1 ? (n3 != 2 ? (n3 != 3 ? 14 : 80) : 53) : 127) : 112;
            cArray[n2] = (char)(c ^ n4);
            ++i;
        }
        return new String(output).intern();
    }

    static {
        // The id is the ordinal of the registry enum constant, so it depends on the order in which
        // that enum is declared.
        interceptorId = FastInterceptorClassRegistry.Id.SynapseCallbackExecutionInterceptor.ordinal();
    }
}
