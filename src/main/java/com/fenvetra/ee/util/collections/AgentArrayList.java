/*
 * An ArrayList that can be passed wherever an ElementQueue is wanted; every list operation is
 * ArrayList's own.
 */
package com.fenvetra.ee.util.collections;

import java.util.ArrayList;

public class AgentArrayList<E> extends ArrayList<E> implements ElementQueue<E> {
}
