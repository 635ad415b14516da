/*
 * Reports CQL responses as exit calls. onMethodBeginTracked hands the call to the
 * CqlRemotingExitPoint base only when RemotingDetailExtractor reports an open scope and the first
 * argument implements an expected interface or has an expected class name; it leaves that scope
 * whenever the scope is open. createState builds a CQLRemotingCurrentExitCall from the target and
 * first argument and reads its socket address. reportSnapshot registers the class as a POJO call
 * and attaches the host and, for the named class, the argument's text as snapshot properties.
 * Unlike the outgoing correlation interceptor, it supports snapshots and finishes its nodes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * CQL transport exit point for responses, reported as POJO calls.
 */
public class CqlRemotingResponseExitPoint extends CqlRemotingExitPoint {

    private static final int interceptorId;
    private static final String interceptorName;
    private static final String interceptorDescription;
    private static final Logger log;
    /**
     * Unmasked log texts, the expected class and interface names, the call-registry name and the
     * property names, looked up by fixed index.
     */
    private static final String[] stringTable;

    static {
        interceptorDescription = decode(toChars(""));
        interceptorName = decode(toChars(""));
        stringTable = new String[]{
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars(""))
        };
        // The interceptor id is the ordinal of this interceptor's entry in the registry enum.
        interceptorId = FastInterceptorClassRegistry.Id.CQLRemotingResponseExitInterceptor.ordinal();
        log = Logger.getLogger(decode(toChars("")));
    }

    /**
     * Tracks the call only inside a remoting scope and when the first argument implements the expected
     * interface or is of the expected class.
     *
     * @see CqlRemotingExitPoint#onMethodBeginTracked(Object, String, String, Object[], int)
     */

    @Override
    public Object onMethodBeginTracked (Object target, String className, String methodName, Object args[], int flag) {

        Object interceptorState = null;
        boolean inScope = RemotingDetailExtractor.isInScope();
        if (inScope) {
            // The scope is left as soon as it is seen, before the argument check, so a call that
            // does not match still uses it up.
            RemotingDetailExtractor.exitScope();
            // Only args[0] is examined, so a non-null args array must hold at least one element.
            if (args != null && args[0] != null) {
                boolean hasInterface = ReflectionUtil.implementsInterface(args[0].getClass(), CqlRemotingResponseExitPoint.stringTable[2]);
                // Either test is enough: an implemented interface named by entry 2, or an exact
                // class-name match with entry 1; a non-matching argument returns null state.
                if (hasInterface || args[0].getClass().getName().equals(CqlRemotingResponseExitPoint.stringTable[1])) {
                    log.debug(CqlRemotingResponseExitPoint.stringTable[0]);
                    interceptorState = super.onMethodBeginTracked(target, className, methodName, args, flag);
                }
            }
        }
        return interceptorState;
    }

    /**
     * Delegates to the superclass only for a non-null target.
     */
    @Override
    public void onMethodEndTracked (Object target, Object returnValue, String className, String methodName, Object args[], Throwable thrown, Object interceptorState, int flags) {
        if (target != null) {
            super.onMethodEndTracked(target, returnValue, className, methodName, args, thrown, interceptorState, flags);
        }
    }

    @Override
    protected TransactionNode createState (TransactionThreadState context, AbstractExitCallInterceptor interceptor, Object target, String className, String methodName, Object args[], int flags) {

        // The exit call keeps the target and the first argument, and reads the socket address from
        // the target.
        CQLRemotingCurrentExitCall currentExitCall = new CQLRemotingCurrentExitCall(this, target, args[0]);
        currentExitCall.readSocketAddress(target, false);
        return currentExitCall;
    }

    @Override
    protected void reportSnapshot (TransactionNode node, Object target, String className, String methodName, Object args[], Throwable thrown, Object interceptorState, SnapshotExitCall exitCall) {
        // The class is registered as a POJO call on every snapshot, before the node type is
        // checked.
        TransactionMonitorService4.getInstance().getCallRegistry().register(className, CallType.POJO, CqlRemotingResponseExitPoint.stringTable[3]);
        if (node instanceof CQLRemotingCurrentExitCall) {
            CQLRemotingCurrentExitCall currentExitCall = (CQLRemotingCurrentExitCall) node;

            NameValuePair nameValuePair = null;
            // The argument's text is recorded only for an exact class-name match with entry 1, not
            // for classes that only implement the interface.
            if (args[0].getClass().getName().equals(CqlRemotingResponseExitPoint.stringTable[1])) {
                nameValuePair = new NameValuePair(CqlRemotingResponseExitPoint.stringTable[5], args[0].toString());
                if (log.isDebugEnabled()) {
                    log.debug(CqlRemotingResponseExitPoint.stringTable[6] + args[0]);
                }
            }

            NameValuePair[] pairs = null;
            if (nameValuePair != null) {
                // With the extra pair and flagFc off, the array is [host, argument text]. With
                // flagFc on, it has one slot, and the host written below replaces the pair.
                // Without the extra pair, it is [host].
                pairs = new NameValuePair[AgentFlags.flagFc ? 1 : 2];
                pairs[pairs.length - 1] = nameValuePair;
            }
            else {
                pairs = new NameValuePair[1];
            }
            pairs[0] = new NameValuePair(CqlRemotingResponseExitPoint.stringTable[4], currentExitCall.getHost());
            exitCall.setProperties(pairs);
        }
    }

    @Override
    public int getInterceptorId () {
        return interceptorId;
    }

    @Override
    public String getName () {
        return interceptorName;
    }

    @Override
    public String getDescription () {
        return interceptorDescription;
    }

    @Override
    protected boolean isSnapshotSupported () {
        // Snapshots are supported and every node is finished, unlike in the outgoing correlation
        // interceptor.
        return true;
    }

    @Override
    protected boolean shouldFinish (TransactionNode exitCall) {
        return true;
    }

    /**
     * A single-character input has its only char XORed with a constant before decode applies its
     * own key; longer inputs pass through unchanged.
     */
    private static char[] toChars (String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x24;
        }
        return chars;
    }

    /**
     * Turns a masked character array back into a string.
     */
    private static String decode (char[] chars) {
        // Each char is XORed with a key chosen by position modulo 5, and the result is interned.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
