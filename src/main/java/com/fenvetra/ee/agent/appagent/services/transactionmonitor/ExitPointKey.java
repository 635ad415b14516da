/*
 * Value object pairing two strings for use as a map or set key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** The exit point type and sub type that backend discovery rules are grouped by. */
class ExitPointKey {

    private final String type;
    private final String subType;

    ExitPointKey(BackendDiscoveryManager owner, String type, String subType) {
        this.type = type;
        this.subType = subType;
    }

    String getType() {
        return type;
    }

    String getSubType() {
        return subType;
    }

    /**
     * Null-safe on both fields: two keys with a null type and the same sub type are equal, and
     * hashCode agrees by counting a null as 0.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExitPointKey)) {
            return false;
        }
        ExitPointKey other = (ExitPointKey) o;
        return (type == null ? other.type == null : type.equals(other.type))
                && (subType == null ? other.subType == null : subType.equals(other.subType));
    }

    @Override
    public int hashCode() {
        return 31 * (type == null ? 0 : type.hashCode()) + (subType == null ? 0 : subType.hashCode());
    }

    @Override
    public String toString() {
        // Nulls print as text, so type DB with no sub type gives DB/null.
        return type + "/" + subType;
    }
}
