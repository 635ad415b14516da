/*
 * Holds one instance for the whole process, created when the class loads, with a single
 * EventMapper inside it; every call to getEventMapper returns that same mapper.
 */
package com.fenvetra.ee.events;

public class EventServiceLocator {
    private static final EventServiceLocator INSTANCE = new EventServiceLocator();

    private final EventMapper eventMapper = new EventMapper();

    public static EventServiceLocator getInstance() {
        return INSTANCE;
    }

    public EventMapper getEventMapper() {
        return eventMapper;
    }
}
