/*
 * Read-only view that indexes an array from its end. It keeps the given array reference rather
 * than a copy, so later writes to that array show through, while the size is fixed at
 * construction.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.collections.CollectionUtils;

public final class ReversedArray<T> {
    private final T[] elements;
    private final int size;

    public ReversedArray(T[] elements) {
        this.elements = elements;
        this.size = elements.length;
    }

    public T get(int index) {
        // Index 0 maps to the last element. For a length of 4, get(1) reads elements[2], and an
        // index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return elements[size - 1 - index];
    }

    public int size() {
        return size;
    }

    @Override
    public String toString() {
        return STR + CollectionUtils.arrayToString(elements);
    }

    private static final String STR = decodeString("".toCharArray());

            private static String decodeString(char[] chars) {char[] data = chars; int len = data.length; int index = 0; while (index < len) {char c = data[index]; char b; switch ((index) % 5) {case 0: b = (char)86; break;case 1: b = (char)42; break;case 2: b = (char)69; break;case 3: b = (char)58; break; default: b = (char)77; } data[index] = (char)(c ^ b); index++; } return (new String(data)).intern(); }
}
