package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchIndex;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNamePattern;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCondition;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.PatternClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.PatternNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMatchCondition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityProducerConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityProducerInProcessCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class InterceptorConfigFactory
{
	private final static String []  lookupStrings;
	static {
		String [] interns = new String [ 3 ];
		interns [ 0 ] = encodeString("".toCharArray());
		interns [ 1 ] = encodeString("".toCharArray());
		interns [ 2 ] = encodeString("".toCharArray());
		lookupStrings  = interns;
	}

    static InterceptorBinding createInvocationPoint(String methodName, String className, Class<? extends ActivityProducerInProcessCorrelationInterceptor> entryPoint){

        MethodInvocationDataGathererConfig entryPointConfig = createDefaultConfig();
        InterceptorBinding infCorrelation = createInvocationPoint(new StringMatch(StringMatchType.CONTAINS, methodName),
                new StringMatch(StringMatchType.CONTAINS, className), entryPoint, entryPointConfig);

       return infCorrelation;
    }

    static InterceptorBinding createInvocationPointForType(String methodName, String className, Class<? extends ActivityProducerConsumerInterceptor> entryPoint)
    {
       InterceptorBinding infCorrelation =  createInvocationPointForType(new StringMatch(StringMatchType.CONTAINS, methodName), new StringMatch(StringMatchType.CONTAINS, className), entryPoint, createDefaultConfig());

       return infCorrelation;
    }

    private static MethodInvocationDataGathererConfig createDefaultConfig()
    {
        MethodInvocationDataGathererConfig entryPointConfig =  new MethodInvocationDataGathererConfig();
        entryPointConfig.setGathererType(lookupStrings [ 1 ]);
        entryPointConfig.setObjectDataTransformer(new ObjectDataTransformer(lookupStrings [ 2 ], new String [] {lookupStrings [ 0 ]}));
        return entryPointConfig;
    }

    private static InterceptorBinding createInvocationPoint(StringMatch methodName, StringMatch className, Class<? extends AMethodInterceptor> entryPoint, MethodInvocationDataGathererConfig config)
    {
        InterceptorBinding binding = createInvocationPoint(
                new StringMatchCondition(methodName),
                new NameMatcher(methodName),
                new ByteCodeClassFilter(),
                className,
                entryPoint,
                config);
        return binding;
    }

    private static InterceptorBinding createInvocationPointForType(StringMatch methodName, StringMatch className, Class<? extends AMethodInterceptor> entryPoint, MethodInvocationDataGathererConfig config)
    {
        InterceptorBinding binding = createInvocationPoint(
                new ClassMatchIndex(),
                new PatternNameMatcher(methodName),
                new PatternClassFilter(methodName),
                className,
                entryPoint,
                config);
        return binding;
    }

    private static InterceptorBinding createInvocationPoint(MatchCondition index, NameMatcher nameMatcher, ClassFilter classMatcher, StringMatch className, Class<? extends AMethodInterceptor> entryPoint, MethodInvocationDataGathererConfig config)
    {
        ClassNamePattern classPtrn = new ClassNamePattern(className);
        ClassMatcher2 classMatcher2 = new ClassMatcher2(
                index,
                nameMatcher,
                classMatcher,
                classPtrn);

        InterceptorBinding binding = new InterceptorBinding(
                classMatcher2,
                (Class) entryPoint);
        TransactionDefinition defn = new TransactionDefinition();
        defn.setTargetName(null);
        defn.setExcludeOverrides(false);
        defn.setDataGathererConfig(config);

        binding.setTransactionDefinition(defn);
        return binding;
    }

	private static String encodeString(final char[] chars)
	{
		for (int x = 0, len = chars.length; x < len; ++x)
		{
			final char k;
			switch (x % 5)
			{
			case 0:
				k = '\u002e';
				break;
			case 1:
				k = 'Z';
				break;
			case 2:
				k = '\u0007';
				break;
			case 3:
				k = '\u000e';
				break;
			default:
				k = 'I';
			}
			chars[x] = (char) (chars[x] ^ k);
		}
		return new String(chars).intern();
	}
}
