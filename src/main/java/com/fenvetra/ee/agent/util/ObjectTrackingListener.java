/*
 * Callback contract, called for each discovered object with that object's name and identifier.
 */
package com.fenvetra.ee.agent.util;

/** Told of each application object found that a monitoring rule names. */
public interface ObjectTrackingListener {

    void onObjectDiscovered(Object obj, String objName, String objIdentifier);
}
