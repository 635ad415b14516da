/*
 * A message holding two lists: agent operations to start and the ids of operations to cancel. Both
 * collections start as empty LinkedLists, so a fresh instance serializes with empty lists, not
 * nulls.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.ProtoCollection;
import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoIgnore;
import com.fenvetra.ee.controller.api.dto.ProtoMessage;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

@ProtoMessage
public class AppAgentOperationInfo implements SingularitySerializable {

  @ProtoIgnore
  private static final long serialVersionUID = 1;

  @ProtoField(2)
  @ProtoCollection(elementType = "AppAgentOperation")
  private Collection<AppAgentOperation> newOperations = new LinkedList<AppAgentOperation>();

  @ProtoField(3)
  @ProtoCollection(elementType = "Long")
  private Collection<Long> cancelOperationIds = new LinkedList<Long>();

  public Collection<AppAgentOperation> getNewOperations() {
    return newOperations;
  }

  public void setNewOperations(Collection<AppAgentOperation> newOperations) {
    this.newOperations = newOperations;
  }

  public Collection<Long> getCancelOperationIds() {
    return cancelOperationIds;
  }

  public void setCancelOperationIds(Collection<Long> cancelOperationIds) {
    this.cancelOperationIds = cancelOperationIds;
  }

  /**
   * The cast requires the current collection to be a List. A non-List collection installed through
   * the setter makes this throw ClassCastException, and a null one makes it throw
   * NullPointerException.
   */
  public void addToNewOperation(AppAgentOperation newOperation) {
    ((List<AppAgentOperation>) this.newOperations).add(newOperation);
  }

  /**
   * Same cast and precondition as addToNewOperation, applied to the cancel list.
   */
  public void addToCancelOperations(Long operationId) {
    ((List<Long>) this.cancelOperationIds).add(operationId);
  }
}
