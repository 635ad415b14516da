/*
 * Logs and clears the time JmxService has spent polling. JmxService schedules it every 60 seconds.
 * When timing is enabled, it logs the milliseconds in the service's counter and then sets the
 * counter to zero, so each log line covers roughly one interval.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.util.javaspecific.Runnable;
import com.fenvetra.ee.agent.appagent.services.jmxservice.AgentSettings;

class JmxCounterReset implements Runnable
{

	private JmxCounterReset(JmxService service)
	{
		this.service = service;
	}

	public void run()
	{
		if(JmxService.isTimingEnabled(service))
		{
			JmxService.getLogger().info(strings[1] + AgentSettings.timingLabel + strings[0] + JmxService.getElapsedMillis(service).get() + "");
			JmxService.getElapsedMillis(service).set(0);
		}
	}

	final JmxService service;
	private static final String strings[] = {
		"", ""
	};
	
	/**
	 * The refresh-task argument is ignored; JmxService passes null here.
	 */
	JmxCounterReset(JmxService service, JmxRefreshTask refreshtask1)
	{
		this(service);
	}

}
