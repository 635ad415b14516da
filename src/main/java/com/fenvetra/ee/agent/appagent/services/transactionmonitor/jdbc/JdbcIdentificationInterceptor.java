/*
 * Tracks JDBC calls per thread and hands the matching interceptor bindings to a
 * JdbcInterceptorRegistry. On method entry, onMethodBeginTracked pushes the class name plus method
 * name onto a thread-local CallStack. On the first exit after that, onMethodEndTracked runs
 * handleMatches once and marks the stack done. When the root frame exits, it dumps the stack and
 * clears the thread-local. handleMatches keeps a static map of (target name, signature) pairs
 * across all threads, so a binding is dispatched by its type the first time and passed to
 * trackRule after that. initialize must run before any exit reaches handleMatches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Identification interceptor.
 * Tracks the JDBC calls of each thread and applies the matching rules.
 */
@Deprecated
public class JdbcIdentificationInterceptor extends AbstractInterceptor {
    @SuppressWarnings("NonConstantFieldWithUpperCaseName")
    private static final Logger log;

    /**
     * Assigned only by initialize; handleMatches dereferences it, so initialize must run before
     * the first method exit. Calling initialize again replaces the registry.
     */
    private static JdbcInterceptorRegistry tracker;

    /**
     * Each thread gets one stack, created lazily by pushFrame and removed once the root frame has
     * been dumped, so the next top-level call on that thread starts empty.
     */
    static ThreadLocal<CallStack> threadState = new ThreadLocal<CallStack>();

    public final static String NONE_TYPE;
    public final static String PREPARE_TYPE;
    public final static String COMMIT_TYPE;
    public final static String EXECUTE_TYPE;


