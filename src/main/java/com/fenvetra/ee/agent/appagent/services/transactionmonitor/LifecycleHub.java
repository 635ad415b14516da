/*
 * Keeps registered services and switches them all on or off, in the order they were added.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The parts of the transaction monitor service that are switched off and on with the agent; error subsystems are told. */
class LifecycleHub {

    /** A part that can be switched off and on. */
    interface Switchable {
        void enable();

        void disable();
    }

    /**
     * Copy-on-write, so services can be added while enableAll or disableAll is iterating without a
     * ConcurrentModificationException; each iteration sees the list as it was when it began.
     */
    private final List<Object> services = new CopyOnWriteArrayList<Object>();

    void add(Object service) {
        services.add(service);
    }

    void enableAll() {
        for (Object service : services) {
            // An object may be both kinds and then gets both calls, Switchable first. An object of
            // neither kind is kept but never called, and one added twice is called twice.
            if (service instanceof Switchable) {
                ((Switchable) service).enable();
            }
            if (service instanceof ErrorSubsystem) {
                ((ErrorSubsystem) service).onTransactionMonitorHotEnable();
            }
        }
    }

    void disableAll() {
        for (Object service : services) {
            if (service instanceof Switchable) {
                ((Switchable) service).disable();
            }
            if (service instanceof ErrorSubsystem) {
                ((ErrorSubsystem) service).onTransactionMonitorHotDisable();
            }
        }
    }
}
