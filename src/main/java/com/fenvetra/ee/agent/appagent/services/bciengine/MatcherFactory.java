/*
 * Turns a configured match type, class name and method description into a ClassMatcher2 rule, with
 * every entry point funnelling into create. create picks the method side first: an exact
 * signature, a no-argument signature, or the name alone. It then picks the class side and finally
 * narrows the classes by an optional filter. A missing match type or class yields null rather than
 * a rule, so callers must handle null.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NameMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * Match rules for the methods of a configured class, the class being matched as the match type
 * says: by name, by its direct superclass, by an interface it directly implements, or by a
 * class annotation.
 */
public class MatcherFactory {

    public static ClassMatcher2 createMatcher(POJOMatchType matchType, String className, String methodName, Logger logger) {
        // No parameter types are given and noArgsOnly is false, so every method of this name
        // matches, whatever its parameters.
        return create(matchType, className, methodName, null, false, null, logger);
    }

    /** The rule for the classes of this match type and name that the filter also accepts; its methods are set later. */
    public static ClassMatcher2 createFilteredMatcher(POJOMatchType matchType, String className, ClassSelector filter) {
        return create(matchType, className, null, null, false, filter, null);
    }

    public static ClassMatcher2 createMatcher(POJOMatchType matchType, String className, String methodName,
                                              List<String> parameterTypes, boolean noArgsOnly, ClassSelector filter, Logger logger) {
        return create(matchType, className, methodName, parameterTypes, noArgsOnly, filter, logger);
    }

    /**
     * The rule for the methods of this name, with these parameter types if given, with none if
     * noArgsOnly; null when no match type is given.
     */
    public static ClassMatcher2 create(POJOMatchType matchType, String className, String methodName,
                                       List<String> parameterTypes, boolean noArgsOnly, ClassSelector filter, Logger logger) {
        // Null here is not an error: callers get null, and the reason is only logged, at debug
        // level and only when a logger was passed.
        if (matchType == null || className == null) {
            if (logger != null && logger.isDebugEnabled()) {
                logger.debug("no match type or class for method " + methodName);
            }
            return null;
        }
        MethodSelector methods;
        // Given parameter types win over noArgsOnly. An empty list, like noArgsOnly, gives a
        // signature with no parameters, so only no-argument methods match.
        if (parameterTypes != null) {
            methods = new MethodSignature(methodName, parameterTypes.toArray(new String[0]));
        } else if (noArgsOnly) {
            methods = new MethodSignature(methodName, new String[0]);
        } else {
            methods = new NameMatcher(methodName);
        }
        ClassMatcher2 matcher = new MethodMatcher2(className, methods);
        // For any other type the exact-class matcher built above is replaced; the methods selector
        // is reused, but the class test becomes the match-type selector.
        if (matchType != POJOMatchType.MATCHES_CLASS) {
            matcher = new PojoClassMatcher(classSelector(matchType, className), methods);
        }
        if (filter != null) {
            matcher.addFilter(filter);
        }
        return matcher;
    }

    private static ClassSelector classSelector(final POJOMatchType matchType, String className) {
        // The event reports dotted names, so a class given as a/b/C is compared as a.b.C.
        final String name = className.replace('/', '.');
        return new ClassSelector() {
            public boolean matches(ClassInstrumentationEvent event) {
                // Only the direct superclass and directly listed interfaces are checked. For
                // example, with INHERITS_FROM_CLASS and a.B, a class extending a.C that itself
                // extends a.B does not match.
                switch (matchType) {
                    case INHERITS_FROM_CLASS:
                        return name.equals(event.getSuperName());
                    case IMPLEMENTS_INTERFACE:
                        return Arrays.asList(event.getInterfaceNames()).contains(name);
                    case HAS_CLASS_ANNOTATION:
                        return event.getAnnotationNames().contains(name);
                    default:
                        return name.equals(event.getName());
                }
            }
        };
    }

    private static final class PojoClassMatcher extends ClassMatcher2 {
        PojoClassMatcher(ClassSelector classes, MethodSelector methods) {
            // ClassMatcher2.matches skips the two null selectors, leaving the match-type selector
            // plus any added filter as the class test.
            super(classes, null, null, methods);
        }
    }
}
