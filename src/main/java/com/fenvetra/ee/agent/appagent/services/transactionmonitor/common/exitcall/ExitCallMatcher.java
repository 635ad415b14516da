/*
 * Holds one shared rule list and finds the first rule that fits an intercepted call. When the
 * environment has an invoked object, its runtime class is tested with the rule's match type, and
 * the rule value must equal the method name. Without an invoked object, only the class name string
 * and the method name are compared for equality. ExitCallRegistrar uses the same matchTypeCases
 * table, so a given match type picks the same case number in both classes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ExitCallMatcher {

    private static final Logger log = Logger.getLogger(decryptString(decryptChars("")));

    private static final String[] encodedStrings = new String[] { decryptString(decryptChars("")), decryptString(decryptChars(""))};

    /**
     * Replaced as a whole by setRules, which stores the list reference it is given; until then it
     * is null and findRule returns null.
     */
    private static List<ExitCallRule> rules;

    public static void setRules(List<ExitCallRule> rules) {
        ExitCallMatcher.rules = rules;
    }

    /**
     * Returns the first matching rule in list order, or null if none matches; with loopGuard set,
     * the loop stops after checking the first rule.
     */
    public static ExitCallRule findRule(MethodExecutionEnvironment env) {
        boolean flag = RuntimeFlags.loopGuard;
        if (rules == null) return null;

        for (ExitCallRule rule : rules) {
            if (env.getInvokedObject() != null) {
                if (matchesClassMethod(env.getInvokedObject().getClass(), env.getMethodName(), rule))
                    return rule;
            } else {
                if (log.isDebugEnabled()) log.debug(encodedStrings[1] + env.getClassName() + encodedStrings[0] + env.getMethodName() + "");

                if (matchesNames(env.getClassName(), env.getMethodName(), rule))
                    return rule;
            }
            if (flag) break;
        }
        return null;
    }

    public static boolean matchesClassMethod(Class classz, String methodName, ExitCallRule rule) {
        if (matchesClassType(classz, rule)) {
            if (rule.getValue().equals(methodName))
                return true;
        }
        return false;
    }

    private static boolean matchesClassType(Class classz, ExitCallRule rule) {
        // Case 1 compares the full class name; cases 2 to 4 ask ReflectionUtil whether the class
        // implements, extends or is annotated with the named type. Any other case number matches
        // nothing.
        switch (NamedExitCallCollector.matchTypeCases[rule.getMatchType().ordinal()]) {
            case 1:
                return rule.getName().equals(classz.getName());
            case 2:
                return ReflectionUtil.implementsInterface(classz, rule.getName());
            case 3:
                return ReflectionUtil.extendsClass(classz, rule.getName());
            case 4:
                return ReflectionUtil.hasAnnotation(classz, rule.getName());
        }
        return false;
    }

    /**
     * Uses exact, case-sensitive equality on both names; no type hierarchy is checked on this
     * path.
     */
    private static boolean matchesNames(String className, String methodName, ExitCallRule rule) {
        if (rule.getName().equals(className)) {
            if (rule.getValue().equals(methodName))
                return true;
        }
        return false;
    }

    private static char[] decryptChars(String xorString) {
        char[] chars = xorString.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 110;
        }
        return chars;
    }
    /**
     * Decodes in place, with the key chosen by index modulo five, and interns the result.
     */
    private static String decryptString(char[] base) {
        for (int index = 0, length = base.length; length > index; index++) {
            char xorKey;
            switch (index % 5) {
                case 0:
                    xorKey = 21;
                    break;
                case 1:
                    xorKey = 110;
                    break;
                case 2:
                    xorKey = 111;
                    break;
                case 3:
                    xorKey = 26;
                    break;
                default:
                    xorKey = 110;
                    break;
            }
            base[index] = (char) (base[index] ^ xorKey);
        }
        return new String(base).intern();
    }
}
