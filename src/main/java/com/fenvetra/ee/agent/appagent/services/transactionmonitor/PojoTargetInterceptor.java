package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;

/** POJO entry point on the target method of the registered POJOs; see {@link PojoMatchRegistrar}. */
public class PojoTargetInterceptor extends BaseInterceptor {
}
