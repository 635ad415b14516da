/*
 * Per-request EUM state behind an interface. Begin and end calls bracket a filter or servlet
 * request. pause and markFlushed record that the header and the footer were injected, and isPaused
 * and isFlushed read those marks back. The injection point interceptors set the marks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * The end user monitoring state of the current request: whether monitoring is on, and the header and footer
 * scripts to inject into the page with what has been injected so far.
 */
public interface EUMContext {

    /** Where the current request stands. */
    enum State {
        NO_REQUEST,
        IN_FILTER_REQUEST,
        IN_SINGLE_BT_REQUEST
    }

    /** Whether the current business transaction was picked for injection. */
    boolean isSingleBtActive();

    /** Whether a servlet or filter request is being served. */
    boolean isFilterRequest();

    /**
     * The type records whether a servlet or a filter started the context.
     */
    void beginFilterRequest(EUMConstants.ContextInitType type);

    void endFilterRequest();

    void recordRequest(Object httpRequest, Object httpResponse);

    /** Records the duration of the current business transaction before the metadata is written. */
    void finishCurrentBt();

    void notifyCurrentBtEnded();

    String getGuid();

    /** The header script to inject. */
    String getAgentId();

    /** Whether the header has been injected. */
    boolean isPaused();

    /**
     * Records that the header is in; isPaused reads this back.
     */
    void pause();

    /** Whether the footer has been injected. */
    boolean isFlushed();

    /**
     * Records that the footer is in; isFlushed reads this back.
     */
    void markFlushed();

    /** Appends the metadata of the request to the buffer, or to a new one when it is null, and returns it. */
    StringBuilder appendMetadata(StringBuilder script);

    /** Keeps how the business transaction of the request ended, as the ordinal of its user experience. */
    void setResultType(int resultType);
}
