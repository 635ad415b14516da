package com.fenvetra.ee.util.collections;

import java.util.List;

/** An ordered batch of elements handed from the proxy's converters to its reports. */
public interface ElementQueue<E> extends List<E> {
}
