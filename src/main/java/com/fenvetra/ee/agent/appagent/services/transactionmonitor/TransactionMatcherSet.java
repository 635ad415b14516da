/*
 * Collects class-name patterns and the interceptor bindings that go with them, and checks a class
 * being instrumented against those patterns. Patterns are rewritten from dotted to slash form as
 * they are added. matches compares them with the event's class name and returns at the first hit.
 * hasPatterns reports true only when there is at least one pattern and at least one binding in
 * matcherList. Equality and hashing look at the patterns only.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.ArrayList;
import java.util.List;

public class TransactionMatcherSet extends InstrumentationMatcher {
    /**
     * Null until the first pattern is added; excludePatterns is null again after
     * clearExcludePatterns. The code below treats null as having no patterns.
     */
    private List<StringMatch> includePatterns;
    private List<StringMatch> excludePatterns;
    /**
     * Public and mutable, so callers add bindings directly. Created with room for three entries,
     * but it grows as needed.
     */
    public List<InterceptorBinding> matcherList;

    public TransactionMatcherSet() {
        this.includePatterns = null;
        this.excludePatterns = null;
        this.matcherList = new ArrayList<InterceptorBinding>(3);
    }

    public void addIncludePattern(StringMatch sp) {
        if (this.includePatterns == null) {
            this.includePatterns = new ArrayList<StringMatch>(1);
        }
        // The caller's StringMatch is changed in place: a.b.C becomes a/b/C. A pattern already in
        // slash form is unchanged, so adding the same object again does not alter its pattern
        // further.
        sp.setMatchPattern(sp.getMatchPattern().replace(".", "/"));
        this.includePatterns.add(sp);
    }

    public void addExcludePattern(StringMatch sp) {
        if (this.excludePatterns == null) {
            this.excludePatterns = new ArrayList<StringMatch>(1);
        }
        sp.setMatchPattern(sp.getMatchPattern().replace(".", "/"));
        this.excludePatterns.add(sp);
    }

    public void clearExcludePatterns() {
        // Drops all exclude patterns at once. Include patterns and bindings are kept.
        this.excludePatterns = null;
    }


    public boolean matches(ClassInstrumentationEvent ce) {
        boolean unsat = AgentFlags.flagOd;
        // A set with no patterns of either kind never matches.
        if (this.includePatterns == null && this.excludePatterns == null) {
            return false;
        }
        if (this.includePatterns != null) {
            for (StringMatch sp : this.includePatterns) {
                if (sp.matchString(ce.getClassName())) {
                    return true;
                }
                if (!unsat) {
                    continue;
                }
                break;
            }
        }
        if (this.excludePatterns != null) {
            for (StringMatch sp2 : this.excludePatterns) {
                if (sp2.matchString(ce.getClassName())) {
                    return true;
                }
                if (!unsat) {
                    continue;
                }
                break;
            }
        }
        return false;
    }

    public boolean hasPatterns() {
        // Empty lists count as no patterns. A set with patterns but an empty matcherList reports
        // false.
        return ((this.includePatterns != null && this.includePatterns.size() > 0) || (this.excludePatterns != null && this.excludePatterns.size() > 0)) && this.matcherList.size() > 0;
    }

    public void loadMatchClasses() throws ClassNotFoundException {
        // The one-argument Class.forName loads and initializes each class through this class's own
        // loader, and throws ClassNotFoundException if either cannot be found. Both classes are
        // therefore loaded before the first call to matches.
        Class.forName(ClassInstrumentationEvent.class.getName());
        Class.forName(StringMatch.class.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        // matcherList is not compared, so two sets with the same patterns but different bindings
        // are equal. hashCode below follows the same rule.
        final TransactionMatcherSet that = (TransactionMatcherSet)o;
        if (this.excludePatterns != null) {
            if (!this.excludePatterns.equals(that.excludePatterns)) {
                return false;
            }
        }
        else if (that.excludePatterns != null) {
            return false;
        }
        if (this.includePatterns != null) {
            if (!this.includePatterns.equals(that.includePatterns)) {
                return false;
            }
        }
        else if (that.includePatterns != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, combined with the usual multiplier of 31. A null list
        // contributes 0.
        int result = (this.includePatterns != null) ? this.includePatterns.hashCode() : 0;
        result = 31 * result + ((this.excludePatterns != null) ? this.excludePatterns.hashCode() : 0);
        return result;
    }
}
