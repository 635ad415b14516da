/*
 * Keeps the match-point exclude rules split in two: servlet rules whose class-name match is an
 * exact value or a list of values are moved into a set of class names, and every other rule stays
 * in the parent's exclude array. The constructor and setExcludes both give the raw array to the
 * parent first and then rebuild the split. The rebuild may replace the parent's array with the
 * reduced one. getExcludedClasses exposes the derived set, which is null when no servlet rule with
 * a class name was seen.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * The Agent's Discovery Configuration for Match Points.
 * <p/>
 * This configuration includes filters excluding certain match points.
 * The filter rules are of the type ExcludeRule.
 * Servlet rules that match on the class name are kept in a set of excluded classes
 * instead of the list of exclude rules.
 *
 * @see ExcludeRule
 */
public class AgentMatchPointDiscoveryConfig extends MatchPointDiscoveryConfig {

    /**
     * Used only for debug notes about class-name match types that cannot be held in the set.
     */
    private transient final Logger logger;
    /**
     * Replaced on every rebuild. It is null until a servlet rule with a class name is found, and
     * it can be an empty set when all such rules use other match types.
     */
    private transient Set<String> excludedClasses = null;
    /**
     * Decoded once at class load; index 1 goes before and index 0 goes after the match type name
     * in the debug line.
     */
    private static final String[] _messages = {
            decodeToString("".toCharArray()),
            decodeToString("".toCharArray())
    };

    /**
     * The logger is stored before the split is built, so the debug call inside the build step has
     * a logger to use.
     */
    public AgentMatchPointDiscoveryConfig(boolean enabled, Object primaryType, ExcludeRule[] excludes, Logger logger) {
        super(enabled, primaryType, excludes);
        this.logger = logger;
        buildOptimizedSetForServletClassNameMatch(excludes);
    }

    @Override
    public void setExcludes(ExcludeRule[] excludes) {
        // The parent receives the full array first; if no rule is moved out, it keeps that array
        // unchanged.
        super.setExcludes(excludes);
        buildOptimizedSetForServletClassNameMatch(excludes);
    }

    public Set<String> getExcludedClasses() {
        return excludedClasses;
    }

    // Create a set of excluded classes by deriving it from the EXCLUDE rules
    private void buildOptimizedSetForServletClassNameMatch(ExcludeRule[] excludes) {
        // tempRules stays null unless a servlet rule with a class name is found, so the parent's
        // array is replaced only in that case.
        Set<ExcludeRule> tempRules = null;
        Set<String> tempExcludes = null;
        if (excludes != null && excludes.length > 0) {
            for (ExcludeRule rule : excludes) {
                IMatchPointRule matchPointRule = rule.getMatchPointRule();
                if (matchPointRule instanceof ServletMatchRule) {
                    ServletMatchRule servletMatchPointRule = (ServletMatchRule) matchPointRule;
                    StringMatch className = servletMatchPointRule.getClassName();
                    if (className != null) {
                        if (tempExcludes == null) {
                            tempExcludes = new HashSet<String>();
                        }
                        if (tempRules == null) {
                            tempRules = new HashSet<ExcludeRule>();
                            // All rules are copied once, on first need. Because this is a HashSet,
                            // rules equal to each other collapse into one, and the rebuilt array
                            // follows the set's iteration order rather than the input order.
                            CollectionUtils.addAll(tempRules, excludes);
                        }
                        StringMatchType type = className.getMatchType();
                        if (type == StringMatchType.EQUALS) {
                            tempExcludes.add(className.getMatchPattern());
                            // An exact-name rule is fully covered by the set, so it leaves the
                            // rule list and the loop moves to the next rule.
                            tempRules.remove(rule);
                            continue;
                        }
                        if (type == StringMatchType.INLIST) {
                            // Each listed name is added to the set on its own, so the rule is then
                            // covered by set membership.
                            String[] cs = className.getInList();
                            for (String inListString : cs) {
                                tempExcludes.add(inListString);
                            }
                            tempRules.remove(rule);
                            continue;
                        }
                        // Any other match type cannot be answered by set lookup, so the rule stays
                        // in tempRules and is only logged.
                        String typeName = EnumUtil.toStringOf(type, type);
                        logger.debug(_messages[1] + typeName + _messages[0]);
                    }
                }
            }
        }
        // Example: for rules [A = servlet EQUALS "X", B = non-servlet], excludedClasses becomes
        // {"X"} and the parent's excludes become [B].
        if (tempRules != null) {
            ExcludeRule[] newRules = new ExcludeRule[tempRules.size()];
            CollectionUtils.copyToArray(newRules, tempRules);
            super.setExcludes(newRules);
        }
        // Assigned last. With null or empty input the field becomes null.
        excludedClasses = tempExcludes;
    }

    /**
     * Changes the given array in place: each char is XORed with one of five constants chosen by
     * its index mod 5, and the result is interned.
     */
    private static String decodeToString(char[] str) {
        for (int i = 0, n = str.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    str[i] = (char) (str[i] ^ 0x74);
                    break;
                case 1:
                    str[i] = (char) (str[i] ^ 0x48);
                    break;
                case 2:
                    str[i] = (char) (str[i] ^ 0x01);
                    break;
                case 3:
                    str[i] = (char) (str[i] ^ 0x3D);
                    break;
                default:
                    str[i] = (char) (str[i] ^ 0x33);
                    break;
            }
        }
        return new String(str).intern();
    }
}
