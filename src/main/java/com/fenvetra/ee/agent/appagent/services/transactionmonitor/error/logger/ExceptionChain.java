/*
 * Records an exception and its cause chain as an ordered list of names, and gives it value
 * equality so two chains with the same names in the same order compare equal and hash alike. The
 * constructor walks the cause links once. The list is never changed afterwards, which lets
 * hashCode compute its value lazily and cache it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorChainSource;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExceptionChain implements ErrorChainSource {
    /**
     * Filled only during construction, outermost exception first, and not modified afterwards. The
     * capacity of 5 is only a sizing hint.
     */
    private final List<String> messages;
    /**
     * -1 marks "not yet computed". If the real hash is -1, it is simply recomputed on each call,
     * which stays correct.
     */
    private int cachedHash = -1;

    public ExceptionChain(PositionedException exception) {
        this.messages = new ArrayList<String>(5);
        collectMessages(exception);
    }

    private void collectMessages(Throwable exception) {
        boolean guard = AgentFlags.flowGuard;
        while (exception != null) {
            // Every link, causes included, is cast to PositionedException, so a cause of any other
            // type throws ClassCastException. Example: A caused by B gives [name of A, name of B].
            this.messages.add(((PositionedException) exception).getName());
            exception = exception.getCause();
            if (guard) break;
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals an ExceptionChain.
        if (o == null || this.getClass() != o.getClass()) return false;

        final ExceptionChain that = (ExceptionChain) o;

        return CollectionEquality.areEqual(this.messages, that.messages);
    }

    @Override
    public int hashCode() {
        if (this.cachedHash == -1) {
            // Caching is valid only because messages stays unchanged after the constructor.
            this.cachedHash = CollectionUtils.computeHash((Collection) messages);
        }
        return this.cachedHash;
    }

    @Override
    public String toString() {
        // Output is two fixed prefix constants, the formatted name list, and a closing bracket.
        StringBuilder builder = new StringBuilder();
        builder.append(strings[0]);
        builder.append(strings[1]).append(CollectionUtils.format(this.messages));
        builder.append(']');
        return builder.toString();
    }

    /**
     * These two constants are read only by toString.
     */
    private static final String[] strings = {unscrambleToString("".toCharArray()),
        unscrambleToString("".toCharArray())
    };

    // XORs each character with a repeating five-value key and interns the result
    private static String unscrambleToString(char[] string) {
        for (int i = 0, length = string.length; i < length; i++) {
            char orgChar = string[i];
            switch (i % 5) {
                case 0: {
                    orgChar ^= 2;
                    break;
                }
                case 1: {
                    orgChar ^= 117;
                    break;
                }
                case 2: {
                    orgChar ^= 126;
                    break;
                }
                case 3: {
                    orgChar ^= 75;
                    break;
                }
                default: {
                    orgChar ^= 39;
                }
            }
            string[i] = orgChar;
        }
        return new String(string).intern();
    }
}
