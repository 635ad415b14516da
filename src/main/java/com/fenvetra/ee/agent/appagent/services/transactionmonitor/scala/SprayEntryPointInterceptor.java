/*
 * Starts tracked transactions for calls whose request argument yields a non-empty default name,
 * building on the servlet interceptor base. isMatchingEntry and createEntryPoint both get the
 * argument through TransactionReflector, and createEntryPoint initializes the request adapter held
 * by the parent context. attachEntryPoint stores the adapter's correlation in the current
 * transaction's property map. Transaction discovery is delegated to a per-instance
 * SprayTransactionDiscovery.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SprayEntryPointInterceptor extends ServletTransactionInterceptor {
    private static final Logger logger;

    private final AgentContext transactionMonitor = TransactionMonitorService4.getInstance();

    /**
     * Relies on transactionMonitor being declared, and therefore initialized, before this field.
     */
    private final SprayTransactionDiscovery discovery = new SprayTransactionDiscovery(transactionMonitor);

    private static final int interceptorId;

/**
 * Property-map key used by attachEntryPoint.
 */
private static final String entryPointName;

    static {
        entryPointName = xorDecode(toXorChars(""));
        // name and description are declared further down; a plain assignment before the
        // declaration is legal Java inside a static block.
        name = xorDecode(toXorChars(""));
        description = xorDecode(toXorChars(""));
        logger = Logger.getLogger(xorDecode(toXorChars("")));
        interceptorId = FastInterceptorClassRegistry.Id.SprayEntryPointInterceptor.ordinal();
    }

    /**
     * Ignores the interrupt flag and simply delegates to the six-argument overload.
     */
    public TransactionContext3 createEntryPoint(TransactionContext parentContext, Object target, String className, String methodName, Object[] args, boolean interrupt, int matchedIdx) {
        return createEntryPoint(parentContext, target, className, methodName, args, matchedIdx);
    }

    @Override
    protected TransactionContext3 createEntryPoint(TransactionContext parentContext, Object target, String className, String methodName, Object[] args, int matchIdx) {
        // Reuses and returns the parent context's adapter; unlike the Play interceptor, there is
        // no null check on the argument and no CorrelationContext update.
        ScalaHttpRequestAdapter scalaContext = (ScalaHttpRequestAdapter) parentContext.findContext(ScalaHttpRequestAdapter.class);
        Object argument = TransactionReflector.getArgumentField(logger, args);
        scalaContext.initialize(argument, target, className);
        return scalaContext;
    }

    @Override
    protected boolean isMatchingEntry(Object target, String className, String methodName, Object[] args) {
        // Uses the same argument extraction as createEntryPoint, so matching and initialization
        // see one object.
        Object argument = TransactionReflector.getArgumentField(logger, args);
        String uri = TransactionReflector.getDefaultName(logger, argument);
        return !StringUtils.isEmpty(uri);
    }

    @Override
    protected void attachEntryPoint(TransactionContext parentContext, String className, TransactionContext3 trxContext) {
        ScalaHttpRequestAdapter adapter = (ScalaHttpRequestAdapter) trxContext;
        // Stores the correlation in the monitor's current transaction context, not in
        // parentContext.
        transactionMonitor.getTransactionContext().getPropertyMap().put(entryPointName, adapter.getCorrelation());
    }

    @Override
    protected TransactionDiscovery getTransactionDiscovery() {
        return discovery;
    }

    private static final String name;
    private static final String description;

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

    private static char[] toXorChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // A one-char input is XORed with 0x70 here and with 47 in xorDecode, for a net key of
        // 0x5F; longer inputs are unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x70;
        }
        return chars;
    }

    // Strings are stored XOR-encoded with a five-value rolling key
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
