/*
 * Lets each driver supply its own way of reading a connection's names. getNameParts gives a
 * two-part array: name first, then version.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.sql.Connection;

/** Reads the server name and the database name and version of a connection from the driver's objects. */
public interface ConnectionNameSource {

    String getCatalogName(Connection connection);

    /** The database name and the version, in that order, or null when they cannot be read. */
    String[] getNameParts(Connection connection);
}
