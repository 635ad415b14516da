/*
 * Keeps SnapshotContext entries per id in a static cache keyed by ComponentKey, along with a small
 * bounded string cache, and passes snapshot decisions on to a SnapshotService5. acquire looks up
 * an entry and, on a miss, stores a new active one. On a hit it hands the found entry to
 * finishRequest, which sets deep dive on the service. setSnapshotService must be called before
 * finishRequest reaches the deep-dive path. All state is static and is built in the static
 * initializer together with the logger.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService5;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.ComponentKey;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

public final class ProcessCallStateRegistry {
  final static Logger log;

  private static final AgentProxyCache<ComponentKey, SnapshotContext> cache;
  private final static BoundedCache<String, String> stringCache;

  private static SnapshotService5 snapshotService;

  public static void setSnapshotService(SnapshotService5 service){
	snapshotService = service;
  }

  public static BoundedCache<String, String> getStringCache() {
    return stringCache;
  }

  public static SnapshotContext getEntry(long id) {
    return cache.get(new ComponentKey(id));
  }

  /**
   * Stores the entry in the cache under the given id.
   */
  public static void putEntry(long id, SnapshotContext agentProcessCall) {
    cache.put(new ComponentKey(id), agentProcessCall);
  }

  /**
   * Delegates to acquire, so a miss here also creates and stores an active entry, and the caller
   * gets null.
   */
  public static SnapshotContext fetchEntry(long id) {
    return acquire(new ComponentKey(id));
  }

  /**
   * Returns the cached entry for the key; when none is cached, a new active entry is stored and null is returned.
   */
  public static SnapshotContext acquire(ComponentKey thisID) {

    // Read once at entry, so later branches use the value seen at the start of the call even
    // though finishRequest may flip RuntimeFlags.stateV.
    boolean v = RuntimeFlags.stateV;

    if(log.isDebugEnabled())
      log.debug(strings[0] + thisID.getId());

    SnapshotContext entry = cache.find(thisID);
    // On a miss the new context is stored, but the local entry stays null. The first call for an
    // id therefore returns null, and later calls return the stored context.
    if(entry == null) {
      SnapshotContext created = new SnapshotContext();

      created.setActive(true);
      putEntry(thisID.getId(), created);
      if (v) {
        RuntimeFlags.stateG = !RuntimeFlags.stateG;
        finishRequest(entry);
      }
    }
    else {
      finishRequest(entry);
    }

    // Runs on every call, hit or miss, and drops the string-cache entry keyed by the id's decimal
    // text; id 42 removes key "42".
    stringCache.remove(String.valueOf(thisID.getId()));

    return entry;
  }

  /**
   * Passes the entry's report flag to the snapshot service when a snapshot is enabled and not yet taken;
   * otherwise logs why not.
   */
  public static void finishRequest(SnapshotContext entry) {

    boolean v = RuntimeFlags.stateV;

    if(log.isDebugEnabled())
      log.debug(strings[1]);


    boolean startDD = false;

    /* Is deep dive enabled and not already taken */
    if(SnapshotContext.isSnapshotEnabled(entry) && !SnapshotContext.isSnapshotTaken(entry))
      startDD = true;

    // The labelled block lets the deep-dive path and the "not enabled" path exit early when v is
    // false. When v is true those breaks are skipped and execution falls through to the later
    // checks.
    done:
    {
      if (startDD) {
        // The service receives the entry's report-requested flag, so deep dive is switched on or
        // off to match it.
        snapshotService.setDeepDiveEnabled(SnapshotContext.isReportRequested(entry));
        if (!v) break done;
      }
      if (log.isDebugEnabled()) {

        // reqID stays 0 when the entry has no BTInfoResponse, so the debug lines still carry a
        // number.
        long reqID = 0;
        PHPAgentProtobufs.BTInfoResponse btInfoResponse = entry.getBtInfoResponse();
        if (btInfoResponse != null)
          reqID = btInfoResponse.getRequestID();

        if (!SnapshotContext.isSnapshotEnabled(entry)) {
          log.debug(strings[3] + reqID);
          if (!v) break done;
        }
        if (SnapshotContext.isSnapshotTaken(entry)) {
          log.debug(strings[2] + reqID);
        }
      }
    }

    // When stateG is set, stateV becomes the negation of the value read at the start of this
    // method, not of its current value.
    if (RuntimeFlags.stateG) {
      RuntimeFlags.stateV = !v;
    }
  }

  static SnapshotService5 getSnapshotService() {
    return snapshotService;
  }

  private static final String[] strings;
  static {
    // Four passes fill slots 0 to 3 in order, with i stepping through -1, 0, 1 and 2. The logger
    // and both caches are assigned only in the last pass, because these static finals can be set
    // only once, within this block.
    String[] values = new String[4];
    String s = "";
    int i = -1;
    String[] strings2 = values;
    int n = 0;
    while (true) {
      String key = xorDecode(toXorChars(s));
      switch (i) {
        case 0:
          strings2[n] = key;
          s = "";
          strings2 = values;
          n = 2;
          i = 1;
          continue;
        case 1:
          strings2[n] = key;
          s = "";
          strings2 = values;
          n = 3;
          i = 2;
          continue;
        case 2:
          strings2[n] = key;
          strings = values;
          log = Logger.getLogger(xorDecode(toXorChars("")));
          cache = new AgentProxyCache<>(AgentConfiguration.getInstance(), 60000L, 60000L);
          stringCache = new BoundedCache<>(20, 200);
          break;
        default:
          strings2[n] = key;
          s = "";
          strings2 = values;
          n = 1;
          i = 0;
          continue;
      }
      break;
    }
  }

  /**
   * Mutates the array in place, XORing each character with a mask picked by index mod 5, and
   * returns the interned string.
   */
  private static String xorDecode(char[] c){
    int dece = c.length;
    for (int dece2 = 0; dece2 < dece; dece2++){

      int tmpxord;
      switch(dece2 % 5){
        case 0: {
          tmpxord = 76;
          break;
        }
        case 1: {
          tmpxord = 24;
          break;
        }
        case 2: {
          tmpxord = 122;
          break;
        }
        case 3: {
          tmpxord = 8;
          break;
        }
        default: {
          tmpxord = 121;
          break;
          }
        }

      c[dece2] = (char)(c[dece2] ^ tmpxord);
    }
    return new String(c).intern();
  }

  /**
   * Only a one-character input gets an extra XOR with 121 before xorDecode runs. Its single
   * character c ends up as c ^ 121 ^ 76. Empty and longer inputs pass through unchanged.
   */
  private static char[] toXorChars(String s) {
    char[] toxorChars = s.toCharArray();
    if (toxorChars.length == 1) toxorChars[0] = (char)(121 ^ toxorChars[0]);
    return toxorChars;
  }
}
