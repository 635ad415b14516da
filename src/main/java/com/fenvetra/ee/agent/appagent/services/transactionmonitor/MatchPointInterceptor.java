package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;

/** POJO entry point on a method of the match points configured for the registrar; see {@link PojoMatchRegistrar}. */
public class MatchPointInterceptor extends BaseInterceptor {
}
