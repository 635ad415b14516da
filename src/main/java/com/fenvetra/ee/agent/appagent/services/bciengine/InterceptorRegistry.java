/*
 * Keeps the engine's bindings, class matchers, listener match rules and per-class-set listeners in
 * concurrent collections. Through resolveInterceptor it ties each binding to an interceptor
 * instance and a numeric id in the boot-side registry that the instrumented code calls. Sessions
 * add and remove bindings here, the class visitor asks resolveInterceptor for ids while it
 * rewrites methods, and getInterceptor and getCallContext map an id back to its bindings. The
 * second constructor shares every collection with the context's registry, so each object sees the
 * other's changes.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ServiceLifecycle;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bindings the engine applies to classes as they load, and the class matchers registered with
 * it. A registry made from a context shares that context's bindings and matchers.
 */
public class InterceptorRegistry {

    /**
     * Copy-on-write lists iterate over a snapshot, so removing during iteration, as
     * removeInterceptorBindings does, throws no ConcurrentModificationException.
     */
    private final List<InterceptorBinding> bindings;
    private final List<ClassSelector> classMatchers;
    private final List<MatchRule> listenerRules;
    /**
     * Class-set name to the listeners told of classes found for that set.
     */
    private final ConcurrentHashMap<String, List<ServiceLifecycle>> classSets;
    /**
     * Class-set name to the class names already reported, so each name is reported at most once
     * per set.
     */
    private final ConcurrentHashMap<String, Set<String>> foundClasses;

    public InterceptorRegistry() {
        this.bindings = new CopyOnWriteArrayList<InterceptorBinding>();
        this.classMatchers = new CopyOnWriteArrayList<ClassSelector>();
        this.listenerRules = new CopyOnWriteArrayList<MatchRule>();
        this.classSets = new ConcurrentHashMap<String, List<ServiceLifecycle>>();
        this.foundClasses = new ConcurrentHashMap<String, Set<String>>();
    }

    /**
     * Takes the context's registry's collections themselves, not copies; a binding added through
     * either object is in both.
     */
    public InterceptorRegistry(Logger logger, InstrumentationContext context) {
        InterceptorRegistry shared = context.getInterceptorRegistry();
        this.bindings = shared.bindings;
        this.classMatchers = shared.classMatchers;
        this.listenerRules = shared.listenerRules;
        this.classSets = shared.classSets;
        this.foundClasses = shared.foundClasses;
    }

    /**
     * A binding equal to one already present is ignored, so callers may add the same binding
     * repeatedly.
     */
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

    public void add(ClassSelector matcher) {
        addClassMatcher(matcher);
    }

    public void addRule(InterceptorBinding binding) {
        addBinding(binding);
    }

    public void addInterceptorBindings(Collection<InterceptorBinding> added) {
        for (InterceptorBinding binding : added) {
            addBinding(binding);
        }
    }

    /** Registers a match rule whose listener the engine tells about the classes and methods it matches. */
    public void addRule(MatchRule rule) {
        // Rules without a listener are dropped, as are equal duplicates.
        if (rule.getListener() != null && !listenerRules.contains(rule)) {
            listenerRules.add(rule);
        }
    }

    public List<MatchRule> getListenerRules() {
        return listenerRules;
    }

    /**
     * Adds the listener of the named class set, to be told the names of the classes found for it: the classes an
     * interception point of that set matches.
     */
    public void addListener(String setName, ServiceLifecycle listener) {
        // putIfAbsent settles a race: if another thread stored a list first, that list is used and
        // the one just made is discarded, so no listener is lost.
        List<ServiceLifecycle> listeners = classSets.get(setName);
        if (listeners == null) {
            List<ServiceLifecycle> created = new CopyOnWriteArrayList<ServiceLifecycle>();
            listeners = classSets.putIfAbsent(setName, created);
            if (listeners == null) {
                listeners = created;
            }
        }
        listeners.add(listener);
    }

    public void register(String setName, ServiceLifecycle listener) {
        addListener(setName, listener);
    }

    /**
     * An interception point of the named set matches the class: the set's listeners are told of a new name.
     * @return whether listeners were told
     */
    public boolean classFound(String setName, String className) {
        // The same putIfAbsent pattern as in addListener, for the set of names already found.
        Set<String> found = foundClasses.get(setName);
        if (found == null) {
            Set<String> created = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
            found = foundClasses.putIfAbsent(setName, created);
            if (found == null) {
                found = created;
            }
        }
        List<ServiceLifecycle> listeners = classSets.get(setName);
        // The name is recorded even when the set has no listeners yet: classFound("s", "A") before
        // any listener returns false, and after addListener a second classFound("s", "A") still
        // returns false, so that listener never hears of A.
        if (!found.add(className) || listeners == null) {
            return false;
        }
        for (ServiceLifecycle listener : listeners) {
            // Each listener gets a one-element set holding the new name.
            listener.onPropertyValuesChanged(setName, Collections.singleton(className));
        }
        return true;
    }

    public void unregister(InterceptorBinding binding) {
        // Removes one entry equal to the binding.
        bindings.remove(binding);
    }

    /** Removes the bindings given, or made anew for the same methods and interceptor class, as callers name them. */
    public void removeInterceptorBindings(Collection<InterceptorBinding> removed) {
        // A registered binding goes if it is the same instance as a named one, or, as && binds
        // tighter than ||, has an equal matcher and the identical interceptor class.
        for (InterceptorBinding binding : bindings) {
            for (InterceptorBinding named : removed) {
                if (binding == named || binding.getMatcher().equals(named.getMatcher())
                        && binding.getInterceptorClass() == named.getInterceptorClass()) {
                    bindings.remove(binding);
                }
            }
        }
    }

