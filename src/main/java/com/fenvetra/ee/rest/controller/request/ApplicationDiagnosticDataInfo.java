/*
 * A message holding a timestamp and a map from a type string to collections of excluded ids.
 * addToExcludeList creates each key's collection the first time that key is used. The map starts
 * empty, so adding works on a fresh instance.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.ProtoField;
import com.fenvetra.ee.controller.api.dto.ProtoIgnore;
import com.fenvetra.ee.controller.api.dto.ProtoMessage;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.util.collections.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

@ProtoMessage
public class ApplicationDiagnosticDataInfo implements SingularitySerializable {
  @ProtoIgnore
  private static final long serialVersionUID = 1L;

  @ProtoField(2)
  private long timestamp;

  @ProtoField(3)
  private Map<String, Collection<Long>> aDDTypeVsExcludedIds = new HashMap<String, Collection<Long>>();

  /**
   * The Long is unboxed into the primitive field, so passing null throws NullPointerException.
   */
  public ApplicationDiagnosticDataInfo(Long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Leaves timestamp at 0 and the map empty.
   */
  public ApplicationDiagnosticDataInfo() {
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public Map<String, Collection<Long>> getADDTypeVsExcludedIds() {
    return aDDTypeVsExcludedIds;
  }

  public void setADDTypeVsExcludedIds(Map<String, Collection<Long>> aDDTypeVsExcludedIds) {
    this.aDDTypeVsExcludedIds = aDDTypeVsExcludedIds;
  }

  /**
   * A null map installed through the setter makes the get below throw NullPointerException.
   */
  public void addToExcludeList(String info, Long id) {
    Collection<Long> ids;
    ids = this.aDDTypeVsExcludedIds.get(info);
    // On the first call for a key, an empty LinkedList is created and stored before the add. Later
    // calls for that key reuse the same collection, so ids for one type collect in one place.
    if (ids == null) {
      ids = new LinkedList<Long>();
      this.aDDTypeVsExcludedIds.put(info, ids);
    }
    CollectionUtils.add(ids, id);
    return;
  }

}
