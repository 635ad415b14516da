/*
 * Every constructor builds the class side with typeName. A class therefore matches when its own
 * name, its direct superclass or one of its directly implemented interfaces equals the given name
 * or passes the string match. The method side is a single selector, an any-of list, a list of
 * plain names, or a string match on the name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.List;

/**
 * Methods of the named class and of the classes that directly extend or implement it, by signature, by name or
 * by several of either.
 */
public class ClassFilterChain extends ClassMatchSpec {

    public ClassFilterChain(String className, MethodSelector methods) {
        super(typeName(className), methods);
    }

    public ClassFilterChain(String className, List<? extends MethodSelector> methods) {
        super(typeName(className), anyOf(methods));
    }

    /** The methods of those classes the selector picks, when the filter also lets the class through. */
    public ClassFilterChain(String className, ClassSelector filter, MethodSelector methods) {
        super(typeName(className), methods);
        addFilter(filter);
    }

    public ClassFilterChain(String className, String[] methodNames) {
        // Each name becomes a NameMatcher, and a method is selected when it matches any of them.
        super(typeName(className), methodNames(methodNames));
    }

    public ClassFilterChain(String className, StringMatch methodName) {
        super(typeName(className), methodName(methodName));
    }

    public ClassFilterChain(StringMatch className, StringMatch methodName) {
        super(typeName(className), methodName(methodName));
    }

    /** The methods of those classes that the filter also accepts. */
    public ClassFilterChain(String className, ClassSelector filter, StringMatch methodName) {
        super(typeName(className), methodName(methodName));
        addFilter(filter);
    }

    /** Every method of the classes whose Java name, superclass or interface the string match accepts. */
    public ClassFilterChain(StringMatch className) {
        // A null method selector makes every method of the selected classes match.
        super(typeName(className), null);
    }
}