    public List<InterceptorBinding> getBindings() {
        // The live shared list, not a copy; sessions call removeAll on it directly.
        return bindings;
    }

    /** The bindings whose interceptor is bound under this id. */
    public InterceptorEntry getInterceptor(int interceptorId) {
        // A linear scan of all bindings; the result is empty when no binding has the id.
        List<InterceptorBinding> found = new ArrayList<InterceptorBinding>();
        for (InterceptorBinding binding : bindings) {
            if (binding.getInterceptorId() == interceptorId) {
                found.add(binding);
            }
        }
        return new InterceptorEntry(found);
    }

    /** The bindings and interceptor class under this id, or null when no binding is bound under it. */
    public CallContext getCallContext(int interceptorId) {
        InterceptorBinding[] found = getInterceptor(interceptorId).getBindings();
        // Null for an id with no bindings, because CallContext reads the first binding and cannot
        // be built from none.
        return found.length == 0 ? null : new CallContext(Arrays.asList(found));
    }

    public void addInterceptionPoint(InterceptionPoint point) {
        // Interception points are stored with the other bindings.
        addBinding(point);
    }

    public void addClassMatcher(ClassSelector matcher) {
        // Equal matchers are kept once.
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
        // Removal uses equals.
        classMatchers.removeAll(removed);
    }

    public List<ClassSelector> getClassMatchers() {
        return classMatchers;
    }

    /**
     * The id under which the interceptor of a binding is bound in the boot-side registry, making
     * and binding the interceptor the first time: the instance already bound for its class if
     * any, else a new instance of the class bound under its name, else of its own class. A binding made for a rule
     * of its caller's table has that interceptor bound under an id of the binding's own, so that the interceptor,
     * called under that id, finds this binding, and so its rule, among the bindings under the id.
     */
    static int resolveInterceptor(InterceptorBinding binding) throws BciEngineException {
        // All resolution is serialized on the class lock, so the find-then-bind steps below do not
        // interleave with another resolution.
        synchronized (InterceptorRegistry.class) {
            // A rule binding gets the interceptor of a plain binding for the same matcher and
            // class, resolved the same way, then binds that instance again under a fresh id owned
            // by this binding alone; one instance can thus sit under the class's id and one more
            // id per rule binding.
            if (binding.getRuleIndex() >= 0) {
                if (binding.getInterceptor() == null) {
                    InterceptorBinding shared = new InterceptorBinding(binding.getMatcher(), binding.getInterceptorClass());
                    resolveInterceptor(shared);
                    int id = FastInterceptorClassRegistry.getNextId();
                    FastInterceptorClassRegistryBoot.bindInterceptorInstance(id, shared.getInterceptor());
                    binding.setInterceptor(shared.getInterceptor(), id);
                }
                // Once set, the binding's own id is returned unchanged on later calls.
                return binding.getInterceptorId();
            }
            AMethodInterceptor interceptor = binding.getInterceptor();
            if (interceptor == null) {
                Class<?> interceptorClass = binding.getInterceptorClass();
                // An instance already bound for the class is reused with its id, so bindings
                // naming one class share one instance.
                int id = FastInterceptorClassRegistryBoot.findInterceptorId(interceptorClass);
                if (id >= 0) {
                    binding.setInterceptor(FastInterceptorClassRegistryBoot.getInterceptorInstance(id), id);
                    return id;
                }
                // The boot-side registry may map the class name to another class, which is then
                // instantiated instead.
                Class<?> bound = InterceptorClassRegistryBoot.getBoundClass(interceptorClass.getName());
                interceptor = newInterceptor(bound != null ? bound : interceptorClass);
                // AbstractInterceptor subclasses supply their own id; others take the next free
                // id.
                id = interceptor instanceof AbstractInterceptor
                        ? ((AbstractInterceptor) interceptor).getInterceptorId() : FastInterceptorClassRegistry.getNextId();
                FastInterceptorClassRegistryBoot.bindInterceptorInstance(id, interceptor);
                binding.setInterceptor(interceptor, id);
                return id;
            }
            // A binding that already holds an instance must still find its class bound; otherwise
            // resolution fails with a BciEngineException.
            int id = FastInterceptorClassRegistryBoot.findInterceptorId(interceptor.getClass());
            if (id < 0) {
                throw new BciEngineException("interceptor " + interceptor.getClass().getName() + " is no longer bound");
            }
            return id;
        }
    }

    private static AMethodInterceptor newInterceptor(Class<?> interceptorClass) throws BciEngineException {
        // Checked first, so a non-interceptor class fails with this message instead of a
        // ClassCastException.
        if (!AMethodInterceptor.class.isAssignableFrom(interceptorClass)) {
            throw new BciEngineException(interceptorClass.getName() + " is not an interceptor");
        }
        try {
            // Catching Exception also covers checked exceptions from the constructor, which
            // Class.newInstance passes through undeclared.
            return (AMethodInterceptor) interceptorClass.newInstance();
        } catch (Exception e) {
            throw new BciEngineException("cannot create interceptor " + interceptorClass.getName(), e);
        } catch (LinkageError e) {
            throw new BciEngineException("cannot create interceptor " + interceptorClass.getName(), e);
        }
    }
}
