/*
 * Builds inline transformers that pair an interceptor class with a target class. The target is
 * either given by its internal name, or passed as null so the transformer applies to whatever
 * class it is handed.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;

public class InterceptorTransformerFactory {

    /** A transformer binding the interceptor class to every method of the class of this internal name. */
    public static InlineTransformer create(String internalName, Class<?> interceptorClass) {
        return new InlineTransformer(internalName, interceptorClass);
    }

    /** A transformer binding the interceptor's class to every method of the class it is given to transform. */
    public static InlineTransformer create(AMethodInterceptor interceptor) {
        return new InlineTransformer(null, interceptor.getClass());
    }
}
