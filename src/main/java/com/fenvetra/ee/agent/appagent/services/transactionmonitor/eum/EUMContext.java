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

    boolean isEumEnabled();

    boolean isEnabled();

    boolean isActive();

    void initialize(EUMConstants.ContextInitType type);

    void setRequestResponse(Object request, Object response);

    void refresh();

    String getIdentifier();

    String getTransactionId();

    String getTransactionName();

    String getHeaderScript();

    boolean isHeaderInjected();

    void markHeaderInjected();

    void onHeaderSkipped();

    void beginFooter();

    void prepareFooter();

    /** Appends the footer script to the buffer, or to a new one when it is null, and returns the buffer. */
    StringBuilder appendFooterScript(StringBuilder buffer);

    void appendFooter(StringBuilder buffer);

    boolean isFooterInjected();

    void markFooterInjected();

    /** Appends the metadata of the request to the buffer, or to a new one when it is null, and returns it. */
    StringBuilder build(StringBuilder buffer);

    StringBuilder appendTo(StringBuilder buffer);
}
