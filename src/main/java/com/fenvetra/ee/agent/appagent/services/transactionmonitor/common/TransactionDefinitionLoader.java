/*
 * Turns transaction rule elements from a configuration change into three rule sets: HttpRule,
 * JmsDestinationMatcher and StringMatchRule. Each set is published into a static holder. The
 * static find methods scan those holders and return the first rule that matches an HTTP exit call,
 * a JMS destination or a JDBC URL. load builds fresh sets and swaps them in only after every rule
 * element has been parsed. onConfigChanged reloads the rules and then asks the instrumentation
 * context to apply the changes. Because the holders are static, the most recent load affects every
 * caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import org.w3c.dom.Element;
import com.fenvetra.matchrule.StringMatchFactory;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.ExitCallInfo2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.StringMatchRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsDestinationMatcher;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.XmlUtil;
import com.fenvetra.ee.util.javaspecific.DefaultProviderHolder;
import com.fenvetra.ee.util.spi.ObjectHolder;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transaction rules management.
 */
public class TransactionDefinitionLoader implements ConfigListener {
    private static final Logger logger = Logger.getLogger(ToXorDecode(TO_XOR("")));

    private static final String[] strings = {ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),
            ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),
            ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR("")),ToXorDecode(TO_XOR(""))};

    /**
     * Each holder is replaced as a whole by load; readers see either the old set or the new one.
     */
    static ObjectHolder<Set<HttpRule>> httpRules = (ObjectHolder) new DefaultProviderHolder();
    static ObjectHolder<Set<JmsDestinationMatcher>> jmsDestinationMatchers = (ObjectHolder) new DefaultProviderHolder();
    static ObjectHolder<Set<StringMatchRule>> jdbcRules = (ObjectHolder) new DefaultProviderHolder();

    /**
     * Creates the loader and loads the rules from the given configuration.
     * @param iConfigChange change
     */
    public TransactionDefinitionLoader(ConfigChange iConfigChange) {
        // The rules are loaded as soon as the loader is constructed, so the find methods work
        // before any change event arrives.
        load(iConfigChange);
    }

    /**
     * Load rules.
     */
    private void load(ConfigChange iConfigChange) {
        // Fresh sets are built on each load so that a partial parse is never published.
        final Set<HttpRule> httpRs = new HashSet<HttpRule>();
        final Set<JmsDestinationMatcher> jmsMatchers = new HashSet<JmsDestinationMatcher>();
        final Set<StringMatchRule> jdbcRs = new HashSet<StringMatchRule>();

        // A null change or a missing config element returns early and keeps the previously
        // published rules.
        if (iConfigChange == null) return;

        try {
            final Element iConfigEl = XmlUtil.b((Element)iConfigChange.getElement(),strings[0]);
            if (iConfigEl == null) return;

            for (Element transactionRuleEl : (List<Element>) (List) XmlUtil.a(iConfigEl,strings[7])) {
                Map<String, String> props = XmlUtil.a(transactionRuleEl);
                String classMethodName = props.get(strings[2]);
                // A rule element without this property throws on trim. That exception lands in the
                // catch block, so the whole load publishes nothing.
                classMethodName = classMethodName.trim();
                String type = props.get(strings[8]);
                type = type.trim();
                // The enabled property is optional; StringUtils.e receives it with an empty
                // fallback before the trim.
                String enabled = StringUtils.e(props.get(strings[3]), "");
                enabled = enabled.trim();

                // The type tests are separate ifs rather than an else chain, so each branch is
                // checked for every rule element.
                if (StringUtils.a(strings[9], type)) {
                    if (!StringUtils.c(classMethodName)) {
                        HttpRule httpRule = new HttpRule(classMethodName);
                        applyHttpMatchRule(transactionRuleEl, httpRule);
                        // setEnabled is called only when the value equals strings[4]; in every
                        // other case the rule keeps whatever enabled state it was constructed
                        // with.
                        if (enabled.equals(strings[4])) {
                            httpRule.setEnabled(true);
                        }
                        httpRs.add(httpRule);
                    }
                }
                if (StringUtils.a(strings[6], type)) {
                    if (!StringUtils.c(classMethodName)) {
                        JmsDestinationMatcher matcher = new JmsDestinationMatcher(classMethodName);
                        applyJmsMatchRule(transactionRuleEl, matcher);
                        jmsMatchers.add(matcher);
                    }
                }
                if (StringUtils.a(strings[1], type)) {
                    if (!StringUtils.c(classMethodName)) {
                        StringMatchRule stringMatchRule = new StringMatchRule(classMethodName);
                        applyJdbcMatchRule(transactionRuleEl, stringMatchRule);
                        jdbcRs.add(stringMatchRule);
                    }
                }
            }
            // The three holders are swapped one after another. Readers between these calls can see
            // new HTTP rules alongside old JMS or JDBC ones.
            httpRules.a(httpRs);
            jmsDestinationMatchers.a(jmsMatchers);
            jdbcRules.a(jdbcRs);
            logLoaded();
        }
        catch (Exception e) {
            // Parse failures are logged and the holders keep their previous sets. An exception
            // from logLoaded, however, comes after the swap.
            logger.error(strings[5], e);
        }
    }

    private void logLoaded() {
        // Each set is logged only when it is non-empty.
        if (httpRules.a().size() > 0) {
            logger.info(strings[17] + httpRules);
        }
        if (jmsDestinationMatchers.a().size() > 0) {
            logger.info(strings[18] + jmsDestinationMatchers);
        }
        if (jdbcRules.a().size() > 0) {
            logger.info(strings[16] + jdbcRules);
        }
    }

    private void applyJdbcMatchRule(Element parent, StringMatchRule matchRule) {
        // Each child element sharing the strings[15] tag is examined. A later child with the same
        // name calls the setter again, so the last match wins.
        for (Element rule : (List<Element>) (List) XmlUtil.a(parent, strings[15])) {
            Map<String, String> props = XmlUtil.a(rule);
            String classMethodName = props.get(strings[2]);
            // A child without a name is logged and skipped, while its siblings are still
            // processed.
            if (classMethodName == null) {
                logger.info(strings[13]);
                continue;
            }
            classMethodName = classMethodName.trim();
            StringMatch match = StringMatchFactory.fromElement(rule);
            if (StringUtils.a(strings[10], classMethodName)) {
                matchRule.setStringMatch(match);
            }
        }
    }

    private void applyHttpMatchRule(Element parent, HttpRule httpRule) {
        // The else-if chain means each child sets at most one of the four matches. Repeats of the
        // same name overwrite one another, so the last one in document order is kept.
        for (Element rule : (List<Element>) (List) XmlUtil.a(parent, strings[15])) {
            Map<String, String> props = XmlUtil.a(rule);
            String classMethodName = props.get(strings[2]);
            if (classMethodName == null) {
                logger.info(strings[13]);
                continue;
            }
            classMethodName = classMethodName.trim();
            StringMatch match = StringMatchFactory.fromElement(rule);

            if (StringUtils.a(strings[14], classMethodName)) {
                httpRule.setFirstMatch(match);
            } else if (StringUtils.a(strings[11], classMethodName)) {
                httpRule.setSecondMatch(match);
            } else if (StringUtils.a(strings[12], classMethodName)) {
                httpRule.setFourthMatch(match);
            } else if (StringUtils.a(strings[10], classMethodName)) {
                httpRule.setThirdMatch(match);
            }
        }
    }

    private void applyJmsMatchRule(Element parent, JmsDestinationMatcher matcher) {
        for (Element rule : (List<Element>) (List) XmlUtil.a(parent, strings[15])) {
            Map<String, String> props = XmlUtil.a(rule);
            String classMethodName = props.get(strings[2]);
            if (classMethodName == null) {
                logger.info(strings[13]);
                continue;
            }
            classMethodName = classMethodName.trim();
            StringMatch match = StringMatchFactory.fromElement(rule);

            // Only children whose name equals strings[19] are used; any other child is ignored.
            if (StringUtils.a(strings[19], classMethodName)) {
                matcher.setMatchType(match);
            }
        }
    }

    /**
     * Returns the first HttpRule whose matches accepts the call, or null when none does or the
     * holder yields null. The set is a HashSet, so when several rules match, which one is returned
     * is not defined.
     */
    public static HttpRule findHttpRule(ExitCallInfo2 callInfo) {
        if (httpRules.a() != null) {
            for (HttpRule httpRule : httpRules.a()) {
                if (httpRule.matches(callInfo)) {
                    return httpRule;
                }
            }
        }

        return null;
    }

    /**
     * Same scan as findHttpRule, applied to the JMS matchers and a destination string.
     */
    public static JmsDestinationMatcher findJmsMatcher(String destination) {
        if (jmsDestinationMatchers.a() != null) {
            for (JmsDestinationMatcher matcher : jmsDestinationMatchers.a()) {
                if (matcher.matches(destination)) {
                    return matcher;
                }
            }
        }

        return null;
    }

    /**
     * Same scan as findHttpRule, applied to the JDBC rules and a URL.
     */
    public static StringMatchRule findJdbcMatcher(String url) {
        if (jdbcRules.a() != null) {
            for (StringMatchRule matchRule : jdbcRules.a()) {
                if (matchRule.matches(url)) {
                    return matchRule;
                }
            }
        }

        return null;
    }

    /**
     * Listener: reloads the rules from the changed configuration.
     */
    public void onConfigChanged(ConfigChange iConfigChange) {
        load(iConfigChange);
        // Runs after load even when load returned early or failed, so the instrumentation context
        // receives the call in every case.
        TransactionMonitorService4.getInstance().getInstrumentationContext().applyChanges();
    }

    /**
     * A one-character array has that character XORed with 41; any other length is returned
     * unchanged.
     */
    private static char[] TO_XOR(String s) {
        char[] ca = s.toCharArray();
        if(ca.length == 1)ca[0]=((char)(((int)ca[0])^41));
        return ca;
    }

    /**
     * XORs each character with one of five keys chosen by index modulo five, then returns the
     * interned string.
     */
    private static String ToXorDecode(char[] ca) {
        for (int i = 0,len = ca.length; i < len; i++) {
            ca[i] = ((char)(ca[i]^(char)(((i%5)==0)?87:(((i%5)==1)?114:(((i%5)==2)?35:(((i%5)==3)?98:41))))));
        }return new String(ca).intern();
    }
}
