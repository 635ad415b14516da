package com.fenvetra.ee.agent.appagent.services.bciengine;

public class InterceptorTransformerFactory {

    /** A transformer binding the interceptor class to every method of the class of this internal name. */
    public static InlineTransformer create(String internalName, Class<?> interceptorClass) {
        return new InlineTransformer(internalName, interceptorClass);
    }
}
