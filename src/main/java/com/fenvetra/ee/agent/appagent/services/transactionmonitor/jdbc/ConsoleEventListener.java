/*
 * Writes each instrumented call to standard output when it starts, as a fixed prefix followed by
 * the event name; the end of a call prints nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ConfigListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.EventContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HookArgs;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.HookValue;

class ConsoleEventListener implements ConfigListener
{
    private static final String prefix;

    private ConsoleEventListener() {
    }

    /**
     * The owner argument is not kept; this constructor only delegates to the private no-argument
     * one.
     */
    ConsoleEventListener(final JdbcInstrumentationSupport owner) {
        this();
    }

    @Override
    public void onCallStart(final ClassInstrumentationEvent event, final EventContext context) {
        System.out.println(ConsoleEventListener.prefix + event.getName() + "");
    }

    @Override
    public void onCallEnd(final ClassInstrumentationEvent event, final HookValue retVal, final HookArgs args, final EventContext context) {
    }

    /**
     * Restores a stored string by XOR-ing each character with the key character at position k mod
     * 5, then interns the result so equal strings share one instance.
     */
    private static String decodeString(final char[] data) {
        for (int k = 0, n = data.length; k < n; ++k) {
            data[k] ^= "\u0012c*&h".charAt(k % 5);
        }
        return new String(data).intern();
    }

    static {
        prefix = decodeString("".toCharArray());
    }
}
