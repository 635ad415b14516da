/*
 * Checks that ExitCallInfo equality takes the subtype into account by comparing a null subtype
 * against a non-null one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertFalse;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class ExitCallInfoTest {

    @Test
    public void infoWithoutSubtypeDiffersFromOneWithSubtype() {
        Map<String, String> properties = Collections.singletonMap("host", "db1");
        ExitCallInfo withoutSubtype = new ExitCallInfo(TransactionExitPointType.JDBC, (String) null, properties);
        ExitCallInfo withSubtype = new ExitCallInfo(TransactionExitPointType.JDBC, "JDBC", properties);
        assertFalse(withoutSubtype.equals(withSubtype));
        // The reverse comparison catches an equals that handles a null subtype on one side only,
        // where the receiver's subtype is the null one.
        assertFalse(withSubtype.equals(withoutSubtype));
    }
}
