/*
 * Decides, on entry to an instrumented method, whether to start a business transaction for the
 * current thread, and on exit ends that transaction and hands its data on. onMethodBeginTracked
 * wraps processMethodBegin, which reads the thread's TransactionContext and asks the
 * TransactionDiscovery for the subclass's entry point type to start the transaction; it returns a
 * flags object built by FlagEncoder. processMethodEnd reads a Byte of flags bit by bit to track
 * errors, exit the context, end the run context and release the record. Subclasses supply
 * createEntryPoint, attachEntryPoint and getEntryPointType, and may override hooks that default to
 * permissive or no-op answers. Log message texts come from a string table decoded once in the
 * static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel3;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.AbstractService;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.DiagnosticsState;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotCallTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallerChainEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IntrospectionDataPool;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MatchPointConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorServices;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionStatsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransientConfigProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEventFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.SyncIOIdentifier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpoint;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.FlagEncoder;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.ee.util.AgentIdentity;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Base class for interceptors which start a new transaction.
 */
public abstract  class BaseTransactionInterceptor  extends AbstractInterceptor implements ExitPointType{
	/**
	 * Assigned once in the static block, after its name passes through the same XOR decoding as
	 * the message table.
	 */
	private final static Logger LOGGER;
    /**
     * Mask for the two low state bits tested in processMethodEnd: bit 1 releases toward the child
     * record and bit 2 ends the parent run context. With neither bit set, end processing stops
     * after the error-state and exit-context bits.
     */
    public final static byte ENTRY_FLAGS = 3;
    
    
    // cached AgentContext
    private final AgentContext monitor;

    // decoded in the static block below
    private static final String encodedStrings [] = new String[] {
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    };

    static {
        // Decodes each entry in place, so later reads such as encodedStrings[13] get decoded text.
        // This runs in the static initializer, before any instance can log.
        for (int counter = 0; counter < encodedStrings.length; counter++) {
            encodedStrings [counter] = xorDecode(toXorChars( encodedStrings [counter] ));
        }
        // LOGGER is a static final field, so it can only be assigned here. Its name is decoded by
        // the same routine as the table.
        LOGGER = Logger.getLogger(xorDecode(toXorChars("")));
    }

    public BaseTransactionInterceptor()
    {
        super();
        // initMonitorInstance fills the inherited monitorInstance, which must happen before the
        // next line reads it. That value must be an AgentContext; otherwise the cast throws during
        // construction.
        initMonitorInstance();
        monitor = (AgentContext)monitorInstance;
    }


