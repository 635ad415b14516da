/*
 * Times outgoing calls made through java.net.HttpURLConnection as HTTP exit calls of the current
 * transaction. When the superclass asks for a state, createState reads the URL from the connection
 * and turns it into an ExitCallInfo2 with HttpExitInfoFactory. That info travels inside an
 * HttpExitCallState and is read back by reportSnapshot to fill the snapshot's detail string.
 * Backend resolution goes to the shared HttpBackendRegistry, and entry and exit reporting are both
 * switched off. Log texts, the name and the description are built once at class load by running
 * stringToChars and then decodeString over string literals.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionThreadState;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlConnectionInterceptor extends AbstractExitCallInterceptor {

    /**
     * The unique identifier for this interceptor.
     */
    private static final int interceptorId =
            FastInterceptorClassRegistry.Id.HTTPResponseTimeInterceptor.ordinal();
    /**
     * Debug message fragments used by reportSnapshot: index 1 goes before the class name and index
     * 0 goes between the class name and the exit info.
     */
    private static final String[] encodedStrings1 =
            new String[]{
                    decodeString(stringToChars("")),
                    decodeString(stringToChars(""))
            };
    private static final String description = decodeString(stringToChars(""));
    private static final String name = decodeString(stringToChars(""));
    private static final Logger logger29 = Logger.getLogger(decodeString(stringToChars("")));

    @Override
    protected boolean isSnapshotSupported() {
        return true;
    }

    @Override
    protected boolean isSnapshotEnabled() {
        return true;
    }

    @Override
    protected boolean shouldFinish(TransactionNode state) {
        return true;
    }

    /**
     * Assumes the intercepted object is an HttpURLConnection. Any other type fails with
     * ClassCastException instead of returning null.
     */
    protected ExitCallInfo2 createExitInfo(Object entityObj, String className, String methodName, Object[] args) {

        URL url2 = ((HttpURLConnection) entityObj).getURL();
        return HttpExitInfoFactory.create(url2);
    }

    @Override
    protected void reportSnapshot(TransactionNode state, Object entityObj, String className, String methodName,
                                  Object[] params, Throwable throwable, Object retObj, SnapshotExitCall entityToSnapshot) {
        // Relies on the state having been built by createState below, which always produces an
        // HttpExitCallState.
        ExitCallInfo2 callInfo = ((HttpExitCallState) state).getExitInfo();
        // The guard keeps the string concatenation off the call path while debug logging is off.
        if (logger29.isDebugEnabled()) {
            logger29.debug(encodedStrings1[1] + this.getClass().getSimpleName() +
                    encodedStrings1[0] + callInfo);
        }
        entityToSnapshot.setDetailString(callInfo.toDetailString());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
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
    protected TransactionNode createState(TransactionThreadState startEntryPointContext, AbstractExitCallInterceptor monitor,
                                          Object entityObj, String className, String methodName, Object[] args, int entityCount) {
        // A null info makes this method return null, so no state is built for this call.
        ExitCallInfo2 httpExitInfo = createExitInfo(entityObj, className, methodName, args);
        if (httpExitInfo == null) {
            return null;
        }
        HttpExitCallState httpResponseTime = new HttpExitCallState(this, httpExitInfo);
        return httpResponseTime;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected ExitCallResult createExitCallHandler(Object entityObj,
                                                   String className, String methodName, Object[] args, Throwable throwable, Object retObj,
                                                   TransactionSnapshotContext snapshotContext, TransactionNode state) {
        // Every call resolves its backend through the same registry singleton, whatever the
        // arguments, outcome or snapshot context are.
        return HttpBackendRegistry.getInstance();
    }

    /**
     * Entry and exit reporting are both turned off, and reportEntry below has an empty body.
     */
    @Override
    protected boolean shouldReportEntry(int entityCount) {
        return false;
    }

    @Override
    protected boolean shouldReportExit(int entityCount) {
        return false;
    }

    @Override
    protected void reportEntry(Object entityObj, String className, String methodName, Object[] args, Throwable throwable, Object retObj, TransactionContext startEntryPointContext, int entityCount) {
    }

    /**
     * Copies the literal into a mutable array for decodeString. Only a one-character literal gets
     * an extra XOR with a fixed key first; empty and longer literals pass through unchanged.
     */
    private static char[] stringToChars(String str) {
        final char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (102 ^ chars[0]);
        }
        return chars;
    }

    /**
     * XORs each char in place with one of five keys chosen by its index modulo 5, so the key
     * pattern repeats every five characters. The result is then interned, so equal texts share one
     * String instance.
     */
    private static String decodeString(final char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 48 : i % 5 == 1 ? 21 : i % 5 == 2 ? 32 : i % 5 == 3 ? 9 : 102));
        }
        return new String(chars).intern();
    }

}
