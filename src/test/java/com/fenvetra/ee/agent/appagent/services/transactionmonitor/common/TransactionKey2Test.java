/*
 * Checks that TransactionKey2 equality and hashing follow the exit call's properties: keys for JMS
 * calls to hosts a and b stay distinct in a HashSet, and a second key for host a is a duplicate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class TransactionKey2Test {

    /**
     * Builds a JMS exit call whose only property is the given host.
     */
    private static ExitCallInfo info(String host) {
        return new ExitCallInfo(TransactionExitPointType.JMS, Collections.singletonMap("host", host));
    }

    @Test
    public void keysOfDifferentExitCallsStayApart() {
        Set<TransactionKey2> keys = new HashSet<TransactionKey2>();
        keys.add(new TransactionKey2(info("a")));
        keys.add(new TransactionKey2(info("b")));
        keys.add(new TransactionKey2(info("a")));
        assertEquals(2, keys.size());
    }
}
