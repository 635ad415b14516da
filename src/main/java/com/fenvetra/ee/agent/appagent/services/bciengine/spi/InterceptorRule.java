/*
 * Builds a binding from a class filter, an advice filter, method names and a list of candidate
 * interceptor class names. The matcher selects the named methods in classes the filter accepts and
 * adds the advice as an extra filter. The interceptor class is resolved when the rule is
 * constructed, so a rule whose classes cannot load fails right there.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Binds an interceptor class given by name to the methods of those names in the classes that the class filter and
 * the advice select. The first of the interceptor classes that loads, from the context or the system class loader,
 * is bound.
 */
public class InterceptorRule extends InterceptorBinding {

    public InterceptorRule(ClassFilter classes, MatchHandler handler, MatchAdvice advice, String[] interceptorClassNames,
                           String[] methodNames) {
        super(matcher(classes, advice, methodNames), loadFirst(interceptorClassNames));
    }

    private static ClassMatcher2 matcher(ClassSelector classes, ClassSelector advice, String[] methodNames) {
        // The names go into a HashSet, so duplicates collapse and their order does not matter.
        ClassMatcher2 matcher = new ClassMatcher2(classes, new NameSetMatcher(new HashSet<String>(Arrays.asList(methodNames))));
        matcher.addFilter(advice);
        return matcher;
    }

    private static Class<?> loadFirst(String[] classNames) {
        // Names are tried in list order, and for each name the context loader comes before the
        // system loader. For example, with ["a.X", "b.Y"], if neither loader finds a.X, b.Y is
        // tried with the context loader first. A null context loader makes forName use the
        // bootstrap loader.
        ClassLoader[] loaders = {Thread.currentThread().getContextClassLoader(), ClassLoader.getSystemClassLoader()};
        for (String className : classNames) {
            for (ClassLoader loader : loaders) {
                try {
                    // Passing false means static initialisers do not run here. Catching
                    // LinkageError too means a class that is found but cannot be linked moves on
                    // to the next loader instead of stopping the search.
                    return Class.forName(className, false, loader);
                } catch (ClassNotFoundException e) {
                    // try the next loader
                } catch (LinkageError e) {
                    // try the next loader
                }
            }
        }
        // Reached only when every name fails with every loader; an empty array of names also ends
        // here.
        throw new IllegalArgumentException("none of the interceptor classes loads: " + Arrays.toString(classNames));
    }
}
