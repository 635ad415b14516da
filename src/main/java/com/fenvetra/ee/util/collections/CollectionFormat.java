package com.fenvetra.ee.util.collections;

import java.util.Arrays;

public final class CollectionFormat {

    private CollectionFormat() {
    }

    public static String describe(Object[] items) {
        return Arrays.toString(items);
    }
}
