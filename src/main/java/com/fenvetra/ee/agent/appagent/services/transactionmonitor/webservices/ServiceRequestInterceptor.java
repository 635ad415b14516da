/*
 * Reads a correlation id from an incoming request's header blocks before the intercepted call
 * runs, and hands it to the transaction monitor's correlation tracker. It checks that the first
 * argument is an instance of requestClassName and takes its list of header blocks. It then finds a
 * block whose reduced name equals strings[5] and reads two fields in turn to reach the id string.
 * Every lookup goes through ReflectionUtil by member name, and lookup failures are logged and
 * swallowed so the intercepted call still proceeds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ServiceRequestInterceptor extends AbstractWebServiceEntryPoint {
    private static final int interceptorId = 
            FastInterceptorClassRegistry.Id.CXFServiceInterceptor
                    .ordinal();

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected InterceptionHandler createCallDescriptor() {
        return callDescriptor;
    }

    @Override
    protected void onBeforeInvoke(TransactionContext ctx, Object object,
                                  String className, String methodName, Object[] args) {
        int mode = AgentFlags.branchMode;
        // Assumes at least one argument. An empty args array would throw
        // ArrayIndexOutOfBoundsException here, outside the try.
        Object header = args[0];

        if (header != null) {
            try {
                // The type is checked by class name. If that class cannot be loaded, the
                // ClassNotFoundException caught below ends processing with only a debug log.
                if (ReflectionUtil.isInstanceOf(requestClassName, header)) {
                    // strings[7] names the member that returns the header blocks. The result is
                    // cast to List, and a null result skips the loop.
                    Object headerInfo = ReflectionUtil.invoke(header,
                            strings[7]);
                    if (headerInfo != null) {
                        List headerBlocks = (List) headerInfo;
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[0] + headerBlocks.size() + "");
                        }
                        // With mode 0, every block is examined in list order and setCorrelationId
                        // runs once per matching block. For example, if blocks 1 and 2 both match,
                        // block 2's id is set last. A non-zero mode stops after the first block.
                        for (Object next : headerBlocks) {
                            if (next != null || mode != 0) {
                                Object wsName = ReflectionUtil.invoke(
                                        next, strings[2]);
                                // The block's name object is reduced by QNameUtil.getLocalPart2.
                                // The result must be non-empty and equal to strings[5] for the
                                // block to be used.
                                String wsNameString = QNameUtil.getLocalPart2(wsName);
                                if (logger.isDebugEnabled()) {
                                    logger.debug(strings[3] + wsNameString);
                                }
                                if (StringUtils.isNotEmpty(wsNameString)
                                        && wsNameString.equals(strings[5])) {
                                    // Two field reads reach the id: strings[4] on the block gives
                                    // the header object, and strings[9] on that object gives the
                                    // id, which is cast to String.
                                    Object headerObject = ReflectionUtil.getFieldValue(
                                            next, strings[4]);

                                    if (logger.isDebugEnabled()) {
                                        logger.debug(strings[1]
                                                + headerObject.getClass().getName() + "");
                                    }
                                    String correlationId = (String) ReflectionUtil.getFieldValue(
                                            headerObject, strings[9]);
                                    // Empty or null ids make no call to the tracker at all.
                                    if (StringUtils.isNotEmpty(correlationId)) {
                                        TransactionMonitorService4.getInstance()
                                                .getCorrelationTracker()
                                                .setCorrelationId(correlationId);
                                        if (logger.isDebugEnabled()) {
                                            logger.debug(strings[8]
                                                    + correlationId);
                                        }
                                    }
                                }
                            }
                            if (mode != 0) {
                                break;
                            }
                        }
                    }
                }
            } catch (ReflectionException2 ex) {
                // Reflection errors are logged at error level unless flagged suppressed. Either
                // way they stop processing of the remaining blocks and are not rethrown.
                if (!ex.isSuppressed()) {
                    logger.error(strings[10], ex);
                }
            } catch (ClassNotFoundException e) {
                // This is only a debug entry, so a request class that cannot be loaded produces no
                // warning on each call.
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[6], e);
                }
            }
        }
    }

    private static final String requestClassName = decode(toChars(""));

    private static final String name = decode(toChars(""));

    private static final String description = decode(toChars(""));

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A single static instance, returned by createCallDescriptor for every call.
     */
    private static PathSegmentConfig callDescriptor = new PathSegmentConfig();

    private static final String[] strings = { decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")) };

    private final static Logger logger = Logger
            .getLogger(decode(toChars("")));

    // Stored strings are masked; these two steps undo the masking.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x52;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Each character is XORed with a key that cycles through five values by position, and the
        // result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
