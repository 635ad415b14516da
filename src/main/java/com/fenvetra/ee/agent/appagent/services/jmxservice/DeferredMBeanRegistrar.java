/*
 * Registers MBeans with an MBean server picked by the ObjectName's domain, but holds back any
 * request made before a startup delay has passed since this object was created. registerOrQueue
 * either registers at once or adds the request to a pending list. The first queued request
 * schedules this object on the agent scheduler, and run() later flushes the list through each
 * entry's register(). All shared state is guarded by the instance lock, so queueing, flushing and
 * server lookup do not interleave.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.AgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

/* 
 * <p>Registers mbeans, deferring registrations requested before
 * a startup delay has elapsed and flushing them once it has.
 */
class DeferredMBeanRegistrar implements AgentRunnable {

	public static final Logger logger = Logger
			.getLogger(charsToString(stringToChars("")));

	/**
	 * The delay is counted from when this registrar is constructed.
	 */
	private final long startTime = System.currentTimeMillis();
	/**
	 * This is a one-way latch: once set true it is never reset, so the clock stops being read.
	 */
	private volatile boolean timeElapsed;
	/**
	 * The long literal makes the product long, so a setting of 30 gives 30000 ms.
	 */
	private final long delayMillis = AgentSettings.registrationDelaySeconds * 1000l;	
	/**
	 * This is a lazily created cache from domain to the server chosen for it.
	 */
	private Map<String, MBeanServer> serverByDomain;
	private MBeanServer[] servers;
	private List<PendingRegistration> pendingRegistrations;
	private ScheduledTask scheduledFlush;

	
	/**
	 * If enough time has not elapsed since Agent start,
	 * queue the request for later (deferred) MBean registration.
	 * Otherwise, immediately register the MBean.
	 */
    public synchronized void registerOrQueue(Object mbean,ObjectName objectName) {
    	
		if (!isDelayElapsed()) {
			queueRegistration(mbean, objectName);
			if (logger.isDebugEnabled()) {
				logger.debug(String.format( encodedStrings[0], mbean, objectName));
			}
			return;
		}    	
		try {
            // A null server means none could be found; errors from registerMBean, such as a name
            // already in use, are caught below and only logged.
            final MBeanServer mbeanServer = findServerForDomain(objectName);
            if (mbeanServer != null) {
                mbeanServer.registerMBean(mbean, objectName);
    			logger.info(String.format( encodedStrings[2], mbean, objectName));            	
            }
            else {
            	logger.warn(
            			String.format( encodedStrings[1], objectName));
            }
        }
        catch (Exception e) {
            logger.error(String.format( encodedStrings[3], e, objectName));
        }
		
    }
    
    
    /**
     * Looks in the cache first, then scans the known servers for one whose default domain equals
     * the name's domain, falling back to the first server. Example: if no server's default domain
     * is "app", servers[0] is used and cached under "app", so later lookups skip the scan.
     */
    private synchronized MBeanServer findServerForDomain(ObjectName objectName) {
        if (serverByDomain == null) {
        	serverByDomain = new HashMap<String, MBeanServer>();
        }
    	
    	MBeanServer server = null;
    	String domain = objectName.getDomain();
    	server = serverByDomain.get(domain);
    	if (server == null) {
        	findServers();
        	if (servers != null) {
        		for (MBeanServer found : servers) {
        			if (domain.equals(found.getDefaultDomain())) {
        				server = found;
        				break;
        			}
        		}
        		if (server == null && servers.length > 0) {
        			server = servers[0];    				
        		}
        	}
        	if (server!=null){
        		serverByDomain.put(domain, server);
        	}
    	}

    	
		
		return server;
	}


