/*
 * Wraps two method selectors in a MethodMatcherList. Arrays.asList gives a fixed-size list holding
 * exactly the two, in the order given.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Arrays;

/**
 * Methods that either of two method selectors accepts.
 */
public class CompositeMethodMatcher extends MethodMatcherList {

    public CompositeMethodMatcher(MethodSelector first, MethodSelector second) {
        super(Arrays.asList(first, second));
    }
}
