/*
 * Servlet entry-point monitoring built on the common match-point handler. It holds a config
 * handler and a path handler, both created in the constructor and set up from the same config data
 * in initialize. The expected order is initialize, then doStart. doStart binds the instrumentation
 * registry and snapshot service, and only when the match-point config is enabled does it
 * instrument and start the path handler. After start, each config or endpoint update is pushed
 * into the config handler, and most also re-instrument. Before start, updates reach only the
 * superclass, or do nothing at all for applyMatchPointConfig and onConfigChanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.matchrule.DefaultMonitorLogger;
import com.fenvetra.matchrule.MonitorLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractMatchPointHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MetricGroup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.EntryPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.TransactionMonitorException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.NamingConfig;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ServletTransactionMonitor extends AbstractMatchPointHandler
{

	private static final Logger LOG = Logger.getLogger(xorToString(xorToChars("")));

	private static final String STRINGS[] = {
	xorToString(xorToChars("")), xorToString(xorToChars("")) };

	private final ServletMonitorService configHandler;
	private final TransactionMonitorService pathHandler;
	/**
	 * Handed out by getConfigFactory, which returns this same instance on every call.
	 */
	private NamingConfig namingConfig = new NamingConfig();

	public ServletTransactionMonitor(AgentContext context)
	{
		super(context);
		this.configHandler = new ServletMonitorService();
		this.pathHandler = new TransactionMonitorService();
	}

	@Override
	public void initialize(ConfigData config, IConfigManager manager)
	{
		this.configHandler.initConfig(config, manager);
		this.pathHandler.init(config, manager);
	}

	@Override
	protected MonitorLogger getTracker()
	{
		return new DefaultMonitorLogger();
	}

	@Override
	public ConfigSource getConfigFactory()
	{
		return this.namingConfig;
	}

	@Override
	protected void initializeState()
	{
		// monitorService is inherited, so the discovery shares the superclass's service and not
		// either handler created in this class.
		this.stateHolder.register(new ServletTransactionDiscovery(this.monitorService));
	}

	@Override
	public void configure(EntryPointConfig config) throws TransactionMonitorException
	{
		// The superclass runs first, so getMatchPointConfig below reads whatever state
		// super.configure leaves behind.
		super.configure(config);
		if (isStarted())
		{
			this.configHandler.setMatchPointConfig(getMatchPointConfig());
			this.configHandler.instrument();
		}
	}

	@Override
	public void refreshEndpointDefinitions(List<ServiceEndpointDefinition> defs)
	{
		// Endpoint definitions and match configs both reach the config handler only through
		// getEndpointManager, after the superclass has absorbed the update.
		super.refreshEndpointDefinitions(defs);
		if (isStarted())
		{
			this.configHandler.setServiceEndpoints(getEndpointManager());
			this.configHandler.instrument();
		}
	}

	@Override
	public void setMatchConfigs(List<ServiceEndpointMatchConfig> configs)
	{
		super.setMatchConfigs(configs);
		if (isStarted())
		{
			this.configHandler.setServiceEndpoints(getEndpointManager());
			this.configHandler.instrument();
		}
	}

	@Override
	public void applyMatchPointConfig(TransactionMatchPointConfig config)
	{
		// Unlike the other update methods, this one never calls the superclass, so the new config
		// goes only to the config handler.
		if (isStarted())
		{
			this.configHandler.applyMatchPoints(config);
			this.configHandler.instrument();
		}
	}

	@Override
	public void onConfigChanged()
	{
		// The cast selects the TransactionMatchPointConfig overload of applyMatchPoints for the
		// null argument, and no re-instrumentation follows.
		if (isStarted())
			this.configHandler.applyMatchPoints((TransactionMatchPointConfig) null);
	}

	@Override
	protected String getElementName()
	{
		return STRINGS[1];
	}

	@Override
	public void doStart(InstrumentationContext registry, SnapshotService2 snapshot)
	{
		// Binding happens whether or not monitoring is enabled, so later config updates find the
		// registry and snapshot service already in place.
		this.configHandler.bindAgent(registry, snapshot, getMatchPointConfig(), getEndpointManager());
		this.pathHandler.setRegistry(registry);
		boolean enabled = getMatchPointConfig().isEnabled();
		// Logs the first STRINGS entry joined with the enabled flag.
		LOG.info(STRINGS[0] + enabled);
		if (enabled)
		{
			this.configHandler.instrument();
			this.pathHandler.start();
		}
	}

	@Override
	public void stop()
	{
		// Every call throws, so callers cannot stop this monitor once it has started.
		throw new UnsupportedOperationException();
	}

	// Second stage of the string decoding: XOR with a five-character key.
	private static String xorToString(char x[])
	{
		// Changes the given array in place and interns the result, so equal strings share one
		// instance.
		int p = 0;
		for (int n = x.length; n > p; ++p)
			x[p] ^= p % 5 == 0 ? 'b' : p % 5 == 1 ? '"' : p % 5 == 2 ? '\016' : p % 5 == 3 ? 'o' : '8';
		return new String(x).intern();
	}

	// First stage of the string decoding.
	private static char[] xorToChars(String border)
	{
		// A one-character input is XORed here and then again at position zero in xorToString;
		// longer inputs pass through unchanged.
		char k[] = border.toCharArray();
		if (k.length == 1)
			k[0] ^= '8';
		return k;
	}

}
