/*
 * Groups the bindings found under one interceptor id and records the name of the interceptor
 * class, taken from the first binding only: the class of its live instance when one is set, else
 * its declared interceptor class.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.List;

/**
 * The bindings an interceptor id is bound through, with the class of the interceptor that makes
 * the calls under that id.
 */
public class CallContext extends InterceptorEntry {

    private final Descriptor descriptor;

    public CallContext(List<InterceptorBinding> bindings) {
        super(bindings);
        // The list must not be empty, since get(0) throws on an empty list; getCallContext returns
        // null rather than build one from no bindings.
        InterceptorBinding first = bindings.get(0);
        Class<?> interceptorClass = first.getInterceptor() != null ? first.getInterceptor().getClass() : first.getInterceptorClass();
        // The name stays null when the first binding has neither an instance nor a class.
        this.descriptor = new Descriptor(interceptorClass == null ? null : interceptorClass.getName());
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public static class Descriptor {

        private final String className;

        Descriptor(String className) {
            this.className = className;
        }

        public String getClassName() {
            return className;
        }
    }
}
