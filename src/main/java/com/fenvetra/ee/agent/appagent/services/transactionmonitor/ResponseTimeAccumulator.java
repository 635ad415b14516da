/*
 * Keeps the call count, total time, minimum, maximum and error count for one exit point in plain
 * fields. flush pushes these values into an ExitPointMetricSet. flush does not reset the fields,
 * so each flush reports the running totals since construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitPointMetricSet;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.TimeFormatter;

public class ResponseTimeAccumulator {
  
  private final ExitPointMetricSet metrics;
  
  private long count = 0;
  private long totalTime = 0;
  /**
   * Long.MAX_VALUE marks that no sample has been recorded; getMinTime turns it into 0 for
   * reporting.
   */
  private long minTime = Long.MAX_VALUE;
  private long maxTime = 0;
  private long errorCount = 0;
  private final boolean detailed;
  
  public boolean isDetailed() {
    return detailed;
  }
  
  public ResponseTimeAccumulator(ExitPointMetricSet metrics, boolean detailed) {
    this.metrics = metrics;
    this.detailed = detailed;
  }
  
  /**
   * For example, record(5, false) then record(3, true) gives count 2, total 8, min 3, max 5 and
   * errors 1.
   */
  public void record(long executionTime, boolean error){

      boolean mdState = AgentFlags.flagMd;

    totalTime += executionTime;
    count++;

    minTime = executionTime < minTime ? executionTime : minTime;
    maxTime = executionTime > maxTime ? executionTime : maxTime;

    if (error) {
      errorCount++;
    }

    // When AgentFlags.stateA is set, flagMd is flipped relative to its value on entry.
    if (AgentFlags.stateA) {
       AgentFlags.flagMd = !mdState;
    }
  }
 
  public void flush(){
    report(metrics);
  }

  protected void report(ExitPointMetricSet tmpMetrics) {
    if (tmpMetrics != null) {

      // Detailed mode sends raw totals to the detailed metric and
      // TimeFormatter.normalize(totalTime) to the time metric; with flagMd also set, raw totals
      // are added to the time metric as well.
      if (detailed) {
        tmpMetrics.getDetailedTimeMetric().addTimings(totalTime, count, getMinTime(), maxTime);
        tmpMetrics.getTimeMetric().addTimings(TimeFormatter.normalize(totalTime), count, getMinTime(), maxTime);

          if (AgentFlags.flagMd) {
              tmpMetrics.getTimeMetric().addTimings(totalTime, count, getMinTime(), maxTime);
          }
      } else {
        tmpMetrics.getTimeMetric().addTimings(totalTime, count, getMinTime(), maxTime);
      }
      tmpMetrics.getCountMetric().addCount(count);
      // The error metric is touched only when at least one error was recorded.
      if (errorCount > 0) {
        tmpMetrics.getErrorMetric().addCount(errorCount);
      }
    }
  }
  
  private long getMinTime(){
    return minTime == Long.MAX_VALUE ? 0 : minTime;
  }
  
}
