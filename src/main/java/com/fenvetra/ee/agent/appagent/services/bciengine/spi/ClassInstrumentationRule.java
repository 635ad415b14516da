/*
 * Accepts a class only when all three selectors accept it and its direct supertypes then pass the
 * type lists. The supertypes are the directly implemented interfaces plus the superclass. Any one
 * of them in the excluded list rejects the class, and at least one must be in the included list.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Classes the selectors all accept that extend or implement one of the included types and none of the excluded ones.
 */
public class ClassInstrumentationRule implements ClassSelector {

    private final List<ClassSelector> selectors;
    private final List<String> includedTypes;
    private final List<String> excludedTypes;

    public ClassInstrumentationRule(ClassSelector classes, ClassSelector filter, ClassSelector typeFilter,
                                    String[] includedTypes, String[] excludedTypes) {
        this.selectors = Arrays.asList(classes, filter, typeFilter);
        this.includedTypes = Arrays.asList(includedTypes);
        this.excludedTypes = Arrays.asList(excludedTypes);
    }

    public boolean matches(ClassInstrumentationEvent event) {
        for (ClassSelector selector : selectors) {
            if (!selector.matches(event)) {
                return false;
            }
        }
        List<String> supertypes = new ArrayList<String>(Arrays.asList(event.getInterfaceNames()));
        supertypes.add(event.getSuperName());
        boolean included = false;
        for (String supertype : supertypes) {
            if (excludedTypes.contains(supertype)) {
                return false;
            }
            // For example, a class extending a.B and implementing c.D, with included [c.D] and
            // excluded [], matches. Adding a.B to the excluded list rejects it, whatever the loop
            // order.
            included |= includedTypes.contains(supertype);
        }
        return included;
    }
}
