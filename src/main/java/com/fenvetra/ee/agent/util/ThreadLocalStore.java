/*
 * Tags each thread's value with the shared generation in which it was set or first read. clearAll
 * bumps the generation, so each thread's next get finds a mismatch, removes its value and falls
 * back to initialValue.
 */
package com.fenvetra.ee.agent.util;

/**
 * A thread-local value that can also be dropped for all threads at once: after {@link #clearAll()} every
 * thread reads its initial value again.
 */
public class ThreadLocalStore<T> extends ThreadLocal<T> implements ThreadLocalHolder {

    private volatile int generation;
    /**
     * Per thread, the generation its value belongs to; null means none has been recorded yet.
     */
    private final ThreadLocal<Integer> setIn = new ThreadLocal<Integer>();

    @Override
    public T get() {
        Integer g = setIn.get();
        // For example, a value set at generation 3 is dropped once clearAll has raised the
        // generation to 4.
        if (g != null && g.intValue() != generation) {
            remove();
            g = null;
        }
        if (g == null) {
            setIn.set(generation);
        }
        return super.get();
    }

    @Override
    public void set(T value) {
        setIn.set(generation);
        super.set(value);
    }

    @Override
    public void remove() {
        setIn.remove();
        super.remove();
    }

    public void reset() {
        remove();
    }

    public void clearAll() {
        generation++;
        remove();
    }

    public void clear() {
        clearAll();
    }
}
