/*
 * A three-step contract on a message: readResult finds the object that carries the header,
 * propagate writes a correlation id onto the message, and release is the last step. Each step may
 * throw any exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

/** Carries the correlation header on an outgoing message, through the object of the message it reads. */
interface MessageHook {

    /** The object of the message that carries the header, or null when the message has none. */
    Object readResult(Object message) throws Exception;

    void propagate(Object message, String correlationId) throws Exception;

    void release(Object message) throws Exception;
}
