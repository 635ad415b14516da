package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.ConcurrentSet;

/** The names of the service endpoints of one type. */
public class EndpointNameSet<E> extends ConcurrentSet<E> {
}
