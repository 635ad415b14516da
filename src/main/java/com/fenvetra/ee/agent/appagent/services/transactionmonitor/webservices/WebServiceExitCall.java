/*
 * Base for web service exit calls whose transaction node is a WebServiceExitCallNode.
 * createExitCallData builds that node and stores in it the context from the subclass's
 * createCallInfo. resolveExitCall and onExitCallEnd later read it back as the agent's current
 * node, so they need that node to still be current. onExitCallEnd builds the snapshot's detail
 * string from the primary, secondary and tertiary names and may attach a request-parameter
 * property. Entry-point handling is disabled, and both entry hooks throw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Base class for web service exit calls.
 */
public abstract class WebServiceExitCall extends AbstractExitCallInterceptor2
{
    private static final String[] labels = new String[] {
            decode(unmask("")) ,
            decode(unmask("")) ,
            decode(unmask("")) ,
            decode(unmask("")) ,
            decode(unmask("")) ,
            decode(unmask(""))};
    private static Logger log = Logger.getLogger(decode(unmask("")));
    /**
     * Read once per instance when it is built, so a later change of log level does not reach
     * existing instances.
     */
    private boolean debugEnabled5 = log.isDebugEnabled();


    @Override
    protected void onExitCallEnd(MethodExecutionEnvironment arms,
            SnapshotExitCall call)
                                                    {
        if (debugEnabled5) {
            log.debug(labels[3]);
        }
        AgentContext ts = TransactionMonitorService4.getInstance();
        // Fails with a cast exception if the current node is not a web service node, such as when
        // an unrelated call is current.
        WebServiceExitCallNode node = (WebServiceExitCallNode)ts.getCurrentNode();
        ExitCallContext callInfo = node.getCallInfo();
        // Without a call context, the snapshot's detail and properties are left as they are.
        if (callInfo == null) return;
        String detailString = callInfo.getPrimaryName();
        // Example: with an empty primary name, an empty secondary name gives the fixed label; a
        // secondary name with a tertiary name gives the two joined; a secondary name alone gets a
        // fixed suffix. A non-empty primary name is always joined with the tertiary name.
        if (StringUtils.isEmpty(detailString)) {
            if (StringUtils.isEmpty(callInfo.getSecondaryName())) {
                detailString = labels[2];
            } else if (!StringUtils.isEmpty(callInfo.getTertiaryName())) {
                detailString = callInfo.getSecondaryName() + "" +
                callInfo.getTertiaryName();
            } else {
                detailString = callInfo.getSecondaryName() + "" + labels[1];
            }
        } else {
            detailString = callInfo.getPrimaryName() + "" + callInfo.getTertiaryName();
        }
        call.setDetailString(detailString);
        // The properties are replaced by this single pair only when the value is non-empty;
        // otherwise any existing properties stay.
        final String requestParams = callInfo.getPropertyValue();
        if (!StringUtils.isEmpty(requestParams)) {
            NameValuePair param = new NameValuePair( labels[5], requestParams );
            call.setProperties(new NameValuePair[] {param});
        }
        if (debugEnabled5) {
            log.debug(labels[4] + call.getDetailString()
                    + ""  );
        }
    }

    /**
     * Called once per exit node by createExitCallData; its result is what onExitCallEnd and
     * resolveExitCall later read.
     */
    protected abstract ExitCallContext createCallInfo(MethodExecutionEnvironment arms);

    /**
     * Receives the context stored on the current node, which createCallInfo may have left null.
     */
    protected abstract ExitCall buildExitCall(MethodExecutionEnvironment arm, ExitCallContext callInfo);


    @Override
    protected ExitCall resolveExitCall(MethodExecutionEnvironment arms,
            TransactionSnapshotContext sTxCtx) {
        AgentContext ts = TransactionMonitorService4.getInstance();
        WebServiceExitCallNode node = (WebServiceExitCallNode)
            ts.getCurrentNode();
        return buildExitCall(arms, node.getCallInfo());
    }

    /**
     * Exit calls from this class are always tracked and enabled for any transaction, while
     * entry-point handling stays off.
     */
    @Override
    protected boolean isExitCallTracked() {
        return true;
    }


    @Override
    protected boolean isEntryPointEnabled() {
        return false;
    }

    @Override
    protected boolean isEnabledForTransaction() {
        return true;
    }

    /**
     * Both this hook and onMethodEnter throw with the same message, since web service exit calls
     * never act as entry points.
     */
    protected void rejectRequest(MethodExecutionEnvironment arms,
            TransactionContext2 txCtx) {

       throw new UnsupportedOperationException(labels[0]);
    }

    @Override
    protected void onMethodEnter(MethodExecutionEnvironment arms,
            TransactionContext2 txCtx) {
        throw new UnsupportedOperationException(labels[0]);
    }

    @Override
    protected TransactionNode createExitCallData( MethodExecutionEnvironment arms) {
        // The node is created and given its call context before it is returned, so later readers
        // find the context already set.
        WebServiceExitCallNode node = new WebServiceExitCallNode(this);
        node.setCallInfo(createCallInfo(arms));
        return node;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEB_SERVICE;
    }

    // First step of decoding an obfuscated string constant.
    private static char[] unmask(String s) {
        char[] cs = s.toCharArray();
        // Only a one-character input gets this extra XOR before decode runs.
        if (cs.length == 1) {
            cs[0] ^= 0x69;
        }
        return cs;
    }

    // Second step of decoding an obfuscated string constant.
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            // The key repeats every five characters; each character is XOR-ed with the key for its
            // position.
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 105;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }


}
