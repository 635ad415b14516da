/*
 * Checks that StringMatchConverter.toProtoType maps the controller's string match kinds onto the
 * matching kinds of the Common protobuf condition.
 */
package com.appdynamics.ee.agent.proxy;

import static org.junit.Assert.assertEquals;

import appdynamics.pb.Common;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import org.junit.Test;

public class StringMatchConverterTest {

    // the conditions the proxy sends the language agents: the not-empty and regular expression matches keep their kind
    @Test
    public void notEmptyAndRegexMatchesKeepTheirKind() {
        // Only these two kinds are checked; the converter's other cases are not exercised here.
        assertEquals(Common.StringMatchCondition.Type.IS_NOT_EMPTY,
                StringMatchConverter.toProtoType(StringMatchType.IS_NOT_EMPTY));
        assertEquals(Common.StringMatchCondition.Type.MATCHES_REGEX,
                StringMatchConverter.toProtoType(StringMatchType.MATCHES_REGEX));
    }
}
