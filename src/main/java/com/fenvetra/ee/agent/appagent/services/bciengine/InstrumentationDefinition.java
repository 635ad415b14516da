/*
 * A named, fixed list of bindings: the constructor copies the given collection, so later changes
 * to that collection do not show here, while getBindings hands out the internal list itself.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A named set of bindings, installed together by an {@link InterceptorEngine}.
 */
public class InstrumentationDefinition {

    private final String name;
    private final List<InterceptorBinding> bindings;

    public InstrumentationDefinition(String name, Collection<InterceptorBinding> bindings) {
        this.name = name;
        // The copy keeps order and duplicates; InstrumentationSession.addBinding drops equal
        // duplicates when the list is added there.
        this.bindings = new ArrayList<InterceptorBinding>(bindings);
    }

    public List<InterceptorBinding> getBindings() {
        return bindings;
    }
}
