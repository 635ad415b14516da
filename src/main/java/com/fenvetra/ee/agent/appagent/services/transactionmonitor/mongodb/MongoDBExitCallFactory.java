/*
 * Static factory with no instances. create passes the owner and the document to a new
 * MongoDBExitCall, with null for the three other values and UNKNOWN_PORT as the port.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Creates the exit call of a command the driver starts. The command, server and database are properties of the
 * driver's event read under names that are not known to this code; the call carries the command's document.
 */
final class MongoDBExitCallFactory {

    /**
     * The port value the call carries when no port is known.
     */
    private static final int UNKNOWN_PORT = -1;

    /**
     * Private, so the class is only used through its static method.
     */
    private MongoDBExitCallFactory() {
    }

    static MongoDBExitCall create(Logger logger, AbstractExitCallInterceptor owner, Object commandStartedEvent, String bson) {
        return new MongoDBExitCall(owner, null, null, UNKNOWN_PORT, null, bson);
    }
}
