package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.BaseInterceptor;

/** POJO entry point on the entry method of the POJO classes the registrar's filters let through; see {@link PojoMatchRegistrar}. */
public class EntryPointInterceptor extends BaseInterceptor {
}
