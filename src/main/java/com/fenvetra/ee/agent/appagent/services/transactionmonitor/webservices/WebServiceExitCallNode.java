/*
 * Extends TransactionNode with one mutable slot for the call's ExitCallContext, created for its
 * owning WebServiceExitCall.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;

/** The node of a web service exit call, holding what the call tells about itself. */
public class WebServiceExitCallNode extends TransactionNode {
    /**
     * This field stays null until setCallInfo runs, so readers must allow for a null value.
     */
    private ExitCallContext context;

    public WebServiceExitCallNode(WebServiceExitCall owner) {
        super(owner);
    }

    public ExitCallContext getCallInfo() {
        return context;
    }

    public void setCallInfo(ExitCallContext context) {
        this.context = context;
    }
}
