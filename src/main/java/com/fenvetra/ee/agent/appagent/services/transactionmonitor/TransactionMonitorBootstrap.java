/*
 * Sets up the transaction monitor's bytecode instrumentation. initialize stores the snapshot
 * service and configuration, creates six InstrumentationSession objects over one context, and
 * registers the interceptor classes that the bindings refer to. It must run before instrument,
 * which reads the stored configuration and sessions. instrument adds bindings only when the match
 * point config is enabled, a service endpoint rule is enabled, or the monitor is always enabled.
 * Each bind method follows begin, addBinding, apply on its own session and logs its own
 * BciEngineException, so one failed binding does not stop the others.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRules;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMonitorBootstrap
        extends AbstractTransactionMonitor {

    private static final Logger LOG = Logger.getLogger( decodeString( toCharArray( "" ) ) );
    /**
     * Matcher keys, call-type display names, class and method names, and parameter types, all
     * decoded during class initialization; they are declared above the descriptors, so they are
     * already set when those are built.
     */
    public static final String JDBC_KEY = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String EJB_KEY = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String JMS_KEY = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String SERVLET_KEY = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String POJO_KEY = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String HTTP_KEY = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String JDBC_DISPLAY = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String JMS_DISPLAY = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String EJB_DISPLAY = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String CLASS_NAME = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String JMS_NAME = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String EJB_NAME = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String METHOD_NAME = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String ARG_A = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String ARG_B = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String ARG_C = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String ARG_D = decodeString( toCharArray( "" ) ); //$NON-NLS-1$
    public static final String ARG_E = decodeString( toCharArray( "" ) ); //$NON-NLS-1$

    /**
     * Strings taken by index: 3 and 7 are a method name and a class name for signatures, 8 is a
     * parameter type, and the rest are suffixes for the log message when a binding fails.
     */
    private static final String[] obfuscatedStrings = {
            /* 0*/ decodeString( toCharArray( "" ) ), //$NON-NLS-1$
            /* 1*/ decodeString( toCharArray( "" ) ), //$NON-NLS-1$
            /* 2*/ decodeString( toCharArray( "" ) ), //$NON-NLS-1$
            /* 3*/ decodeString( toCharArray( "" ) ), //$NON-NLS-1$
            /* 4*/ decodeString( toCharArray( "" ) ), //$NON-NLS-1$
            /* 5*/ decodeString( toCharArray( "" ) ), //$NON-NLS-1$
            /* 6*/ decodeString( toCharArray( "" ) ), //$NON-NLS-1$
            /* 7*/ decodeString( toCharArray( "" ) ), //$NON-NLS-1$
            /* 8*/ decodeString( toCharArray( "" ) ) //$NON-NLS-1$
    };

    /**
     * The parameter types are appended in the static block below, not passed to the constructor.
     */
    public static final MethodSignature SERVLET_DESCRIPTOR = new com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature( CLASS_NAME, METHOD_NAME );
    /**
     * All four parameter types are given up front; bindServletInterceptor matches on this
     * descriptor.
     */
    public static final MethodSignature HTTP_DESCRIPTOR =
            new com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature( obfuscatedStrings[7], obfuscatedStrings[3], new String[]{
                    ARG_C,
                    ARG_D,
                    ARG_E,
                    obfuscatedStrings[8]
            } );

    // parameter types of the servlet method signature
    static {
        // The types are appended in this order, so the signature lists ARG_A, ARG_B, ARG_C, ARG_D.
        SERVLET_DESCRIPTOR.addParameterType( ARG_A );
        SERVLET_DESCRIPTOR.addParameterType( ARG_B );
        SERVLET_DESCRIPTOR.addParameterType( ARG_C );
        SERVLET_DESCRIPTOR.addParameterType( ARG_D );
    }

    /**
     * Used only by registerNamingRules, to register the JDBC, EJB and JMS call types.
     */
    private com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2 snapshotService;

    /**
     * Volatile, so values replaced through the update methods are visible to the thread that later
     * calls instrument.
     */
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndpointRules serviceEndpoints;

    /**
     * All six sessions are null until initialize creates them over the same instrumentation
     * context.
     */
    private com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession servletMonitor;
    private com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession httpMonitor;
    private com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession pojoMonitor;
    private com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession jdbcMonitor;
    private com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession ejbMonitor;
    private com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession jmsMonitor;


    public TransactionMonitorBootstrap() {
    }

    /**
     * Ignores its arguments; all setup arrives through initialize.
     */
    public void configure( ConfigData config,
                                     IConfigManager configManager ) {
    }

    public void initialize( InstrumentationContext context,
                       com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2 snapshotService,
                       TransactionMatchPointConfig matchPointConfig,
                       ServiceEndpointRules serviceEndpoints ) {
        int stateQf = AgentFlags.stateQf;

        this.snapshotService = snapshotService;
        this.matchPointConfig = matchPointConfig;
        this.serviceEndpoints = serviceEndpoints;

        this.jdbcMonitor = new com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession( LOG, context );
        this.jmsMonitor = new com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession( LOG, context );

        this.pojoMonitor = new com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession( LOG, context );
        this.servletMonitor = new com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession( LOG, context );
        this.ejbMonitor = new com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession( LOG, context );
        this.httpMonitor = new com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession( LOG, context );

        // Interceptor classes are bound in the boot registry under their class names before any
        // binding names them. Struts2ResultInterceptor is registered as an instance through the
        // fast registry instead.
        InterceptorClassRegistryBoot.bindClass( PojoDataGathererConfig.class.getName(), PojoDataGathererConfig.class );
        InterceptorClassRegistryBoot.bindClass( StrutsActionInterceptor2.class.getName(), StrutsActionInterceptor2.class );
        InterceptorClassRegistryBoot.bindClass( StrutsActionInterceptor.class.getName(), StrutsActionInterceptor.class );

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance( new Struts2ResultInterceptor() );

        if (stateQf != 0) {
            AgentFlags.stateA = !AgentFlags.stateA;
        }
    }

    public void instrument() {
        // JDBC, EJB and JMS are bound first, then their call types are registered, then servlet,
        // POJO and HTTP are bound.
        if (this.matchPointConfig.isEnabled() || isServiceEndpointActive() || this.isAlwaysEnabled()) {
            bindJdbcInterceptor();
            bindEjbInterceptor();
            bindJmsInterceptor();

            registerNamingRules();

            bindServletInterceptor();
            bindPojoInterceptor();
            bindHttpInterceptor();
        }
    }

    /**
     * Only the stored reference is replaced; nothing is instrumented again until instrument runs.
     */
    public void updateMatchPointConfig( TransactionMatchPointConfig matchPointConfig ) {
        this.matchPointConfig = matchPointConfig;
    }

    public void updateServiceEndpoints( ServiceEndpointRules serviceEndpoints ) {
        this.serviceEndpoints = serviceEndpoints;
    }

    /**
     * Runs on the servletMonitor session and matches CLASS_NAME with the method name at index 3
     * and an empty parameter list, binding StrutsActionInterceptor.
     */
    private void bindPojoInterceptor() {
        try {
            servletMonitor.begin();

            MethodMatcher2 methodMatcher = new MethodMatcher2( POJO_KEY, new MethodSignature( CLASS_NAME, obfuscatedStrings[3], new String[0] ) );
            
            InterceptorBinding pojoMonitorBinding = new InterceptorBinding( methodMatcher,  StrutsActionInterceptor.class );
            servletMonitor.addBinding( pojoMonitorBinding );

            servletMonitor.apply();
        } catch (BciEngineException e) {
            e.log( LOG, this.getClass().getSimpleName() + obfuscatedStrings[4] );
        }
    }

    /**
     * The binding selects classes whose name equals CLASS_NAME and attaches
     * Struts2ResultInterceptor to them.
     */
    private void bindHttpInterceptor() {
        try {
            httpMonitor.begin();

            ClassFilterChain classFilterChain = new ClassFilterChain( HTTP_KEY, new StringMatch(
                    StringMatchType.EQUALS, CLASS_NAME ) );
            InterceptorBinding httpMonitorBinding = new InterceptorBinding( classFilterChain, Struts2ResultInterceptor.class );
            httpMonitor.addBinding(httpMonitorBinding);

            httpMonitor.apply();
        } catch (BciEngineException e) {
            e.log( LOG, this.getClass().getSimpleName() + obfuscatedStrings[1] );
        }
    }

    /**
     * Runs on the pojoMonitor session and binds ServletInterceptor to methods that match
     * HTTP_DESCRIPTOR.
     */
    private void bindServletInterceptor() {
        try {
            pojoMonitor.begin();

            MethodMatcher2 methodMatcher = new MethodMatcher2( SERVLET_KEY, HTTP_DESCRIPTOR );
            

            InterceptorBinding servletMonitorBinding = new InterceptorBinding( methodMatcher,
            		ServletInterceptor.class );
            pojoMonitor.addBinding(servletMonitorBinding);

            pojoMonitor.apply();
        } catch (BciEngineException e) {
            e.log( LOG, this.getClass().getSimpleName() + obfuscatedStrings[6] );
        }
    }


    /**
     * Matches on a class name that equals CLASS_NAME and attaches PojoDataGathererConfig under
     * JDBC_KEY.
     */
    private void bindJdbcInterceptor() {
        try {
            jdbcMonitor.begin();
            MethodMatcher2 methodMatcher = new MethodMatcher2( JDBC_KEY, new StringMatch(StringMatchType.EQUALS,
                    CLASS_NAME));
            InterceptorBinding jdbcMonitorBinding = new InterceptorBinding( methodMatcher, PojoDataGathererConfig.class );
            jdbcMonitor.addBinding(jdbcMonitorBinding);
            jdbcMonitor.apply();
        } catch (BciEngineException e) {
            e.log( LOG, this.getClass().getSimpleName() + obfuscatedStrings[2] );
        }
    }

    /**
     * Two bindings on the same EJB_NAME, one method matcher and one class rule, both with
     * PojoDataGathererConfig, applied together in one session.
     */
    private void bindEjbInterceptor() {
        try {
            ejbMonitor.begin();
            MethodMatcher2 methodMatcher =
                    new MethodMatcher2( EJB_KEY, new StringMatch( StringMatchType.EQUALS, EJB_NAME ) );
            InterceptorBinding ejbMonitorBinding = new InterceptorBinding( methodMatcher, PojoDataGathererConfig.class );
            ejbMonitor.addBinding(ejbMonitorBinding);
            ClassMatchRule classFilterChain = new ClassMatchRule( EJB_KEY, new StringMatch( StringMatchType.EQUALS, EJB_NAME ) );
            InterceptorBinding ejbMonitorBinding2 = new InterceptorBinding( classFilterChain, PojoDataGathererConfig.class );
            ejbMonitor.addBinding(ejbMonitorBinding2);

            ejbMonitor.apply();
        } catch (BciEngineException e) {
            e.log( LOG, this.getClass().getSimpleName() + obfuscatedStrings[5] );
        }
    }

    /**
     * A single method binding on JMS_NAME that attaches StrutsActionInterceptor2 under JMS_KEY.
     */
    private void bindJmsInterceptor() {
        try{
            jmsMonitor.begin();
            MethodMatcher2 methodMatcher =
                    new MethodMatcher2( JMS_KEY, new StringMatch( StringMatchType.EQUALS, JMS_NAME ) );

            InterceptorBinding jmsMonitorBinding1 =
                    new InterceptorBinding( methodMatcher, StrutsActionInterceptor2.class );

            jmsMonitor.addBinding(jmsMonitorBinding1);

            jmsMonitor.apply();

        } catch (BciEngineException e) {
            e.log( LOG, this.getClass().getSimpleName() + obfuscatedStrings[0] );
        }
    }

    /**
     * The keys are the same ones the JDBC, EJB and JMS matchers use, each registered as a POJO
     * call type with its display name.
     */
    private void registerNamingRules() {
        this.snapshotService.registerCallType( JDBC_KEY, CallType.POJO, JDBC_DISPLAY );
        this.snapshotService.registerCallType( EJB_KEY, CallType.POJO, EJB_DISPLAY );
        this.snapshotService.registerCallType( JMS_KEY, CallType.POJO, JMS_DISPLAY );
    }

    private boolean isServiceEndpointActive() {
        // A null rule set counts as inactive.
        return null != this.serviceEndpoints && this.serviceEndpoints.hasEnabledRules();
    }

    /**
     * Only a one-character string is changed, by XOR with 5; other strings come back unchanged.
     */
    private static char[] toCharArray(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 5);
        }
        return chars;
    }

    // XORs each character with a key that cycles over five values
    private static String decodeString(char[] input) {
        for (int i = 0, len = input.length; i  < len; i++) {
            int k = i % 5;
            switch (k) {
                case 0:
                    k = 0x7E;
                    break;
                case 1:
                    k = 0x43;
                    break;
                case 2:
                    k = 0x29;
                    break;
                case 3:
                    k = 0x44;
                    break;
                default:
                    k = 0x05;
            }
            input[i] = (char) (input[i] ^ k);
        }
        // The result is interned, so equal decoded constants share one instance.
        return new String(input).intern();
    }

}
