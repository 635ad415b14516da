package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Remembers, for the class name of a web service stub, the name of the service interface it implements. */
public interface ClassNameStore {

    /** The interface name stored for the stub class, or null. */
    String lookupName(String stubClassName);

    /** Stores the interface name of a stub class; false when the store is full and it was not kept. */
    boolean storeName(String stubClassName, String interfaceClassName);
}
