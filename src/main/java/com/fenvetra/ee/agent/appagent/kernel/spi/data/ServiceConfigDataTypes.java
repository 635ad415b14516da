/*
 * XML is the only kind of change data declared.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/**
 * Kinds of data a service's configuration change carries.
 */
public enum ServiceConfigDataTypes {
    XML
}
