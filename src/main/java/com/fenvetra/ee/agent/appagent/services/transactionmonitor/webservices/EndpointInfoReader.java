/*
 * Reads a web service's name and operation name out of an opaque target object by following a
 * chain of reflective field reads and one reflective method call, then serves them through the
 * MetadataProvider getters. Port, address, namespace and endpoint are not supported and throw.
 * Callers must call setTarget before loadEndpointInfo. loadEndpointInfo clears the target
 * afterwards, whether or not the read succeeded. Until a load succeeds, the getters return
 * defaults taken from encodedStrings, and every reflective member name comes from the static
 * initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class EndpointInfoReader implements MetadataProvider {
    private static final Logger logger;
    public static final String innerFieldName;
    public static final String innerClassName;
    public static final String secondFieldName;
    public static final String entryFieldName;
    public static final String loaderClassName;
    public static final String methodName;
    public static final String fieldName;
    public static final String wrapperFieldName;
    private String operationName;
    private String serviceName;
    private Object target;
    private static final String[] encodedStrings;

    /**
     * Seeds both names with non-null defaults, so the getters return a value even if
     * loadEndpointInfo is never called or fails.
     */
    public EndpointInfoReader() {
        this.operationName = encodedStrings[1];
        this.serviceName = encodedStrings[0];
    }

    public void setTarget(final Object target) {
        this.target = target;
    }

    public void loadEndpointInfo() {
        try {
            // The whole lookup hangs off the object stored in entryFieldName, and every later step
            // works on what this returns.
            final Object invocationHandler = ReflectionUtil.getFieldValue(this.target, EndpointInfoReader.entryFieldName);
            // Resolves loaderClassName through the class loader that loaded the handler's class,
            // so the name is looked up where that object's own classes live.
            final Class<?> loadTargetClass = this.loadTargetClass(invocationHandler);
            // The loaded Class is the single argument, which matches
            // ReflectConstants.CLASS_ARG_TYPES. fieldName is then read from the method's result to
            // get serviceInfo, which feeds both names below.
            final Object serviceInfo = ReflectionUtil.getFieldValue(ReflectionUtil.invokeMethod(invocationHandler, EndpointInfoReader.methodName, ReflectConstants.CLASS_ARG_TYPES, new Object[] { loadTargetClass }), EndpointInfoReader.fieldName);
            // serviceName is assigned before operationName is computed. If the next statement
            // throws, the service name is already updated while the operation name keeps its
            // previous value.
            this.serviceName = QNameUtil.getLocalPart2(ReflectionUtil.getFieldValue(serviceInfo, EndpointInfoReader.wrapperFieldName));
            // Walks three nested fields of serviceInfo (innerFieldName, then innerClassName, then
            // secondFieldName) before taking the local part.
            this.operationName = QNameUtil.getLocalPart2(ReflectionUtil.getFieldValue(ReflectionUtil.getFieldValue(ReflectionUtil.getFieldValue(serviceInfo, EndpointInfoReader.innerFieldName), EndpointInfoReader.innerClassName), EndpointInfoReader.secondFieldName));
        }
        catch (Exception ex) {
            // Any failure in the chain is logged as a warning and swallowed, so callers cannot
            // tell a failed read from a successful one except through unchanged names.
            EndpointInfoReader.logger.warn(encodedStrings[4], ex);
        }
        finally {
            // Runs on success and on failure, so the reader never holds on to the target. A second
            // load without a new setTarget starts from null.
            this.target = null;
        }
        // Logs the resulting pair on both paths, including the defaults or partial values left by
        // a failure.
        if (EndpointInfoReader.logger.isDebugEnabled()) {
            EndpointInfoReader.logger.debug(encodedStrings[3] + this.operationName + encodedStrings[2] + this.serviceName + "");
        }
    }

    /**
     * Protected so that a subclass can change how the class passed to the reflective method is
     * found.
     */
    protected Class<?> loadTargetClass(final Object o) throws ClassNotFoundException {
        return o.getClass().getClassLoader().loadClass(EndpointInfoReader.loaderClassName);
    }

    public String getOperationName() {
        return this.operationName;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    /**
     * Only the service and operation names are provided. This and the other three address-related
     * getters always throw.
     */
    public String getPort() {
        throw new UnsupportedOperationException();
    }

    public String getAddress() {
        throw new UnsupportedOperationException();
    }

    public String getNamespace() {
        throw new UnsupportedOperationException();
    }

    public String getEndpoint() {
        throw new UnsupportedOperationException();
    }

    /**
     * Only a one-character input is changed here, by an extra XOR with 'Z', before charsToString
     * applies its own per-position key. Longer inputs pass through unchanged.
     */
    private static char[] stringToChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            final int n = 0;
            charArray[n] ^= 'Z';
        }
        return charArray;
    }

    // XOR-decodes an embedded string with a five-character repeating key
    private static String charsToString(final char[] array) {
        // The key cycles through five characters by position. For example, index 7 gives 7 % 5 = 2
        // and uses '1'. Because XOR undoes itself, applying the same key again restores the input.
        for (int length = array.length, i = 0; i < length; ++i) {
            final char c = array[i];
            char key = '\0';
            Label_0142: {
                switch (i % 5) {
                    case 0: {
                        key = '(';
                        break Label_0142;
                    }
                    case 1: {
                        key = 'm';
                        break Label_0142;
                    }
                    case 2: {
                        key = '1';
                        break Label_0142;
                    }
                    case 3: {
                        key = '*';
                        break Label_0142;
                    }
                    default: {
                        key = 'Z';
                        break Label_0142;
                    }
                }
            }
            array[i] = (char)(c ^ key);
        }
        // Interning makes equal decoded names share one String instance.
        return new String(array).intern();
    }

    static {
        // The array is filled completely before it is published as encodedStrings.
        final String[] strings = new String[5];
        innerFieldName = charsToString(stringToChars(""));
        loaderClassName = charsToString(stringToChars(""));
        wrapperFieldName = charsToString(stringToChars(""));
        methodName = charsToString(stringToChars(""));
        fieldName = charsToString(stringToChars(""));
        entryFieldName = charsToString(stringToChars(""));
        innerClassName = charsToString(stringToChars(""));
        secondFieldName = charsToString(stringToChars(""));
        strings[0] = charsToString(stringToChars(""));
        strings[1] = charsToString(stringToChars(""));
        strings[2] = charsToString(stringToChars(""));
        strings[3] = charsToString(stringToChars(""));
        strings[4] = charsToString(stringToChars(""));
        encodedStrings = strings;
        // The logger is created last, after every name it might be used with is ready.
        logger = Logger.getLogger(charsToString(stringToChars("")));
    }
}
