/*
 * Tracks, per thread, which message has had a correlation header added, so that bind and release
 * work as a pair around one publish. bind tries the hooks in order and lets the first one whose
 * readResult is non-null add the header. It then records the message in the thread-local. release
 * runs only for that same recorded message. It clears the record first and then has the matching
 * hook release the header.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.util.org.apache.log4j.Logger;

/** The message of the current thread that carries a correlation header, until the publish call returns. */
class RabbitMqState {

    private static final Logger logger = Logger.getLogger(RabbitMqState.class);
    /**
     * Holds one message per thread. A thread that binds a second message drops the record of the
     * first, so release of the first is then ignored.
     */
    private static final ThreadLocal<Object> boundMessage = new ThreadLocal<Object>();

    /**
     * The order matters: CorrelationPropagator is asked first, and FieldResolver only when the
     * first gives null or throws.
     */
    private final MessageHook[] hooks = {new CorrelationPropagator(), new FieldResolver()};

    /**
     * Clears the current thread's record whatever it holds. release is never called for that
     * message afterwards.
     */
    static void reset() {
        boundMessage.remove();
    }

    void bind(Object message, String correlationHeader) {
        // Binding the message that is already recorded is a no-op, so the header is never added
        // twice.
        if (message == null || boundMessage.get() == message) {
            return;
        }
        for (MessageHook hook : hooks) {
            try {
                if (hook.readResult(message) != null) {
                    hook.propagate(message, correlationHeader);
                    boundMessage.set(message);
                    return;
                }
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Cannot add the correlation header to " + message.getClass().getName(), e);
                }
            }
        }
    }

    void release(Object message) {
        if (message == null || boundMessage.get() != message) {
            return;
        }
        // The record is removed before any hook runs, so it is gone even when every hook throws.
        boundMessage.remove();
        for (MessageHook hook : hooks) {
            try {
                if (hook.readResult(message) != null) {
                    hook.release(message);
                    return;
                }
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Cannot release the correlation header of " + message.getClass().getName(), e);
                }
            }
        }
    }
}
