/*
 * Acts as the static gate in front of error event creation. Configuration code calls the setters
 * to replace the ignore filter, the ignored names and the two match arrays. The create methods
 * then read these on every call and return null for an ignored error. Each setting lives in its
 * own volatile field that is replaced whole. A reader therefore sees either the old or the new
 * value of a field, though two fields set by separate calls may be read from different updates.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorRedirectRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpCallErrorEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpStatusErrorEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggedThrowable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.reflect.ClassNameUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Makes the error events of throwables, leaving out those the configuration ignores: the ignored exception types
 * of the {@link ErrorIgnoreFilter}, the ignored error names and the name and log text match rules.
 */
public final class ErrorEventFactory {
    /**
     * A shared empty array, so rules that are not set loop zero times and need no null checks.
     */
    private static final StringMatch[] NO_MATCHES = new StringMatch[0];

    /**
     * Null until setIgnoreFilter is called; create skips the type check while it is null.
     */
    private static volatile ErrorIgnoreFilter ignoreFilter;
    private static volatile Set<String> ignoredErrors = Collections.emptySet();
    private static volatile StringMatch[] ignoredErrorMatches = NO_MATCHES;
    private static volatile StringMatch[] ignoredLogTextMatches = NO_MATCHES;

    private ErrorEventFactory() {
    }

    /** The event of a throwable, or null when there is none, its type or name is ignored or its message matches an ignored message pattern. */
    public static ErrorInfo create(Throwable throwable, String message) {
        if (throwable == null) {
            return null;
        }
        // Read once into a local, so the null check and the call use the same filter even if it is
        // replaced in between.
        ErrorIgnoreFilter filter = ignoreFilter;
        if (filter != null && filter.isIgnored(throwable)) {
            return null;
        }
        // The class name goes through isExcluded, which applies the ignored names, the error
        // matches and the log text matches. The message is tried against the error matches only.
        if (isExcluded(ClassNameUtil.getClassName(throwable.getClass())) || matchesAny(ignoredErrorMatches, throwable.getMessage())) {
            return null;
        }
        return new ThrowableErrorEvent(new LoggedThrowable(throwable, message));
    }

    /** The event of a response status an HTTP error rule matched, or null when the rule's name is ignored. */
    public static ErrorInfo create(HttpErrorRule rule, String statusCode) {
        // A rule with a null name is never excluded, since isExcluded returns false on null.
        return isExcluded(rule.getName()) ? null : new HttpStatusErrorEvent(rule, statusCode);
    }

    /** The event of a request sent to the error page of a redirect rule, or null when the rule's name is ignored. */
    public static ErrorInfo createErrorInfo(ErrorRedirectRule rule, String path) {
        return isExcluded(rule.getName()) ? null : new HttpCallErrorEvent(rule, path);
    }

    /** Whether an error of this name is ignored by name or by one of the match rules. */
    public static boolean isExcluded(String name) {
        // A null name has nothing to compare, so it is never excluded.
        if (name == null) {
            return false;
        }
        // An exact, case-sensitive lookup: ignoring "java.io.IOException" excludes only that exact
        // name, not its subclasses.
        if (ignoredErrors.contains(name)) {
            return true;
        }
        // Both match arrays are tried on the same name; the first hit excludes it.
        return matchesAny(ignoredErrorMatches, name) || matchesAny(ignoredLogTextMatches, name);
    }

    private static boolean matchesAny(StringMatch[] matches, String name) {
        for (StringMatch match : matches) {
            // Null entries in a configured array are skipped instead of failing.
            if (match != null && match.matchString(name)) {
                return true;
            }
        }
        return false;
    }

    public static void setIgnoreFilter(ErrorIgnoreFilter filter) {
        ignoreFilter = filter;
    }

    public static void setIgnoreRules(String[] errors, StringMatch[] errorMatches) {
        // The names go into a new set, so later writes to the caller's array do not change it; a
        // null array clears them.
        ignoredErrors = errors == null ? Collections.<String>emptySet() : new HashSet<String>(Arrays.asList(errors));
        // Cloned for the same reason; a null array falls back to the shared empty one.
        ignoredErrorMatches = errorMatches == null ? NO_MATCHES : errorMatches.clone();
    }

    public static void setMatchRules(StringMatch[] logTextMatches) {
        // Cloned so later writes to the caller's array have no effect; null clears the log text
        // matches.
        ignoredLogTextMatches = logTextMatches == null ? NO_MATCHES : logTextMatches.clone();
    }
}
