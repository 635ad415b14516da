package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestInfoReader;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class SpringBeanTransactionMonitor  extends BaseTransactionInterceptor {

    /**
     * The interceptor ID defined in the registry for this interceptor.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.AnnotatedControllerInterceptor.ordinal();
    public static final String beanPrefix = "";

    private static final String headerName = "";
    private static final String name = "";
    private static final String description = "";

    /**
     * The interceptor ID defined in the registry for this interceptor.
     */
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Create a new entry point instance.
     *
     * @param txContext The transaction context.
     * @param objThis The object that runs the intercepted method.
     * @param paramValues The parameter values of the intercepted method.
     * @return The CallInfo that is used as the entry point into the transaction.
     */
    @Override
    protected TransactionContext3 createEntryPoint(TransactionContext txContext, Object objThis,
                                        String policyId, String desc, Object[] paramValues, int interceptorId) {
        SpringBeanInvocation info = (SpringBeanInvocation) txContext.findContext(SpringBeanInvocation.class);

        return info.createCallInfo(objThis,policyId,desc,paramValues);
    }


    /**
     * @return The entry point type of this interceptor.
     */
    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.SPRING_BEAN;
    }

    /**
     * Attache the entry point to the transaction.
     *
     * @param txContext The transaction context used to attach the entry point call to.
     * @param policyId The policy id.
     * @param entryPoint The transaction entry point
     */
    @Override
    protected void attachEntryPoint(TransactionContext txContext, String policyId, TransactionContext3 entryPoint) {
        boolean toggle = AgentFlags.toggle;
        // Get the invoked target, the controller instance.
        SpringBeanInvocation info = (SpringBeanInvocation) entryPoint;
        Object controller = info.getExecutionEnvironment().getInvokedObject();
        TransactionRecord txRecord = txContext.getSession();

        // Record the request source of the payload in the runtime state.
        if (txRecord != null) {
            Object payload = txRecord.getPayload();
            if (payload != null && txContext.getRuntimeState() != null) {
                txContext.getRuntimeState().getAttributes().setAttribute(headerName,
                        RequestInfoReader.getInstance().getSource(payload));
            }
        }

        // Get the bean name for the controller class.
        String beanName = SpringBeanResolveInterceptor.getBeanName(controller.getClass().getName());

        if (beanName != null) {
            // Register the bean name for the controller class.
            TransactionMonitorService4.getInstance().getCallRegistry().register(controller.getClass().getName(), CallType.SPRING_BEAN, beanPrefix + beanName);
        }

        if (AgentFlags.toggleEnabled) {
            AgentFlags.toggle = !toggle;
        }
    }

    /**
     * The descriptive name of this interceptor
     */
    public String getName() {
        return name;
    }

    /**
     * A more verbose description of this interceptor
     */
    public String getDescription() {
        return description;
    }
}
