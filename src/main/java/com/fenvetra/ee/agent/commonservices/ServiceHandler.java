/*
 * Receives the property name and its new value, both as strings.
 */
package com.fenvetra.ee.agent.commonservices;

/**
 * Told when an agent property it registered for gets a new value.
 */
public interface ServiceHandler {

    void onPropertyChanged(String name, String value);
}
