/*
 * Collects a matcher, an interceptor class and method descriptions, then build turns them into a
 * MetricRequest. Methods are keyed by name in insertion order; each has one return type and a
 * parameter list that grows on demand. With no method added, build leaves the matcher's method
 * matcher untouched.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcherList;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the binding of an interceptor to the classes of a matcher, narrowed to the methods added by name,
 * return type and parameter types.
 */
public class MetricAggregator {

    private ClassMatcher2 matcher;
    private Class<?> interceptor;
    private final Map<String, String> returnTypes = new LinkedHashMap<String, String>();
    private final Map<String, List<String>> parameterTypes = new LinkedHashMap<String, List<String>>();

    public void setMatcher(ClassMatcher2 matcher) {
        this.matcher = matcher;
    }

    public void addMethod(String name, String returnType) {
        returnTypes.put(name, returnType);
        // Adding a name again replaces its return type and empties its parameters, but the name
        // keeps its first place in the order.
        parameterTypes.put(name, new ArrayList<String>());
    }

    /** Sets the type of the parameter at the index of the method added under the name. */
    public void addArgument(String type, String methodName, int index) {
        // addMethod must come first for this name; otherwise types is null and this line throws
        // NullPointerException.
        List<String> types = parameterTypes.get(methodName);
        // Pads with nulls up to the index: with two types set, adding at index 4 puts nulls at
        // positions 2 and 3.
        while (types.size() <= index) {
            types.add(null);
        }
        types.set(index, type);
    }

    public void setInterceptor(Class<?> interceptor) {
        this.interceptor = interceptor;
    }

    public MetricRequest build() {
        if (!returnTypes.isEmpty()) {
            List<MethodSelector> methods = new ArrayList<MethodSelector>();
            for (Map.Entry<String, String> method : returnTypes.entrySet()) {
                List<String> types = parameterTypes.get(method.getKey());
                methods.add(new MethodSignature(method.getKey(), method.getValue(), types.toArray(new String[types.size()])));
            }
            // The method matcher is set on the matcher object passed in, changing that object in
            // place.
            matcher.setMethodMatcher(new MethodMatcherList(methods.toArray(new MethodSelector[methods.size()])));
        }
        return new MetricRequest(matcher, interceptor);
    }
}
