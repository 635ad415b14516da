/*
 * Holds the exit-call rules in one static list and finds which rule, if any, applies to an
 * intercepted method call. findRule scans the rules in order and returns the first match. When the
 * call has a live target object, it matches on that object's runtime class according to the rule's
 * match type. When there is no target, it compares the reported class name exactly. setRules
 * replaces the whole list that every caller shares.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ExitCallRuleRegistry {

    private static final Logger log = Logger.getLogger(decodeString(encodedToChars("")));
    /**
     * Shared across all callers; null until setRules is first called, and while null findRule
     * returns null.
     */
    private static List<ExitCallRule> rules;

    public static void setRules(List<ExitCallRule> rules) {
        ExitCallRuleRegistry.rules = rules;
    }

    public static ExitCallRule findRule(MethodExecutionEnvironment methodExecutionEnv) {
        boolean shortCircuit = RuntimeFlags.shortCircuit;
        if (rules == null) {
            return null;
        }
    	// With the shortCircuit flag clear every rule is tried in order; with it set only the
    	// first rule is.
    	for (ExitCallRule rule : rules) {
            if (methodExecutionEnv.getInvokedObject() != null) {
                if (matchesMethod(methodExecutionEnv.getInvokedObject().getClass(), methodExecutionEnv.getMethodName(), rule)) {
                    return rule;
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug(ExitCallRuleRegistry.strings[0] + methodExecutionEnv.getClassName() + ExitCallRuleRegistry.strings[1] + methodExecutionEnv.getMethodName() + "");
                }
                if (matchesNames(methodExecutionEnv.getClassName(), methodExecutionEnv.getMethodName(), rule)) {
                    return rule;
                }
            }
            if (shortCircuit) {
                break;
            }
        }
        return null;
    }

    /**
     * Both the class test and exact, case-sensitive method-name equality must pass, and
     * rule.getValue() must be non-null. Example: a rule named Base whose match type maps to case
     * 2, with value send, matches class Sub extending Base calling send, but not Sub calling
     * sendAll.
     */
    public static boolean matchesMethod(Class cls, String methodName, ExitCallRule rule) {
        if (matchesClass(cls, rule)) {
            if (rule.getValue().equals(methodName)) {
            	return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the match type maps to no case from 1 to 4.
     */
    private static boolean matchesClass(Class cls, ExitCallRule rule) {
        switch (MetricAggregator.matchTypeIndex[rule.getMatchType().ordinal()]) {
            case 1:
                return rule.getName().equals(cls.getName());
            case 2:
                return ReflectionUtil.extendsClass(cls, rule.getName());
            case 3:
                return ReflectionUtil.implementsInterface(cls, rule.getName());
            case 4:
                return ReflectionUtil.hasAnnotation(cls, rule.getName());
        }
        return false;
    }

    private static boolean matchesNames(String className, String methodName, ExitCallRule rule) {
        if (rule.getName().equals(className)) {
            if (rule.getValue().equals(methodName)) {
                return true;
            }
        }
        return false;
    }

    private static char[] encodedToChars(String encodedString) {
    	char[] chars = encodedString.toCharArray();
    	if (chars.length == 1) {
    		chars[0] ^= 0x0a;
    	}
    	return chars;
    }
    
    private static String decodeString(char[] chars) {
    	for (int i = 0, len = chars.length; i < len; i++) {
    		chars[i] ^= i % 5 == 0 ? 0x24 : i % 5 == 1 ? 0x10 : i % 5 == 2 ? 0x24 : i % 5 == 3 ? 0x09 : 0x0a;
    	}
    	return new String(chars).intern();
    }
    
    private static final String[] strings = {decodeString(encodedToChars("")),
            decodeString(encodedToChars(""))};
}
