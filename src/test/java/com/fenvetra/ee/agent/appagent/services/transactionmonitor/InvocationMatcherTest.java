/*
 * Checks InvocationMatcher.matchesClassAndName against MethodMatchRule for each class match type,
 * for the method name and for argument types. A rule names a class, a method and optional
 * parameter type names. The matcher is given the executing class, the method name and the actual
 * arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.bciengine.MethodMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class InvocationMatcherTest {

    /**
     * Builds a rule with the given parameter type names. The last constructor argument is always
     * Object.class here.
     */
    private static MethodMatchRule rule(POJOMatchType type, String className, String method, String... params) {
        return new MethodMatchRule(type, className, method, params, Object.class);
    }

    @Test
    public void matchesTheExecutingClassByEachMatchTypeAndTheMethodName() {
        Object[] none = new Object[0];
        // MATCHES_CLASS: the same class with the same method name matches, while "length" checked
        // against a rule for "trim" does not.
        assertTrue(InvocationMatcher.matchesClassAndName(String.class, "trim", none,
                rule(POJOMatchType.MATCHES_CLASS, String.class.getName(), "trim")));
        assertFalse(InvocationMatcher.matchesClassAndName(String.class, "length", none,
                rule(POJOMatchType.MATCHES_CLASS, String.class.getName(), "trim")));
        // INHERITS_FROM_CLASS: ArrayList extends AbstractList, so a rule naming AbstractList
        // matches it.
        assertTrue(InvocationMatcher.matchesClassAndName(ArrayList.class, "size", none,
                rule(POJOMatchType.INHERITS_FROM_CLASS, AbstractList.class.getName(), "size")));
        // IMPLEMENTS_INTERFACE: ArrayList implements List, so this matches, but it does not
        // implement Runnable, so the next check fails.
        assertTrue(InvocationMatcher.matchesClassAndName(ArrayList.class, "size", none,
                rule(POJOMatchType.IMPLEMENTS_INTERFACE, List.class.getName(), "size")));
        assertFalse(InvocationMatcher.matchesClassAndName(ArrayList.class, "size", none,
                rule(POJOMatchType.IMPLEMENTS_INTERFACE, Runnable.class.getName(), "size")));
        // HAS_CLASS_ANNOTATION: Runnable carries @FunctionalInterface.
        assertTrue(InvocationMatcher.matchesClassAndName(Runnable.class, "run", none,
                rule(POJOMatchType.HAS_CLASS_ANNOTATION, FunctionalInterface.class.getName(), "run")));
    }

    @Test
    public void comparesTheTypeOfEachArgumentWithTheRuleParameterType() {
        MethodMatchRule rule = rule(POJOMatchType.MATCHES_CLASS, ArrayList.class.getName(), "add", Integer.class.getName());
        // The argument 7 is boxed to Integer and fits the Integer parameter type, while the String
        // "7" does not.
        assertTrue(InvocationMatcher.matchesClassAndName(ArrayList.class, "add", new Object[] {7}, rule));
        assertFalse(InvocationMatcher.matchesClassAndName(ArrayList.class, "add", new Object[] {"7"}, rule));
    }

    @Test
    public void aRuleWithoutParameterTypesMatchesAnyArguments() {
        // A null array of parameter types means no argument check, so any arguments pass.
        MethodMatchRule rule = new MethodMatchRule(POJOMatchType.MATCHES_CLASS, ArrayList.class.getName(), "add", (String[]) null, Object.class);
        assertTrue(InvocationMatcher.matchesClassAndName(ArrayList.class, "add", new Object[] {7}, rule));
    }
}
