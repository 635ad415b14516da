/*
 * Decides whether an intercepted method call satisfies a POJO match rule and, when it does,
 * assembles the split string for that rule. matches takes the method environment from the
 * transaction context and turns slashes in the rule's class pattern into dots. With an invoked
 * object it tests that object's runtime class by the rule's class-match type, then the method
 * name. With no invoked object it tests only the environment's class name and the method name.
 * buildSplitValue resolves each configured split operation through SplitValueResolver, joins the
 * non-empty results, applies the rule's excludes pattern and prefixes the split point id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntryPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointInspector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.SplitConfig;
import com.fenvetra.ee.util.javaspecific.InitStatus;
import com.fenvetra.ee.util.reflect.ClassNameUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * PojoMatchRuleEvaluator checks invoked methods against POJO match point rules
 * and builds the split value for a matching rule.
 */
public class PojoMatchRuleEvaluator implements EntryPointHandler, MatchPointInspector {

    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(decodeString(toKeyedChars("")));

    public static final String EMPTY = "";
    /**
     * Log message prefixes, each built once at class load by decodeString and picked by index in
     * the debug calls below.
     */
    private static final String[] STRINGS = new String[]{
            /* 0 */ decodeString(toKeyedChars("")),
            /* 1 */ decodeString(toKeyedChars("")),
            /* 2 */ decodeString(toKeyedChars("")),
            /* 3 */ decodeString(toKeyedChars("")),
            /* 4 */ decodeString(toKeyedChars("")),
            /* 5 */ decodeString(toKeyedChars("")),
            /* 6 */ decodeString(toKeyedChars("")),
            /* 7 */ decodeString(toKeyedChars(""))
    };

    /**
     * Checks whether the invoked method matches the given POJO rule.
     */
    public boolean matches(TransactionContext3 tc, IMatchPointRule rule, String className, boolean insideTrans) {
        boolean flag = RuntimeFlags.loopGuard;
        // Both casts assume the caller passes a POJOMatchRule and an ExecutionContext; any other
        // type throws ClassCastException here.
        POJOMatchRule mpr2 = (POJOMatchRule) rule;
        MethodExecutionEnvironment eee = ((ExecutionContext) tc).getEnvironment();

        // A pattern written with slashes, such as "a/b/Foo", becomes "a.b.Foo" so it can be
        // compared with dotted class names.
        StringMatch classMatch = new StringMatch(mpr2.getClassMatch().getMatchType(),
                mpr2.getClassMatch().getMatchPattern().replace('/', '.'));
        // Only a live object lets the superclass, interface and annotation rule types be checked;
        // without one, only the class name string is compared.
        if (eee.getInvokedObject() != null) {
            if (log.isDebugEnabled()) {
                log.debug(STRINGS[3] + mpr2.getClassMatch().getMatchType() + ""
                        + mpr2.getClassMatch().getMatchPattern().replace('/', '.'));
                log.debug(STRINGS[6] + eee.getInvokedObject().getClass() + STRINGS[4] + eee.getMethodName());
            }
            return matchesClassAndMethod(eee.getInvokedObject().getClass(), eee.getClassName(), eee.getMethodName(), mpr2, classMatch);
        } else {
            log.debug(STRINGS[7] + eee.getClassName() + STRINGS[5] + eee.getMethodName() + "");

            // The plain name test is used whatever class-match type the rule declares, because no
            // Class object is available here.
            boolean matched = matchesClassName(eee.getClassName(), eee.getMethodName(), mpr2, classMatch);
            if (flag) {
                RuntimeFlags.toggleState = !RuntimeFlags.toggleState;
            }
            return matched;
        }
    }


    /**
     * @param subjectClass class of the invoked object
     */
    public boolean matchesClassAndMethod(Class subjectClass, String className, String methodName, POJOMatchRule rule, StringMatch match) {
        // The class test runs first; only then are the method patterns scanned in order, returning
        // true at the first one that matches methodName and false when none does or the array is
        // empty.
        boolean flag = RuntimeFlags.loopGuard;
        if (matchesClass(subjectClass, className, rule, match)) {
            StringMatch[] methodMatches = rule.getMethodMatch();
            int length = methodMatches.length;
            int i = 0;
            do {
                if (i >= length) return false;
                if (methodMatches[i].matchString(methodName)) return true;
                i++;
            } while (!flag);
        }
        return false;
    }


