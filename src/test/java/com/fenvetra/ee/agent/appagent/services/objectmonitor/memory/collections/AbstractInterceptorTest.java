/*
 * Checks the depth that AbstractInterceptor passes to intercept: a begin inside an unfinished
 * begin sees one more, and each end lowers it again. The anonymous subclass records each depth and
 * returns null.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AbstractInterceptorTest {

    private final List<Integer> depths = new ArrayList<Integer>();

    private final AbstractInterceptor interceptor = new AbstractInterceptor() {
        protected Object intercept(Object target, String className, String methodName, Object[] args, int callStackDepth) {
            depths.add(callStackDepth);
            return null;
        }

        public int getInterceptorId() {
            return 0;
        }

        public String getName() {
            return "test";
        }

        public String getDescription() {
            return "test";
        }
    };

    @Test
    public void nestedCallsSeeTheirDepthAndTheDepthUnwinds() {
        // Trace: outer begins at depth 1 and inner at 2; both end, and a fresh begin sees 1 again,
        // giving [1, 2, 1].
        Object outer = interceptor.onMethodBeginTracked(this, "C", "m", null, 0);
        Object inner = interceptor.onMethodBeginTracked(this, "C", "m", null, 0);
        interceptor.onMethodEndTracked(inner, this, "C", "m", null, null, null, 0);
        interceptor.onMethodEndTracked(outer, this, "C", "m", null, null, null, 0);
        interceptor.onMethodBeginTracked(this, "C", "m", null, 0);
        assertEquals("[1, 2, 1]", depths.toString());
    }
}
