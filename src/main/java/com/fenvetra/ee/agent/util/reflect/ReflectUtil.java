package com.fenvetra.ee.agent.util.reflect;

public final class ReflectUtil {

    private ReflectUtil() {
    }

    public static <T> T getFieldValue(Object target, String name, boolean force) {
        return ReflectionUtil.getFieldValue(target, name, force);
    }

    public static <T> T invokeMethod(Object target, String name, Class[] types, Object[] args) {
        return ReflectionUtil.invokeMethod(target, name, types, args);
    }
}
