/*
 * Pairs a method with a converter and a weakly held object, so registering a subscription does not
 * keep its object alive; deliver converts the text and invokes the method on the object while it
 * still exists.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * A subscriber method of one object. The object is held weakly: once it is gone the subscription is inactive.
 */
class Subscription<T> {

    private final Method method;

    private final TypeConverter converter;

    private final WeakReference<T> target;

    private final String qualifier;

    private final String targetName;

    Subscription(Method method, TypeConverter converter, T target, String qualifier, String targetName) {
        this.method = method;
        this.converter = converter;
        this.target = new WeakReference<T>(target);
        this.qualifier = qualifier;
        this.targetName = targetName;
        // Made accessible so that non-public subscriber methods can be invoked too.
        method.setAccessible(true);
    }

    boolean isActive() {
        return target.get() != null;
    }

    void deliver(String value) throws Exception {
        T current = target.get();
        if (current != null) {
            // Nothing is converted once the object is gone. Errors from conversion, and the
            // method's own exceptions wrapped in InvocationTargetException, reach the caller.
            method.invoke(current, converter.convert(value));
        }
    }

    String getTargetName() {
        return targetName;
    }

    /**
     * Target "Cache", method "setSize" and qualifier "x" give "Cache.setSize [x]"; an empty
     * qualifier gives "Cache.setSize".
     */
    static String describe(Subscription<?> subscription) {
        return subscription.targetName + "." + subscription.method.getName()
                + (subscription.qualifier.length() == 0 ? "" : " [" + subscription.qualifier + "]");
    }
}
