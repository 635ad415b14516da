package com.fenvetra.ee.agent.util;

public final class ThreadInfoFormatter {

    private ThreadInfoFormatter() {
    }

    public static String describe(Thread t) {
        return ThreadUtils.describe(t);
    }
}
