/*
 * Refines the name of a servlet or ASP.NET transaction by appending a value read reflectively from
 * a method argument on entry or from the return value on exit, as the rule's
 * MethodTransactionSplitConfig directs. Before naming, matchEntryPointName checks every
 * XmlRuleCondition bound to the matched interceptor through isExcludedByRules. That method parses
 * argument rules from the condition's XML once per thread into ReflectiveFieldMatcher sets kept in
 * SEEN_RULES. getRecursiveValue turns the chosen object into text, and extractMethodName reads the
 * expected argument out of the configured method name. A null return leaves the name unchanged,
 * including when any step throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.XmlRuleCondition;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MethodSplitInterceptor extends AbstractTransactionInterceptor {

	private static final String NAME;
	private static final String DESCRIPTION;
	private static final int INTERCEPTOR_ID;
	
	private final static Logger LOGGER;
    /**
     * Per-thread cache from a rule condition to its parsed matchers. A condition is parsed at most
     * once per thread and the result is kept for the thread's life, so later edits to its XML
     * element are not seen by that thread.
     */
    private static final ThreadLocal<Map<XmlRuleCondition, Set<ReflectiveFieldMatcher>>> SEEN_RULES = new ThreadLocal<Map<XmlRuleCondition, Set<ReflectiveFieldMatcher>>>();
    
    private static final String[] NO_STRINGS = new String[]{};
    
    /**
     * Log message pieces plus, at indices 7, 8, 14 and 11, the tag and attribute names read by
     * isExcludedByRules.
     */
    private static final String[] strings;

    static
    {
        String[] decoded = new String[23];
        NAME = decode(toChars(""));
        DESCRIPTION = decode(toChars(""));
        decoded[0] = decode(toChars(""));
        decoded[1] = decode(toChars(""));
        decoded[2] = decode(toChars(""));
        decoded[3] = decode(toChars(""));
        decoded[4] = decode(toChars(""));
        decoded[5] = decode(toChars(""));
        decoded[6] = decode(toChars(""));
        decoded[7] = decode(toChars(""));
        decoded[8] = decode(toChars(""));
        decoded[9] = decode(toChars(""));
        decoded[10] = decode(toChars(""));
        decoded[11] = decode(toChars(""));
        decoded[12] = decode(toChars(""));
        decoded[13] = decode(toChars(""));
        decoded[14] = decode(toChars(""));
        decoded[15] = decode(toChars(""));
        decoded[16] = decode(toChars(""));
        decoded[17] = decode(toChars(""));
        decoded[18] = decode(toChars(""));
        decoded[19] = decode(toChars(""));
        decoded[20] = decode(toChars(""));
        decoded[21] = decode(toChars(""));
        decoded[22] = decode(toChars(""));
        strings = decoded;
        // The id is the position of GenericTransactionMethodSplitter in the registry's enum, so
        // reordering those constants changes what getInterceptorId reports.
        INTERCEPTOR_ID = FastInterceptorClassRegistry.Id.GenericTransactionMethodSplitter.ordinal();
        LOGGER = Logger.getLogger(decode(toChars("")));
    }


    /**
     * Parameter capture is needed because both the exclusion rules and the entry-side split read
     * paramValues.
     */
    @Override
    protected boolean isParamCaptureEnabled()
    {
        return true;
    }

    public int getInterceptorId()
    {
        return INTERCEPTOR_ID;
    }

    /**
     * Both begin and end are intercepted because the split value comes from an argument on entry
     * and from the return value on exit.
     */
    @Override
    protected boolean isBeginEnabled()
    {
        return true;
    }

    @Override
    protected boolean isEndEnabled()
    {
        return true;
    }

    /**
     * Returns initialActivityName with the split value appended, or null when this call should not
     * rename the transaction: wrong entry point type, no split config, a method-name mismatch, an
     * exclusion, a missing value, or an unchanged name.
     */
    @Override
    protected String matchEntryPointName( Object invokedObject, String className, String methodName, Object[] paramValues,
                                          Object returnValue, int transactionConfigurationMatchResult,
                                          TransactionEntryPointType entryPointType, IMatchPointRule matchRule,
                                          String initialActivityName, boolean isEntry, TransactionContext3 context)
    {
        try {
            if ((entryPointType != TransactionEntryPointType.SERVLET) && (entryPointType != TransactionEntryPointType.ASP_DOTNET)) {
                return null;
            } else {
                // Both accepted entry point types are read as a ServletMatchRule; a rule of
                // another class throws here and ends in the catch below.
                MethodTransactionSplitConfig splitConfig = ((ServletMatchRule)matchRule).getMethodSplitConfig();
                if (splitConfig == null) { 
                    return null;
                }
                else if (!(splitConfig.getMethodName().startsWith(methodName))) {
                    return null;
                }
                else {
                    InterceptorBinding[] rules =
                        TransactionMonitor.getInstance().getInstrumentationContext().getBciEngineConfig().getInterceptor(transactionConfigurationMatchResult).getBindings();

                    // One bound XmlRuleCondition that excludes the call is enough to cancel the
                    // split; bindings with other option types are ignored.
                    for (InterceptorBinding rule : rules)
                    {
                        Object v = rule.getOptions();
                        if (v instanceof XmlRuleCondition) {
                            if (isExcludedByRules((XmlRuleCondition)v, paramValues))
                                return null;
                        }
                    }

                    StringBuilder activityNameBuffer = new StringBuilder();

                    activityNameBuffer.append(initialActivityName);

                    boolean useReturnType = splitConfig.isReturnType();
                    // On entry only the argument form applies; with isReturnType set nothing is
                    // appended here, and the unchanged name later yields null.
                    if (isEntry) {
                        if (!(useReturnType)) {
                            int argumentIndex = splitConfig.getArgumentIndex();
                            // The argument count must equal the configured length exactly, so a
                            // config for three arguments never splits a two-argument overload.
                            if (splitConfig.getArgumentLength() != paramValues.length)
                                return null;

                            if (paramValues.length < argumentIndex) {
                                return null;
                            }

                            Object parameterObj = paramValues[argumentIndex];
                            if (parameterObj == null) {
                                return null;
                            }

                            String interestingValue = getRecursiveValue(parameterObj, splitConfig.getRecursiveGetter());

                            // The value is appended with no separator, so /checkout with value EU
                            // becomes /checkoutEU.
                            activityNameBuffer.append(interestingValue);
                        }
                    }
                    else {
                        // On exit only the return-value form applies. When the method takes a
                        // single String argument, that argument must equal the value extracted
                        // from the configured method name, or the split is skipped.
                        if (useReturnType) {
                            if ((paramValues.length == 1) && (paramValues[0] instanceof String)) {
                                String originalMatchString = (String)paramValues[0];
                                String candMatchString = extractMethodName(splitConfig.getMethodName());
                                if (candMatchString == null) {
                                    LOGGER.debug(strings[19] + splitConfig.getMethodName());
                                    return null;
                                }
                                if (!(candMatchString.equals(originalMatchString))) {
                                    LOGGER.debug(strings[16] + candMatchString + strings[22] + originalMatchString);

                                    return null;
                                }if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(strings[18] + candMatchString + strings[21] + originalMatchString);
                                }
                            }
                            // A null return value appends nothing, leaving the name unchanged and
                            // the result null.
                            if (returnValue != null) {
                                String interestingValue = getRecursiveValue(returnValue, splitConfig.getRecursiveGetter());

                                activityNameBuffer.append(interestingValue);
                            }
                        }
                    }

                    // Only a changed name is returned, so an empty split value also ends as null.
                    if (!(initialActivityName.equals(activityNameBuffer.toString()))) {
                        LOGGER.debug(strings[15] + initialActivityName + strings[20] + activityNameBuffer.toString());

                        return activityNameBuffer.toString();
                    }
                    return null;
                }
            }
        } catch (Exception e) {
            // Any failure here, such as a reflection error, a failed cast, an index out of range
            // or an unparsable arg index, is logged with the call's details and yields null
            // instead of reaching the intercepted method.
            LOGGER.error(strings[17] + MethodExecutionEnvironment.toString(invokedObject, className, methodName,
                    paramValues, null, returnValue), e);
            return null;
        }
    }
    
    /**
     * Returns true (exclude) unless at least one parsed matcher matches the arguments, so a
     * condition that yields no matchers excludes every call.
     */
    private boolean isExcludedByRules(XmlRuleCondition condition, Object[] paramValues)
    {
        String argRuleName = strings[7];
        String argIndexAttrName = strings[7+1];
        String valueAttrName = strings[14];
        String matchTypeAttrName = strings[2+9];

        Map seenRuleSet = (Map)SEEN_RULES.get();
        if (seenRuleSet == null)
        {
            seenRuleSet = new HashMap();
            SEEN_RULES.set(seenRuleSet);
        }
        Set rules = (Set)seenRuleSet.get(condition);
        // First sight of this condition on this thread. The set is stored before parsing, so if
        // the arguments are empty or parsing throws, that empty or partial set is what the thread
        // keeps using.
        if (rules == null)
        {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(strings[13] + condition + strings[3] +
                    Thread.currentThread().getName() + strings[5]);
            }

            rules = new HashSet();
            seenRuleSet.put(condition, rules);

            if ((paramValues != null) && (paramValues.length > 0)) {
                Element e = condition.getElement();

                // Threads parsing the same element lock on it, so the DOM tree is walked by one
                // thread at a time.
                if (e != null)
                    synchronized (e) {
                        NodeList list = e.getElementsByTagName(argRuleName);
                        if (list != null) {
                            int len = list.getLength();

                            for (int i = 0; i < len; i++) {
                                Node n = list.item(i);
                                NamedNodeMap att = n.getAttributes();

                                if (att != null) {
                                    Node argIndexObj = att.getNamedItem(argIndexAttrName);
                                    if (argIndexObj != null) {
                                        Node valueObj = att.getNamedItem(valueAttrName);
                                        if (valueObj != null) {
                                            Node matchTypeObj = att.getNamedItem(matchTypeAttrName);
                                            if (matchTypeObj != null) {
                                                // An element becomes a matcher only when it has all
                                                // three attributes and its arg index is below the
                                                // argument count; for example, index 2 with two
                                                // arguments is skipped. A non-numeric index throws
                                                // NumberFormatException out of this method.
                                                int argIndex = Integer.parseInt(argIndexObj.getNodeValue());

                                                if (argIndex < paramValues.length)
                                                {
                                                    ReflectiveFieldMatcher r = new ReflectiveFieldMatcher(
                                                        argIndex, valueObj
                                                        .getNodeValue(), matchTypeObj
                                                        .getNodeValue());
                                                    rules.add(r);
                                                    if (LOGGER.isDebugEnabled()) {
                                                        LOGGER.debug(strings[12] + r);
                                                    }
                                                }
                                            } else {
                                                LOGGER.debug(strings[6]);
                                            }
                                        } else {
                                            LOGGER.debug(strings[4]);
                                        }
                                    } else {
                                        LOGGER.debug(strings[2]);
                                    } 
                                }
                                else {
                                    LOGGER.error(strings[9]);
                                }
                            }
                        }
                    }
                else {
                    LOGGER.debug(strings[10]);
                }
            }
        }

        // One matching ReflectiveFieldMatcher is enough to keep the call.
        for (ReflectiveFieldMatcher r : (Set<ReflectiveFieldMatcher>) rules)
        {
            if (r.matches(paramValues))
                return false;
        }
        return true;
    }

    /**
     * Takes the text between the first '(' and the first ')' and drops its first and last
     * character, so run(xyz) gives xyz and then y. Returns null when '(' is missing or first, or
     * when ')' is missing or before index 2.
     */
    private String extractMethodName(String value)
    {
        String methodName = null;
        int leftParenLoc = value.indexOf('(');
        int rightParenLoc = value.indexOf(')');
        if ((leftParenLoc < 1) || (rightParenLoc < 2)) {
            return null;
        }
        methodName = value.substring(value.indexOf('(') + 1, value.indexOf(')'));
        if ((!(methodName.startsWith(""))) || (!(methodName.endsWith("")))) {
            return null;
        }
        methodName = methodName.substring(1, methodName.length() - 1);

        return methodName;
    }

    /**
     * With no getters, the object's own toString is used. Otherwise each getter name is read from
     * the same object o, not from the previous getter's result, and the non-null values are joined
     * in order; getters a and b returning X and null give X.
     */
    private String getRecursiveValue(Object o, String[] recursiveGetters)
        throws ReflectionException    {
        if (recursiveGetters == null) {
            return "" + o.toString();
        }
        StringBuffer sb = new StringBuffer();
        for (String s : recursiveGetters)
        {
            Object val = ReflectionUtil.getValue(o, s);
            if (val != null) {
                sb.append("").append(val.toString());
            }
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(strings[1] + s + strings[0] + sb.toString());
        }
        return sb.toString();
    }

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    /**
     * Lets other classes in this package log under this interceptor's logger.
     */
    static Logger getLogger() {
        return LOGGER;
    }

    // Turns an encoded literal into its characters, pre-masking single-character literals.
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6a;
        }
        return chars;
    }

    // Decodes the characters with a five-byte repeating XOR key.
    private static String decode(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