    /**
     * Reuses the thread's existing stack, so nested calls stack up in the same CallStack until it
     * is removed.
     */
    public static void pushFrame(String signature) {
        CallStack st = threadState.get();
        if (st == null) {
            st = new CallStack();
            threadState.set(st);
        }
        st.push(signature);
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * A null receiver pushes nothing, which matches onMethodEndTracked returning early on null.
     * The pushed signature is also returned as the caller return data.
     */
    public Object onMethodBeginTracked(Object obj, String className, String methodName, Object[] paramValues,
                                       int methodExecutionId) {
        if (obj == null) {
            return null;
        }

        pushFrame(className + "" + methodName);
        return className + "" + methodName;
    }

    public void onMethodEndTracked(Object o, Object result, String className, String methodName, Object[] paramValues,
                                   Throwable exception, Object callerReturnData, int callerMethodExecutionId) {
        
        if (o == null)
        {
            return;
        }

        CallStack st = threadState.get();

        // case of recursive calls
        if (st.isDone() && st.isRoot(className + "" + methodName)) {
            st.dump();
            threadState.remove();
            return;
        }

        // The first exit on a fresh stack does the matching, so bindings are applied once per
        // top-level call. The signature passed here is the class name alone, and the caller
        // execution id is used as the interceptor id for the registry lookup.
        if (!st.isDone()) {
            handleMatches(className, callerMethodExecutionId);
            st.markDone();

            // if this frame is the root frame, we've seen all calls
            if (st.depth() == 1) {
                st.dump();

                // done with this thread.
                threadState.remove();
            }
            return;
        }
        // Reached when the stack is already done and this exit is not the root, for example an
        // inner frame exiting after the matching has happened.
        System.out.println(messages[6]);
    }

    @SuppressWarnings("StringEquality")
    private void handleMatches(final String signature, int interceptorId) {

        InstrumentationContext tms = TransactionMonitorService4.getInstance().getInstrumentationContext();

        for (InterceptorBinding rb : tms.getRegistry().getInterceptor(interceptorId).getBindings()) {

            // Sanity check
            if (rb.getTargetName() == null) {
                log.warn(messages[3] + rb + messages[1]);
                continue;
            }

            // dont process the same rule twice for any given result trace.
            if (!isProcessed(rb.getTargetName(), signature)) {

                // create rule candidate here
                if (rb.getTargetName().equals(PREPARE_TYPE)) {
                    // create candidate at signature seen on exit
                    tracker.addConnectionRule(signature, rb);
                } else if (rb.getTargetName().equals(EXECUTE_TYPE)) {
                    tracker.addQueryRule(signature, rb);
                } else if (rb.getTargetName().equals(COMMIT_TYPE)) {
                    // create candidate at signature seen on exit
                    tracker.addStatementRules(signature, rb);
                } else if (rb.getTargetName().equals(NONE_TYPE)) {
                    // ignore the rule so we don't re-process it.
                }

                // mark it as being processed 
                markProcessed(rb.getTargetName(), signature);
                // only rules seen before for this signature go on to the tracker
                continue;
            }

            System.out.println(messages[2] + signature + messages[0] + rb.getTargetName());
            // now add the rule to the tracking classes
            tracker.trackRule(rb);
        }
    }

    /**
     * Keep track of what calls we've already applied
     */
    private static Map<String, Set<String>> processedRules
            = new ConcurrentHashMap<String, Set<String>>();

    /**
     * Returns false when no set exists yet for the call type.
     */
    private boolean isProcessed(String jdbcCallType, String sig) {
        Set<String> calls = processedRules.get(jdbcCallType);
        if (calls != null && calls.contains(sig)) {
            return true;
        }

        return false;
    }

    /**
     * Creates the inner set the first time a call type is seen.
     */
    private void markProcessed(String jdbcCallType, String sig) {
        Set<String> calls = processedRules.get(jdbcCallType);
        if (calls == null) {
            calls = new HashSet<String>();
            processedRules.put(jdbcCallType, calls);
        }
        calls.add(sig);
    }

    /**
     * The ordinal of this interceptor's entry in the registry enum.
     */
    private final static int interceptorId = FastInterceptorClassRegistry.Id.JDBCIdentificationInterceptor.ordinal();

    public int getInterceptorId() {
        return interceptorId;
    }

    private final static String description;

    public String getName() {
        return messages[5];
    }

    public String getDescription() {
        return description;
    }

    public static void initialize() {
        tracker = new JdbcInterceptorRegistry();
        tracker.registerInterceptors();
        log.info(messages[4]);
    }

    private static final String[] messages = {
            /* 0 */         "".intern(),
            /* 1 */       "".intern(),
            /* 2 */            "".intern(),
            /* 3 */        "".intern(),
            /* 4 */            "".intern(),
            /* 5 */               "".intern(),
            /* 6 */               "".intern()
    };

	/**
	 * A one-character string is XORed with 84 here, before decode applies its own XOR.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 84;
		}
		return chars;
	}

	/**
	 * XORs the array in place with a key that cycles through five values by position (index mod
	 * 5), then returns the interned result.
	 */
	private static String decode(char[] chars) {
		for (int j = 0, m = chars.length; j < m; j++) {
			chars[j] ^= j % 5 == 0 ? 46 : j % 5 == 1 ? 83
					: j % 5 == 2 ? 116 : j % 5 == 3 ? 119 : 84;
		}
		return new String(chars).intern();
	}

    static {
		// The messages array is declared and initialized earlier in the file, so its contents
		// already exist when the loop below replaces each entry with its decoded form.
		NONE_TYPE = decode(toChars(""));
		PREPARE_TYPE = decode(toChars(""));
		COMMIT_TYPE = decode(toChars(""));
		EXECUTE_TYPE = decode(toChars(""));
		description = decode(toChars(""));

		for (int i = 0, n = messages.length; i < n; i++) {
			messages[i] = decode(toChars(messages[i]));
		}

		// The logger is assigned last, so nothing earlier in this block can log.
		log = Logger.getLogger(decode(toChars(
				"")));
    }
}
