/*
 * Runs one stats collection through the service's current collector. JmxService schedules it after
 * metric generation completes, and any Throwable is logged rather than propagated.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.util.javaspecific.Runnable;

class JmxRefreshTask implements Runnable
{

	final JmxService service;
	
	JmxRefreshTask(JmxService service){
		this.service = service;
	}
	@Override
	public void run() {
		try { 
			JmxService.getStatsCollector(service).collectStats();
        } catch (Throwable t) {
            JmxService.getLogger().error("", t);
        }
	}
}
