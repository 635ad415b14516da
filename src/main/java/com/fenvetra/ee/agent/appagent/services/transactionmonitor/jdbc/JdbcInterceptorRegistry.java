package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BaseInstrumenter;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassFilterChain;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InListMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteriaFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCriteriaFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for registering JDBC Interceptors
 */
@Deprecated
public class JdbcInterceptorRegistry extends BaseInstrumenter
{
    private static final Logger logger;
    
    public JdbcInterceptorRegistry()
    {
        super(
             logger,
             TransactionMonitorService4.getInstance().getInstrumentationEngine(),
             true);
    }

    public void registerInterceptors()
    {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcIdentificationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new GetConnectionInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcUpdateBatchInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcConnectionTracker());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcPreparedStatementBindInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcPreparedStatementCloseInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcStatementInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcConnectionTracker());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcRollbackInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JdbcResultSetInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new GetConnectionInterceptor());

        try {
            super.prepare();

            InterceptorBinding ib;

            ib = new InterceptorBinding(new ClassFilterChain(strings[22],
                                                             MatchCriteriaFactory.create(createConnectionTargets())),
                                        JdbcIdentificationInterceptor.class);
            ib.setName(strings[16]);
            ib.build();
            super.bind(ib);
            
            ib = new InterceptorBinding(new MatchCriteriaFilter(new StringMatch(StringMatchType.CONTAINS,
                                                                                strings[20]),
                                                                MatchCriteriaFactory.create(createConnectionTargets())),
                                        JdbcIdentificationInterceptor.class);
            ib.setName(strings[16]);
            ib.build();
            super.bind(ib);
            
            ib = new InterceptorBinding(new ClassFilterChain(strings[14],
                                                             MatchCriteriaFactory.create(createStatementTargets())),
                                        JdbcIdentificationInterceptor.class);
            ib.setName(strings[15]);
            ib.build();
            super.bind(ib);
            
            ib = new InterceptorBinding(new MatchCriteriaFilter(new StringMatch(StringMatchType.CONTAINS,
                                                                                strings[21]),
                                                                MatchCriteriaFactory.create(createStatementTargets())),
                                        JdbcIdentificationInterceptor.class);
            ib.setName(strings[15]);
            ib.build();
            super.bind(ib);
            
            ib = new InterceptorBinding(new ClassFilterChain(strings[13],
                                                             createInListMatcher()),
                                        JdbcIdentificationInterceptor.class);
            ib.setName(strings[18]);
            ib.build();
            super.bind(ib);
            
            ib = new InterceptorBinding(new MatchCriteriaFilter(new StringMatch(StringMatchType.CONTAINS,
                                                                                strings[17]),
                                                                createInListMatcher()),
                                        JdbcIdentificationInterceptor.class);
            ib.setName(strings[18]);
            ib.build();
            super.bind(ib);
            
            super.commit();
        }
        catch (BciEngineException bie) {
            bie.logTo(logger, getClass().getSimpleName() + strings[19]);
        }
    }
    
    private InListMatcher createInListMatcher()
    {
        return new InListMatcher(new StringMatch(StringMatchType.INLIST,
                                                 strings[0]));
    }

    private List<MethodSignature> createStatementTargets()
    {
        List<MethodSignature> targets = new ArrayList();
        targets.add(new MethodSignature(strings[6],
                                        strings[8]));
        targets.add(new MethodSignature(strings[9],
                                        strings[12]));
        targets.add(new MethodSignature(strings[11],
                                        strings[10]));
        return targets;
    }

    public void addQueryRule(String interceptee,
                             InterceptorBinding binding)
    {
        unbind(binding);
        try {
            super.begin();
            super.bind(new InterceptorBinding(new MethodMatcher2(interceptee,
                                                                 MatchCriteriaFactory.create(createStatementTargets())),
                                              JdbcConnectionTracker.class));
            super.commit();
        }
        catch (BciEngineException bie) {
            bie.logTo(logger, getClass().getSimpleName() + strings[24]);
        }
    }

    public void addStatementRules(String pat,
                                  InterceptorBinding interceptorBinding)
    {
        unbind(interceptorBinding);
        try {
            super.begin();
            MethodMatcher2 targets;
            
            targets = new MethodMatcher2(pat,
                                         new StringMatch(StringMatchType.EQUALS,
                                                         strings[5]));
            super.bind(new InterceptorBinding(targets,
                                              JdbcStatementInterceptor.class));
            targets = new MethodMatcher2(pat,
                                         new StringMatch(StringMatchType.EQUALS,
                                                         strings[1]));
            super.bind(new InterceptorBinding(targets,
                                              JdbcStatementInterceptor.class));

            targets = new MethodMatcher2(pat,
                                         new StringMatch(StringMatchType.EQUALS,
                                                         strings[2]));
            super.bind(new InterceptorBinding(targets,
                                              JdbcConnectionTracker.class));
            targets = new MethodMatcher2(pat,
                                         new StringMatch(StringMatchType.EQUALS,
                                                         strings[4]));
            super.bind(new InterceptorBinding(targets,
                                              JdbcRollbackInterceptor.class));

            super.commit();
        }
        catch (BciEngineException bie) {
            bie.logTo(logger, getClass().getSimpleName() + strings[3]);
        }
    }

    /** Binds a rule the identification saw again for a signature it had already handled. */
    public void trackRule(InterceptorBinding interceptorBinding)
    {
        try {
            super.begin();
            super.bind(interceptorBinding);
            super.commit();
        }
        catch (BciEngineException bie) {
            bie.logTo(logger, getClass().getSimpleName());
        }
    }

    @Override
    public void unbind(InterceptorBinding interceptorBinding)
    {
        try {
            super.begin();
            super.unbind(interceptorBinding);
            super.commit();
        }
        catch (BciEngineException bie) {
            bie.logTo(logger, getClass().getSimpleName() + strings[23]);
        }
    }

    public void addConnectionRule(String pat,
                                  InterceptorBinding interceptorBinding)
    {
        unbind(interceptorBinding);

        try {
            super.begin();

            MethodMatcher2 targets = new MethodMatcher2(pat,
                                                        MatchCriteriaFactory.create(createConnectionTargets()));
            super.bind(new InterceptorBinding(targets,
                                              JdbcStatementInterceptor.class));
            super.commit();
        }
        catch (BciEngineException bie) {
            bie.logTo(logger, getClass().getSimpleName() + strings[25]);
        }
    }

    private List<MethodSignature> createConnectionTargets()
    {
        List<MethodSignature> targets = new ArrayList();
        MethodSignature ms;

        ms = new MethodSignature(strings[11],
                                 strings[10]);
        ms.setDescriptor(strings[7]);
        targets.add(ms);

        targets.addAll(JdbcDriverTypes.getSignatureVariants(strings[6],
                                                     strings[8]));

        targets.addAll(JdbcDriverTypes.getSignatureVariants(strings[9],
                                                     strings[12]));

        return targets;
    }
    
    private static final String[] strings = {
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
        xorDecode( toChars( "" )),
    };

    // Single-character strings get an extra XOR with a space before decoding.
    private static char[] toChars(String stringToChar)
    {
        char[] chars = stringToChar.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(' ' ^ chars[0]);
        }

        return chars;
    }

    // Decodes a string with a repeating five-character XOR key.
    private static String xorDecode(char[] xorStringChar)
    {
        for (int z = 0, len = xorStringChar.length; z < len; z++) {
            int keyChar;
            switch (z % 5) {
                case 0:
                    keyChar = '\u0005';
                    break;
                case 1:
                    keyChar = 'x';
                    break;
                case 2:
                    keyChar = ':';
                    break;
                case 3:
                    keyChar = '7';
                    break;
                default:
                    keyChar = ' ';
                    break;
            }
            xorStringChar[z] = (char)(xorStringChar[z] ^ keyChar);
        }
        return new String(xorStringChar).intern();
    }

    static {
        logger = Logger.getLogger(xorDecode(toChars("")));
    }

}
