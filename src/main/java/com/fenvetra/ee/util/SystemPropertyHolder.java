package com.fenvetra.ee.util;

public final class SystemPropertyHolder {

    private SystemPropertyHolder() {
    }

    public static String getProperty(String key) {
        return SystemProperties.getProperty(key);
    }
}
