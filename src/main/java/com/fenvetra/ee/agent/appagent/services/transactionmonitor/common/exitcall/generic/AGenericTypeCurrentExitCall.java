/*
 * Base transaction node for generic exit calls: subclasses supply the old-style cache key for a
 * target, and display-name generation is handed back to the backend resolver together with this
 * node and its option prefix.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;

import java.util.Map;

public abstract class AGenericTypeCurrentExitCall extends TransactionNode implements DoNotObfuscate {
    public AGenericTypeCurrentExitCall(AbstractExitCallInterceptor interceptor) {
        super(interceptor);
    }
    public abstract String getOldFashionedCacheKey(Object target);

    public String generateDisplayName(BaseExitCallDetector           detector,
                    Object      target,
                    String      targetClass,
                    String      methodName,
                    Object[]    args,
                    Throwable   throwable,
                    Object      returnValue,
                    Map<String, String>identifyingProperties,
                    Map<String, String>otherProperties) {
        // The detector must be an AGenericExitTypeBackendResolver or the cast throws
        // ClassCastException; that resolver passes itself in here.
        AGenericExitTypeBackendResolver backendResolver = (AGenericExitTypeBackendResolver) detector;
        return backendResolver.generateUserFriendlyNameWrapper(identifyingProperties,
                                                               getOptionPrefix(),
                                                               this);
    }

    /**
     * No prefix by default; subclasses override this to supply one for buildDisplayName.
     */
    protected String[] getOptionPrefix() {
        return null;
    }
}
