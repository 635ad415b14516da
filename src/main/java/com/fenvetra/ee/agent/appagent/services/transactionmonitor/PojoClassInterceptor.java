package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;

/** POJO entry point on the method of the interface the registrar's match definition names, on its class and on the alternate class; see {@link PojoMatchRegistrar}. */
public class PojoClassInterceptor extends BaseInterceptor {
}
