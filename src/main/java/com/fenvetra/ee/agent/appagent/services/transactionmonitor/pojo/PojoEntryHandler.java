/*
 * Two yes-or-no checks that implementations answer, one for the current thread and one for the
 * current request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;

/** A configuration bound to the POJO entry point interceptor that can exclude the current thread or request. */
public interface PojoEntryHandler extends BciConfigurable {
    boolean isExcludedThread();

    boolean isExcludedRequest();
}
