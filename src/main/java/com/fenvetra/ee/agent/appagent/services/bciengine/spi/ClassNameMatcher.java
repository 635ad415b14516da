/*
 * Selects classes either by a StringMatch on the name or by membership in a fixed set of names.
 * Names are converted to dotted form when the matcher is built. Equality is identity, so two
 * matchers built from the same input stay separate rules.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.HashSet;
import java.util.Set;

/**
 * Classes whose Java name the string match accepts, or that is one of the given names.
 */
public class ClassNameMatcher extends ClassMatchSpec implements ClassFilter {

    private final StringMatch match;
    private final Set<String> names;

    public ClassNameMatcher(StringMatch match) {
        // Both super arguments are null; matches below is what decides the class side.
        super(null, null);
        this.match = match;
        this.names = null;
    }

    public ClassNameMatcher(String[] names) {
        super(null, null);
        this.match = null;
        this.names = new HashSet<String>();
        for (String name : names) {
            // Callers may pass names with slashes or with dots. For example, "a/b/C" is stored as
            // "a.b.C", so the set holds dotted names only.
            this.names.add(name.replace('/', '.'));
        }
    }

    public boolean matches(ClassInstrumentationEvent event) {
        // By construction exactly one of match and names is non-null, so the null check picks the
        // right test.
        return match != null ? match.matchString(event.getName()) : names.contains(event.getName());
    }

    /** Each matcher is a rule of its own. */
    public boolean equals(Object o) {
        return o == this;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }
}
