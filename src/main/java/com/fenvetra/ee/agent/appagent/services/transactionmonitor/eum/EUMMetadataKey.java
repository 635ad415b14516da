/*
 * Order follows declaration, so inserting an entry shifts the ordinal() of every later key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/** The entries of the end user monitoring metadata the agent writes into a page. */
public enum EUMMetadataKey {
    APP_KEY,
    APP_NAME,
    TRANSACTION_ID,
    AUTO_INSTRUMENT,
    TAG,
    SERVLET_TIME,
    INSTRUMENT_LISTS,
    GUID,
    GLOBAL_ACCOUNT_NAME,
    BT_ID,
    BT_DURATION,
    BT_ESTIMATE_RESPONSE_TIME,
    HAS_ENTRY_POINT_ERRORS,
    SERVER_SNAPSHOT_TYPE
}
