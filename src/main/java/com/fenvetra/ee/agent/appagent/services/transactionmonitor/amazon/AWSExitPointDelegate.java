/*
 * Registers a generic exit-point type with the transaction monitor by reporting its type string,
 * its name and AWSCurrentExitCall as the call class. When start is called, it logs a message, then
 * builds a CorrelationInterceptor from the instrumentation context and applies its rules at once.
 * It keeps that interceptor in a field. start also increments a shared RuntimeFlags counter when a
 * flag is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AWSExitPointDelegate extends AGenericExitPointDelegate {

    private static final String[] literals = {
        xorDecode(toCharBuffer("")),
        xorDecode(toCharBuffer("")),
        xorDecode(toCharBuffer("")),
    };

    private static final Logger logger = Logger.getLogger(xorDecode(toCharBuffer("")));

    /**
     * Replaced on every start call, so a second start discards the earlier instance.
     */
    private CorrelationInterceptor ruleApplier;

    /**
     * Only one-character inputs are changed, by an XOR with 0x6c; the array is then decoded in
     * place by xorDecode.
     */
    private static char[] toCharBuffer(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6c;
        }
        return chars;
    }

    @Override
    public String getGenericExitPointType() {
        return literals[0];
    }

    @Override
    public Class<? extends AGenericTypeCurrentExitCall> getGenericExitCall() {
        // Tells the generic framework which exit-call class represents calls of this type.
        return AWSCurrentExitCall.class;
    }

    @Override
    public void start(InstrumentationContext param, SnapshotService2 agentContext) {
        // Copies the shared counter first and writes it back incremented only when
        // RuntimeFlags.stateA is true; for example 4 becomes 5, otherwise the counter is left as
        // it was.
        int find64BitsStateMutator = RuntimeFlags.stateVc;

        logger.info(literals[1]);

        // The context given to start goes to the interceptor, whose rules are applied right away.
        ruleApplier = new CorrelationInterceptor(param);
        ruleApplier.applyRules();

        if(RuntimeFlags.stateA) {
            find64BitsStateMutator++;
            RuntimeFlags.stateVc = find64BitsStateMutator;
        }
    }

    @Override
    protected String getName() {
        return literals[2];
    }

    /**
     * XORs the buffer in place with a repeating five-char key, so the array from toCharBuffer is
     * consumed; for example index 5 wraps back to keys[0], which is 42.
     */
    @SuppressWarnings("all") private static String xorDecode(char[] input) { char[] chars = input; char[] keys = new char[]{42, 77, 115, 107, 108}; for (int i = 0, length = chars.length; i < length; i++) { chars[i] ^= keys[i % keys.length]; } return new String(chars).intern(); }
}
