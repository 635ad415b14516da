package com.fenvetra.ee.agent.util;

public final class JdbcTypeUtil {

    private JdbcTypeUtil() {
    }

    public static boolean isResultSet(Object o) {
        return ResultSetChecks.isResultSet(o);
    }
}
