/*
 * Reports the vendor for a web-service exit call: construction passes straight to
 * WebServiceExitCall3, and getVendorName returns one fixed string constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class JaxRpcServiceDetector extends WebServiceExitCall3
{
    private static final String typeName = "";
  
    public JaxRpcServiceDetector(MethodExecutionEnvironment env, ExitCallContext context)
    {
        super(env, context);
    }

    @Override
    protected String getVendorName()
    {
        return typeName;
    }
}
