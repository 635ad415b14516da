/*
 * Carries per-request state for one transaction entry: its entry point and business types, the
 * matching rules with their display texts, HTTP data, an opaque state and payload, and flags for
 * servlet, async, marked, flagged and recorded. Snapshot entries are never stored here but passed
 * to the delegate inherited from DelegatingSnapshotContext, which getParent also returns. A record
 * becomes time-bound through setTimestampAndOrigin, which registers it with a tracker shared by
 * all instances, and it is removed through purge, which hands it to a shared purger; both are
 * created lazily on first use. Each instance takes a depth value from a static counter when it is
 * built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.ClockImpl;
import com.fenvetra.ee.util.spi.Clock;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransactionRecordImpl extends DelegatingSnapshotContext implements TransactionRecord, RequestContextRecord {
	private static final Logger logger = Logger.getLogger(decodeString(stringToChars("")));
	private BusinessTransactionType businessTransactionType;
	private TransactionEntryPointType entryPointType;
	/**
	 * matchPointRules and ruleValues are filled only together by setMatchPoint, so index i of one
	 * belongs to index i of the other.
	 */
	private final List<IMatchPointRule> matchPointRules = new ArrayList<IMatchPointRule>(2);
	private final List<String> ruleValues= new ArrayList<String>(2);
	private BaseTransactionInterceptor correlation;
	private boolean flagged;
	private boolean recorded;
	private Map<String, String[]> parameters;
	private String url;
	private HttpRequestData request;
	private boolean marked = false;
	private Object state;
	private Object payload;
	/**
	 * tracker and purger are shared by all records and stay null until the first
	 * setTimestampAndOrigin or purge call creates them.
	 */
	private static RecordTracker tracker;
	private static RecordPurger purger;
	private long timestamp;
	private StackTraceElement[] stackTrace;
	private Object carrier;
	private boolean servlet = false;
	private ServletMatchRule servletRule;
	/**
	 * Filled only by loadScheduler; cachedScheduler returns it as it stands, so it is null until
	 * scheduler() has run once.
	 */
	private static Scheduler scheduler;
	private static final Clock clock = new ClockImpl();


	private static final long TIMEOUT_MS = 1000 * 60  ; // 1 minute

	/**
	 * Purge messages are logged at warn level only when the clock time is a multiple of this
	 * value, e.g. 1700 is logged and 1703 is not.
	 */
	private static final long LIMIT = 10;
	private static final String[] strings = {
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars("")),
			decodeString(stringToChars(""))
	};

	/**
	 * Set once in each constructor from the shared counter, so it never changes afterwards.
	 */
	private final int depth;


	private static final BoundedCounter counter = new BoundedCounter(1);

	public  TransactionRecordImpl(TransactionEntryPointType transactionEntryPointType, BusinessTransactionType businessTransactionType) {
		this.entryPointType = transactionEntryPointType;
		this.businessTransactionType = businessTransactionType;
		flagged = false;
		depth = counter.next();
	}

	public  TransactionRecordImpl() {
		depth = counter.next();
	}

	public TransactionEntryPointType getEntryPointType() {
		return entryPointType;
	}

	public BusinessTransactionType getBusinessTransactionType() {
		return businessTransactionType;
	}

	/**
	 * The same rule may be added more than once; each call appends one entry to each of the two
	 * lists.
	 */
	public void setMatchPoint( IMatchPointRule matchPointRule, String displayText) {
		matchPointRules.add(matchPointRule);
		ruleValues.add(displayText);
	}

	public StackTraceElement[] getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(StackTraceElement[] stackTrace) {
		this.stackTrace = stackTrace;
	}

	public List<IMatchPointRule> getMatchPointRules() {
		return matchPointRules;
	}

	public List<String> getRuleValues() {
		return ruleValues;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public BaseTransactionInterceptor getCorrelation() {
		return correlation;
	}

	public void setCorrelation(BaseTransactionInterceptor BaseTransactionInterceptor) {
		this.correlation = BaseTransactionInterceptor;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	/**
	 * True from the first setMatchPoint call onwards, because nothing here removes entries.
	 */
	public boolean isPending() {
		return !ruleValues.isEmpty();
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public HttpRequestData getRequest() {
		return request;
	}

	public void setRequest(HttpRequestData request) {
		this.request = request;
	}

	public Map<String, String[]> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String[]> parameters) {
		this.parameters = parameters;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	public Object getCarrier() {
		return carrier;
	}

	public void setCarrier(Object carrier) {
		this.carrier = carrier;
	}


	/**
	 * Returns the delegate, which the two snapshot methods below also require to be non-null.
	 */
	public TransactionSnapshotContext getParent() {
		return delegate;
	}

	@Override
	public void setSnapshotEntries (List< SnapshotEntry> data) {
		delegate.setSnapshotEntries(data);
	}

	@Override
	public List<SnapshotEntry> getSnapshotEntries () {
		return delegate.getSnapshotEntries();
	}



	/**
	 * The debug message calls toString, which reads the monitor's current context.
	 */
	public void setState(Object state) {
		this.state = state;
		if (logger.isDebugEnabled() && state != null) {
			logger.debug(strings[6] + state.toString() + strings[7]+ toString());
		}
	}

	public Object getState() { 
		return state;
	}

	/**
	 * A null origin falls back to the monitor's current context, and a time of zero or less, e.g.
	 * 0 or -5, is replaced by the monitor's default timeout before tracking.
	 */
	public void setTimestampAndOrigin(long time, TransactionContext origin) {
		// The unlocked null test is a fast path; initTracker checks again under the class lock, so
		// only one tracker is created.
		if (tracker == null) {
			initTracker();
		}
		if (origin == null) {
			origin = TransactionMonitorService4.getMonitor().getCurrentContext();
		}
		if (time <= 0) {
			time = TransactionMonitorService4.getMonitor().getDefaultTimeout();
		}
		tracker.track(this, origin, time);
		if (logger.isDebugEnabled()) {
			logger.debug(strings[2] + this.toString() + strings[4] + Long.toString(time) + strings[5]);
		}
	}

	public boolean isMarked() {

		return marked;
	}

	public void setMarked(boolean mark) {
		this.marked = mark;
	}

	private boolean async;

	public void setAsync(boolean async) {
		this.async = async;
	}

	public boolean isAsync() {
		return async;
	}

	private TransactionDefinition transactionDefinition;

	public void setTransactionDefinition(TransactionDefinition transactionDefinition) {
		this.transactionDefinition = transactionDefinition;
	}

	public TransactionDefinition getDefinition() {
		return transactionDefinition;
	}

	/** The transaction that ran on this record ended: the record counts as recorded. */
	public void onRunContextEnded(com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2 runContext) {
		setRecorded(true);
	}

	public void purge(CurrentRequestContext.PurgeReason reason) {
		purge(reason, null);
	}

	/**
	 * Unlike setTimestampAndOrigin, a null origin is passed to the purger unchanged.
	 */
	public void purge(CurrentRequestContext.PurgeReason reason, RequestContextRecord origin) {
		if (purger == null) {
			initPurger();
		}
		purger.purge(this, origin, reason);
		if (logger.isDebugEnabled()) {
			// With debug logging on, every purge is logged; otherwise only the sampled ones are
			// logged, at warn level.
			logger.debug(describePurge(reason, this));
		} else if (clock.getTime() % LIMIT == 0) {
			// without debug logging, only a sample of purges is reported
			logger.warn(describePurge(reason, this));
		}
	}
	/**
	 * Only TIMEOUT and ERROR produce text; any other reason returns null, and that null is what
	 * the logger receives.
	 */
	private String describePurge(CurrentRequestContext.PurgeReason reason, TransactionRecordImpl trInstance) {
		String s = null;
		switch (reason) {
			case TIMEOUT:
				s = strings[2] + trInstance.toString() + strings[1];
				break;
			case ERROR:
				s = strings[0] + trInstance.toString() + strings[3];
				break;
			default:
				break;
		}
		return s;
	}


	/**
	 * Synchronized on the class, so two first callers cannot both create a tracker.
	 */
	private static synchronized void initTracker() {
		if (tracker == null) {
			tracker = new RecordTracker ();
		}
	}


	private static synchronized void initPurger() {
		if (purger == null) {
			purger = new RecordPurger();
		}
	}


	/**
	 * Not synchronized, so a concurrent first call may fetch the scheduler from AgentConfiguration
	 * twice before the field holds it.
	 */
	private static Scheduler loadScheduler() {
		if (scheduler == null) {
			scheduler = AgentConfiguration.getScheduler();
		}
		return scheduler;
	}

	public int getDepth3() {
		return depth;
	}



	public boolean isRecorded() {
		return recorded;
	}

	public void setRecorded(boolean recorded) {
		this.recorded = recorded;
	}

	public void setServletRule(ServletMatchRule servletRule) {
		this.servletRule = servletRule;
	}

	public ServletMatchRule getServletRule() {
		return servletRule;
	}

	/**
	 * Each field appears only when it has a value; the transaction identifier comes from the
	 * monitor's current context, which must be non-null here.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(strings[12]);
		sb.append("");
		if (entryPointType != null) {
			sb.append(strings[10]).append(entryPointType) ;
		}
		if (matchPointRules != null && matchPointRules.size()> 0) {
			sb.append(strings[14]).append(matchPointRules) ;
		}
		if (ruleValues != null && ruleValues.size()> 0) {
			sb.append(strings[13]).append(ruleValues) ;
		}
		TransactionContext transactionContext = TransactionMonitorService4.getMonitor().getCurrentContext();
		if (transactionContext.getIdentifier() != null) {
			sb.append(strings[11]).append(transactionContext.getIdentifier()).append('\'');
		}
		if (flagged) {
			sb.append(strings[8]).append(flagged);
		}
		if (url != null) {
			sb.append(strings[9]).append(url).append('\'');
		}
		sb.append('}');
		return sb.toString();
	}

	public boolean isServlet() {
		return servlet;
	}

	public void setServletFlag(boolean servlet) {
		this.servlet = servlet;
	}

	static Scheduler scheduler() {
		return loadScheduler();
	}
	static Scheduler cachedScheduler() {
		return scheduler;
	}

	/**
	 * A one-character input is first XORed with a backslash, so position 0 receives two keys.
	 */
	private static char[] stringToChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= '\\';
		}
		return chars;
	}

	// XOR-decodes an obfuscated string constant with a five-key cycle
	private static String decodeString(char[] chars) {
		int len;
		char[] deChars = chars;
		// Keys cycle by position modulo 5: 115, 23, 7, 12, 92, so position 6 uses 23; the array is
		// changed in place.
		for (int sId = 0; (len = deChars.length) > sId; sId++) {
			deChars[sId] ^= (sId % 5 == 0) ?
					(char)(115) :
					(sId % 5 == 1) ?
							(char)(23) :
							(sId % 5 == 2) ?
									(char)(7) :
									(sId % 5 == 3) ?
											(char)(12) :
											(char)(92);
		}
		return new String(deChars).intern();
	}


}
