/*
 * Notifies every observer on each call.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import java.util.Observable;

/**
 * Tells its observers that the snapshot settings that decide what is intercepted have changed.
 */
class InterceptionRule extends Observable {

    @Override
    public void notifyObservers() {
        // Without setChanged first, Observable.notifyObservers would notify nobody.
        setChanged();
        super.notifyObservers();
    }
}
