/*
 * Ids are primitive longs, so a missing object can never be passed as null.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

/**
 * Keeps the ids of growing objects whose expiry is checked; each call tells whether the set changed.
 */
public interface ObjectTrackingService {

    boolean track(long objectId);

    boolean untrack(long objectId);
}
