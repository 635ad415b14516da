/*
 * Caches ExitCallInfo per exit point in a ConcurrentHashMap keyed by the type's string form, a
 * slash and the name ExitPointMatcher resolves for the type and subtype. Subtypes the matcher
 * resolves to the same name therefore share one entry; put replaces what was there, and get
 * returns null when nothing was stored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.concurrent.ConcurrentHashMap;

/** The exit call info made for each exit point type and its subtype as the matcher names it. */
class MBeanManager {

    private final ExitPointMatcher matcher;

    private final ConcurrentHashMap<String, ExitCallInfo> infos = new ConcurrentHashMap<String, ExitCallInfo>();

    MBeanManager(ExitPointMatcher matcher) {
        this.matcher = matcher;
    }

    ExitCallInfo get(TransactionExitPointType exitPointType, String exitPointSubtype) {
        return infos.get(keyOf(exitPointType, exitPointSubtype));
    }

    void put(TransactionExitPointType exitPointType, String exitPointSubtype, ExitCallInfo info) {
        infos.put(keyOf(exitPointType, exitPointSubtype), info);
    }

    private String keyOf(TransactionExitPointType exitPointType, String exitPointSubtype) {
        return exitPointType + "/" + matcher.resolveName(exitPointType, exitPointSubtype);
    }
}
