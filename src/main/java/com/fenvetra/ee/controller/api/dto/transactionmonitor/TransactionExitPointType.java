/*
 * Kinds of outgoing call an exit call can be, stored in SnapshotExitCall.type;
 * TransactionExitPointTypes.count reports how many there are.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public enum TransactionExitPointType {
    JDBC,
    ADODOTNET,
    DB,
    JMS,
    CUSTOM_ASYNC,
    CUSTOM,
    RABBITMQ,
    HTTP,
    RMI,
    WEBSOCKET,
    WEB_SERVICE,
    THRIFT,
    ESB,
    MQ,
    NETWORK,
    CACHE,
    DOTNETMessaging;
}
