/*
 * Intercepts outgoing SOAP calls as ESB exit points and puts a correlation header on the outgoing
 * request. The static block builds the message strings, the logger and the interceptor id.
 * `createExitCallInfo` makes a bare `ExitCallInfo2`, and the filters accept every exit call and
 * exit-point type. `processExitCall` looks up a data-gatherer config by the current node's config
 * key, uses it to pull an object out of the invocation, and sets the header on that object through
 * `WebServiceReflector`. Without a config, or when nothing is gathered, no header is set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallInfo2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SoapOutgoingInterceptor extends ExitPointInterceptor {

    private static final String name = decodeString(stringToChars(""));
    private static final String description = decodeString(stringToChars(""));
    private static final Logger logger58;
    private static final int interceptorId;
    private static final String[] strings13;

    static {
        // Seven message strings: `processExitCall` uses indices 0 to 6 as the header name, debug
        // labels and a warning text.
        String[] stringSoapOutgoingInterceptorArray = new String[7];
        stringSoapOutgoingInterceptorArray[0] = decodeString(stringToChars(""));
        stringSoapOutgoingInterceptorArray[1] = decodeString(stringToChars(""));
        stringSoapOutgoingInterceptorArray[2] = decodeString(stringToChars(""));
        stringSoapOutgoingInterceptorArray[3] = decodeString(stringToChars(""));
        stringSoapOutgoingInterceptorArray[4] = decodeString(stringToChars(""));
        stringSoapOutgoingInterceptorArray[5] = decodeString(stringToChars(""));
        stringSoapOutgoingInterceptorArray[6] = decodeString(stringToChars(""));
        strings13 = stringSoapOutgoingInterceptorArray;
        logger58 = Logger.getLogger(decodeString(stringToChars("")));
        // The id is the ordinal of an enum constant, so it changes if the constants in
        // `FastInterceptorClassRegistry.Id` are reordered.
        interceptorId = FastInterceptorClassRegistry.Id.SOAPOutgoingInterceptor.ordinal();
    }

    @Override
    protected void populateSnapshotExitCall(ExitCallInfo info, Object target, String className, String methodName, Object[] args, Throwable thrownException, Object returnValue, SnapshotExitCall snapshotExitCall) {
    }

    @Override
    protected ExitCallInfo createExitCallInfo(TransactionContext context, ExitPointInterceptor interceptor, Object target, String className, String methodName, Object args[], int interceptorId) {
        // Of the arguments, only `interceptor` and `interceptorId` are kept; the context, target,
        // class, method and args do not reach the info.
        return new ExitCallInfo2(interceptor, null, null, interceptorId);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.ESB;
    }

    @Override
    protected boolean isSupported() {
        return true;
    }

    @Override
    protected boolean shouldProcess(ExitCallInfo exitCallInfo) {
        return true;
    }

    @Override
    protected ExitCallResult createExitPoint(Object returnedObject, String className, String methodName, Object args[], Throwable throwable, Object ret, TransactionSnapshotContext snapshotContext, ExitCallInfo exitCallInfo) {
        return new EsbExitPoint();
    }

    @Override
    protected boolean acceptsExitPointType(int exitPointType) {
        return true;
    }

    @Override
    protected boolean skipsExitPointType(int exitPointType) {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    protected void processExitCall(Object target, String className, String methodName, Object[] args, Throwable thrownException, Object ret, TransactionContext2 transactionContext, int exitPointType) {
        // The cast throws ClassCastException if the current node's exit call info is not an
        // `ExitCallInfo2`. `findConfig` returning null means there is no config for that key.
        MethodInvocationDataGathererConfig wsConfig = WebServiceConfigHolder.findConfig(((ExitCallInfo2) transactionContext.getCurrentNode().getExitCallInfo()).getConfigKey());
        // The debug dump runs only when a config was found. Index 3 is used as the label for both
        // the gatherer type and the transformer type.
        if (wsConfig != null && logger58.isDebugEnabled()) {
            logger58.debug(strings13[4]);
            logger58.debug(strings13[3] + wsConfig.getGathererType());
            logger58.debug(strings13[5] + wsConfig.getPosition());
            logger58.debug(strings13[3] + wsConfig.getObjectDataTransformer().getTransformerType());
        }

        // With no config there is nothing to gather, so no header is added to the call.
        if (wsConfig == null) {
            return;
        }

        // The config decides whether the object comes from the target, an argument or the return
        // value.
        Object gathered = MethodDataExtractor.gatherObject(target, className, methodName, args, ret, wsConfig);
        if (logger58.isDebugEnabled())
            logger58.debug(strings13[6] + gathered);

        // A null result means the config matched nothing, so the header step is skipped.
        if (gathered != null) {
            try {
                logger58.debug(strings13[1]);
                // The header is built from the agent's current transaction context together with
                // this call's node, so it ties the outgoing request to the current transaction.
                String corrDataHeader = ExitCallCorrelator.correlationHeader(AgentContext.getInstance().getTransactionContext(), transactionContext.getCurrentNode());
                // The header value is written onto the gathered object under the name held in
                // index 0.
                WebServiceReflector.setCredentials(gathered, strings13[0], corrDataHeader);
            } catch (Throwable ex) {
                ex.printStackTrace();
                logger58.warn(strings13[2], ex);
            }
        }
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    private static char[] stringToChars(String s) {
        char[] chars = s.toCharArray();
        // A one-character array is first XORed with 0x7d, and `decodeString` then XORs it again
        // with key 119.
        if (chars.length == 1) {
            chars[0] ^= 0x7d;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        // Keys cycle by index mod 5 through 119, 75, 117, 46, 125; for example, index 8 gives 8 %
        // 5 = 3, so key 46. The array is changed in place and the result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
