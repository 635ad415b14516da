package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/** Keeps the values read from the property maps of web service calls, by key. */
public interface PropertyRegistry {

    /** The value stored under the key, or null. */
    String lookup(String key);

    /** Stores a value under the key; true when the key had none yet. */
    boolean store(String key, String value);
}
