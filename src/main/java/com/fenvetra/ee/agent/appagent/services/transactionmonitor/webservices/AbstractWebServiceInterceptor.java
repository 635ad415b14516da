/*
 * Supplies one shared handler whose metadata provider overrides nothing. Every name lookup on that
 * provider throws UnsupportedOperationException, so the names must come from elsewhere.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Base of the entry interceptors of web service engines whose call data is not read from the intercepted call:
 * the call data gets its names once the entry point is attached.
 */
public abstract class AbstractWebServiceInterceptor extends AbstractWebServiceEntryPoint {

    /** Reads no name from the call: each value is unsupported, which the call data handles. */
    private static final InterceptionHandler NO_NAMES = new InterceptionHandler() {
        public MetadataProvider resolve(Object target, String className, String methodName, Object[] params) {
            return new MetadataProvider() {
            };
        }
    };

    @Override
    protected InterceptionHandler createCallDescriptor() {
        // The same stateless instance serves every call and ignores the target, class, method and
        // params.
        return NO_NAMES;
    }
}
