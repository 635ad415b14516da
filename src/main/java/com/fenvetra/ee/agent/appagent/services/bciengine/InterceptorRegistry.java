package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bindings the engine applies to classes as they load, and the class matchers registered with
 * it. A registry made from a context shares that context's bindings and matchers.
 */
public class InterceptorRegistry {

    private final List<InterceptorBinding> bindings;
    private final List<ClassSelector> classMatchers;

    public InterceptorRegistry() {
        this.bindings = new CopyOnWriteArrayList<InterceptorBinding>();
        this.classMatchers = new CopyOnWriteArrayList<ClassSelector>();
    }

    public InterceptorRegistry(Logger logger, InstrumentationContext context) {
        InterceptorRegistry shared = context.getInterceptorRegistry();
        this.bindings = shared.bindings;
        this.classMatchers = shared.classMatchers;
    }

    public void addBinding(InterceptorBinding binding) {
        if (!bindings.contains(binding)) {
            bindings.add(binding);
        }
    }

    public void register(InterceptorBinding binding) {
        addBinding(binding);
    }

    public void add(InterceptorBinding binding) {
        addBinding(binding);
    }

    public void addRule(InterceptorBinding binding) {
        addBinding(binding);
    }

    public void addInterceptorBindings(Collection<InterceptorBinding> added) {
        for (InterceptorBinding binding : added) {
            addBinding(binding);
        }
    }

    public void unregister(InterceptorBinding binding) {
        bindings.remove(binding);
    }

    public void removeInterceptorBindings(Collection<InterceptorBinding> removed) {
        bindings.removeAll(removed);
    }

    public List<InterceptorBinding> getBindings() {
        return bindings;
    }

    /** The bindings whose interceptor is bound under this id. */
    public InterceptorEntry getInterceptor(int interceptorId) {
        List<InterceptorBinding> found = new ArrayList<InterceptorBinding>();
        for (InterceptorBinding binding : bindings) {
            if (binding.getInterceptorId() == interceptorId) {
                found.add(binding);
            }
        }
        return new InterceptorEntry(found);
    }

    public void addInterceptionPoint(InterceptionPoint point) {
        addBinding(point);
    }

    public void addClassMatcher(ClassSelector matcher) {
        if (!classMatchers.contains(matcher)) {
            classMatchers.add(matcher);
        }
    }

    public void register(ClassSelector matcher) {
        addClassMatcher(matcher);
    }

    public void addMatcher(ClassSelector matcher) {
        addClassMatcher(matcher);
    }

    public void addClassNameMatcher(ClassSelector matcher) {
        addClassMatcher(matcher);
    }

    public void addClassFilterMatcher(ClassSelector matcher) {
        addClassMatcher(matcher);
    }

    public void addClassMatchers(Collection<? extends ClassSelector> added) {
        for (ClassSelector matcher : added) {
            addClassMatcher(matcher);
        }
    }

    public void removeClassMatchers(Collection<? extends ClassSelector> removed) {
        classMatchers.removeAll(removed);
    }

    public List<ClassSelector> getClassMatchers() {
        return classMatchers;
    }
}
