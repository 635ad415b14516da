/*
 * Listener that writes each object it receives to the ServiceFactory logger at debug level, placed
 * between two texts from a table built at class load. Instances come only from the package-private
 * constructor that takes a ConstructorToken, which delegates to the private no-argument one.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.ObjectListener;

class DebugLogger implements ObjectListener {
    private static final String[] strings;

    private DebugLogger() {
    }

    @Override
    public void logDebug(Object object) {
        int debugCounter = AgentFlags.debugCounter;
        // The message is concatenated before debug is called, so the object's toString runs on
        // every call even when debug output is off.
        ServiceFactory.getLogger().debug(strings[1] + object + strings[0]);
        // A non-zero AgentFlags.debugCounter flips the shared AgentFlags.toggle after logging;
        // other services in this package read that flag.
        if (debugCounter != 0) {
            AgentFlags.toggle = !AgentFlags.toggle;
        }
    }

    /**
     * The token is not read; it only selects this constructor.
     */
    DebugLogger(ConstructorToken constructorToken) {
        this();
    }

    // XOR-decodes the obfuscated string table
    static {
        // strings[1] is printed before the object and strings[0] after it.
        String[] sources = {"", ""};
        String[] decoded = new String[2];
        for (int index = 0; index < sources.length; index++) {
            char[] chars = sources[index].toCharArray();
            // Each character is XORed with a key picked by its position mod 5, and the result is
            // interned once at class load.
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                int key;
                switch (i % 5) {
                    case 0: {
                        key = 127;
                        break;
                    }
                    case 1: {
                        key = 78;
                        break;
                    }
                    case 2: {
                        key = 123;
                        break;
                    }
                    case 3: {
                        key = 11;
                        break;
                    }
                    default: {
                        key = 101;
                    }
                }
                chars[i] = (char) (c ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
