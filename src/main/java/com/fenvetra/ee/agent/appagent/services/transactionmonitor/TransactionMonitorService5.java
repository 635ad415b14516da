/*
 * A service facade that forwards agent lifecycle and configuration calls to one
 * TransactionMonitorConfigurator created in the constructor. start configures instrumentation and
 * then registers this service with AgentContext. configure, prepare, propertyChanged and activate
 * pass their data straight through, and flush stops the configurator. applyDefinitions rebinds
 * selected interceptor classes before handing the definitions to the configurator. As an Observer,
 * update reacts only to ConfigChange notifications, by parsing the XML and applying the pending
 * result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigChange;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.Observable;
import java.util.Observer;

@SuppressWarnings({"ServiceComponentCheckedExceptionRule",
        "ServiceComponentNameRule",
        "ServiceComponentLocationInspection",
        "UnusedDeclaration"})
public class TransactionMonitorService5 implements QueuedMetricRecord, Observer
{
    private TransactionMonitorConfigurator tmc;

    public TransactionMonitorService5()
    {
        tmc = new TransactionMonitorConfigurator();
    }

    /*********************************
     * Configuration Related Functions
     */

    public void start(InstrumentationContext ctx, boolean configureDefaultInterceptors)
    {
        // Registration follows configuration, so AgentContext receives the service only after its
        // interceptors are set up.
        tmc.configure(ctx, configureDefaultInterceptors);
        AgentContext.register(this);
    }

    public void configure(ConfigData configData, IConfigManager configProvider)
    {
        tmc.initialize(configData, configProvider);
    }

    public void flush()
    {
        tmc.stop();
    }

    public void prepare(ConfigData arg0)
    {
        tmc.onConfigChanged(arg0);
    }

    public TransactionConfig getDefinitions()
    {
        return tmc.getInterceptorConfig();
    }

    public void applyDefinitions(TransactionConfig transactionConfig, InstrumentationContext ctx)
    {
        // Bindings are adjusted first, so the configurator sees the rebound interceptor classes.
        registerInterceptors(transactionConfig);
        tmc.configure(transactionConfig, ctx);
    }

    public void propertyChanged(String s, String s1, String s2)
    {
        tmc.servicePropertyChanged(s, s1, s2);
    }

    private void registerInterceptors(TransactionConfig transactionConfig)
    {
        // Bindings whose class is a CustomAsyncExitInterceptor are bound to
        // AbstractInterceptorBase, and ExitCallHandler ones to AbstractPojoEntryPoint. With
        // bindingFlowFlag at zero, every binding is visited and an async-exit binding skips the
        // ExitCallHandler check. When the flag is non-zero, the loop stops after the first
        // binding.
        int flag = AgentFlags.bindingFlowFlag;
        for (InterceptorBinding ib : transactionConfig.getInterceptorBindings())
        {
            if (CustomAsyncExitInterceptor.class.isAssignableFrom(ib.getInterceptorClass()))
            {
                ib.bind(AbstractInterceptorBase.class);
                if (flag == 0)
                {
                    continue;
                }
            }
            if (ExitCallHandler.class.isAssignableFrom(ib.getInterceptorClass()))
            {
                ib.bind(AbstractPojoEntryPoint.class);
            }
            if (flag != 0)
            {
                break;
            }
        }
    }

    public void update(Observable obs, Object data)
    {
        // Other notification payloads are ignored.
        if (data instanceof ConfigChange)
        {
            // Parsing comes first so that applyPendingConfig has the newly parsed config to apply.
            tmc.parseXmlConfig((ConfigChange) data);
            tmc.applyPendingConfig();
        }
    }

    public void activate()
    {
        tmc.forceRefresh();
    }
}
