package com.fenvetra.ee.util.javaspecific;

import java.util.Iterator;

public interface SimpleIterator extends Iterator {
}
