/*
 * Gives services access to the engine. It offers several registry getters that all return
 * InterceptorRegistry, the current bindings and class selectors, and the engine config. It also
 * reports status flags and offers calls that instrument, reload or retransform loaded classes by
 * name. Nothing in this type says how the registries differ, so callers depend on the
 * implementation for that.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.RetransformCallback;

import java.util.List;
import java.util.Set;

/**
 * The instrumentation engine as the services see it: the registry that interceptor bindings are
 * added to, and the classes they apply to.
 */
public interface InstrumentationContext extends InterceptionContext {

    InterceptorRegistry getInterceptorRegistry();

    InterceptorRegistry getRegistry();

    InterceptorRegistry getRuleRegistry();

    InterceptorRegistry getBindingRegistry();

    InterceptorRegistry getClassRegistry();

    InterceptorRegistry getMatcherRegistry();

    InterceptorRegistry getClassMatcherRegistry();

    InterceptorRegistry getClassSetRegistry();

    InterceptorRegistry getTransformerRegistry();

    InterceptorRegistry getExcludeRegistry();

    InterceptorRegistry getClassNameNotifier();

    InterceptorRegistry getInstrumenter();

    List<InterceptorBinding> getBindings();

    List<ClassSelector> getClassMatchers();

    List<ClassSelector> getMatchConditions();

    BciEngineConfig getBciEngineConfig();

    /**
     * Takes a class name and returns a set of Class objects rather than a single class.
     */
    Set<Class> getMatchingClasses(String className);

    /**
     * Works from names rather than Class objects. Unlike register below, it does not report back
     * through a callback, so callers cannot tell from here which classes were handled.
     */
    void retransformClasses(String[] classNames);

    /**
     * Instruments again the loaded classes of these names, so that the current bindings apply to them,
     * and then tells the callback which classes were.
     */
    void register(RetransformCallback callback, String[] classNames) throws BciEngineException;

    void reloadClasses(String[] classNames);

    void instrument(String[] classNames);

    void instrumentClasses(String[] classNames);

    void applyToClasses(String[] classNames);

    void applyChanges();

    boolean isActive();

    boolean isDisabled();

    boolean isRestricted();

    boolean isRemoteConfigAllowed();

    boolean isDeferredStart();

    boolean isDeferredRetransformEnabled();
}
