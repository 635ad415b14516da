/*
 * Walks custom match point definitions in order, asks the entry point handler whether each enabled
 * rule matches the call, and gathers the matching definitions into a time-stamped result. A
 * matching rule marked excluded stops the walk at once and makes the outcome NO_MATCH, even after
 * earlier matches. Both public entry points funnel into one private match: the first honours
 * strict, and the second honours the skip set, the collected names and the name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

import java.util.List;
import java.util.Set;

/**
 * Matches the entry point of a call against custom match point definitions through the handler of its entry point
 * type: the enabled definitions whose rule matches make the result, unless a matching rule excludes the call.
 */
public final class CustomMatchPointResolver {

    /** The result when no definition matched or a matching one excludes the call. */
    public static final MatchResult NO_MATCH = new MatchResult(0L);

    private CustomMatchPointResolver() {
    }

    /** @param strict whether a rule must match the entry point exactly */
    public static MatchResult resolve(List<CustomMatchPointDefinition> definitions, TransactionContext3 context,
            EntryPointHandler handler, int interceptorId, AgentContext agentContext, boolean strict) {
        // Passes no skip set, name collector or name, so every enabled definition is tried and the
        // handler gets a null name.
        return match(definitions, context, handler, null, null, null, strict);
    }

    /**
     * @param skipped definitions left out, or null
     * @param matchedNames receives the names of the matching definitions, or null
     * @param name the name the handler matches the rules' name patterns against, or null
     */
    public static MatchResult resolve(List<CustomMatchPointDefinition> definitions, TransactionContext3 context,
            EntryPointHandler handler, Set<CustomMatchPointDefinition> skipped, Set<String> matchedNames, String name) {
        // This overload always matches non-strictly.
        return match(definitions, context, handler, skipped, matchedNames, name, false);
    }

    private static MatchResult match(List<CustomMatchPointDefinition> definitions, TransactionContext3 context,
            EntryPointHandler handler, Set<CustomMatchPointDefinition> skipped, Set<String> matchedNames, String name,
            boolean strict) {
        // Missing definitions, context or handler give NO_MATCH without asking the handler.
        if (definitions == null || context == null || handler == null) {
            return NO_MATCH;
        }
        // Stamped with the current time, unlike NO_MATCH, whose stamp is 0.
        MatchResult result = new MatchResult(System.currentTimeMillis());
        for (CustomMatchPointDefinition definition : definitions) {
            IMatchPointRule rule = definition.getMatchPointRule();
            if (rule == null || !rule.isEnabled() || (skipped != null && skipped.contains(definition))
                    || !handler.matches(context, rule, name, strict)) {
                continue;
            }
            // With A matching, B disabled and C matching but excluded, the result is NO_MATCH, yet
            // matchedNames already holds A's name.
            if (rule.isExcluded()) {
                return NO_MATCH;
            }
            result.addDefinition(definition);
            if (matchedNames != null) {
                matchedNames.add(definition.getName());
            }
        }
        // A result whose definitions are still null is replaced by the shared NO_MATCH instance.
        return result.getDefinitions() == null ? NO_MATCH : result;
    }
}
