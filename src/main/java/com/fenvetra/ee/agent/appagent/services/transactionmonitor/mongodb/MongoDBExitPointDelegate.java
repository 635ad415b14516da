/*
 * Plugs MongoDB into the generic exit-point framework: it names the exit point type, declares
 * MongoDBExitCall as the exit-call class and owns a MongoDBConfiguration. init loads that
 * configuration from the config manager. start installs the interceptors by creating a
 * MongoInterceptorRegistrar on the instrumentation context, binding it and then activating it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ExitCallConfiguration;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MongoDBExitPointDelegate extends AGenericExitPointDelegate
{
    private static final Logger logger;
    /**
     * Computed by decodeString during class initialization and returned by getName.
     */
    private static final String NAME = decodeString(toCharBuffer(""));

    private final MongoDBConfiguration configuration = new MongoDBConfiguration();
    /**
     * Null until start runs; each call to start replaces it with a new registrar.
     */
    private MongoInterceptorRegistrar ruleApplier;

    @Override
    public void init(ConfigData cfgData, IConfigManager configMgr)
    {
        // Only the configuration object is initialized; cfgData is not used.
        configuration.initialize(configMgr);
    }

    @Override
    public void configure(ExitCallConfiguration configuration, boolean fromRemote)
    {
        super.configure(configuration, fromRemote);
    }

    @Override
    public String getGenericExitPointType()
    {
        return messages[0];
    }

    @Override
    public Class getGenericExitCall()
    {
        return MongoDBExitCall.class;
    }

    @Override
    public void start(InstrumentationContext ctx, SnapshotService2 allowsSnapshot)
    {
        logger.info(messages[1]);
        ruleApplier = new MongoInterceptorRegistrar(ctx);
        // bindInterceptor runs before activate on the same registrar; the snapshot service
        // argument is not used.
        ruleApplier.bindInterceptor();
        ruleApplier.activate();
    }

    @Override
    protected String getName()
    {
        return NAME;
    }

    static
    {
        logger = Logger.getLogger(decodeString(toCharBuffer("")));
    }

    public MongoDBConfiguration getConfiguration() {
        return configuration;
    }


    private static final String[] messages = {
            decodeString(toCharBuffer("")),
            decodeString(toCharBuffer("")),
    };

    /**
     * A single character is XORed with 'S' here before decodeString runs, giving it two XOR
     * passes; empty and longer strings pass through unchanged.
     */
    private static char[] toCharBuffer(String str)
    {
        char[] cArr = str.toCharArray();

        if (cArr.length == 1)
        {
            cArr[0] ^= 'S';
        }

        return cArr;
    }

    /**
     * Decodes in place with the constants 40, 57, 122, 47 and 83 cycled by index modulo 5, then
     * interns the result.
     */
    private static String decodeString(char[] cArr)
    {
        int t;
        for (int b = 0, len = cArr.length; len > b; b++)
        {
            switch (b % 5)
            {
                case 0:
                    t = 40;
                    break;
                case 1:
                    t = 57;
                    break;
                case 2:
                    t = 122;
                    break;
                case 3:
                    t = 47;
                    break;
                default:
                    t = 83;
                    break;
            }
            cArr[b] ^= t;
        }
        return new String(cArr).intern();
    }
}