    /**
     * Returns true so that begin receives the parameter values that createEntryPoint and the
     * discovery steps use.
     */
    @Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	/**
	 * Returns true so that end processing runs. That step ends the transaction and releases the
	 * record that begin set up.
	 */
	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	/**
	 * Returns true so that end receives the method result, which processMethodEnd passes on to its
	 * trace logging.
	 */
	@Override
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}
    

	/**
	 * Defaults to false, so tryStartTransaction uses startTransaction. A subclass returning true
	 * makes it use forceStartTransaction instead.
	 */
	public boolean shouldForceNewTransaction() {
		return false;
	}


	/**
	 * Delegates to processMethodBegin and compares the thread's breadcrumb before and after. If
	 * the call created a new breadcrumb, the breadcrumb becomes the returned object, with the
	 * original result stored as its target.
	 */
	@Override
	public Object onMethodBeginTracked(Object invokedOn, String methodSignature,
			String superClassMethodSignature, Object[] paramValues,
			int interceptorId) {
		if (monitor == null)
		{
			initMonitorInstance();
		}
		TransactionContext txCtx = monitor.getTransactionContext();
		// Captured before processing, so that a breadcrumb which already existed from an outer
		// call is not mistaken for a new one.
		CrossAppBreadCrumb breadcrumbBefore = txCtx.getBreadcrumb();
		Object result = processMethodBegin(invokedOn, methodSignature,
				superClassMethodSignature, paramValues,
				interceptorId);
		
		// see if we inserted a breadcrumb
		CrossAppBreadCrumb breadcrumbAfter = txCtx.getBreadcrumb();
		// Only a breadcrumb that did not exist before is substituted. An existing breadcrumb keeps
		// its target, so an outer call's wrapping is never overwritten.
		if (breadcrumbAfter != null && breadcrumbBefore == null)
		{
			// set the target of the breadcrumb and substitute the normal
			// return with it
			breadcrumbAfter.setTarget(result);
			result = breadcrumbAfter;
		}
		return result;
	}

	/**
	 * Runs one of two branches. If the thread already has a run context, it only attaches entry
	 * point data for snapshot targets. Otherwise it may start a new transaction. The finally block
	 * always computes transient discovery and the service endpoint, and the four outcomes are
	 * packed into the returned flags.
	 */
	public Object processMethodBegin(Object invokedOn, String methodSignature,
			String superClassMethodSignature, Object[] paramValues,
			int interceptorId) {
		// The log levels are read once and reused, so a level change during the call cannot mix
		// traced and untraced steps.
		final boolean logT = LOGGER.isTraceEnabled();
		final boolean logD = LOGGER.isDebugEnabled();
        final TransactionContext txCtx = monitor.getTransactionContext();
        TransactionContext2 txRunCtx = txCtx.getRunContext();
        // The record seen at entry is kept, so the finally block can detect by identity whether
        // this call replaced or released it.
        final TransactionRecord oldRecord = txCtx.getRecord();
      TransactionRecord record = oldRecord;
		
		ServiceEndpoint matchPoint = null;

		boolean isTxnPointDiscovered = false;
		boolean txInfoColBitChanged = false;
        boolean propagationOccured = false;
        
      	  // When the monitor asks for a reset, the parent run context's current node is detached
      	  // before any new work is recorded.
      	  if (monitor.shouldResetCurrentNode())
    	        clearCurrentNode(txRunCtx);
    	    try
    		{
    			// if we are in the context of a running transaction then it was through a delegation point
    			if (txRunCtx != null)
    			{
    	            if (logT) LOGGER.trace(encodedStrings[13] + MethodExecutionEnvironment.toString(invokedOn, methodSignature, superClassMethodSignature, paramValues) + encodedStrings[16] + txRunCtx + "");
    				// Inside a running transaction, entry point data is built only for snapshot
    				// targets, since it is attached to the snapshot.
    				if (txRunCtx.isSnapshotTarget())
    				{
    					TransactionContext3 entryPoint = getEntryPoint(txCtx, invokedOn, methodSignature,
    		                    superClassMethodSignature, paramValues, false, interceptorId);
    		            if (null != entryPoint)
    		            {
        					attachEntryPoint(txCtx, methodSignature, entryPoint);

        					// A detached entry point is attached to the snapshot but is not stored
        					// as the context's entry point data.
        					if (!entryPoint.isDetached())
        					{
        						txCtx.setEntryPointData(entryPoint);
        					}
    		            }
    				}
    			}
    			else
    			{
    				// need to check if we are in the context of the same record
    				if (record != null && !isSameAffinity(record, interceptorId))
    				{
    				    // The context drops its reference before the purge, so the context never
    				    // holds a purged record.
    				    txCtx.releaseRecord();
    					((RequestContextRecord) record).purge(CurrentRequestContext.PurgeReason.invalidAffinity);
    					record = null;
    				}
    			
    				// This gate runs the checks in shouldStartTransaction: agent enabled, not
    				// overloaded, registered, entry point enabled, record not complete, and
    				// interceptor and match point not filtered.
    				if (shouldStartTransaction(record, invokedOn, methodSignature,
    						superClassMethodSignature, paramValues, interceptorId))
                    {
        				if (logT) LOGGER.trace(encodedStrings[15] + MethodExecutionEnvironment.toString(invokedOn, methodSignature, superClassMethodSignature, paramValues) + encodedStrings[16] + txRunCtx + "");
                    	// The entry point is built with entryPointTest false. Each getEntryPoint
                    	// call creates a fresh object through createEntryPoint.
                    	TransactionContext3 entryPoint = getEntryPoint(txCtx, invokedOn, methodSignature,
		                    superClassMethodSignature, paramValues, false, interceptorId);
                        monitor.onEntryPointCandidate();

                        // Captured before the start attempt, so the failure branch can tell
                        // whether that attempt itself turned propagation on.
                        boolean wasPropagated = txCtx.isPropagated();
                        // Returns false when getEntryPoint gave null, which happens when invokedOn
                        // is null. The failure branch then runs.
                        if (tryStartTransaction(entryPoint, interceptorId, shouldForceNewTransaction()))
                        {
                        	// txRunCtx was null and should be now not null as a result of this invocation
                            txRunCtx = txCtx.getRunContext();
                        	// Start reported success but no run context appeared. Returning null
                        	// here still runs the finally block, but the caller gets null instead
                        	// of flags, and processMethodEnd ignores anything that is not a Byte.
                        	if (txRunCtx == null)
                        	{
                        		LOGGER.warn(encodedStrings[12]);
                        		return null;
                        	}
                        	
                            // The sequential settings must be copied before the entry point and
                            // breadcrumb id are applied to the new run context.
                            copyContextSettings(txRunCtx, txCtx);
	                    	txRunCtx.setEntryPoint(entryPoint);
                            
	            			// Needs the run context's business transaction, so it runs only after
	            			// a successful start.
	            			setBreadcrumbTransactionId(txCtx, txRunCtx);
                		    if (logD) {
                        		LOGGER.debug(encodedStrings[11] + txRunCtx.getDescription() + "");
                        	}

                		    // Registers this interceptor with the completion handler.
                		    // endTransaction later calls complete on that handler to get the
                		    // result type.
                		    txRunCtx.getCompletionHandler().register(this);
	                	
                            // Read before markStarted and monitoring, so HttpPropagator.propagate
                            // receives the record as it stood when the transaction started.
                            TransactionRecord currentRecord = txCtx.getRecord();
                            txRunCtx.markStarted();
                    		    if (shouldMonitor(interceptorId)) {
                    	    		// Captured before startMonitoring, which may turn the run
                    	    		// context into a snapshot target. Listeners are notified if a
                    	    		// snapshot now exists, or if the context was a target before
                    	    		// this call.
                    	    		boolean wasAlreadyTarget = txRunCtx.isSnapshotTarget();
                    	    		monitor.startMonitoring(txRunCtx, getRootNodeKey());

                    			  // Hotspot tracking starts only when it is enabled globally.
                    			  // collectHotspotData later reads and clears the thread's
                    			  // tracker.
                    			  if (DiagnosticsState.hotspotsEnabled) {
                    			    AHotspotInterceptor.startTransaction(txRunCtx);
                    			  }

                    			  // attachEntryPoint is called only when startMonitoring produced
                    			  // both target status and a snapshot object.
                    			  if (txRunCtx.isSnapshotTarget() && txRunCtx.getSnapshot() != null)
                    			  {
                    				  attachEntryPoint(txCtx, methodSignature, entryPoint);
                    			  // if the snapshot manager was triggered, notify the debugger
                    			  if (AgentDebugEventSender.hasSnapshotListeners)
                    			  {
                    				  monitor.getDebugNotifier().notifySnapshotListeners();
                    			  }
                    		      }
                    		      else if (wasAlreadyTarget && AgentDebugEventSender.hasSnapshotListeners){
                    		  		monitor.getDebugNotifier().notifySnapshotListeners();
                    	    		  }
                    	    	  }

                	    		if (logD)
                	    		{
                	    			logTransactionStart(txCtx, methodSignature, superClassMethodSignature, false);
                	    		}

            	    		// Propagation always happens after a successful start, so that outcome
            	    		// is always reported in the flags.
            	    		HttpPropagator.propagate(txRunCtx, currentRecord);
            	    		      propagationOccured = true;
                        }
                        else
                        {
            	    		// On a failed start, the first interceptor to see a record without a
            	    		// correlation stamps it with the current identity and names itself as
            	    		// the correlation. Later interceptors see a non-null correlation and
            	    		// leave the record alone.
            	    		TransactionRecord currentRecord = txCtx.getRecord();
            	    		if (currentRecord != null && currentRecord.getCorrelation() == null)
            	    		{
            	    			currentRecord.setTimestamp(AgentIdentity.getCurrent());
            	    			currentRecord.setCorrelation(this);
            	    		}
            	    		
            	 			// Propagation is reported only if this call's attempt switched the
            	 			// context from not propagated to propagated.
            	 			if (txCtx.isPropagated() && !wasPropagated) {
                	 			 propagationOccured = true;
                	 			}
                        }
                    }
    			}
    		}
    		catch(Throwable t)
    		{
    				// Full invocation details are logged only at debug level. handleBeginError
    				// then marks any run context ended, so processMethodEnd will not end it again.
    				logInterceptorError(invokedOn, methodSignature, superClassMethodSignature, paramValues, logD, txRunCtx, encodedStrings[14], t, LOGGER);
    				handleBeginError(txRunCtx, t);
    		}
    		finally
    		{
    			try
    			{
    				// This runs whether the start succeeded, failed or threw. A pending discovery
    				// on the context forces the discovered flag to true, whatever the match
    				// result.
    				isTxnPointDiscovered = matchTransientDiscovery(invokedOn, methodSignature, superClassMethodSignature, paramValues, interceptorId);
    				if (txCtx.isDiscoveryPending())
    				{
    					isTxnPointDiscovered = true;
    				}
    				
    				EntryPointDelegate entryPointDelegate = TransactionMonitorServices.getDelegate(getEntryPointType());
    				
    				// entry points are also needed here for the interval stats
    				TransactionContext3 entryPoint = getEntryPoint(txCtx, invokedOn, methodSignature,
                            superClassMethodSignature, paramValues, true, interceptorId);
            		    // matchPoint stays null if anything above throws. The enabled flag in the
            		    // result is then false.
            		    matchPoint = getTransactionDiscovery().createServiceEndpoint(txCtx, txRunCtx, invokedOn, methodSignature, superClassMethodSignature, paramValues, interceptorId, monitor, entryPointDelegate, entryPoint);
    			}
    			catch(Throwable t)
    			{
    				// Errors in discovery are logged and swallowed, so the method still returns
    				// flags.
    				LOGGER.error(encodedStrings[10], t);
    			} 

    			// Identity comparison: a new record, or a released one (now null), sets the
    			// changed bit. Example: oldRecord R, then the affinity purge leaves null, so the
    			// bit is true.
    			if (oldRecord != txCtx.getRecord()) {
    				txInfoColBitChanged = true;
    			}
    		}

		    // The endpoint bit needs an endpoint that is both present and enabled. The other three
		    // bits come straight from the locals set above.
		    return FlagEncoder.buildFlags(matchPoint != null && matchPoint.isEnabled(), isTxnPointDiscovered, txInfoColBitChanged, propagationOccured);
	}


	/**
	 * Copies mode, parent and index from the thread context to the run context. This only happens
	 * when the kernel runs in sequential mode; otherwise the run context keeps its own values.
	 */
	private void copyContextSettings(TransactionContext2 txRunCtx,
			TransactionContext txCtx) {
		if (AgentKernel.getInstance().isSequentialMode())
		{
			txRunCtx.setSequentialMode(txCtx.getSequentialMode());
			txRunCtx.setSequentialParent(txCtx.getSequentialParent());
			txRunCtx.setSequentialIndex(txCtx.getSequentialIndex());
		}
	}

	/**
	 * Matches the invocation against the transient discovery configuration and names the transaction on a match.
	 * @param invokedOn
	 * @param methodSignature
	 * @param superClassMethodSignature
	 * @param paramValues
	 * @param interceptorId
	 * @return true if a transaction name was found
	 */
	private boolean matchTransientDiscovery(Object invokedOn, String methodSignature, String superClassMethodSignature,
			Object[] paramValues, int interceptorId) {
		// Uses TransactionMonitorServices rather than the cached monitor field to get the thread's
		// context.
		final TransactionContext txCtx = TransactionMonitorServices.getMonitor().getTransactionContext();
		TransientConfigProvider configProvider = AgentKernel3.getSharedInstance().getTransientConfigProvider();
		// Any missing piece ends the match with false: discovery disabled, no config, no map entry
		// for this entry point type, no entry point, or no name.
		if (txCtx.isDiscoveryDisabled())	{
			return false;
		}
		
		TransientBTDiscoveryConfig btConfig = configProvider.getDiscoveryConfig();
		if (null == btConfig)
		{
			return false;
		}
		Map configMap =  btConfig.getConfigMap();
        TransactionMatchPointConfig matchPointConfig = null;
        if ( null != configMap)
        {
            // The map is keyed by entry point type, so each interceptor only sees the config for
            // its own type.
            matchPointConfig = (TransactionMatchPointConfig) configMap.get(getEntryPointType());
        }
		if ( null != matchPointConfig)
		{
			TransactionContext3 entryPoint = getEntryPoint(txCtx, invokedOn, methodSignature,
			                    superClassMethodSignature, paramValues, false, interceptorId);
			if (null != entryPoint )
			{
				// An HTTP entry point is marked committed before naming, and applyName is told it
				// is HTTP.
				final boolean isHttpTransaction = entryPoint instanceof HttpRequestData;
				if (isHttpTransaction)
				{
					((HttpRequestData)entryPoint).setCommitted(true);
				}
				// Naming is delegated to the discovery for this entry point type, with the matched
				// config wrapped in a MatchPointConfigHolder.
				String txName = getTransactionDiscovery().getTransactionName(entryPoint,interceptorId, new MatchPointConfigHolder(matchPointConfig));
				if (LOGGER.isDebugEnabled()){
				    LOGGER.debug(encodedStrings[39] + txName);	
				}

				if (null != txName)
                {
					TransactionNaming.applyName(txName, LOGGER, getEntryPointType(), isHttpTransaction, entryPoint);
                    return true;
				}
			}
		}
		return false;
	}

	/**
	 * Passes the transaction id to the breadcrumb, if there is one
	 * @param txCtx
	 * @param txRunCtx
	 */
	private void setBreadcrumbTransactionId(TransactionContext txCtx,
			TransactionContext2 txRunCtx) {
    	CrossAppBreadCrumb breadcrumb = txCtx.getBreadcrumb();

   	 	if (breadcrumb != null)
   	 	{
   	 		// The id is written as decimal text. For example, id 42 becomes "42", while an id of 0
   	 		// leaves the breadcrumb unchanged.
   	 		long id = txRunCtx.getBusinessTransaction().getId();
   	 		// only set if we have identified it
   	 		if (id != 0L)
   	 		{
   	 			breadcrumb.setTransactionId(Long.toString(id));
   	 		}
   	 	}
	}

	/**
	 * Marks a run context ended under its own lock, the same lock endTransaction takes, and aborts
	 * its snapshot if it is a target. The monitor is told of the error even when there is no run
	 * context.
	 */
	private void handleBeginError(
			TransactionContext2 txRunCtx, Throwable t) {
		try
		{
            if (txRunCtx != null) {
                synchronized(txRunCtx) {
                    txRunCtx.setEnded(true);
                }
                if (txRunCtx.isSnapshotTarget()) {
                    final SnapshotContext snapshotCtx = txRunCtx.getSnapshot();
                    if (snapshotCtx != null) {
                          snapshotCtx.abort();
                    }
                }
            }
                    // Called for every begin error, including failures before any run context
                    // existed.
                    monitor.onInterceptorError();
	}
	catch(Exception e)
	{
		// A failure during cleanup logs the original begin error, not the cleanup exception.
		LOGGER.error(encodedStrings[17], t);
	}
	}

	/** Check to see if the transaction created by this
	 * interceptor should be monitored
	 * @return
	 */
	protected boolean shouldMonitor(int interceptorId)
	{
		return true;
	}
	
	/** Marks the request data, and the record if given, as async when a run context exists.
	 * @param isAsync
	 * @param requestData
	 * @param record
	 */
	protected void markAsync(boolean isAsync, HttpRequestData requestData,
			TransactionRecord record) {
		// Without a current run context, neither the request data nor the record is touched.
		// Otherwise the deferred flag follows isAsync.
		if (null != TransactionMonitorServices.getMonitor().getCurrentRunContext())
		{
			requestData.setDeferred(isAsync);
			if (null != record)
			{
				record.setAsync(true);
			}
		}
		
	}

	/**
	 * Unwraps an InvocationTargetWrapper before delegating, so processMethodEnd sees the wrapped
	 * object. Afterwards, if the object handed in was a breadcrumb, the thread's breadcrumb is
	 * cleared.
	 */
	@Override
	public void onMethodEndTracked(Object invokedOn, Object result,
			String methodSignature, String superClassMethodSignature,
			Object[] paramValues, Throwable throwable, Object stateObj,
			int interceptorId) {

		Object target = invokedOn;
		if (invokedOn instanceof InvocationTargetWrapper)
		{
			target = ((InvocationTargetWrapper)invokedOn).getTarget();
		}
		processMethodEnd(target, result, methodSignature, superClassMethodSignature,
				paramValues, throwable, stateObj, interceptorId);

		// The breadcrumb is cleared only after processMethodEnd, so end processing still sees it
		// on the context.
		if (invokedOn instanceof CrossAppBreadCrumb)
		{
			if (monitor == null)
			{
				initMonitorInstance();
			}
			monitor.getTransactionContext().setBreadCrumb(null);
		}
	}

	/**
	 * Reads state flags from its first argument. Bit 4 sets the error state, bit 8 exits the
	 * context, bit 2 ends the run context and bit 1 releases the record. Example: flags 6 sets the
	 * error state, then ends the run context if one exists.
	 */
	public void processMethodEnd(Object invokedOn, Object result, String methodSignature,
			String superClassMethodSignature, Object[] paramValues,
			Throwable throwable, Object stateObj, int interceptorId) {
		
		// Anything other than a Byte, including null, means begin produced no flags, so nothing is
		// done.
		if (invokedOn == null || !(invokedOn instanceof Byte)) {
			return;
		}
		
        byte stateFlags = (Byte)invokedOn;
        
        // The error state is set to whether the method threw, independent of the two entry bits.
        if ((stateFlags & 4) == 4) {
            getTransactionDiscovery().getErrorStateTracker().setErrorState(null != throwable);
        }
        if ((stateFlags & 8) == 8) {
            exitContext(TransactionMonitorServices.getMonitor().getTransactionContext());
        }
		
		// Example: flags 12 handles bits 4 and 8, then 12 & 3 = 0 returns here without touching
		// the run context or the record.
		if ((stateFlags & ENTRY_FLAGS) == 0) {
			return;
		}
		final TransactionContext txCtx = TransactionMonitorServices.getMonitor().getTransactionContext();
        final TransactionContext2 txRunCtx = txCtx.getRunContext();
        final TransactionRecord record = txCtx.getRecord();
        // Each direction also needs its object. For example, flags 3 with no record gives child
        // false and, if a run context exists, parent true.
        boolean propagateToChild = ((stateFlags & 1) > 0) && (record != null);
        boolean propagateToParent = ((stateFlags & 2) > 0) && (txRunCtx != null);
        try
        {
        	// A run context already ended, for example by handleBeginError, is skipped, so it is
        	// never completed twice.
        	if (txRunCtx  != null && !txRunCtx.isEnded())
			{
        	if (LOGGER.isTraceEnabled()) LOGGER.trace(encodedStrings[18] + MethodExecutionEnvironment.toString(result, methodSignature, superClassMethodSignature, paramValues) + encodedStrings[16] + txRunCtx + encodedStrings[19] + propagateToParent + encodedStrings[23] + encodedStrings[22] + propagateToChild + "");

        		if (propagateToParent) {
        			endTransaction(txCtx, txRunCtx, record, throwable);
        			txRunCtx.setActive(false);
				}
			}
        	// exception outside of a running transaction, log error
        	else if (throwable != null)
        	{
        		TransactionMonitorServices.getMonitor().getErrorProcessor().report(ErrorEventFactory.create(throwable, null));
        	}
        	}
        	
        	catch(Throwable t)
		{
        		logInterceptorError(result, methodSignature, superClassMethodSignature, paramValues, LOGGER.isDebugEnabled(), txRunCtx, encodedStrings[24], t, LOGGER);
		}

        	finally
			{
				// Cleanup runs even if ending the transaction threw. Its order matters: pending
				// links first, then completion, restoring state, entry point handover,
				// introspection release, and finally the record release.
				if (propagateToParent || propagateToChild)
				{
				releasePendingLinks(txRunCtx, record, propagateToParent, propagateToChild);
				
				if (propagateToParent)
				{
					// The monitor learns of completion first. Only after that does the thread
					// context get the run context's saved state back.
					TransactionMonitorServices.getMonitor().onTransactionCompleted(propagateToChild);
				}

				if (txCtx != null && txRunCtx != null && propagateToParent)
				{
					RequestContextRecord crCtx = TransactionMonitorServices.getMonitor();
					crCtx.onRunContextEnded(txRunCtx);
					// Restores the thread context to the state saved in the run context, so the
					// next work on this thread sees the outer state.
					txCtx.restoreState(txRunCtx.getSavedState());

					TransactionRecord r = txCtx.getRecord();
					if (null != r)
					{
						// propagate the request data
						HttpRequestData rd = r.getRequest();
						// A detached request on the restored record becomes the context's entry
						// point data.
						if (null != rd && rd.isDetached())
						{
	        				if (LOGGER.isDebugEnabled())
	    					{
	    						LOGGER.debug(encodedStrings[20] + rd + encodedStrings[25] + txRunCtx + "");
	    					}									
	        				txCtx.setEntryPointData((TransactionContext3) rd);
	        				// remove this so that it is not referenced between threads
	        				r.setRequest((HttpRequestData)null);
						}

						// A record already complete is released right after the parent ends.
						if (r.isComplete())
						{
	        				if (LOGGER.isDebugEnabled())
	    					{
	    						LOGGER.debug(encodedStrings[21] + r + encodedStrings[25] + txRunCtx + "");
	    					}

	        			txCtx.releaseRecord();
						}
					}
				}
				
				// For the child direction, the record's request becomes the entry point data and
				// propagation is switched off. The request is read here, before the record is
				// released below.
				if (record != null && record.getRequest() != null && propagateToChild)
				{
					txCtx.setEntryPointData((TransactionContext3) record.getRequest());
					txCtx.setPropagating(false);
				}
				
				// Snapshot targets keep their introspection data. Otherwise the run context's data
				// is released, or the record's data when there is no run context but the child bit
				// is set. Example: no run context and child true releases the record's data.
				if (txRunCtx == null || !txRunCtx.isSnapshotTarget())
				{
					TransactionSnapshotContext transactionSnapshotCtx = txRunCtx != null?txRunCtx:(propagateToChild?record:null);
					if (transactionSnapshotCtx != null )
					{
						IntrospectionDataPool.release(transactionSnapshotCtx.getIntrospectionData());
					}
				}
				// The record is released last, after its request and introspection data have been
				// used.
				if (propagateToChild)
				{
						txCtx.releaseRecord();
				}

				}
			}
	}


	/**
	 * At debug level, logs the message with the invocation description and run context plus the
	 * stack. Otherwise it logs only the message and the throwable at error level.
	 */
	protected void logInterceptorError(Object invokedOn, String methodSignature, String superClassMethodSignature,
			Object[] paramValues, boolean debug, TransactionContext2 txRunCtx, String message, Throwable t, Logger logger) {
		if (debug) {
			logger.debug(message + MethodExecutionEnvironment.toString(invokedOn, methodSignature, superClassMethodSignature, paramValues) + txRunCtx, t);
		} else {
			logger.error(message, t);
		}
	}

	private void exitContext(TransactionContext txCtx) {
		txCtx.exitContext();
	}

	// ends the run context and hands its data over
	private void endTransaction(TransactionContext ctx,
			TransactionContext2 txCtx, final TransactionRecord record,
			Throwable throwable) {
		// transactionId stays -1 when there is no business transaction. That value is what
		// checkSnapshotTrigger receives.
		final TransactionMonitor monitor = AgentContext.getTransactionMonitor();
		final TransactionStatsReporter statsReporter = monitor.getStatsReporter();
		AbstractService service = ctx.getService();
		BusinessTransaction2 bt = txCtx.getBusinessTransaction();
		long transactionId = -1L;
		if (bt != null)
		{
			transactionId = bt.getId();
		}

		// The snapshot is finished and the context marked ended under the run context's lock, the
		// same lock handleBeginError uses. The sync IO identifier gets the finished snapshot
		// details.
		synchronized(txCtx) {
			if (txCtx.isSnapshotTarget())
			{
				final SnapshotContext snapshotCtx = txCtx.getSnapshot();
				if (snapshotCtx != null)
				{
					snapshotCtx.finish();
				}

                if (txCtx.getSyncIOIdentifier() != null) {
                    txCtx.getSyncIOIdentifier().attachSnapshot(snapshotCtx.getDetails(), true);
                }

			}
			txCtx.setEnded(true);
		}
		if (throwable != null)
		{
            final ErrorInfo errorEvent = ErrorEventFactory.create(throwable,null);
			monitor.getErrorProcessor().report(errorEvent);

		}

		// complete returns the result type, which is later written to the EUM config and to the
		// debug log.
		int resultType = txCtx.getCompletionHandler().complete(txCtx, record);
		// Hotspot data is collected before the snapshot trigger check, while the context's target
		// status is still as it was during the run.
		collectHotspotData(txCtx);

        // Only a non-target with a profile is checked. If the trigger makes it a target, the
        // context is attached to its snapshot, and for a failed call the sync IO errors are
        // unmasked.
        if (!txCtx.isSnapshotTarget() && txCtx.getProfile() != null) {
    		monitor.checkSnapshotTrigger(txCtx, transactionId);
    		if (txCtx.isSnapshotTarget())
    		{
    			txCtx.getSnapshot().attach(txCtx);
    			// unmask sync errors
    			if (throwable != null) {
                    final SyncIOIdentifier ioSalt = txCtx.getSyncIOIdentifier();
                    if(ioSalt != null)
                    {
                        ioSalt.unmaskErrors();
                    }
                }
    		}
        }
		
		if (EumConfigService.getInstance().isActive()){
			service.onEumEvent(ctx.getEumConfig());
			ctx.getEumConfig().setResultType(resultType);
		}

        if (service.isEnabled() && monitor.needsDataCollection(txCtx)) {
            txCtx.setCachedDataItems(TransactionDataCollector.buildCollection(txCtx, record, bt));
        }

        // The call graph is finalized before it is stored, and only for snapshot targets.
        if (txCtx.isSnapshotTarget())
		{
        	TransactionMonitor.finalizeCallGraph(txCtx);
        	TransactionMonitorServices.getMonitor().storeCallGraph(txCtx);
		}

        // Deferred linking applies to JMS, .NET JMS and async entries. The last caller chain entry
        // supplies the destination, exit type and exit call id, so the chain must hold at least
        // one entry here.
        if (txCtx.isDeferredLinking() && (getEntryPointType() == TransactionEntryPointType.JMS || getEntryPointType() == TransactionEntryPointType.DOTNET_JMS || txCtx.isAsyncEntry())) {
        	// defer call graph linking
        	List callerChain = txCtx.getCallerChain();
			CallerChainEntry cEntry = (CallerChainEntry) callerChain.get(callerChain.size() - 1);
			String entryDestName = cEntry.getDestination();
			TransactionExitPointType entryType = cEntry.getExitPointType();
			String cpRef = cEntry.getExitCallId();
			TransactionMonitorServices.getMonitor().getDeferredLinker().recordCallChain(entryDestName, callerChain, entryType, cpRef);
		}

       	 	// Stats are reported only when the run context has parent info.
       	 	BusinessTransaction2 parentInfo = txCtx.getParentInfo();
       	 	if (parentInfo != null)
       	 	{
       	 		statsReporter.report(txCtx);
       	 	}
		// Clears the record's transaction list, which releasePendingLinks reads, so the nodes are
		// not kept after the transaction ends.
		if (record != null)
		{
			record.setTransactions((List)null);
		}

		if (LOGGER.isDebugEnabled())
		   LOGGER.debug(encodedStrings[8] + txCtx.getDescription() + encodedStrings[9] + resultType + "");
	}

	// links the exit calls still pending on the record to the run context
	private void releasePendingLinks(final TransactionContext2 txCtx,
            final TransactionRecord record, boolean delegationProp, boolean inv) {
        // Requires a record, a run context and the parent direction. Each node's exit call id is
        // reported against the run context, and then the record's pending links are cleared.
        if (record != null && delegationProp && txCtx != null) {
            final List nodes = record.getTransactions();
            if (nodes != null) {
                final Iterator iter = nodes.iterator();
                while (iter.hasNext()) {
                    final ExitCallId exitRef = ((TransactionNode) iter.next()).getContext();
                    if (exitRef != null) {
                        AbstractExitCallInterceptor2.reportExitCallRecord(txCtx, exitRef);
                    }
                }
            }

            AbstractExitCallInterceptor2.clearPendingLinks(record);
        }
    }

	/**
	 * Java binds && before ||, so collection happens either when hotspots and the context's
	 * collection are both enabled, or for a non-target that is always collected, in a diagnostic
	 * session, has a non-normal user experience or is error marked. Example: a snapshot target
	 * with hotspots disabled takes the reset path.
	 */
	public static void collectHotspotData(final TransactionContext2 txRunCtx) {
        final boolean snapshotDistEnabled = txRunCtx.isHotspotCollectionEnabled();
        if (DiagnosticsState.hotspotsEnabled && snapshotDistEnabled || !txRunCtx.isSnapshotTarget() && (DiagnosticsState.collectAlways || txRunCtx.isDiagnosticSession() || txRunCtx.getUserExperience()!= RequestUserExperience.NORMAL || txRunCtx.isErrorMarked())) {
            final boolean traceEnabled = LOGGER.isTraceEnabled();
            final boolean debugEnabled = LOGGER.isDebugEnabled();
            if (traceEnabled)
                LOGGER.trace(encodedStrings[36] + txRunCtx.getBusinessTransaction().getId() + "");

            // Reading the tracker also clears it from the thread, so the next transaction on this
            // thread starts empty.
            HotspotCallTracker hotspotCallTracker = AHotspotInterceptor.getAndClearCurrentThreadData();

            if (hotspotCallTracker != null && hotspotCallTracker.isInitialized()) {
                if (debugEnabled && txRunCtx.isDiagnosticSession()) {
                    LOGGER.debug(encodedStrings[35] + txRunCtx.getDescription() + "");
                }
                TransactionMonitorServices.getMonitor().addHotspotData(txRunCtx, hotspotCallTracker);
                // The tracker's hotspot count is recorded only when the tracker exists and is
                // initialized.
                recordHotspotMetric(txRunCtx, hotspotCallTracker.getHotspotCount());
            } else {
                if (debugEnabled && txRunCtx.isDiagnosticSession()) {
                    LOGGER.debug(encodedStrings[38] + txRunCtx.getDescription() + encodedStrings[34] + encodedStrings[33]);
                }
            }
            // Returns here so that the reset path below does not run after collection.
            return;
        }
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace(encodedStrings[37] + txRunCtx.getBusinessTransaction().getId() + "");
        }
        // Without collection, the thread data is reset and the returned value is recorded as the
        // metric.
        recordHotspotMetric(txRunCtx, AHotspotInterceptor.resetCurrentThreadData());
    }

    /**
     * Adds a hotspot metric value to the transaction's metrics
     * @param txRunCtx
     * @param mdata
     */
    private static void recordHotspotMetric(final TransactionContext2 txRunCtx,
                                  final int mdata) {
        // A value of -1 records nothing. Otherwise the value goes to the hotspot metric and one
        // more sample to the count metric.
        if (DiagnosticsState.methodMetricsEnabled && mdata != -1) {
            txRunCtx.getBusinessTransaction().getMetrics().getHotspotMetric().add(mdata);
            txRunCtx.getBusinessTransaction().getMetrics().getHotspotCountMetric().add(1L);

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(encodedStrings[32] + Integer.toString(mdata));
            }
        }
    }

    
    /**
     * Looks up the discovery through the delegate registered for this interceptor's entry point
     * type.
     */
    protected TransactionDiscovery getTransactionDiscovery(){
        TransactionEntryPointType entryPoint = getEntryPointType();
        return TransactionMonitorServices.getDelegate(entryPoint).getDiscovery();
    }
    
    /**
     * A null entry point never starts a transaction. Otherwise it starts normally, or by force
     * when forced is true, passing the same delegate.
     */
    protected boolean tryStartTransaction(TransactionContext3 entryPoint, int interceptorId, boolean forced)
    {
		if (entryPoint == null)
		{
			return false;
		}

		final TransactionDiscovery discovery = getTransactionDiscovery();
		if (forced)
        {
            return discovery.forceStartTransaction(entryPoint, interceptorId, TransactionMonitorServices.getDelegate(getEntryPointType()));
		}
		else
		{
            return discovery.startTransaction(entryPoint, interceptorId, TransactionMonitorServices.getDelegate(getEntryPointType()));
        }
    }
    
    
    /**
     * Retrieves the entry point data for an invocation
     * @param txCtx
     * @param invokedOn
     * @param targetClassName
     * @param methodName
     * @param paramValues
     * @param entryPointTest
     * @param interceptorId
     * @return null if there is no invoked object
     */
    public TransactionContext3 getEntryPoint(TransactionContext txCtx, Object invokedOn,String targetClassName , String methodName, final Object[] paramValues,boolean entryPointTest, final int interceptorId){
    	// A null target yields null. Otherwise each call builds a new entry point and passes it to
    	// enrichEntryPoint.
    	if (invokedOn == null)
    		return null;
        	final TransactionContext3 txP = createEntryPoint(txCtx,invokedOn, targetClassName , methodName, paramValues, interceptorId);
            enrichEntryPoint(txP, txCtx, invokedOn, targetClassName, methodName, paramValues,  entryPointTest);
		return txP;
    }
    
   
    /**
     * The checks run in order and the first failure returns false. Only the overloaded and
     * unregistered cases count a skipped transaction.
     */
    protected boolean shouldStartTransaction(final TransactionRecord txRecord, final Object invokedOn, final String className, final String methodSignature, final Object [] paramValues, int interceptorId)       {
		if (!isAgentEnabled())
		{
			if (LOGGER.isTraceEnabled())
			{
				LOGGER.trace(encodedStrings[4]);
			}

			return false;
		}
        if (TransactionMonitorServices.getMonitor().isOverloaded())
        {
				TransactionMonitorServices.getMonitor().recordSkippedTransaction();
		        if (LOGGER.isTraceEnabled())
		        {
		        	LOGGER.trace(encodedStrings[1]);
		        }
				return false;
        }
       	if (!isAgentRegistered())    
		{
				TransactionMonitorServices.getMonitor().recordSkippedTransaction();
		        if (LOGGER.isTraceEnabled())
		        {
		        	LOGGER.trace(encodedStrings[6]);
		        }
				return false;
		}
        // Both must fail to block the start. isEnabledForInvocation defaults to false, so a
        // disabled entry point type blocks unless a subclass enables that particular invocation.
        if (!isEntryPointEnabled() && !isEnabledForInvocation(invokedOn, className, methodSignature, paramValues) )
        {
	     if (LOGGER.isDebugEnabled())
	        {
	        	LOGGER.debug(encodedStrings[7] + getEntryPointType() + encodedStrings[2] + encodedStrings[5]);
	        	}
            return false;
        }
        // A record that is already complete blocks a new start.
        if (isRecordDiscarded(txRecord))
        {
        	if (LOGGER.isDebugEnabled())
        	{
        		LOGGER.debug(encodedStrings[0]);
        	}
        	return false;
        }

         // The filtered-interceptor case and the disabled-match-point case below log the same
         // message.
         if (isInterceptorFiltered(interceptorId))
        {
        	if (LOGGER.isDebugEnabled())
        	{
        		LOGGER.debug(encodedStrings[3]);
        	}
        	return false;
        }
        
        if (isMatchPointDisabled(interceptorId)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(encodedStrings[3]);
            }
            return false;
        }
        return true;
    }
    
    /**
     * Defaults to false, so no interceptor id is filtered.
     */
    protected boolean isInterceptorFiltered(final int interceptorId)
    {
    	return false;
    }
    
    /**
     * Defaults to false, so no match point is treated as disabled.
     */
    protected boolean isMatchPointDisabled(final int interceptorId){
    	return false;
    }
    
    // override to fine grain match information at transaction start
    protected boolean isEnabledForInvocation(final Object invokedOn, final String className, final String methodName, final Object [] paramValues)
    {
    	// Consulted only when the entry point type is disabled.
    	return false;
    }

	/**
	 * @return true if agent has been enabled by controller
	 */
	private boolean isAgentEnabled()
    {
        // Returns false when the monitor or its configuration channel is missing.
        final AgentContext agentMonitor = TransactionMonitorServices.getMonitor();
        if (agentMonitor != null)
        {
        	final IConfigurationChannel configurationChannel = agentMonitor.getConfigurationChannel();
        	if (configurationChannel != null)
        	{
        		return configurationChannel.isAgentEnabled();
        	}
        }
    	return false;
    }
    
    private boolean isAgentRegistered()
    {
    	// No null checks here. In shouldStartTransaction this runs after isAgentEnabled has
    	// already found a monitor and a channel.
    	return TransactionMonitorServices.getMonitor().getConfigurationChannel().isRegistered();
    }
    
    /**
     * Utility method to check if this interceptor is enabled or not
     * @return
     */
    protected boolean isEntryPointEnabled()
    {
    	// Enabled unless the delegate for this entry point type reports it disabled.
    	final TransactionEntryPointType entryPoint = getEntryPointType();
    	return !TransactionMonitorServices.getDelegate(entryPoint).isDisabled();
    }
    

    /**
     * @param txRecord
     * @return true if the record exists and is discarded
     */
    private  boolean isRecordDiscarded(final TransactionRecord txRecord)
    {
    	// A null record counts as not discarded.
    	return txRecord != null && txRecord.isComplete();
    }
    
    protected RootNodeKey getRootNodeKey(){
    	// Default root node key passed to startMonitoring. Subclasses may override it.
    	return RootNodeKey.INTERCEPTOR_PRIMARY;
    }
    
    /**
     * Returns the metadata needed to create a new transaction from this intercepted entry invocation
     * @param txCtx
     * @param invokedOn
     * @param targetClassName
     * @param methodSignature
     * @param paramValues
     * @param interceptorId
     * @return
     */
    protected abstract TransactionContext3 createEntryPoint( final TransactionContext  txCtx,  final Object invokedOn, final String targetClassName, final String methodSignature , final Object[] paramValues, final int interceptorId
    						);
    
	/**
	 * Hook to add more information to the entry point; does nothing by default.
	 * 
	 * @param entryPoint
	 * @param txCtx
	 * @param invokedOn
	 * @param targetClassName
	 * @param methodName
	 * @param paramValues
	 * @param entryPointTest
	 */
    protected void enrichEntryPoint(final TransactionContext3 entryPoint, TransactionContext txCtx, final Object invokedOn, final String targetClassName, final String methodName, final Object [] paramValues, boolean entryPointTest)
    {
    }
    
	/**
	 * Retrieve a predefined transaction entry point
	 * @return
	 */
	public abstract TransactionEntryPointType getEntryPointType();

	/**
	 * Called only for snapshot targets, to attach the entry point data to the thread context's
	 * snapshot.
	 */
	protected abstract void attachEntryPoint(TransactionContext txCtx, String methodSignature, final TransactionContext3 entryPoint);

	/**
	 * Called only at debug level, right after a start. The caller passes the method signature and
	 * super-class signature as className and methodName. It assumes the run context is present,
	 * which the caller has already checked.
	 */
	private void logTransactionStart(TransactionContext txCtx, String className, String methodName, boolean entryPointTest)
	{

		if (LOGGER.isTraceEnabled()) {

			final String currentThreadName = ThreadUtils.describe(Thread.currentThread());
			LOGGER.trace(encodedStrings[30] + currentThreadName);
		}
		
		final BusinessTransaction2 txn = txCtx.getRunContext().getBusinessTransaction();
		try
		{
			if (txn != null)
			{
				// Any exception while building this message is caught and logged at debug level,
				// so start logging never breaks the begin path.
				LOGGER.debug(encodedStrings[26] + txn + encodedStrings[31] + className + "" + methodName + encodedStrings[28] + encodedStrings[29] + entryPointTest + encodedStrings[23] + txCtx.getRunContext());
			}
		}
		catch(Exception ex)
		{
			LOGGER.debug(encodedStrings[27], ex);
		}

	}

	/**
	 * Does nothing when there is no parent context or no current node. A snapshot target also
	 * resets its snapshot's current node, so both stay in step.
	 */
	protected void clearCurrentNode(final TransactionContext2 parentTransactionRunCtx) {
		if (parentTransactionRunCtx != null && parentTransactionRunCtx.getCurrentNode() != null)
		{
			parentTransactionRunCtx.setCurrentNode((TransactionNode)null);
			if (parentTransactionRunCtx.isSnapshotTarget())
			{
				SnapshotContext parentSnapshotCtx = parentTransactionRunCtx.getSnapshot();
				if (parentSnapshotCtx != null)
				{
					parentSnapshotCtx.resetCurrentNode();
				}
			}
		}
	}
	
    public int getPriority()
    {
            // The same fixed priority applies to every subclass that does not override it.
            return 9900;
    }
    
    
    /**
     * utility method to create a Byte object to be used in onMethodBeginTracked
     * 
     * @return
     */
    public static Byte toByte(byte flags)
    {
    	// Autoboxes the byte. processMethodEnd acts only on Byte values.
    	return flags;
    }
    
	/**
	 * interceptorId is not consulted; affinity holds only when the record has no carrier.
	 */
	public boolean isSameAffinity(TransactionRecord record, int interceptorId) {
		return record.getCarrier() == null;
	}

    /**
     * A one-character string gets an extra XOR with 35 before the positional XOR in xorDecode.
     * Longer strings are passed through unchanged.
     */
    private static char[] toXorChars(String oldVal) {
        char[] charArray = oldVal.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char)(charArray[0] ^ 35);
        }
        return charArray;
    }

    /**
     * Each character is XORed with the key for its position, and the result is interned.
     */
    private static String xorDecode(char[] chars) {
        int len;
        for (int counter = 0; counter < (len = chars.length); counter++) {
            chars[counter] = (char)(chars[counter] ^
                    getKey(counter));
        }
        return new String(chars).intern();
    }

    /**
     * The key repeats every five positions. For example, positions 0 and 5 both use 96, and
     * position 6 uses 63.
     */
    private static int getKey(int position) {
        switch(position % 5) {
        case 0: return 96;
        case 1: return 63;
        case 2: return 41;
        case 3: return 15;
        default: return 35;
        }
    }
}
