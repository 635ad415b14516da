/*
 * A mutable wait record: the segment, its errors and the log summary are fixed, while age starts
 * at zero.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

import java.util.Collection;

/**
 * A request segment held back by SegmentCollector until its errors are known; age counts the collection rounds it has waited.
 */
class PendingSegment {
   final RequestSegmentData segment;
   final Collection<ErrorInfo> errors;
   final String logSummary;
   int age;

   PendingSegment(RequestSegmentData segment, Collection<ErrorInfo> errors, String logSummary) {
      this.segment = segment;
      this.errors = errors;
      this.logSummary = logSummary;
   }

   /**
    * Each call adds one round, so a segment refreshed three times has age 3; nothing here bounds
    * it.
    */
   void refresh() {
      age++;
   }
}
