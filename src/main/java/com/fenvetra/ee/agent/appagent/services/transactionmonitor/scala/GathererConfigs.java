package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityProducerConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ActivityProducerInProcessCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class GathererConfigs {

    private final static String[] decodedStrings = {xorDecode(""), xorDecode(""), xorDecode(""), xorDecode("")};

    /**
     * Adds a new data gatherer configuration targeted at a positioned gatherer.
     *
     * @param iSession instrumentation session
     * @param aClassMatch name of the class to match
     * @param aMethMatch name of the method to match in the class
     * @param interceptorClass interceptor class to bind
     */
    public static void addPositionedGatherer(InstrumentationSession iSession, String aClassMatch, String aMethMatch,
    		Class<? extends ActivityProducerInProcessCorrelationInterceptor> interceptorClass)
    {
    	MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
    	config.setGathererType(decodedStrings[3]);
    	config.setPosition(0);
    	config.setObjectDataTransformer(new ObjectDataTransformer(decodedStrings[2], new String[] {decodedStrings[1]}));

    	registerGathererConfig(iSession, aClassMatch, aMethMatch, interceptorClass, config);
    }


    /**
     * Adds a new data gatherer configuration.
     *
     * @param iSession instrumentation session
     * @param aClassMatch name of the class to match
     * @param aMethMatch name of the method to match in the class
     * @param interceptorClass interceptor class to bind
     */
    public static void addGatherer(InstrumentationSession iSession, String aClassMatch, String aMethMatch,
    		Class<? extends ActivityProducerConsumerInterceptor> interceptorClass)
    {
    	MethodInvocationDataGathererConfig config = new MethodInvocationDataGathererConfig();
    	config.setGathererType(decodedStrings[0]);
    	config.setObjectDataTransformer(new ObjectDataTransformer(decodedStrings[2], new String[] {decodedStrings[1]}));

    	registerGathererConfig(iSession, aClassMatch, aMethMatch, interceptorClass, config);
    }


    private static void registerGathererConfig(InstrumentationSession iSession, String aClassMatch, String aMethMatch,
    		Class<? extends AMethodInterceptor> interceptorClass, MethodInvocationDataGathererConfig config)
    {
    	StringMatch methodMatch = new StringMatch(StringMatchType.EQUALS, aMethMatch);

    	MethodMatcher2 matcher = new MethodMatcher2(aClassMatch, methodMatch);

    	// Bind matched class/method to specified interceptor
    	InterceptorBinding interceptorBinding = new InterceptorBinding((ClassMatcher2) matcher, (Class) interceptorClass);

    	// Instantiate and populate TransactionDefinition with MethodInvocationDataGathererConfig
    	TransactionDefinition tDef = new TransactionDefinition();

    	// Set propagation false
    	tDef.setTargetName(null);
    	tDef.setPropagate(false);

    	// Set MethodInvocationDataGathererConfig
    	tDef.setDataGathererConfig(config);

    	// Set TransactionDefinition in interceptor binding
    	interceptorBinding.setDefinition(tDef);

    	//Apply interceptor binding to session... finish instrumentation
    	iSession.addBinding(interceptorBinding);
    }

    // Strings are stored XOR-encoded with a five-value rolling key
    private static String xorDecode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
