package com.fenvetra.ee.agent.resolver;

/** Base of the classes that resolve start settings through static helpers; it holds no state of its own. */
public abstract class MBeanManager {
}
