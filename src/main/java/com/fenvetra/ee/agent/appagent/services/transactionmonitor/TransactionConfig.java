/*
 * Holds an enabled flag fixed at construction, two pattern lists that can be replaced while
 * running, and a list of interceptor bindings that only grows. getClassFilter hands out a selector
 * that reads the pattern fields on every test. Later setter calls and addExcludePatterns therefore
 * reach selectors already in use. The package patterns serve as exclude patterns:
 * setPackagePrefixes, setExcludePatterns and addExcludePatterns all write that one field.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.ArrayList;
import java.util.List;

/**
 * The transaction detection settings of the agent's configuration file: whether detection is on, the class and
 * package patterns it applies to, and the interceptors bound for it.
 */
public class TransactionConfig {

    private final boolean enabled;
    /**
     * Volatile so that a selector on another thread sees a replaced list. This class replaces
     * these lists whole and never changes one in place.
     */
    private volatile List<StringMatch> classPrefixes;
    private volatile List<StringMatch> packagePrefixes;
    private final List<InterceptorBinding> bindings = new ArrayList<InterceptorBinding>();

    public TransactionConfig(boolean enabled, List<StringMatch> classPrefixes, List<StringMatch> packagePrefixes) {
        this.enabled = enabled;
        this.classPrefixes = classPrefixes;
        this.packagePrefixes = packagePrefixes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** A criteria of this configuration applies while detection is on. */
    public boolean isMatch(MatchContext context, TransactionMatchCriteria criteria) {
        // Only the enabled flag decides; the context and criteria are not read.
        return enabled;
    }

    public void addBinding(InterceptorBinding binding) {
        bindings.add(binding);
    }

    public List<InterceptorBinding> getBindings() {
        return bindings;
    }

    /**
     * Returns the same live list as getBindings, so bindings added later show through both
     * getters.
     */
    public List<InterceptorBinding> getInterceptorBindings() {
        return bindings;
    }

    /**
     * Accepts the classes one of the class patterns matches, every class when there are none, except the classes
     * one of the package patterns (the exclude patterns) matches.
     */
    public ClassSelector getClassFilter() {
        return new ClassSelector() {
            public boolean matches(ClassInstrumentationEvent event) {
                // Read once so that the null, empty and match tests all see one list, even if a
                // setter replaces it meanwhile.
                List<StringMatch> classes = classPrefixes;
                // Exclusion is tested first and wins, so a class that both lists match is
                // rejected. With class patterns null or empty, every class that is not excluded is
                // accepted.
                if (anyMatches(packagePrefixes, event.getClassName())) {
                    return false;
                }
                return classes == null || classes.isEmpty() || anyMatches(classes, event.getClassName());
            }
        };
    }

    private static boolean anyMatches(List<StringMatch> patterns, String className) {
        if (patterns != null) {
            for (StringMatch pattern : patterns) {
                if (pattern.matchString(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setClassPrefixes(List<StringMatch> classPrefixes) {
        this.classPrefixes = classPrefixes;
    }

    public void setPackagePrefixes(List<StringMatch> packagePrefixes) {
        this.packagePrefixes = packagePrefixes;
    }

    public void setExcludePatterns(List<StringMatch> excludePatterns) {
        this.packagePrefixes = excludePatterns;
    }

    /** Adds the patterns not held yet; @return true when one was added */
    public boolean addExcludePatterns(List<StringMatch> excludePatterns) {
        // Builds a new list from the current one, so a selector iterating the old list never sees
        // it change. The excludePatterns argument must not be null. For example, holding [a] and
        // adding [a, b] stores [a, b] and returns true; adding [a] again returns false.
        List<StringMatch> merged = packagePrefixes == null
                ? new ArrayList<StringMatch>() : new ArrayList<StringMatch>(packagePrefixes);
        boolean added = false;
        for (StringMatch pattern : excludePatterns) {
            if (!merged.contains(pattern)) {
                merged.add(pattern);
                added = true;
            }
        }
        packagePrefixes = merged;
        return added;
    }

    public String describe() {
        return "enabled=" + enabled + " classes=" + classPrefixes + " packages=" + packagePrefixes
                + " bindings=" + bindings.size();
    }
}
