/*
 * Copies a name and a value into a protobuf pair builder and skips whichever is null, because
 * generated protobuf setters reject null arguments.
 */
package com.appdynamics.agent;

import appdynamics.pb.Common;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

/**
 * Copies a rule property into its protobuf pair.
 */
final class NameValuePairConverter {
    private NameValuePairConverter() {
    }

    static void populate(Common.NameValuePair.Builder builder, NameValuePair pair) {
        if (pair.getName() != null) {
            builder.setName(pair.getName());
        }
        if (pair.getValue() != null) {
            builder.setValue(pair.getValue());
        }
    }
}
