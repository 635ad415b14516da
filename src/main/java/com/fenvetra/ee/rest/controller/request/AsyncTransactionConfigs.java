/*
 * A message carrying a timestamp and a collection of async transaction configurations, declared in
 * TransactionMonitor.proto. deepCopy builds a new instance, copying the timestamp and calling
 * deepCopy on the elements into a fresh ArrayList.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoIgnore;
import com.fenvetra.ee.controller.api.dto.ProtoMessage;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.ArrayList;
import java.util.Collection;

@ProtoMessage(protoFile = "TransactionMonitor.proto")
public class AsyncTransactionConfigs implements SingularitySerializable {
  @ProtoIgnore
  private static final long serialVersionUID = 1L;
  
  @ProtoField(2)
  private long timestamp;  
  
  /**
   * Starts null, not empty, unlike the collections in the other message classes.
   */
  @ProtoField(3)
  private Collection<AsyncTransactionConfig> asyncTransactionConfigs = null;

  public Collection<AsyncTransactionConfig> getAsyncTransactionConfigs() {
    return asyncTransactionConfigs;
  }

  public void setAsyncTransactionConfigs(Collection<AsyncTransactionConfig> asyncTransactionConfigs) {
    this.asyncTransactionConfigs = asyncTransactionConfigs;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }
  
  /**
   * The copy gets its own collection and element copies, so later changes to this instance's
   * elements do not reach the copy.
   */
  public AsyncTransactionConfigs deepCopy(){
    int i = AgentFlags.controlFlag;
    AsyncTransactionConfigs protoc = new AsyncTransactionConfigs();
    protoc.setTimestamp(this.timestamp);
    // A null or empty source collection leaves the copy's collection null. For example, copying an
    // instance with an empty list gives a copy whose getter returns null.
    if(asyncTransactionConfigs != null && asyncTransactionConfigs.size() > 0) {
      Collection<AsyncTransactionConfig> configs = new ArrayList<AsyncTransactionConfig>();
      for(AsyncTransactionConfig config : this.asyncTransactionConfigs) {
        configs.add(config.deepCopy());
        // a set flag stops the copy after the first element
        if(i != 0) {
          break;
        }
      }
      // Set only after the loop, so the copy never shares the source collection object.
      protoc.setAsyncTransactionConfigs(configs);
    }
    return protoc;
  }
  
}
