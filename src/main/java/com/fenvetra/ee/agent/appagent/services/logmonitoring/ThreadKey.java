/*
 * Copies a thread's id and name at construction. Equality and hash use the id alone; the name
 * appears only in the printed form.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

/**
 * Names a thread in a thread dump by its id and name, without keeping the thread itself reachable.
 */
class ThreadKey {

    private final long id;
    private final String name;

    ThreadKey(Thread thread) {
        this.id = thread.getId();
        this.name = thread.getName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ThreadKey && ((ThreadKey) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int: id 5 gives 5, and id 4294967297 gives 0.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return name + '[' + id + ']';
    }
}
