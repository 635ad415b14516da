/*
 * Decides whether the instrumentation engine may instrument a class, by rejecting any class whose
 * name starts with one of a set of excluded prefixes. The set is filled in the constructor with a
 * single prefix that the static initializer builds once per class load. `equals` and `hashCode`
 * depend only on the type, so every instance counts as the same filter. `preloadClass` loads the
 * event class that `shouldInstrumentClassInfo` reads the class name from.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationFilter;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashSet;
import java.util.Set;

class ExcludedPrefixInstrumentationFilter
extends InstrumentationFilter {
    /**
     * Prefixes matched with `startsWith`. It is a hash set, so iteration order is unspecified, and
     * only the constructor adds to it in this class.
     */
    private final Set<String> excludedPrefixes = new HashSet<String>();
    final TransactionMonitor2 owner;
    private static final String defaultPrefix;

    ExcludedPrefixInstrumentationFilter(TransactionMonitor2 transactionMonitor) {
        this.owner = transactionMonitor;
        this.excludedPrefixes.add(defaultPrefix);
    }

    public boolean shouldInstrumentClassInfo(ClassInstrumentationEvent classInstrumentationEvent) {
        return this.shouldInstrumentClass(classInstrumentationEvent.getClassName());
    }

    /**
     * Returns false as soon as `className` starts with a prefix, otherwise true. When
     * `AgentFlags.stateRd` is nonzero the loop breaks after the first element, so only one prefix
     * is tested. A null `className` throws NullPointerException from `startsWith`.
     */
    public boolean shouldInstrumentClass(String className) {
        int n = AgentFlags.stateRd;
        for (String s : this.excludedPrefixes) {
            if (className.startsWith(s)) {
                return false;
            }
            if (n == 0) continue;
            break;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Same value for every instance, which keeps it consistent with `equals`.
        return ExcludedPrefixInstrumentationFilter.class.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        // Any two instances are equal, so a set of filters keeps at most one of these.
        return object != null && object instanceof ExcludedPrefixInstrumentationFilter;
    }

    /**
     * Loads and initializes the event class now, and throws ClassNotFoundException if it cannot be
     * found.
     */
    public void preloadClass() throws ClassNotFoundException {
        Class.forName(ClassInstrumentationEvent.class.getName());
    }

    static {
        char[] cArray = "".toCharArray();
        int n = cArray.length;
        char[] cArray2 = cArray;
        int n2 = 0;
        while (n > n2) {
            char[] cArray3 = cArray2;
            int n3 = n2;
            char c = cArray3[n3];
            int n4 = n2 % 5;
            // Each char is XORed with a key picked by its index mod 5. For example, index 7 gives
            // 7 % 5 = 2, which picks 3.
            int n5 = n4 != 0 ? (n4 != 1 ? (n4 != 2 ? (n4 != 3 ? 79 : 87) : 3) : 17) : 66;
            cArray3[n3] = (char)(c ^ n5);
            ++n2;
        }
        defaultPrefix = new String(cArray2).intern();
    }
}
