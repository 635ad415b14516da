/*
 * Installs the SOAP interceptors and turns a configuration tree into interceptor bindings on an
 * instrumentation session. registerInterceptors binds the outgoing interceptor as an instance and
 * the incoming one by class, then registerDefinitions looks for a service-calls child of the
 * config root and passes each incoming and outgoing definition element to registerDefinition. That
 * reads a matching-rule element's type, pattern and value attributes plus a data-gatherer element;
 * registerMatch then builds a matcher chosen by match type, pairs it with the interceptor class
 * and a config holder, and adds the binding to the session. Element and attribute names come from
 * the strings array.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import org.w3c.dom.Element;
import com.fenvetra.matchrule.DataGathererConfigParser;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchTypeParser;
import com.fenvetra.ee.util.XmlUtil;

import java.util.List;

public class WebServiceMatchRegistrar implements WebServiceConfigurer {

    /**
     * Both interceptors are bound even when configChange is null, because that check happens only
     * inside registerDefinitions.
     */
    public static void registerInterceptors(ConfigChange configChange, InstrumentationSession session) {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SoapOutgoingInterceptor());
        InterceptorClassRegistryBoot.bindClass(SoapIncomingInterceptor.class.getName(), SoapIncomingInterceptor.class);
        registerDefinitions(configChange, session);
    }

    private static void registerDefinitions(ConfigChange configChange, InstrumentationSession session) {
        // Read once per call; when true, only the first incoming and the first outgoing definition
        // are registered.
        boolean soaprMatchRegModeFlag = AgentFlags.matchRegistrationMode;
        if (configChange == null) {
            return;
        }

        Element root = (Element) configChange.getConfig();
        Element serviceCalls = null;
        // A config without a root element, or a root without the service-calls child, registers no
        // definitions.
        if (root != null) {
            serviceCalls = XmlUtil.getChildElement(root, strings[2]);
        }

        if (serviceCalls != null) {
            // The raw double cast assumes XmlUtil returns only Element nodes here.
            List<Element> incomings = (List<Element>) (List) XmlUtil.getChildElements(serviceCalls, strings[1]);
            for (Element e : incomings) {
                registerDefinition(e, SoapIncomingInterceptor.class, session);
                if (soaprMatchRegModeFlag) {
                    break;
                }
            }
            // Outgoing definitions are processed after all incoming ones, each bound to the
            // outgoing interceptor.
            List<Element> outgoings = (List<Element>) (List) XmlUtil.getChildElements(serviceCalls, strings[0]);
            for (Element e : outgoings) {
                registerDefinition(e, SoapOutgoingInterceptor.class, session);
                if (soaprMatchRegModeFlag) {
                    break;
                }
            }
        }
    }

    private static void registerDefinition(Element param, Class interceptorClass, InstrumentationSession session) {

        // The matching-rule child must be present, since its attributes are read below with no
        // null check.
        Element matchingRuleElement = XmlUtil.getChildElement(param, strings[5]);
        Element dataGathererConfigElement = XmlUtil.getChildElement(param, strings[7]);

        String matchType = matchingRuleElement.getAttribute(strings[3]);
        String matchPattern = matchingRuleElement.getAttribute(strings[6]);
        String matchValue = matchingRuleElement.getAttribute(strings[4]);

        // Parsed once per definition and handed on so that the binding's config holder carries it.
        MethodInvocationDataGathererConfig dataGathererConfig = DataGathererConfigParser.parse(dataGathererConfigElement);
        registerMatch(matchType, matchPattern, matchValue, interceptorClass, dataGathererConfig, session);
    }

    private static void registerMatch(String matchType, String name, String value, Class interceptorClass, MethodInvocationDataGathererConfig dataGathererConfig, InstrumentationSession session) {
        POJOMatchType t = POJOMatchTypeParser.parse(matchType);
        ClassMatcher2 methodMatcher = null;
        // matchTypeIndex is indexed by the parsed enum's ordinal to pick a case number. Every case
        // builds an exact (EQUALS) match on value, keyed by name, and differs only in the matcher
        // class.
        switch (CallContext.matchTypeIndex[t.ordinal()]) {
            case 1:
                methodMatcher = new MethodMatcher2(name, new StringMatch(StringMatchType.EQUALS, value));
                break;
            case 2:
                methodMatcher = new ClassFilterChain(name, new StringMatch(StringMatchType.EQUALS, value));
                break;
            case 3:
                methodMatcher = new ClassRule(name, new StringMatch(StringMatchType.EQUALS, value));
                break;
            case 4:
                methodMatcher = new ClassMatchRule(name, new StringMatch(StringMatchType.EQUALS, value));
                break;
            // For an unmapped type methodMatcher stays null and is passed to the binding as is.
            default:
                break;
        }

        InterceptorBinding binding = new InterceptorBinding(methodMatcher, interceptorClass);
        // The holder attaches this definition's data-gatherer config to the binding.
        binding.setConfigHolder(new WebServiceConfigHolder(dataGathererConfig));
        session.addInterceptorBinding(binding);
    }

    // Decodes an XOR-obfuscated string constant.
    private static String decode(String s) {
        // Each character is XORed with a key picked by its index mod 5, cycling 55, 90, 50, 6, 29;
        // running the routine twice restores the input.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Declared last but still set during class initialization, which completes before any call
     * from another class reaches the methods above that index it.
     */
    private static final String[] strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
}
