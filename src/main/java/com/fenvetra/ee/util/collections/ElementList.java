package com.fenvetra.ee.util.collections;

import java.util.ArrayList;

public class ElementList<E> extends ArrayList<E> implements ElementQueue<E> {
}
