/*
 * Decides, for a POJO entry point, whether a call is filtered and whether its match point is
 * disabled, by asking each PojoEntryHandler bound to the interceptor context. getHandlers collects
 * those handlers from the bindings registered under the context id. isInterceptorFiltered combines
 * the handlers' thread exclusions, and isMatchPointDisabled combines their request exclusions. All
 * three methods read the shared AgentFlags.counterGuard: when it is 0 every binding and handler is
 * visited, otherwise each loop stops after its first element. With a nonzero counterGuard,
 * getHandlers flips AgentFlags.toggleGuard, and isMatchPointDisabled increments counterGuard
 * whenever toggleGuard is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public final class PojoEntryPointInterceptor
    extends BaseInterceptor
{
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    private static final Logger logger;
    
    @Override
    public int getInterceptorId() {
        return PojoEntryPointInterceptor.interceptorId;
    }
    
    @Override
    public String getName() {
        return PojoEntryPointInterceptor.name;
    }
    
    @Override
    public String getDescription() {
        return PojoEntryPointInterceptor.description;
    }
    
    static {
        name = xorDecode(toXorChars(""));
        description = xorDecode(toXorChars(""));
        interceptorId = FastInterceptorClassRegistry.Id.POJOEntryPointInterceptor.ordinal();
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }
    
    @Override
    protected boolean isInterceptorFiltered(final int interceptorContextId) {
        final int guard = AgentFlags.counterGuard;
        boolean retVal = true;
        final List<PojoEntryHandler> handlers = this.getHandlers(interceptorContextId);
        // With no handlers the call is never filtered; the loop's starting value of true is not
        // returned.
        if (handlers.isEmpty()) {
            return false;
        }
        for (final PojoEntryHandler handler : handlers) {
            // Results are ANDed, so the call is filtered only if every handler visited excludes
            // the thread. For example, handlers answering true and false give false.
            retVal &= handler.isExcludedThread();
            if (guard != 0) {
                break;
            }
        }
        return retVal;
    }
    
    @Override
    protected boolean isMatchPointDisabled(final int interceptorContextId) {
        final int guard = AgentFlags.counterGuard;
        boolean retVal = true;
        final List<PojoEntryHandler> handlers = this.getHandlers(interceptorContextId);
        if (handlers.isEmpty()) {
            // No handlers means the match point stays enabled.
            return false;
        }
        for (final PojoEntryHandler handler : handlers) {
            // As with thread filtering, the request counts as excluded only when every handler
            // visited excludes it.
            retVal &= handler.isExcludedRequest();
            if (guard != 0) {
                break;
            }
        }
        final boolean ok = retVal;
        final boolean toggled = AgentFlags.toggleGuard;
        // The incremented counterGuard is read by later calls of all three methods and changes how
        // many elements their loops visit.
        if (toggled) {
            final int nextGuard = guard + 1;
            AgentFlags.counterGuard = nextGuard;
        }
        return ok;
    }
    
    /**
     * Builds a new list on each call. It keeps only bound configurables that are PojoEntryHandler
     * instances and keeps them in binding order.
     */
    protected List<PojoEntryHandler> getHandlers(final int interceptorContextId) {
        final int guard = AgentFlags.counterGuard;
        final List<PojoEntryHandler> handlers = new ArrayList<PojoEntryHandler>();
        final InterceptorBinding[] interceptorBindings = TransactionMonitorService.getTransactionMonitor().getInstrumentationContext().getInterceptorRegistry().getInterceptor(interceptorContextId).getBindings();
        for (int length = interceptorBindings.length, i = 0; i < length; ++i) {
            final InterceptorBinding interceptorBinding = interceptorBindings[i];
            final BciConfigurable configurable = interceptorBinding.getConfigurable();
            if (configurable instanceof PojoEntryHandler) {
                handlers.add((PojoEntryHandler)configurable);
            }
            // With a nonzero guard, toggleGuard is inverted (true becomes false and false becomes
            // true), and only the first binding is examined.
            if (guard != 0) {
                final boolean cleared = false;
                boolean toggled;
                if (AgentFlags.toggleGuard) {
                    toggled = cleared;
                }
                else {
                    toggled = true;
                }
                AgentFlags.toggleGuard = toggled;
                break;
            }
        }
        return handlers;
    }
    
    // Single-character constants get an extra XOR before decoding.
    private static char[] toXorChars(final String s) {
        final char[] c = s.toCharArray();
        if (c.length == 1) {
            // The single-character XOR here uses the space character, value 32. Combined with the
            // index-0 key of 25 it gives 57.
            c[0] ^= ' ';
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
            // The position modulo 5 picks the key, so index 5 wraps back to key 25.
            switch (i % 5) {
                case 0: {
                    key = 25;
                    break;
                }
                case 1: {
                    key = 80;
                    break;
                }
                case 2: {
                    key = 122;
                    break;
                }
                case 3: {
                    key = 18;
                    break;
                }
                default: {
                    key = 32;
                    break;
                }
            }
            array[index] = (char)(c ^ key);
        }
        return new String(chars).intern();
    }
}
