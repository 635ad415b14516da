/*
 * Builds and caches the ordered list of data items for a transaction context, then hands it,
 * together with the context's collected data, to a TransactionDataAccess. collectInto reuses the
 * list stored on the context and calls buildCollection only when none is stored. collectForCurrent
 * supplies the service's current transaction record to collectInto. The class also holds the
 * threshold test that ExitCallFilter uses to prune exit calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PojoDataFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SqlDataFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.WebServiceDataFormatter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfigCache;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceCallData;
import com.fenvetra.ee.agent.util.AgentIdentity;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the list of data items collected for a transaction. The list is
 * cached on the {@link TransactionContext2} and reused on later calls.
 */
public class TransactionDataCollector {
    /**
     * This message is logged when building the collection throws.
     */
    private static final String warningMessage = decode("");

    public static List<TransactionDataItem> buildCollection(TransactionContext2 ongoingTxnCtx,
                                                            TransactionRecord txnDetectionResult,
                                                            BusinessTransaction2 businessTxn) {
        // This list is returned empty, not null, when the config service has no
        // DataGathererConfigCache.
        List<TransactionDataItem> collection = new ArrayList<TransactionDataItem>();
        try {
            DataGathererConfigCache b2 = TransactionMonitorService4.getConfigService().getDataGathererConfigCache();
            if (b2 != null) {
                HTTPRequestDataGathererConfig httpCfg =
                        b2.getHttpConfig(businessTxn.getId());
                // Without a detection result, the shared EMPTY formatter still fills the first
                // slot, so the list layout stays the same.
                PojoDataFormatter pojoLambdaFormatter = PojoDataFormatter.EMPTY;
                if (null != txnDetectionResult) {
                    HttpRequestData httpRequest =
                            txnDetectionResult.getRequest();
                    pojoLambdaFormatter = new PojoDataFormatter(
                            TransactionMonitorService4.getInstance(),
                            ongoingTxnCtx,
                            httpCfg,
                            httpRequest,
                            txnDetectionResult.getCarrier()
                    );
                }
                // Order: the POJO formatter comes first and the SQL formatter second, followed by
                // an optional web service formatter and then the context's extra items.
                collection.add(pojoLambdaFormatter);
                // Any pending data maps on the context are processed here, before the later items
                // are added.
                collection.add(createMetrics(ongoingTxnCtx, b2));
                if (null != ongoingTxnCtx) {
                    TransactionContext3 txnCtx = ongoingTxnCtx.getEntryPoint();
                    // Only an entry point that is a WebServiceCallData adds a web service
                    // formatter; instanceof already rules out null.
                    if (txnCtx != null && txnCtx instanceof WebServiceCallData) {
                        WebServiceCallData webServiceData = (WebServiceCallData) txnCtx;
                        collection.add(new WebServiceDataFormatter(webServiceData));
                    }
                    for (Object detectedEvent : ongoingTxnCtx.getExtraDataItems()) {
                        // Each extra item is cast, and one that is not a TransactionDataItem
                        // throws ClassCastException, which the catch below turns into a null
                        // result.
                        collection.add((TransactionDataItem) detectedEvent);
                    }
                }
            }
        } catch (Throwable t) {
            CommonLog.logger.warn(warningMessage, t);
            // Null signals failure, unlike the empty list returned when the config cache is
            // missing.
            return null;
        }
        return collection;
    }

    public static void collectForCurrent(TransactionContext2 current,
                                         BusinessTransaction2 businessTxn,
                                         TransactionDataAccess dataAccess) {
        collectInto(
                current,
                TransactionMonitorService4.getInstance().getCurrentTransactionRecord(),
                businessTxn,
                dataAccess
        );
    }

    public static void collectInto(TransactionContext2 currentTxnCtx,
                                   TransactionRecord txnDetectionResult,
                                   BusinessTransaction2 businessTxn,
                                   TransactionDataAccess readOnlyDataAccess) {
        // The list is built at most once per context for as long as the stored value stays
        // non-null.
        List<TransactionDataItem> collection = currentTxnCtx.getCachedDataItems();
        if (collection == null) {
            collection = buildCollection(currentTxnCtx, txnDetectionResult, businessTxn);
            // A null from a failed build is stored as well, so the next call tries to build the
            // list again.
            currentTxnCtx.setCachedDataItems(collection);
        }
        // The data access receives the same list instance that the context holds.
        readOnlyDataAccess.setDataItems(collection);
        readOnlyDataAccess.setCollectedData(currentTxnCtx.getCollectedData());
    }


    private static SqlDataFormatter createMetrics(final TransactionContext2 ctx,
                                                  final DataGathererConfigCache dataGathererConfigCache) {
        // pending data maps are handed to the processor before the SQL item is built
        if (ctx.hasPendingDataMaps()) {
            // Null entries in the pending list are skipped.
            for (final Map dataMap : ctx.getPendingDataMaps()) {
                if (dataMap != null) {
                    TransactionMonitorService4.getInstance().getDataMapProcessor().process(ctx, dataMap);
                }
            }
        }
        // The SQL item is built from the current agent identity and the SQL configs held in the
        // cache.
        return new SqlDataFormatter(AgentIdentity.getCurrent(), dataGathererConfigCache.getSqlConfigs());
    }

    /**
     * True only when both values are below their limits: time 5 with queueLimit 10 and count 1
     * with flushInterval 3 gives true, so the call is removed, while a count of 3 gives false and
     * the call is kept.
     */
    static boolean isBelowThresholds(SnapshotExitCall exitCall) {
        return exitCall.getTimeTakenInMillis() < SnapshotService4.queueLimit
                && exitCall.getCount() < SnapshotService4.flushInterval;
    }

    /**
     * Each char is XORed with a key chosen by its index modulo 5, using this class's own keys, and
     * the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
