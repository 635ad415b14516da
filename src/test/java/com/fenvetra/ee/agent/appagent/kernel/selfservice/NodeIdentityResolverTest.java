/*
 * Fills by reflection the fields start would set, then calls isComplete. One test has two threads
 * complete at the same moment and expects the listener to get exactly one node name, the same one
 * getNodeName returns. The other expects a resolver with no app server id to build a name ending
 * in the host name.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.resolver.NodeNameSink;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NodeIdentityResolverTest {

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = NodeIdentityResolver.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test(timeout = 10000)
    public void twoThreadsCompletingAtOnceResolveTheNodeNameOnce() throws Exception {
        final List<String> accepted = Collections.synchronizedList(new ArrayList<String>());
        final NodeIdentityResolver resolver = new NodeIdentityResolver();
        resolver.setListener(new NodeNameSink("app", "tier", null, false) {
            public void accept(String resolvedNodeName) {
                accepted.add(resolvedNodeName);
            }
        });
        // state that start() leaves once the refresh time has passed
        set(resolver, "enabled", true);
        set(resolver, "mainClassName", "sample.Main");
        set(resolver, "hostName", "host");

        Thread first = new Thread(resolver::isComplete);
        Thread second = new Thread(resolver::isComplete);
        // Holding the resolver's monitor makes both threads block on entry to isComplete, and the
        // loop waits until both report BLOCKED; leaving the block then lets them race. The loop
        // ends only if isComplete locks the resolver; otherwise the 10 s timeout fails the test.
        synchronized (resolver) {
            first.start();
            second.start();
            while (first.getState() != Thread.State.BLOCKED || second.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
        }
        first.join();
        second.join();

        // Exactly one accept call, and its value matches what getNodeName reports.
        assertEquals(1, accepted.size());
        assertEquals(accepted.get(0), resolver.getNodeName());
    }

    @Test
    public void aNodeNameWithoutAnAppServerIdEndsWithTheHostName() throws Exception {
        NodeIdentityResolver resolver = new NodeIdentityResolver();
        set(resolver, "enabled", true);
        set(resolver, "mainClassName", "sample.Main");
        set(resolver, "hostName", "host");

        assertTrue(resolver.isComplete());
        assertTrue(resolver.getNodeName(), resolver.getNodeName().endsWith("host"));
    }
}
