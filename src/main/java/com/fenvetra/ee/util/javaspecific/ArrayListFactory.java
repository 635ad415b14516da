package com.fenvetra.ee.util.javaspecific;

import java.util.ArrayList;

/** The agent's growable list. */
public class ArrayListFactory<E> extends ArrayList<E> {
}
