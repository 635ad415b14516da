/*
 * Checks that RequestDataRecorder records a servlet request attribute with its own value. The stub
 * request holds one attribute and one parameter under different names, so a value looked up by the
 * wrong name comes back null. A proxy stands in for the transaction, and the snapshot's addData
 * collects every value that is recorded.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IHttpServletRequest;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

public class RequestDataRecorderTest {

    /** A servlet request as the woven server hands it: one attribute, and a parameter of another name. */
    public static class Request implements IHttpServletRequest {
        public Enumeration<String> getAttributeNames() {
            return Collections.enumeration(Collections.singletonList("role"));
        }

        public Object getAttribute(String name) {
            // Only "role" has a value here, and the only parameter is "page", so reading the
            // attribute through getParameter would give null.
            return "role".equals(name) ? "admin" : null;
        }

        public String getParameter(String name) {
            return "page".equals(name) ? "2" : null;
        }
    }

    @Test
    public void attributesAreRecordedWithTheirOwnValues() {
        TransactionContext2 transaction = (TransactionContext2) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TransactionContext2.class},
                (proxy, method, args) -> method.getReturnType() == long.class ? Long.valueOf(0L) : null);
        final List<String> recorded = new ArrayList<String>();
        SnapshotContext snapshot = new SnapshotContext(transaction, "policy", null) {
            @Override
            public void addData(String name, String value) {
                recorded.add(value);
            }
        };

        RequestDataRecorder.record(new HttpRequestData().initialize(new Request(), this, "service"), snapshot);

        // The recorded list serves as the failure message, so a failed run shows what was
        // recorded.
        assertTrue(recorded.toString(), recorded.contains("{role=admin}"));
    }
}
