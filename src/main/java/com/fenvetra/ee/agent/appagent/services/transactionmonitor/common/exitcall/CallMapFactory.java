/*
 * Lookup table from an enum ordinal to a small integer, filled once in the static initializer when
 * the class is first used, so a switch on exitPointTypeMap[type.ordinal()] picks the case number.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * The case numbers of the exit point types in the switches of {@link ExitCallConfig}, one number per type and types
 * of one family next to each other: databases, cache, messaging, HTTP, remoting, web services, web sockets and custom
 * async calls; 0 for the types it does not configure (the custom calls go by name, the others are not the agent's).
 */
final class CallMapFactory {
    /**
     * Sized from values().length, so every constant has a slot, and slots not assigned below keep
     * Java's default 0. For example, the entry at HTTP's ordinal holds 8, while any type not
     * listed reads 0.
     */
    static final int[] exitPointTypeMap = new int[TransactionExitPointType.values().length];

    static {
        exitPointTypeMap[TransactionExitPointType.JDBC.ordinal()] = 1;
        exitPointTypeMap[TransactionExitPointType.DB.ordinal()] = 2;
        exitPointTypeMap[TransactionExitPointType.CACHE.ordinal()] = 3;
        exitPointTypeMap[TransactionExitPointType.JMS.ordinal()] = 4;
        exitPointTypeMap[TransactionExitPointType.RABBITMQ.ordinal()] = 5;
        exitPointTypeMap[TransactionExitPointType.ESB.ordinal()] = 6;
        exitPointTypeMap[TransactionExitPointType.MQ.ordinal()] = 7;
        exitPointTypeMap[TransactionExitPointType.HTTP.ordinal()] = 8;
        exitPointTypeMap[TransactionExitPointType.RMI.ordinal()] = 9;
        exitPointTypeMap[TransactionExitPointType.THRIFT.ordinal()] = 10;
        exitPointTypeMap[TransactionExitPointType.WEB_SERVICE.ordinal()] = 11;
        exitPointTypeMap[TransactionExitPointType.WEBSOCKET.ordinal()] = 12;
        // Numbers run from 1 to 13 without gaps or repeats, so each listed type maps to its own
        // case.
        exitPointTypeMap[TransactionExitPointType.CUSTOM_ASYNC.ordinal()] = 13;
    }

    private CallMapFactory() {
    }
}
