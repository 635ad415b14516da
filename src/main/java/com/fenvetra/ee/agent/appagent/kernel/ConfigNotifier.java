/*
 * An Observable that lets observers register and broadcasts one argument to all of them.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import java.util.Observable;
import java.util.Observer;

/**
 * Where the parts that act once the agent's metrics have been generated register.
 */
public class ConfigNotifier extends Observable {

    public void register(Observer observer) {
        addObserver(observer);
    }

    /** Tells every registered observer, e.g. of a metric generation that has completed. */
    public void publish(Object arg) {
        // notifyObservers does nothing unless the changed flag is set, and it clears the flag
        // again afterwards.
        setChanged();
        notifyObservers(arg);
    }
}
