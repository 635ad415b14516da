/*
 * Match rule that picks classes and methods: matchClassType chooses how classMatch is tested
 * against a class, methodMatch lists the method matches and splitConfig lists the split settings.
 * Excludes and the background-task flag can only be read, the display name can only be set, and
 * the rest have both. The array setters keep the caller's array, not a copy, so later changes to
 * it reach the rule.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class POJOMatchRule implements IMatchPointRule {
    private boolean enabled;
    /**
     * Has a setter but no getter here.
     */
    private String displayName;
    private StringMatch[] methodMatch;
    /**
     * Chooses which POJOMatchType test classMatch is read under.
     */
    private POJOMatchType matchClassType;
    private StringMatch classMatch;
    private SplitConfig[] splitConfig;
    private StringMatch excludes;
    private boolean backgroundTask;
    /**
     * Both flags start as false until set.
     */
    private boolean excluded;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public StringMatch[] getMethodMatch() {
        return methodMatch;
    }

    public void setMethodMatch(StringMatch[] methodMatch) {
        this.methodMatch = methodMatch;
    }

    public POJOMatchType getMatchClassType() {
        return matchClassType;
    }

    public void setMatchClassType(POJOMatchType matchClassType) {
        this.matchClassType = matchClassType;
    }

    public StringMatch getClassMatch() {
        return classMatch;
    }

    public void setClassMatch(StringMatch classMatch) {
        this.classMatch = classMatch;
    }

    public SplitConfig[] getSplitConfig() {
        return splitConfig;
    }

    public void setSplitConfig(SplitConfig[] splitConfig) {
        this.splitConfig = splitConfig;
    }

    public StringMatch getExcludes() {
        return excludes;
    }

    public boolean isBackgroundTask() {
        return backgroundTask;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

}
