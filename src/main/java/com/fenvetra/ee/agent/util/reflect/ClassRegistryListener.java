/*
 * Callback that answers one yes-or-no question for each class it is asked about.
 */
package com.fenvetra.ee.agent.util.reflect;

/** Tells whether objects of a class are of the kind being looked for. */
public interface ClassRegistryListener {

    boolean hasRegisteredType(Class type);
}
