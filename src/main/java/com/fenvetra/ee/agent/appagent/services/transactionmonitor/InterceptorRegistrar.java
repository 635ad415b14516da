/*
 * Registers two bytecode interceptors with an instrumentation engine. The constructor binds both
 * interceptor classes by name in InterceptorClassRegistryBoot. registerAll then adds to the
 * engine's rule registry a receive binding for XmlXPathInterceptor, matched by class and method
 * signature, followed by a loop binding for XPathServletInterceptor, matched by class and exact
 * method name. The target names are static constants built by decodeString when the class
 * initializes, before any instance runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class InterceptorRegistrar
{
    public static final String receiveClassName = decodeString("".toCharArray());
    public static final String receiveMethodName = decodeString("".toCharArray());
    public static final String sendClassName = decodeString("".toCharArray());
    public static final String loopClassName = decodeString("".toCharArray());
    public static final String sendSignature = decodeString("".toCharArray());
    public static final String loopMethodName = decodeString("".toCharArray());
    public static final String sendMethodName = decodeString("".toCharArray());

	private InstrumentationContext bciEngine;

	/**
	 * Binding happens here, so both interceptor classes are already in the class registry by the
	 * time registerAll adds bindings that name them.
	 */
	public InterceptorRegistrar(InstrumentationContext bciEngine)
	{
		this.bciEngine = bciEngine;
		InterceptorClassRegistryBoot.bindClass(XmlXPathInterceptor.class.getName(), XmlXPathInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(XPathServletInterceptor.class.getName(), XPathServletInterceptor.class);
	}

	/**
	 * Each call adds another set of matchers and bindings to the rule registry; nothing here
	 * checks for an earlier registration, so this is meant to run once per engine.
	 */
	public void registerAll()
	{
		registerReceiveInterceptor();
        registerLoopInterceptor();
	}

	private void registerReceiveInterceptor()
	{
		// The rule pairs the receive class name with the method signature built by
		// buildReceiveConfig.
		ClassMatchRule target = new ClassMatchRule(receiveClassName, buildReceiveConfig());
		InterceptorBinding binding = new InterceptorBinding(target, XmlXPathInterceptor.class);
		// Two exact-match class matchers go into the registry before the binding itself is added.
		bciEngine.getRuleRegistry().addClassMatcher(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, receiveClassName)));
		bciEngine.getRuleRegistry().addClassMatcher(new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, receiveMethodName)));
		bciEngine.getRuleRegistry().addBinding(binding);
	}

	private MethodSignature buildReceiveConfig()
	{
		// The signature is identified by the send class and method names plus the sendSignature
		// descriptor set on the next line.
		MethodSignature signature = new MethodSignature(sendClassName, sendMethodName);
		signature.setSignature(sendSignature);
		return signature;
	}

    private void registerLoopInterceptor()
    {
        // Unlike the receive rule, this matches on the class name and an exact method name only,
        // with no signature descriptor.
        MethodMatcher2 methodMatcher = new MethodMatcher2(loopClassName, new StringMatch(StringMatchType.EQUALS, loopMethodName));
        InterceptorBinding binding = new InterceptorBinding(methodMatcher, XPathServletInterceptor.class);
        bciEngine.getRuleRegistry().addBinding(binding);
    }


    /**
     * Rewrites the given array in place, XOR-ing each char with one of five keys picked by its
     * index modulo 5, and returns the interned result.
     */
    private static String decodeString(char[] chars) {
        int charsLen = chars.length;
        char[] decoded = chars;
        for (int i = 0; i < charsLen; i++) {
            switch (i % 5) {
                case 0:
                    decoded[i] = (char) (((int) decoded[i]) ^ 51);
                    break;
                case 1:
                    decoded[i] = (char) (((int) decoded[i]) ^ 63);
                    break;
                case 2:
                    decoded[i] = (char) (((int) decoded[i]) ^ 25);
                    break;
                case 3:
                    decoded[i] = (char) (((int) decoded[i]) ^ 96);
                    break;
                default:
                    decoded[i] = (char) (((int) decoded[i]) ^ 23);
                    break;
            }
        }
        return new String(decoded).intern();
    }
}
