/*
 * Starts a transaction when a local actor consumes a message and the thread has no active
 * transaction, and hands entry and exit handling to a POJO entry-point interceptor.
 * onMethodBeginTracked returns one of three things: the AgentState.SKIP marker, null, or a
 * ValueHolder that wraps the delegate's begin state tagged with the beginTransaction result.
 * onMethodEndTracked acts only on a ValueHolder and passes its stored value to the delegate's end
 * handler. The first call parameter is used to look up a cached transaction name, so the binding
 * must keep parameter passing enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.TrackedInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoEntryPointInterceptor;
import com.fenvetra.ee.agent.util.TaggedValue;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor for Akka local actor message consumption.
 */
public class AkkaLocalActorInterceptor extends TrackedInterceptor
{
    private static Logger logger = Logger.getLogger(decode(toScrambledChars("")));
    /**
     * Fetched once in the constructor from TransactionMonitorService4, so later changes to the
     * service's monitor are not seen by this instance.
     */
    private final TransactionMonitor transactionMonitor;

    /**
     * One delegate per interceptor instance, used by every begin and end call this interceptor
     * handles.
     */
    private final PojoEntryPointInterceptor pojoInterceptor = new PojoEntryPointInterceptor();

    private static final String interceptorName = decode(toScrambledChars(""));
    private static final String interceptorDescription = decode(toScrambledChars(""));

    /**
     * Taken from the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id
     * changes this value.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.AkkaLocalActorConsumerInterceptor.ordinal();

    /**
     * Index 1 is logged when a transaction starts and index 0 when a matching end is handled.
     */
    private static final String[] encodedStrings = {
            decode(toScrambledChars("")),
            decode(toScrambledChars(""))
    };

    public AkkaLocalActorInterceptor()
    {
        transactionMonitor = TransactionMonitorService4.getMonitor();
    }

    public Object onMethodBeginTracked(Object obj, String className, String methodName, Object[] params, int objectAccessId)
    {
        // Returning the SKIP marker lets onMethodEndTracked recognise the call by identity and
        // return early.
        if (AgentState.shouldSkip()) {
            return AgentState.SKIP;
        }

        // Only the first parameter is treated as the actor, and a transaction starts only when
        // none is active, so consumption nested inside an existing transaction is not tracked
        // separately.
        if (params != null && params.length > 0 && params[0] != null && transactionMonitor.getCurrentTransaction() == null) {
            Object actor = params[0];
            // A null cached name means the actor has no known transaction name, so no transaction
            // starts and null is returned below.
            String transactionName = ScalaTransactionContext.getCachedName(actor);
            if (transactionName != null) {
                logger.debug(encodedStrings[1]);
                // The boolean from beginTransaction is stored as the tag of the TaggedValue beside
                // the delegate's begin state.
                boolean isPojo = transactionMonitor.beginTransaction(transactionName);
                return new ValueHolder(TaggedValue.of(pojoInterceptor.onMethodBeginTracked(obj, className, methodName, params, objectAccessId), isPojo));
            }
        }

        // Null tells onMethodEndTracked that there is nothing to close.
        return null;
    }

    public void onMethodEndTracked(Object contextState, Object t, String className, String methodName, Object[] params, Throwable throwable, Object returnValue, int objectAccessId)
    {
        if (contextState == AgentState.SKIP) {
            return;
        }

        // Null or any other state object is ignored, so the delegate's end runs only after its
        // begin ran in this interceptor.
        if (contextState instanceof ValueHolder) {
            logger.debug(encodedStrings[0]);
            ValueHolder holder = (ValueHolder) contextState;
            pojoInterceptor.onMethodEndTracked(holder.value, t, className, methodName, params, throwable, returnValue, objectAccessId);
        }
    }

    public String getName() { return interceptorName; }
    public String getDescription() { return interceptorDescription; }
    public int getInterceptorId() { return interceptorId; }

    /**
     * Must stay true because onMethodBeginTracked reads params[0].
     */
    public boolean shouldPassParamsToOnMethodBegin() { return true; }
    /**
     * Must stay true or the delegate's end handler never runs for transactions started here.
     */
    public boolean shouldCallOnMethodEnd() { return true; }

    // --- String decoding ---
    private static char[] toScrambledChars(String input)
    {
        // A one-character input gets an extra XOR before decode applies its index-based key.
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 15;
        }
        return chars;
    }

    private static String decode(char[] chars)
    {
        for (int i = 0, len = chars.length; i < len; i++) {
            int mask;
            // The key cycles with the index, for example index 7 gives 7 % 5 = 2 and uses the case
            // 2 value.
            switch (i % 5) {
                case 0: mask = 53; break;
                case 1: mask = 99; break;
                case 2: mask = 48; break;
                case 3: mask = 107; break;
                default: mask = 15; break;
            }
            chars[i] ^= mask;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
