/*
 * Registers bytecode interceptors for RabbitMQ publish and consume calls and keeps the naming
 * rules those interceptors share. initRabbitMqHolders fills two static holders with a queue naming
 * rule and an exchange naming rule built from the agent context, and getPublisher and getConsumer
 * read them back. registerInterceptors runs one instrumentation session per direction: each
 * session is created lazily, begun, given enabled interceptor bindings matched on method signature
 * and class, then committed. A BciEngineException in one direction is logged and does not stop the
 * other. Match-point and endpoint configuration are held in volatile static fields set from
 * outside.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNamePath;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteriaFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.RuleWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMQExchangeNamingRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMQQueueNamingRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqConsumeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqPublishInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.javaspecific.DefaultProviderHolder;
import com.fenvetra.ee.util.spi.ObjectHolder;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RabbitMqMonitorBootstrap
{
    private static final Logger logger;
    /**
     * Both holders are constructed with null in the static block and are filled by
     * initRabbitMqHolders.
     */
    private static final ObjectHolder<RabbitMQQueueNamingRule> publisherHolder;
    private static final ObjectHolder<RabbitMQExchangeNamingRule> consumerHolder;
    /**
     * Created on the first registration and reused afterwards, so repeated registerInterceptors
     * calls begin and commit the same session objects.
     */
    private static InstrumentationSession publishSession;
    private static InstrumentationSession consumeSession;
    /**
     * volatile so a configuration set by one thread is visible to other threads without locking.
     */
    private static volatile TransactionMatchPointConfig matchPointConfig;
    private static volatile ServiceEndpointRules endpointConfig;
    
    public static void setMatchPointConfig(TransactionMatchPointConfig config)
    {
        RabbitMqMonitorBootstrap.matchPointConfig=config;
    }
    
    public static void setEndpointConfig(ServiceEndpointRules config)
    {
        RabbitMqMonitorBootstrap.endpointConfig=config;
    }
    
    /**
     * Each holder is filled only while it returns null, so later calls keep the rules built by the
     * first successful call.
     */
    public static void initRabbitMqHolders(JmsTransactionMonitor monitor, AgentContext context)
    {
        if(publisherHolder.get()==null)
        {
            RabbitMQQueueNamingRule queueRule=new RabbitMQQueueNamingRule(context);
            publisherHolder.set(queueRule);
        }
        if(consumerHolder.get()==null)
        {
            RabbitMQExchangeNamingRule exchangeRule=new RabbitMQExchangeNamingRule(context);
            consumerHolder.set(exchangeRule);
        }
    }
    
    public static RabbitMQQueueNamingRule getPublisher()
    {
        return publisherHolder.get();
    }
    
    public static RabbitMQExchangeNamingRule getConsumer()
    {
        return consumerHolder.get();
    }
    
    /**
     * Publisher registration runs first; each step catches its own BciEngineException, so a
     * failure while registering publish still lets consume registration run.
     */
    public static void registerInterceptors(InstrumentationContext context)
    {
        registerPublisherInterceptor(context);
        registerConsumerInterceptor(context);
    }
    
    private static void registerPublisherInterceptor(InstrumentationContext context)
    {
        try
        {
            if(null==publishSession)
                publishSession=new InstrumentationSession(logger,context);
            // begin opens the session before the interceptor class is bound and the binding added;
            // commit at the end applies the session's changes.
            publishSession.begin();
            // Registers the interceptor class under its fully qualified name before any binding
            // refers to it.
            InterceptorClassRegistryBoot.bindClass(RabbitMqPublishInterceptor.class.getName(),RabbitMqPublishInterceptor.class);
            // Publish matching targets one method with a four-parameter signature; the class rule
            // is then narrowed with a class-name path filter.
            ClassMatcher publishMatchRule=MatchCriteriaFactory.forMethod(new MethodSignature(strings[4],strings[7],new String[]
            {strings[2],strings[3],strings[0],strings[1],}));
            ClassMatchRule publishClassMatcher=new ClassMatchRule(strings[5],publishMatchRule);
            publishClassMatcher.addFilter(new RuleWrapper(new ClassNamePath(strings[8])));
            InterceptorBinding bind=new InterceptorBinding(publishClassMatcher,RabbitMqPublishInterceptor.class);
            // The binding is enabled before it joins the session, so it is active once the session
            // commits.
            bind.enable();
            publishSession.add(bind);
            publishSession.commit();
        }
        catch(BciEngineException exception)
        {
            // Any failure from begin through commit ends publish registration at that step and is
            // logged with the class's simple name plus a message suffix.
            exception.log(logger,RabbitMqMonitorBootstrap.class.getSimpleName()+strings[6]);
        }
    }
    
    private static void registerConsumerInterceptor(InstrumentationContext context)
    {
        try
        {
            if(null==consumeSession)
                consumeSession=new InstrumentationSession(logger,context);
            consumeSession.begin();
            InterceptorClassRegistryBoot.bindClass(RabbitMqConsumeInterceptor.class.getName(),RabbitMqConsumeInterceptor.class);
            // Two consume signatures are registered for the same method name, one with a single
            // parameter and one adding a second parameter, and both bindings are committed
            // together.
            ClassMatcher consumeMatchRule=MatchCriteriaFactory.forMethod(new MethodSignature(strings[11],strings[7],new String[]
            {strings[10],}));
            registerConsumeMatch(consumeMatchRule);
            consumeMatchRule=MatchCriteriaFactory.forMethod(new MethodSignature(strings[11],strings[7],new String[]
            {strings[10],strings[12],}));
            registerConsumeMatch(consumeMatchRule);
            consumeSession.commit();
        }
        catch(BciEngineException exception)
        {
            exception.log(logger,RabbitMqMonitorBootstrap.class.getSimpleName()+strings[13]);
        }
    }
    
    /**
     * Wraps the matcher in a class filter chain and adds an enabled consume binding to
     * consumeSession; it needs consumeSession to be already created and begun, which
     * registerConsumerInterceptor ensures.
     */
    private static void registerConsumeMatch(ClassMatcher consumeMatchRule)
    {
        ClassFilterChain consumeClassMatcher=new ClassFilterChain(strings[9],consumeMatchRule);
        InterceptorBinding bind=new InterceptorBinding(consumeClassMatcher,RabbitMqConsumeInterceptor.class);
        bind.enable();
        consumeSession.add(bind);
    }
    static
    {
        // The logger name comes from a decoded constant, so it is fixed when the class
        // initializes.
        logger=Logger.getLogger(decodeString(toXorChars("")));
        publisherHolder=new DefaultProviderHolder(null);
        consumerHolder=new DefaultProviderHolder(null);
    }
    
    /**
     * A one-character string is first XORed with 'H', and then decodeString applies its own keys;
     * strings of any other length pass through unchanged, including the empty string.
     */
    private static char[] toXorChars(String string)
    {
        char[] chars=string.toCharArray();
        if(chars.length == 1)
        {
            chars[0]=(char)(chars[0]^'H');
        }
        return chars;
    }
    
    // Reverses the XOR obfuscation applied to the string constants.
    private static String decodeString(char[] chars)
    {
        // Each char is XORed in place with a key cycling through five values by position mod 5;
        // for example index 6 gives 6 % 5 = 1 and key 120. Interning makes equal results share one
        // String instance.
        int length=chars.length;
        for(int index=0;index<length;++index)
        {
            int key;
            switch(index%5)
            {
                case 0:
                {
                    key=31;
                    break;
                }
                case 1:
                {
                    key=120;
                    break;
                }
                case 2:
                {
                    key=11;
                    break;
                }
                case 3:
                {
                    key=20;
                    break;
                }
                default:
                {
                    key=72;
                    break;
                }
            }
            int value=chars[index];
            chars[index]=(char)(value^key);
        }
        return new String(chars).intern();
    }
    /**
     * Declared after the static block, so it is filled later in class initialization; only the
     * registration methods read it, and they run after initialization completes.
     */
    private static final String[] strings=
    {decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),};
}
