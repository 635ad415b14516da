/*
 * Contract for snapshot parts that copy their data into the outgoing request segment passed to
 * populate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

/** A part of a snapshot that writes itself into the request segment sent to the controller. */
public interface CallGraphElement {

    void populate(RequestSegmentData segment);
}
