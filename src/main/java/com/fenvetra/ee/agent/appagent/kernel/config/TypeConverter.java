/*
 * Exceptions thrown by convert pass out of Subscription.deliver to its caller.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

/**
 * Turns the text of an agent property into the argument of a subscriber method.
 */
public interface TypeConverter {

    Object convert(String value);
}