    /**
     * @param subjectClass class to inspect
     */
    private boolean matchesClass(Class subjectClass, String className, POJOMatchRule rule, StringMatch match) {
        if (log.isDebugEnabled())
            log.debug(STRINGS[2] + ClassNameUtil.getClassName(subjectClass) + STRINGS[1]
                    + rule.getMatchClassType() + "");
        POJOMatchType matchType = rule.getMatchClassType();
        // The enum ordinal goes through the ordinals table before the switch; case 1 compares
        // names, cases 2 to 4 delegate to ReflectionUtil for superclass, interface and annotation,
        // and any other value gives false.
        switch (PojoMatchTypeSwitch.ordinals[matchType.ordinal()]) {
            case 1:
                // Accepting either the runtime class name or the declared className lets a rule
                // written against the declared class still match when the object is of a subclass.
                return match.matchString(ClassNameUtil.getClassName(subjectClass)) || match.matchString(className);
            case 2:
                return ReflectionUtil.matchesSuperclass(subjectClass, match);
            case 3:
                return ReflectionUtil.matchesInterface(subjectClass, match);
            case 4:
                return ReflectionUtil.matchesAnnotation(subjectClass, match);
            default:
                return false;
        }
    }

    /**
     * Same two-stage check as matchesClassAndMethod, but it works only on the class name string.
     */
    private boolean matchesClassName(String className, String methodName, POJOMatchRule rule, StringMatch match) {
        boolean flag = RuntimeFlags.loopGuard;
        if (match.matchString(className)) {
            StringMatch[] methodMatches = rule.getMethodMatch();
            int length = methodMatches.length;
            int i = 0;
            do {
                if (i >= length) return false;
                if (methodMatches[i].matchString(methodName)) return true;
                i++;
            } while (!flag);
        }
        return false;
    }

    /**
     * Returns null when the rule has no split configs, when every operation yields an empty value,
     * or when the excludes pattern matches; otherwise returns splitPointID followed by the joined
     * values.
     */
    public String buildSplitValue(TransactionContext3 tc, IMatchPointRule rule, String splitPointID, InitStatus registration) {
        boolean flag = RuntimeFlags.loopGuard;
        MethodExecutionEnvironment eee = ((ExecutionContext) tc).getEnvironment();

        POJOMatchRule mpr2 = (POJOMatchRule) rule;
        StringBuilder builder = new StringBuilder();
        SplitConfig[] configs = mpr2.getSplitConfig();
        if (null != configs) {
            for (int i = 0; i < configs.length; i++) {
                SplitConfig config = configs[i];
                // Operation type 0 means no split; resolveValue would return null for it anyway,
                // so it is skipped without a call.
                if (!(config.getSplitOperationType() == 0)) {

                    final String splitValue =
                            SplitValueResolver.resolveSplit(eee,
                                    config.getSplitOperationType(), config.getSplitOperation(), splitPointID);

                    // Null or empty results are dropped, so they add no separator and no text.
                    if (StringUtils.isNotEmpty(splitValue)) {
                        // The separator goes in only once the builder already holds a value, so
                        // none is written before the first one.
                        if (builder.length() > 0) builder.append("");

                        builder.append(splitValue);
                    }
                }
                if (flag) break;
            }
            final String splitValue = builder.toString();
            if (log.isDebugEnabled()) log.debug(STRINGS[0] + splitValue);
            if (!StringUtils.isEmpty(splitValue)) {
                // Excludes are tested against the whole joined value, not each part; a match
                // discards the split entirely and gives null.
                if (mpr2.getExcludes() != null && mpr2.getExcludes().matchString(splitValue)) return null;
                else
                    return new StringBuilder(splitPointID).append("").append(splitValue).toString();
            }
        }
        return null;
    }

    /**
     * For a one-character input, that character is XORed with the key decodeString uses at
     * positions 4, 9 and so on; longer inputs pass through unchanged. The array returned is the
     * one decodeString then modifies in place.
     */
    private static char[] toKeyedChars(String s) {
        char[] cArray = s.toCharArray();
        if (cArray.length == 1) {
            cArray[0] = (char) (cArray[0] ^ 50);
        }
        return cArray;
    }

    /**
     * XORs each character in place with one of five fixed keys chosen by its index modulo 5 (index
     * 7 gives 7 % 5 = 2, so key 95), then interns the result so equal strings share one instance.
     */
    private static String decodeString(char[] cArray) {
        int n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            switch (i % 5) {
                case 0:
                    cArray[i] = (char) (c ^ 117);
                    break;
                case 1:
                    cArray[i] = (char) (c ^ 12);
                    break;
                case 2:
                    cArray[i] = (char) (c ^ 95);
                    break;
                case 3:
                    cArray[i] = (char) (c ^ 38);
                    break;
                default:
                    cArray[i] = (char) (c ^ 50);
            }
        }
        return new String(cArray).intern();
    }
}
