/*
 * ORs several method selectors: a method matches as soon as one selector, tried in list order,
 * accepts it, and the later selectors are then not consulted.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Methods that any one of several method selectors accepts.
 */
public class MethodMatcherList implements MethodSelector {

    private final List<MethodSelector> selectors;

    /**
     * The array is viewed as a list and then copied, so changes made to the array afterwards do
     * not reach this matcher.
     */
    public MethodMatcherList(MethodSelector[] selectors) {
        this(Arrays.asList(selectors));
    }

    MethodMatcherList(List<? extends MethodSelector> selectors) {
        this.selectors = new ArrayList<MethodSelector>(selectors);
    }

    /**
     * An empty list matches no method.
     */
    public boolean matches(String methodName, String descriptor) {
        for (MethodSelector selector : selectors) {
            if (selector.matches(methodName, descriptor)) {
                return true;
            }
        }
        return false;
    }

    public boolean equals(Object o) {
        return o instanceof MethodMatcherList && selectors.equals(((MethodMatcherList) o).selectors);
    }

    public int hashCode() {
        return selectors.hashCode();
    }
}
