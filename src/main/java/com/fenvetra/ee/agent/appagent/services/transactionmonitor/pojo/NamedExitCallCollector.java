/*
 * Handles custom POJO match points. At initialize it loads the local registry of custom POJO
 * types, registers itself as a listener for one config property and defaults the framework list to
 * ALL. applyConfig saves the entry-point config, adds the custom match-point definitions of the
 * selected POJO types to the current match-point config and passes the result to a
 * PojoMatchPointConfigurer. The configurer is started by doStart. configure, endpoint changes and
 * match-point updates reach it only after start, while applyConfig reaches it whenever the agent
 * kernel is not disabled. A property change rebuilds the framework list and reapplies the saved
 * config.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.EntryPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.CustomPojoType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.CustomPojoTypeRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.POJOFramework;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.StrictServiceEndpointRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.TransactionMonitorException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionConfigFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.matchrule.MonitorLogger;
import com.fenvetra.matchrule.BasicMonitorLogger;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

public class NamedExitCallCollector extends AbstractMatchPointHandler implements ServicePropertyListener
{
    private static final Logger logger = Logger.getLogger(decode(unmask("")));
    private static final String propertyName = decode(unmask(""));

    /**
     * Returned by getConfigFactory; it is created once per handler and never replaced here.
     */
    private ConfigSource configSource = new TransactionConfigFactory();
    /**
     * The selected frameworks. initialize and servicePropertyChanged rewrite this list, and
     * applyConfig reads it; the last two hold this instance's lock.
     */
    private List<POJOFramework> frameworks;
    private PojoMatchPointConfigurer configurer;
    private final CustomPojoTypeRegistry localRegistry;
    private EntryPointConfig agentConfig;  //kept so that a property change can reapply it

    public NamedExitCallCollector(AgentContext ctx)
    {
        super(ctx);
        int cond = AgentFlags.flagLe;
        localRegistry = new CustomPojoTypeRegistry();
        frameworks = new ArrayList<POJOFramework>();
        configurer = new PojoMatchPointConfigurer();
        // Adds strict service endpoint rules to the inherited endpoint manager before any endpoint
        // definitions arrive.
        endpointManager.register(new StrictServiceEndpointRules());
        if (AgentFlags.stateA)
        {
            cond++;
            AgentFlags.flagLe = cond;
        }
    }

    @Override
    protected String getElementName()
    {
        return NamedExitCallCollector.strings[1];
    }

    @Override
    protected MonitorLogger getTracker()
    {
        return new BasicMonitorLogger();
    }

    @Override
    public ConfigSource getConfigFactory()
    {
        return configSource;
    }

    @Override
    protected void initializeState()
    {
        // Each call installs a new PojoBusinessTransactionDefinition, built from the monitor
        // service, in the inherited state holder.
        stateHolder.set(new PojoBusinessTransactionDefinition(monitorService));
    }

    @Override
    public void initialize(ConfigData agentConfig, IConfigManager configMgr)
    {
        // The registry must be loaded before applyConfig looks up types in it.
        localRegistry.load();
        String[] changedEventKeys = new String[]{ propertyName };
        // Only changes to propertyName are delivered to servicePropertyChanged.
        configMgr.registerConfigPropertyChangeListener(NamedExitCallCollector.strings[0], changedEventKeys, this);
        frameworks.clear();
        // ALL stays selected until a property change replaces it, so applyConfig takes every
        // registered type until then.
        frameworks.add(POJOFramework.ALL);
    }

    @Override
    public void doStart(InstrumentationContext instrumentationContext, SnapshotService2 snapshotService2)
    {
        // The configurer receives its instrumentation and snapshot services together with the
        // current match-point config and endpoints. A single refresh then puts the initial config
        // into effect.
        configurer.start(instrumentationContext, snapshotService2, getMatchPointConfig(), getEndpointManager());
        configurer.refresh();
    }

    @Override
    public void stop()
    {
        // Stopping is not supported; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void configure(EntryPointConfig agentConfig) throws TransactionMonitorException
    {
        super.configure(agentConfig);
        // Before start the configurer is left alone; doStart reads the config that is current at
        // that time.
        if (isStarted())
        {
            configurer.setMatchPointConfig(getMatchPointConfig());
            configurer.refresh();
        }
    }

    @Override
    public void refreshEndpointDefinitions(List<ServiceEndpointDefinition> endpoints)
    {
        super.refreshEndpointDefinitions(endpoints);
        // The same started check applies to setMatchConfigs below; both pass the endpoint manager
        // again and then refresh.
        if (isStarted())
        {
            configurer.setServiceEndpoints(getEndpointManager());
            configurer.refresh();
        }
    }


    @Override
    public void setMatchConfigs(List<ServiceEndpointMatchConfig> configs)
    {
        super.setMatchConfigs(configs);
        if (isStarted())
        {
            configurer.setServiceEndpoints(getEndpointManager());
            configurer.refresh();
        }
    }

    @Override
    public boolean isSupported()
    {
        // Reports the handler as unsupported, whatever its configuration.
        return false;
    }

    @Override
    public void applyMatchPointConfig(TransactionMatchPointConfig matchPointConfig)
    {
        if (isStarted())
        {
            configurer.updateConfig(matchPointConfig);
            configurer.refresh();
        }
    }

    @Override
    public void onConfigChanged()
    {
        if (isStarted())
        {
            // The cast selects the TransactionMatchPointConfig overload for the null argument.
            // Unlike the other update paths, no refresh follows.
            configurer.updateConfig((TransactionMatchPointConfig) null);
        }
    }


    /*****************
     * CONFIGURATION
     *****************/

    /**
     * Synchronized because servicePropertyChanged may reapply the configuration at the same time.
     */
    @Override
    public synchronized void applyConfig(EntryPointConfig cfg) throws TransactionMonitorException
    {
        int cond = AgentFlags.flagLe;
        // The config is saved first so that servicePropertyChanged can reapply the same config
        // later.
        agentConfig = cfg;
        super.applyConfig(agentConfig);

        Collection<CustomPojoType> pojoTypes = null;
        for (POJOFramework framework : frameworks)
        {
            if (framework == POJOFramework.ALL)
            {
                // ALL takes every registered type and ends the loop, so any later frameworks in
                // the list are ignored.
                pojoTypes = localRegistry.getAll();
                break;
            }
            else if (framework == POJOFramework.NONE)
            {
                // NONE starts from an empty type list.
                pojoTypes = new ArrayList<CustomPojoType>();
                if(cond == 0)
                    break;
                AgentFlags.stateA = !AgentFlags.stateA;
            }

            pojoTypes = new ArrayList<CustomPojoType>();
            // Each token of the framework value is looked up in the local registry. Names with no
            // registered type are skipped silently.
            StringTokenizer tokenizer = new StringTokenizer(framework.getValue(), "");
            while (tokenizer.hasMoreTokens())
            {
                String fw = tokenizer.nextToken();
                CustomPojoType customPojoTypeEntry = localRegistry.get(fw);
                if (customPojoTypeEntry != null)
                {
                    pojoTypes.add(customPojoTypeEntry);
                }
                if(cond != 0)
                    break;
            }
            if(cond != 0)
                break;
        }
        // Definitions are added to the config returned by getMatchPointConfig. When that config is
        // null, nothing is added, but the null is still passed to update and to the configurer.
        TransactionMatchPointConfig config = getMatchPointConfig();
        for(CustomPojoType customPOJOType : pojoTypes )
        {
            List<CustomMatchPointDefinition> customMatchPointDefinitions = customPOJOType.getMatchPointDefinitions();
            for(CustomMatchPointDefinition definition : customMatchPointDefinitions)
            {
                if(config != null)
                {
                    config.addCustomMatchPointDefinition(definition);
                }
                if(cond != 0) break;
            }
            if(cond != 0) break;
        }
        // The combined config is written back to the inherited matchPointConfig before the enabled
        // state is recomputed from it.
        matchPointConfig.update(config);
        super.refreshEnabledState();
        // This push does not depend on isStarted, so it can reach the configurer before doStart
        // has run.
        if (!AgentKernel.getInstance().isDisabled())
        {
            configurer.setMatchPointConfig(config);
            configurer.refresh();
        }
    }

    /**
     * Does nothing; the configurer is refreshed by the update methods instead.
     */
    public void refresh() {
    }

    /**
     * Synchronized like applyConfig, which it calls, so the framework list and the saved config do
     * not change while a reapply runs.
     */
    public synchronized void servicePropertyChanged(String serviceInstanceName, String eventKey, String eventValue)
    {
        int cond = AgentFlags.flagLe;
        if (eventKey.equals(propertyName))
        {
            // Clearing first makes the new value replace the previous selection rather than extend
            // it.
            frameworks.clear();
            for (String framework : eventValue.split(""))
            {
                // An unknown name gives null and is logged as a warning.
                POJOFramework pojoFramework = POJOFramework.getEnumValue(framework);
                if (pojoFramework == null)
                {
                    logger.warn(NamedExitCallCollector.strings[3] + framework);
                    if(cond != 0)
                        frameworks.add(pojoFramework);
                }
                else
                {
                    frameworks.add(pojoFramework);
                }
                if(cond != 0)
                    break;
            }
            // NONE is added so the list is never left empty for applyConfig to iterate.
            if (frameworks.size() == 0)
            { //no valid framework was given
                frameworks.add(POJOFramework.NONE);
            }

            try
            {
                // Before the first applyConfig there is no saved config, so the new selection
                // takes effect at the next applyConfig.
                if (agentConfig != null)
                {
                    applyConfig(agentConfig);
                }
            }
            catch (TransactionMonitorException e)
            {
                // A failed reapply is logged and not rethrown, so the listener call returns
                // normally to the config manager.
                logger.warn(NamedExitCallCollector.strings[2], e);
            }
        }
    }

    private static final String[] strings = new String[]{
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
    };

    // first step of decoding an obfuscated string literal
    private static char[] unmask(String value)
    {
        char[] chars = value.toCharArray();
        // Only a one-character value has its character changed here; empty and longer values pass
        // through as they are.
        if (chars.length == 1)
        {
            chars[0] ^= 0xe;
        }
        return chars;
    }

    // XOR-decodes the characters of an obfuscated string literal
    private static String decode(char[] chars)
    {
        // Changes the passed array in place. unmask hands over the new array from toCharArray, so
        // no caller's data is altered.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
