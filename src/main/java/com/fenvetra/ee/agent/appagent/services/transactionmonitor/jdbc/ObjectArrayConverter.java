/*
 * A key that cannot change after it is built, compared by the values of resource, name and extra,
 * for use in hash maps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Arrays;

/** The key a query is counted under: its resource, its name and an optional extra part; equal by all three. */
class ObjectArrayConverter {

    private final String resource;
    private final String name;
    private final Object extra;

    ObjectArrayConverter(String resource, String name, Object extra) {
        this.resource = resource;
        this.name = name;
        this.extra = extra;
    }

    String getResource() {
        return resource;
    }

    String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ObjectArrayConverter)) {
            return false;
        }
        ObjectArrayConverter other = (ObjectArrayConverter) o;
        // Arrays.equals compares element by element with equals and treats two nulls as equal, so
        // ("db", "q", null) equals another ("db", "q", null).
        return Arrays.equals(new Object[] {resource, name, extra}, new Object[] {other.resource, other.name, other.extra});
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal keys always hash alike; this
        // relies on extra having a hashCode consistent with its equals.
        return Arrays.hashCode(new Object[] {resource, name, extra});
    }
}