	/**
	 * The server array is built once and reused. A null argument to findMBeanServer asks for all
	 * servers, and if there are none the platform server is used, so a computed array is never
	 * empty.
	 */
	MBeanServer[] findServers(){
    	
        if (servers == null){
            List list = MBeanServerFactory.findMBeanServer(null);
    		if (list == null || list.isEmpty()) {
    			list = Collections.singletonList(
    					ManagementFactory.getPlatformMBeanServer());
    		}
    		if (list != null && list.size() > 0) {
    			servers = (MBeanServer[]) list.toArray(
    					new MBeanServer[list.size()]);
    			
    		}
        }

		return servers;
	}

	private synchronized boolean isDelayElapsed() {
		if (!timeElapsed) {
			timeElapsed = (System.currentTimeMillis() >= startTime + delayMillis);
		}
		return timeElapsed;
	}

	/**
	 * This goes negative once the delay has passed.
	 */
	private long remainingDelay(){
		return startTime + delayMillis - System.currentTimeMillis();
	}
	
	private synchronized void queueRegistration(final Object mbean,
			final ObjectName objectName) {
		if (pendingRegistrations == null) {
			pendingRegistrations = 
					new ArrayList<PendingRegistration>();
		}
		pendingRegistrations.add(new PendingRegistration(this, mbean, objectName));
			//in case flush not yet scheduled 
	      	if(scheduledFlush == null){
	    		// schedule a check to flush out pending mbeans
	    		// to see delay to complete
	    		long remainingDelay = remainingDelay();
	    		// Only one flush is scheduled at a time. Example: with a 30000 ms delay and 12000
	    		// ms gone, the flush runs in 18000 ms; if the delay has already passed, the queue
	    		// is flushed now.
	    		if (remainingDelay > 0){
	    			scheduleFlush(remainingDelay);
	    		}
	    		else {
	    			flushPending();
	    		}
	    	}
	}

	
	
	private void scheduleFlush(long millis){
		scheduledFlush = AgentConfiguration.getScheduler()
				.schedule(this, millis, AgentTimeUnit.MILLISECONDS);
	}

	
	/**
	 * Clearing the handle lets a later queue request schedule a new flush.
	 */
	public synchronized void run() {
		//clear reference so we can later re-sched if needed
		scheduledFlush = null;
		flushPending();
	}

	private synchronized void flushPending() {
		if (pendingRegistrations != null) {
			if (isDelayElapsed()) {
			// The list is detached before iterating, so the next queued request starts a fresh
			// list.
			final List<PendingRegistration> pOthers = pendingRegistrations;
			//clear reference so we can reuse
			pendingRegistrations = null;					
			for (PendingRegistration pending : pOthers) {
				pending.register();
			}
			}
			else {
				// If the run arrives before the delay test passes, it checks again after 5 ms.
				scheduleFlush(5l);				
			}
		}
	}
	/**
	 * These are the log format strings, indexed 0 to 3 by the calls above and built at class load.
	 */
	private static final 
	 String[] encodedStrings=new String[]{/*0*/charsToString(stringToChars("")), 
    /*1*/charsToString(stringToChars("")),
    /*2*/charsToString(stringToChars("")),
    /*3*/charsToString(stringToChars(""))};
	private static char[] stringToChars(String st){
		 char[] result = st.toCharArray();
		 // Only a one-character input is changed here; longer inputs pass through unchanged.
		 if (result.length == 1) result[0]=(char)(result[0] ^ 0x4c); 
		 return result;
	 }
	/**
	 * XORs each char, in place, with one of five keys picked by index mod 5, then interns the
	 * result.
	 */
	private static String charsToString(char[] in){
		char[] copy = in;
		char temp;
		int int0=0;
		 for (int i=0,len=copy.length; i<len; i++) {
			 temp=copy[i];
	    	 int0=0;
			 switch(i % 5){
				 case 0: int0=49; break; 
				 case 1: int0=68; break; 
				 case 2: int0=60; break; 
				 case 3: int0=19; break; 
				 default: int0=76; break; 
			 }
			 copy[i] = (char) (temp ^ int0);
		 }
		 return (new String(copy)).intern();
	 }  


}
