/*
 * Hands out the shared immutable empty list from Collections; adding to it throws
 * UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.util;

import java.util.Collections;
import java.util.List;

public final class AgentCollections {

    private AgentCollections() {
    }

    public static <E> List<E> emptyList() {
        return Collections.emptyList();
    }
}
