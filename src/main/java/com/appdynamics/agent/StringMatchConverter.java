/*
 * Adapts the proxy's StringMatch conversion to the builder form that key/value matches take. A
 * null input returns null, and the proxy converter is never called with it.
 */
package com.appdynamics.agent;

import appdynamics.pb.Common;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * A string match of a rule as a protobuf condition builder, or null for no match; the conversion is the proxy's.
 */
final class StringMatchConverter {
    private StringMatchConverter() {
    }

    static Common.StringMatchCondition.Builder convert(StringMatch match) {
        if (match == null) {
            return null;
        }
        return com.appdynamics.ee.agent.proxy.StringMatchConverter.toProtoCondition(match).toBuilder();
    }
}
