package com.fenvetra.ee.util;

import java.util.Arrays;

public final class HashUtil {

    private HashUtil() {
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
