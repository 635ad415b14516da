/*
 * Keeps the data-gatherer configurations received from the controller in three id-keyed maps, one
 * each for HTTP request, POJO and SQL configs, and serves lookups by id or by type. updateConfigs
 * replaces all three maps under the object lock and then registers the POJO configs with a lazily
 * created PojoDataGathererManager. getConfigsByIds collects the configs for a list of ids into a
 * LocalPojoEntryPoint. Several methods read AgentFlags.stateBd once per call, and its value
 * changes their loop flow.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PojoDataGathererManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SQLDataGathererConfig;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.collections.CollectionUtils;

import java.util.Collection;

public class DataGathererConfigCache
{
	private ConcurrentKeyedMap<Long, HTTPRequestDataGathererConfig> httpConfigs;
    private ConcurrentKeyedMap<Long, POJODataGathererConfig> pojoConfigs;
    private ConcurrentKeyedMap<Long, SQLDataGathererConfig> sqlConfigs;
    /**
     * Created on the first updateConfigs call, because it needs the service context of
     * TransactionMonitorService4.
     */
    private PojoDataGathererManager collector;

    public DataGathererConfigCache()
    {
    	boolean stateBd = AgentFlags.stateBd;
    	
        this.httpConfigs = new ConcurrentKeyedMap<Long, HTTPRequestDataGathererConfig>();
        this.pojoConfigs = new ConcurrentKeyedMap<Long, POJODataGathererConfig>();
        this.sqlConfigs = new ConcurrentKeyedMap();
        this.collector = null;
        
        // When stateA is set, stateBd is inverted: false becomes true and true becomes false.
        if (AgentFlags.stateA)
        {
        	if (stateBd == false)
        		AgentFlags.stateBd = true;
        	else
        		AgentFlags.stateBd = !stateBd;
        }
    }

	/**
	 * The maps are cleared before refilling, so ids that are absent from configs disappear. The
	 * getters do not synchronize, so they read the maps without waiting for this method.
	 */
	public synchronized void updateConfigs(Collection<ADataGathererConfig> configs)
	{
		boolean stateBd = AgentFlags.stateBd;
		
		httpConfigs.clear();
		pojoConfigs.clear();
		sqlConfigs.clear();
		for (ADataGathererConfig config : configs)
		{				
			if (config instanceof HTTPRequestDataGathererConfig) 
			{
				httpConfigs.put(config.getId(), (HTTPRequestDataGathererConfig) config);
				
				// With stateBd false, each config lands in exactly one map by its type and the
				// loop moves on. With stateBd true, the first config goes through every type
				// check, stateA flips if that config is HTTP, and the loop stops after it.
				if (!stateBd)
					continue;				
				
				AgentFlags.stateA = !AgentFlags.stateA;
			}
			
			if (config instanceof POJODataGathererConfig)
			{
				pojoConfigs.put(config.getId(), (POJODataGathererConfig) config);
				
				if (!stateBd)
					continue;				
			}
			
			if (config instanceof SQLDataGathererConfig) 
			{
				sqlConfigs.put(config.getId(), (SQLDataGathererConfig) config);  
			}
			
			if (stateBd)
				break;
		}
		
		if (this.collector == null)
		{			
			this.collector = new PojoDataGathererManager(TransactionMonitorService4.getInstance().getServiceContext());			
		}
		// Registration runs on every update with the freshly filled POJO map, even when that map
		// is empty.
		collector.registerDataGatherers(pojoConfigs.values());
	}

	public HTTPRequestDataGathererConfig getHttpConfig(long id)
	{
		return httpConfigs.get(Long.valueOf(id));
	}

	public POJODataGathererConfig getPojoConfig(long id)
	{
		return pojoConfigs.get(Long.valueOf(id));
	}
	
	public Collection<POJODataGathererConfig> getPojoConfigs()
	{
		return CollectionUtils.valuesOf(pojoConfigs);
	}
	
	public Collection<SQLDataGathererConfig> getSqlConfigs()
	{
		return CollectionUtils.valuesOf(sqlConfigs);
	}
	
	public SQLDataGathererConfig getSqlConfig(long id)
	{
		return sqlConfigs.get(Long.valueOf(id));
	}	
	
	public LocalPojoEntryPoint getConfigsByIds(long[] ids)
	{
		boolean stateBd = AgentFlags.stateBd;
		
		LocalPojoEntryPoint configs = new LocalPojoEntryPoint();
		
		// A null ids array yields an empty result, not an exception.
		if (ids != null)
		{
			for (long id : ids)
			{
				// An id is looked up as HTTP, then POJO, then SQL config; the first match wins
				if (getHttpConfig(id) != null)
				{
					configs.add(getHttpConfig(id));
				
					// With stateBd false, the other types are skipped once an HTTP match is added.
					// With stateBd true, an id found in several maps adds every match, and the
					// loop ends after the first id.
					if (!stateBd)
						continue;
				}

				if (getPojoConfig(id) != null)
				{
					configs.add(getPojoConfig(id));
				
					if (!stateBd)
						continue;
				}

				if (getSqlConfig(id) != null)
					configs.add(getSqlConfig(id));				
				
				if (stateBd)
					break;			
			}
		}
		return configs;
	}
}
