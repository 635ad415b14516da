/*
 * Builds dynamic proxies that stand in for kernel interfaces in tests, answering each call from
 * its return type alone.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Gives the tests an implementation of a kernel interface that answers each call with the first of the given
 * objects its result type takes; a truth value is true (except whether reporting stops), a number is 0, else null.
 */
public final class Answering {

    private Answering() {
    }

    public static <T> T answering(Class<T> type, final Object... answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                Class<?> r = method.getReturnType();
                // The answers are tried in the order given and the first instance wins. A method
                // typed Object therefore always gets the first answer.
                for (Object answer : answers) {
                    if (r.isInstance(answer)) {
                        return answer;
                    }
                }
                if (r == boolean.class) {
                    // Every boolean method answers true except isStopReportingData, which answers
                    // false so that reporting goes ahead.
                    return !method.getName().equals("isStopReportingData");
                }
                // long and int methods get a primitive zero. Void methods and every other
                // reference type get null.
                return r == long.class ? (Object) 0L : r == int.class ? (Object) 0 : null;
            }
        }));
    }
}
