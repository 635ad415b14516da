/*
 * Tests ObjectSizer using an Instrumentation proxy that reports 10 bytes for every object and
 * rejects any other call, so each expected size is ten times the number of objects counted. The
 * cases cover deep versus shallow measurement over a cycle, and a window and a limit that cut one
 * measurement short. They also cover MemoryCalculatorControl settings that exclude classes by name
 * prefix, cap samples per minute and mark a key as given up.
 */
package com.fenvetra.ee.util.memory;

import static org.junit.Assert.assertEquals;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ObjectSizerTest {

    /** Stand-in for the JVM's instrumentation (only available under -javaagent): every object takes 10 bytes. */
    private static final Instrumentation TEN_BYTES = (Instrumentation) Proxy.newProxyInstance(
            ObjectSizerTest.class.getClassLoader(), new Class[] {Instrumentation.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    if (m.getName().equals("getObjectSize")) {
                        return 10L;
                    }
                    throw new UnsupportedOperationException(m.getName());
                }
            });

    static class Node {
        Node next;
        Object[] items;
    }

    @Test
    public void deepSizeCountsEveryReachedObjectOnce() {
        Node a = new Node();
        Node b = new Node();
        a.next = b;
        b.next = a;
        b.items = new Object[] {a, new Object()};
        // Deep: a, b, b.items and the new Object are four objects, 40 bytes; a, reached again
        // through b.next and the array, is counted once. Shallow counts only a: 10.
        assertEquals(40, new ObjectSizer(TEN_BYTES, true, null, null, null).measure(a));
        assertEquals(10, new ObjectSizer(TEN_BYTES, false, null, null, null).measure(a));
    }

    @Test
    public void windowAndLimitBoundOneMeasurement() {
        Object[] array = new Object[10];
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length; i++) {
            array[i] = new Object();
            list.add(array[i]);
        }
        ObjectSizer sizer = new ObjectSizer(TEN_BYTES, true, null, null, null);
        sizer.setWindow(3);
        // 40 is four objects: the array and three of its ten elements.
        assertEquals(40, sizer.measure(array));
        sizer.setWindow(0);
        sizer.setLimit(5);
        // Limit 5 stops after five objects, 50 bytes, though the list reaches more than ten.
        assertEquals(50, sizer.measure(list));
    }

    @Test
    public void excludedClassesQuotaAndGivingUpFollowTheSettings() {
        MemoryCalculatorControl settings = new MemoryCalculatorControl();
        settings.setMemorySizeLibs(Collections.singleton("java.lang.Obj"));
        settings.setMemorySizeSamplesPerMinute(2);
        settings.setBadThreshold(1);
        ObjectSizer sizer = new ObjectSizer(TEN_BYTES, true, null, null, settings);
        Node n = new Node();
        n.items = new Object[] {new Object(), new Object()};
        // The prefix java.lang.Obj excludes plain Object instances, so only n and its array count:
        // 20.
        assertEquals(20, sizer.sizeOf(n, "n", 1L));
        sizer.setLimit(1);
        // Limit 1 leaves only n itself: 10.
        assertEquals(10, sizer.sizeOf(n, "n", 2L));
        // The third sample exceeds two samples per minute and yields 0; key 2, whose measurement
        // the limit cut short, is expected as given up under a bad threshold of 1.
        assertEquals(0, sizer.sizeOf(n, "n", 3L));
        assertEquals(true, settings.isGivenUp(2L));
    }
}
