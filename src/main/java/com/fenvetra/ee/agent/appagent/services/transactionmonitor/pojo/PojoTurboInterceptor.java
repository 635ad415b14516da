/*
 * Names and starts POJO business transactions for intercepted methods. findIdentifier returns the
 * first PojoIdentifier bound to the interceptor context, and shouldMonitor, getEntryPoint and
 * tryStartTransaction each rely on it. getEntryPoint returns a shared no-op context for skipped
 * identifiers. tryStartTransaction resolves a transaction name, using the identifier's user name
 * first and otherwise the value its config gathers from the method execution environment. A
 * registered transaction with that name is made current and true is returned; an unknown name is
 * registered and false is returned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class PojoTurboInterceptor
    extends BaseInterceptor
{
    static final Logger logger;
    /**
     * A single instance is built in the static block and returned for every skipped identifier.
     */
    private static final TransactionContext3 noOpResult;
    /**
     * Indices 0 and 9 hold the interceptor's name and description; the others are debug texts.
     */
    private static final String[] messages;
    
    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.Id.TurboPOJOIdentifier.ordinal();
    }
    
    @Override
    protected boolean isEntryPointEnabled() {
        return true;
    }
    
    @Override
    public TransactionContext3 getEntryPoint(final TransactionContext transactionContext, final Object invokedObject, final String className, final String methodName, final Object[] executionParams, final boolean isStatic, final int interceptorContextId) {
        // isSkipped is called on the result directly, so getEntryPoint requires a PojoIdentifier
        // binding on this context.
        final PojoIdentifier identifier = this.findIdentifier(interceptorContextId);
        if (identifier.isSkipped()) {
            return PojoTurboInterceptor.noOpResult;
        }
        return super.getEntryPoint(transactionContext, invokedObject, className, methodName, executionParams, isStatic, interceptorContextId);
    }
    
    @Override
    protected boolean shouldMonitor(final int interceptorContextId) {
        final PojoIdentifier interceptable = this.findIdentifier(interceptorContextId);
        // A context without a PojoIdentifier binding is never monitored.
        return interceptable != null && interceptable.isInterceptable();
    }
    
    private PojoIdentifier findIdentifier(final int interceptorContextId) {
        // When breakGuard is false every binding is scanned; when it is true only the first
        // binding is checked.
        final boolean guard = AgentFlags.breakGuard;
        final InterceptorBinding[] interceptorBindings = TransactionMonitorService.getTransactionMonitor().getInstrumentationContext().getInterceptorRegistry().getInterceptor(interceptorContextId).getBindings();
        for (int i = 0; i < interceptorBindings.length; ++i) {
            final BciConfigurable configurable = interceptorBindings[i].getConfigurable();
            if (configurable instanceof PojoIdentifier) {
                return (PojoIdentifier)configurable;
            }
            if (guard) {
                break;
            }
        }
        return null;
    }
    
    @Override
    protected boolean tryStartTransaction(final TransactionContext3 matchPointContext, final int interceptorContextId, final boolean inException) {
        final boolean guard = AgentFlags.breakGuard;
        final Logger log = PojoTurboInterceptor.logger;
        final boolean debug = log.isDebugEnabled();
        final PojoIdentifier pojoIdentifier = this.findIdentifier(interceptorContextId);
        if (debug) {
            log.debug(String.valueOf(PojoTurboInterceptor.messages[5]) + pojoIdentifier);
        }
        if (pojoIdentifier != null) {
            final TransactionMonitor transactionMonitor = TransactionMonitorService.getTransactionMonitor();
            String name = null;
            resolveName: {
                // A non-empty user name takes priority, and no data is gathered from the call.
                if (!StringUtils.isNotEmpty(pojoIdentifier.getUserName())) {
                    if (pojoIdentifier.getConfig() != null) {
                        // Gathering needs an ExecutionContext, whose execution environment
                        // supplies the invoked object, class, method, parameters and return value.
                        if (matchPointContext instanceof ExecutionContext) {
                            final ExecutionContext executionContext = (ExecutionContext)matchPointContext;
                            if (debug) {
                                log.debug(String.valueOf(PojoTurboInterceptor.messages[6]) + executionContext + "");
                            }
                            final MethodExecutionEnvironment executionEnvironment = executionContext.getMethodExecutionEnvironment();
                            name = MethodDataExtractor.gatherString(executionEnvironment.getInvokedObject(), executionEnvironment.getClassName(), executionEnvironment.getMethodName(), executionEnvironment.getParamValues(), executionEnvironment.getReturnValue(), pojoIdentifier.getConfig());
                            break resolveName;
                        }
                        // When the config is set but the context is not an ExecutionContext, the
                        // name stays null. With debug on and breakGuard false, resolution stops
                        // here; otherwise the stack-trace debug line below is also written.
                        if (debug) {
                            log.debug(PojoTurboInterceptor.messages[8]);
                            if (!guard) {
                                break resolveName;
                            }
                        }
                    }
                    if (debug) {
                        // The new Throwable is logged only for its stack trace, to show where name
                        // resolution ran.
                        log.debug(PojoTurboInterceptor.messages[2], new Throwable());
                    }
                }
                else {
                    name = pojoIdentifier.getUserName();
                }
            }
            if (debug) {
                log.debug(PojoTurboInterceptor.messages[3] + name + "");
            }
            // A null or empty name skips the registry entirely and ends in the final debug line
            // and false.
            if (StringUtils.isNotEmpty(name)) {
                final BusinessTransactionRegistry transactionRegistry = transactionMonitor.getBusinessTransactionRegistry();
                final BusinessTransaction2 btInfo = transactionRegistry.find(name, TransactionEntryPointType.POJO, null);
                if (btInfo != null) {
                    // A matched transaction has its temporary flag cleared before it is made
                    // current.
                    btInfo.setTemporary(false);
                    if (debug) {
                        log.debug(PojoTurboInterceptor.messages[4] + btInfo);
                    }
                    // The monitor is told of the match before the matched transaction is set as
                    // current.
                    transactionMonitor.onBusinessTransactionMatched();
                    transactionMonitor.setCurrentBusinessTransaction(btInfo);
                    return true;
                }
                if (debug) {
                    log.debug(PojoTurboInterceptor.messages[1] + name);
                }
                // Registers the name if absent, but this call still returns false, so the
                // transaction is not started on this call.
                transactionRegistry.createTransactionIfAbsent(name, null, TransactionEntryPointType.POJO, BusinessTransactionType.POJO, TransactionMonitorService.getTransactionMonitor().getRegistrationContext(), TransactionMonitorService4.getComponentId());
                transactionMonitor.onBusinessTransactionRegistered();
                // With breakGuard set, control falls to the stack-trace debug line but still
                // returns false.
                if (!guard) {
                    return false;
                }
            }
            if (debug) {
                log.debug(PojoTurboInterceptor.messages[7], new Throwable());
            }
            return false;
        }
        return false;
    }
    
    @Override
    public String getName() {
        return PojoTurboInterceptor.messages[0];
    }
    
    @Override
    public String getDescription() {
        return PojoTurboInterceptor.messages[9];
    }
    
    static {
        // Array positions fix which text each index above refers to, so entries must not be
        // reordered.
        messages = new String[] { xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
        logger = Logger.getLogger(xorDecode(toXorChars("")));
        noOpResult = new NoOpTransactionContext();
    }
    
    // Single-character constants get an extra XOR before decoding.
    private static char[] toXorChars(final String s) {
        final char[] c = s.toCharArray();
        if (c.length == 1) {
            // The single-character XOR uses 'X', value 88. Combined with the index-0 key of 107
            // this gives 51.
            c[0] ^= 'X';
        }
        return c;
    }
    
    // Decodes a string constant with a repeating five-value XOR key.
    private static String xorDecode(final char[] input) {
        final char[] chars = input;
        for (int i = 0, length = chars.length; i < length; ++i) {
            final char[] array = chars;
            final int index = i;
            final char c = array[index];
            int key = 0;
            // The key for each index is chosen by index % 5; for example, index 3 uses 40 and
            // index 4 uses 88.
            switch (i % 5) {
                case 0: {
                    key = 107;
                    break;
                }
                case 1: {
                    key = 69;
                    break;
                }
                case 2: {
                    key = 96;
                    break;
                }
                case 3: {
                    key = 40;
                    break;
                }
                default: {
                    key = 88;
                    break;
                }
            }
            array[index] = (char)(c ^ key);
        }
        return new String(chars).intern();
    }
}
