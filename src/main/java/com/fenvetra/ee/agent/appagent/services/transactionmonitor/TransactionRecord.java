package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import java.util.List;
import java.util.Map;

/**
 * This interface represents the data held for a single transaction.
 */
public interface TransactionRecord extends TransactionSnapshotContext {

	/**
	 * Retrieve the entry point type of the transaction.
	 *
	 * @return the TransactionEntryPointType
	 */
	public TransactionEntryPointType getEntryPointType();

	/**
	 * Retrieve the BusinessTransaction the Transaction Record represents.
	 *
	 * @return the BusinessTransactionType
	 */
	public BusinessTransactionType getBusinessTransactionType();

	/**
	 * Used for setting match point specific information on TransactionRecord.
	 *
	 * @param matchPointRule rule that has been matched.
	 * @param value value found in match point.
	 */
	void setMatchPoint(IMatchPointRule matchPointRule, String value);

	/**
	 * Get stack trace of this class
	 *
	 * @return stack trace
	 */
	public StackTraceElement[] getStackTrace();

	/**
	 * Set stack trace for this class
	 *
	 * @param stackTrace stack trace
	 */
	public void setStackTrace(StackTraceElement[] stackTrace);

	/**
	 * Utility function to return list of currently matched match point rules
	 *
	 * @return list of match point rules
	 */
	public List<IMatchPointRule> getMatchPointRules();

	/**
	 * Get list of currently matched values
	 */
	public List<String> getRuleValues();
	/**
	 * Gets timestamp of start of this transaction.
	 *
	 * @return timestamp
	 */
	public long getTimestamp();

	/**
	 * Sets timestamp of start of transaction when transaction begins
	 *
	 * @param nanoStamp timestamp
	 */
	public void setTimestamp(long nanoStamp);

	/**
	 * Gets call exit list for transaction
	 *
	 * @return exit call list
	 */
	public BaseTransactionInterceptor getCorrelation();

	/**
	 * Used in case this is a remote transaction. Stores corresponding local transaction
	 * @param correlation corresponding local transaction
	 */
	public void setCorrelation(BaseTransactionInterceptor correlation);

	/**
	 * This flag is set to true if transaction will be included in data collection for transaction snapshot
	 *
	 * @return true if transaction is included for current snapshot
	 */
	public boolean isFlagged();


	/**
	 * Set this flag if transaction should be included in snapshot
	 *
	 * @param flagged include the transaction
	 */
	public void setFlagged(boolean flagged);

	/**
	 * This flag is set to true if transaction is still pending and false if it is finished.
	 *
	 * @return true if transaction is still pending
	 */
	public boolean isPending();

	/**
	 * Get pre-parsed http request payload
	 *
	 * @return Object payload representing parsed data
	 */
	public Object getPayload();

	/**
	 * Set pre-parsed request payload
	 *
	 * @param payload Object payload representing parsed data
	 */
	public void setPayload(Object payload);

	/**
	 * Return the request wrapper for this transaction instance.
	 *
	 * @return the request wrapper.
	 */
	public HttpRequestData getRequest();

	/**
	 * Set the request wrapper for this transaction instance.
	 *
	 * @param parameters request wrapper.
	 */
	public void setRequest(HttpRequestData parameters);


	/**
	 * Get the HTTP parameters for this transaction instance.
	 *
	 * @return the parameters as a String->String[] Map.
	 */
	public Map<String,String[]> getParameters();

	/**
	 * Set the HTTP parameters for this transaction instance.
	 *
	 * @param parameters as a String->String[] Map.
	 */
	public void setParameters(Map<String,String[]> parameters);

	/**
	 * Provide URL for the transaction
	 *
	 * @return url
	 */
	public String getUrl();

	/**
	 * Set URL for the transaction
	 *
	 * @param request url
	 */
	public void setUrl(String request);

	/**
	 * Get transport carrier associated with a transaction
	 * @return carrier for the correlating transaction
	 */
	public Object getCarrier();

	/**
	 * Set transport carrier associated with a transaction
	 * @param carrier transport carrier for correlating transation
	 */
	public void setCarrier(Object carrier);

	/**
	 * Get transaction context for a parent transaction
	 *
	 * @return parent transaction context
	 */
	public TransactionSnapshotContext getParent();

	/**
	 * Set transaction state for the transaction.
	 *
	 * @param state state
	 */
	public void setState(Object state);

	/**
	 * Get current state of transaction.
	 *
	 * @return state
	 */
	public Object getState();

	/**
	 * Determines the depth of the transaction.
	 * @return depth of this transaction
	 */
	public int getDepth();

	/**
	 * Indicates whether the transaction record is recorded.
	 *
	 * @return true if the transaction is recorded
	 */
	public boolean isRecorded();

	/**
	 * Sets whether the transaction record is recorded.
	 */
	public void setRecorded(boolean ready);

	/**
	 * Sets rule used to match this transaction.
	 *
	 * @param rule match that matched this transaction
	 */
	public void setServletRule(ServletMatchRule rule);

	/**
	 * Gets rule used to match this transaction record.
	 *
	 * @return rule used to match this transaction record
	 */
	public ServletMatchRule getServletRule();

	/**
	 * Indicates that this is a servlet transaction.
	 *
	 * @return flag that indicates this is a servlet transaction
	 */
	public boolean isServlet();

	/**
	 * Sets the servlet flag to true if this is a servlet transaction
	 *
	 * @param flag boolean flag to set
	 */
	public void setServletFlag(boolean flag);

	/**
	 * Sets the timestamp for the transaction and an external transaction context which
	 * correlates this transaction to some external process.
	 *
	 * @param nanoStamp long timestamp when transaction originated
	 * @param origin external origin of the transaction
	 */
	public void setTimestampAndOrigin(long nanoStamp, TransactionContext origin);

	/**
	 * Indicates if transaction is marked.
	 *
	 * @return flag indicating if transaction is marked
	 */
	public boolean isMarked();

	/**
	 * Sets flag to indicate that transaction is marked and counted.
	 *
	 * @param marked flag
	 */
	public void setMarked(boolean marked);

	/** A record that no interceptor has taken does not correlate its calls. */
	public default boolean isCorrelationDisabled() {
		return getCorrelation() == null;
	}

	/** Marks the transaction of the record as continuing on another thread. */
	public void setAsync(boolean async);

	public void setTransactionDefinition(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDefinition definition);

	/** The custom definition that correlated the record, or null. */
	public com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionDefinition getDefinition();
}
