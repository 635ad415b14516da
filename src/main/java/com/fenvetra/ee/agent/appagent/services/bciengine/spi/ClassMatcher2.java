/*
 * A rule accepts a class when the optional class filter and every non-null selector in its list
 * accept it, and then records the class name in the optional collection. Methods are tested by one
 * selector, where null means all. The static helpers build the selectors that subclasses pass in.
 * Equality covers the runtime class, the selector list and the method selector, but not the filter
 * or the collection.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A match rule: the classes it applies to (every class selector must accept the class) and the
 * methods of those classes it applies to. The base of every rule an interceptor is bound with.
 */
public class ClassMatcher2 implements ClassSelector, MethodSelector {

    private final List<ClassSelector> classSelectors;
    private MethodSelector methodSelector;
    private ClassSelector classFilter;
    private Collection<String> collection;

    protected ClassMatcher2(ClassSelector classSelector, MethodSelector methodSelector) {
        // Copied into an ArrayList because the singleton list is fixed-size and addFilter must be
        // able to append to it.
        this.classSelectors = new ArrayList<ClassSelector>(Collections.singletonList(classSelector));
        this.methodSelector = methodSelector;
    }

    public ClassMatcher2(ClassSelector first, ClassSelector second, ClassSelector third, MethodSelector methods) {
        // Nulls are allowed here because matches skips them, so a rule made with one selector and
        // two nulls tests only that one.
        this.classSelectors = new ArrayList<ClassSelector>(Arrays.asList(first, second, third));
        this.methodSelector = methods;
    }

    public ClassMatcher2(ClassSelector first, ClassSelector second, MethodSelector methods, ClassSelector third) {
        this(first, second, third, methods);
    }

    public ClassMatcher2(ClassSelector first, MethodSelector methods, ClassSelector second, ClassSelector third) {
        this(first, second, third, methods);
    }

    /** Narrows the classes of this rule to those the filter also accepts. */
    public void addFilter(ClassSelector filter) {
        // Filters accumulate: each call appends, and all must accept. setClassFilter differs,
        // keeping only the last filter.
        classSelectors.add(filter);
    }

    /** Sets the filter the classes of this rule must also pass, replacing the one set before; null for none. */
    public void setClassFilter(ClassSelector classFilter) {
        this.classFilter = classFilter;
    }

    /** Sets the collection that the names of the classes this rule accepts are added to; null for none. */
    public void setCollection(Collection<String> collection) {
        this.collection = collection;
    }

    public void setMethodMatcher(MethodSelector methodSelector) {
        this.methodSelector = methodSelector;
    }

    public boolean matches(ClassInstrumentationEvent event) {
        if (classFilter != null && !classFilter.matches(event)) {
            return false;
        }
        for (ClassSelector selector : classSelectors) {
            if (selector != null && !selector.matches(event)) {
                return false;
            }
        }
        if (collection != null) {
            // The name is recorded only after every check has passed, so the collection holds
            // exactly the accepted classes. A class checked again is added again, unless the
            // collection itself ignores duplicates.
            collection.add(event.getName());
        }
        return true;
    }

    public boolean matches(String methodName, String descriptor) {
        return methodSelector == null || methodSelector.matches(methodName, descriptor);
    }

    public boolean equals(Object o) {
        // Two rules of the same runtime class are equal when their selector lists match in order;
        // the class filter and the collection are not compared.
        return o != null && o.getClass() == getClass() && classSelectors.equals(((ClassMatcher2) o).classSelectors)
                && (methodSelector == null ? ((ClassMatcher2) o).methodSelector == null
                : methodSelector.equals(((ClassMatcher2) o).methodSelector));
    }

    public int hashCode() {
        return classSelectors.hashCode() * 31 + (methodSelector == null ? 0 : methodSelector.hashCode());
    }

    /** Classes of exactly this name, given as a.b.C or a/b/C. */
    static ClassSelector className(final String name) {
        return new NameSelector(name.replace('/', '.'), null, false);
    }

    static ClassSelector className(StringMatch match) {
        return new NameSelector(null, match, false);
    }

    /** Classes of this name, given as a.b.C or a/b/C, and the classes that directly extend or implement it. */
    static ClassSelector typeName(String name) {
        // For example, typeName("a/b/C") accepts a.b.C and any class extending or directly
        // implementing it, but not a class whose superclass extends a.b.C.
        return new NameSelector(name.replace('/', '.'), null, true);
    }

    static ClassSelector typeName(StringMatch match) {
        return new NameSelector(null, match, true);
    }

    static MethodSelector methodNames(String[] names) {
        List<MethodSelector> list = new ArrayList<MethodSelector>(names.length);
        for (String name : names) {
            list.add(new NameMatcher(name));
        }
        // A method is selected when any of the name matchers accepts it.
        return new MethodMatcherList(list);
    }

    static MethodSelector methodName(StringMatch match) {
        return new NameMatcher(match);
    }

    static MethodSelector anyOf(List<? extends MethodSelector> selectors) {
        return new MethodMatcherList(selectors);
    }

    private static final class NameSelector implements ClassSelector {
        private final String name;
        private final StringMatch match;
        private final boolean subtypes;

        NameSelector(String name, StringMatch match, boolean subtypes) {
            this.name = name;
            this.match = match;
            this.subtypes = subtypes;
        }

        public boolean matches(ClassInstrumentationEvent event) {
            if (accepts(event.getName())) {
                return true;
            }
            // Only the direct superclass and direct interfaces are checked, and only for selectors
            // built by typeName.
            return subtypes && (accepts(event.getSuperName()) || accepts(event.getInterfaceNames()));
        }

        private boolean accepts(String... classNames) {
            for (String className : classNames) {
                // The helpers above set exactly one of name and match: the literal name is
                // compared when present, and the string match is used otherwise.
                if (name != null ? name.equals(className) : match.matchString(className)) {
                    return true;
                }
            }
            return false;
        }

        public boolean equals(Object o) {
            // Selectors built from a string match are equal only when they hold the same match
            // object, in line with the identity hash used below.
            return o instanceof NameSelector && subtypes == ((NameSelector) o).subtypes
                    && (name == null ? match == ((NameSelector) o).match : name.equals(((NameSelector) o).name));
        }

        public int hashCode() {
            return name == null ? System.identityHashCode(match) : name.hashCode();
        }
    }
}
