/*
 * Collects numeric metric values from WebSphere MBeans by reflecting on classes that are resolved
 * through the MBeanServer's class loader repository. The constructor loads those classes and a
 * static register method. startRequest stores the object name, rule and metric in one shared
 * RequestBean and passes it to that method, and the static delegateProcess gives package code a
 * way to run processRequest. processRequest invokes an MBean operation, and collectNodes walks the
 * returned tree, reading each node's attribute, converting it with extractValue and
 * AttributeValueConverter, and reporting it through MetricReporter. Reflective Method lookups and
 * argument arrays are cached in fields and reused across calls, so calls on one instance share
 * this mutable state.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.matchrule.ApiRequest;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AttributeValueConverter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxAttributeMetric;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricRuleConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectConstants;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.loading.ClassLoaderRepository;

public class WebSphereMBeanInvoker {

    private static final Logger logger;
    private MBeanServer mBeanServer;
    private Class componentClass;
    /**
     * This is the parameter type used to find the component class constructor that takes a
     * String[].
     */
    private Class stringArrayClass = String[].class;

    private Method registerMethod = null;
    private Method lookupMethod = null;

    private Boolean enabledFlag = new Boolean(true);
    private Object arrayInstance = null;
    /**
     * This array is built while arrayInstance is still null; processRequest overwrites slot 0
     * before every invoke, so that null never reaches the server, and slot 1 always carries
     * enabledFlag.
     */
    private Object[] invokeArgs = new Object[]{arrayInstance, enabledFlag};
    private String[] signatureNames = null;
    /**
     * This reusable arguments array holds the String[] as its single element, so newInstance
     * receives the key values as one argument instead of spreading them as varargs.
     */
    private Object[] singleArg = new Object[1];
    private Class[] stringParamTypes = new Class[]{String.class};

    /**
     * These four types are tested in extractValue to choose a getter; the secondary and quaternary
     * types share one getter.
     */
    private Class primaryType = null;
    private Class secondaryType = null;
    private Class tertiaryType = null;
    private Class quaternaryType = null;

    /**
     * Each getter is resolved from the class of the first object that needs it and is then reused
     * for every later object.
     */
    private Method primaryGetter = null;
    private Method secondaryGetter = null;
    private Method tertiaryGetter = null;
    private Method nameGetter = null;
    private Method childrenGetter = null;

    private Object[] noArgs = new Object[0];
    private Class[] noParamTypes = new Class[0];
    /**
     * processRequest does its work only while this is false.
     */
    private boolean active = false;
    private MetricReporter nodeFactory;
    /**
     * One bean is reused for every startRequest, and its fields are overwritten on each call.
     */
    private RequestBean requestHolder;

    private static final String[] messages;
    private static final String nameMethodName;
    private static final String childrenMethodName;
    private static final String typeNameKey;
    private static final String primaryGetterName;
    private static final String tertiaryGetterName;
    private static final String indexPrefix;
    private static final String nameKey;
    private static final String thirdClassName;
    private static final String findMethodName;
    private static final String firstClassName;
    private static final String fourthClassName;
    private static final String secondaryGetterName;
    private static final String secondClassName;
    private static final String registryClassName;
    private static final String componentClassName;

    static {
        String[] strArr = new String[20];
        nameMethodName = decodeChars(prepareChars(""));
        childrenMethodName = decodeChars(prepareChars(""));
        typeNameKey = decodeChars(prepareChars(""));
        primaryGetterName = decodeChars(prepareChars(""));
        tertiaryGetterName = decodeChars(prepareChars(""));
        indexPrefix = decodeChars(prepareChars(""));
        nameKey = decodeChars(prepareChars(""));
        thirdClassName = decodeChars(prepareChars(""));
        findMethodName = decodeChars(prepareChars(""));
        firstClassName = decodeChars(prepareChars(""));
        fourthClassName = decodeChars(prepareChars(""));
        secondaryGetterName = decodeChars(prepareChars(""));
        secondClassName = decodeChars(prepareChars(""));
        registryClassName = decodeChars(prepareChars(""));
        componentClassName = decodeChars(prepareChars(""));
        strArr[0] = decodeChars(prepareChars(""));
        strArr[1] = decodeChars(prepareChars(""));
        strArr[2] = decodeChars(prepareChars(""));
        strArr[3] = decodeChars(prepareChars(""));
        strArr[4] = decodeChars(prepareChars(""));
        strArr[5] = decodeChars(prepareChars(""));
        strArr[6] = decodeChars(prepareChars(""));
        strArr[7] = decodeChars(prepareChars(""));
        strArr[8] = decodeChars(prepareChars(""));
        strArr[9] = decodeChars(prepareChars(""));
        strArr[10] = decodeChars(prepareChars(""));
        strArr[11] = decodeChars(prepareChars(""));
        strArr[12] = decodeChars(prepareChars(""));
        strArr[13] = decodeChars(prepareChars(""));
        strArr[14] = decodeChars(prepareChars(""));
        strArr[15] = decodeChars(prepareChars(""));
        strArr[16] = decodeChars(prepareChars(""));
        strArr[17] = decodeChars(prepareChars(""));
        strArr[18] = decodeChars(prepareChars(""));
        strArr[19] = decodeChars(prepareChars(""));
        messages = strArr;
        logger = Logger.getLogger(decodeChars(prepareChars("")));
    }

    /**
     * If the register class or the component class comes back null, the following getMethod or
     * Array.newInstance call throws; that exception and every other Throwable are rethrown wrapped
     * in a RuntimeException.
     */
    public WebSphereMBeanInvoker(MBeanServer mBeanServer, MetricReporter metricReporter) {
        int branchFlag = AgentFlags.branchFlag;
        try {
            this.mBeanServer = mBeanServer;
            this.nodeFactory = metricReporter;
            Class requestClass = loadClassFromServer(mBeanServer, registryClassName);
            this.registerMethod = requestClass.getMethod(messages[11], ReflectConstants.registerParamTypes);
            this.componentClass = loadClassFromServer(mBeanServer, componentClassName);
            // The runtime class name of this one-element array becomes the first signature entry,
            // so the server matches an operation that takes an array of the component type.
            this.arrayInstance = Array.newInstance(this.componentClass, 1);
            this.signatureNames = new String[]{this.arrayInstance.getClass().getName(), typeNameKey};
            this.primaryType = loadClassFromServer(mBeanServer, firstClassName);
            this.secondaryType = loadClassFromServer(mBeanServer, secondClassName);
            this.tertiaryType = loadClassFromServer(mBeanServer, thirdClassName);
            this.quaternaryType = loadClassFromServer(mBeanServer, fourthClassName);
            this.requestHolder = new RequestBean(this);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        // When AgentFlags.branchFlag is nonzero, the shared AgentFlags.branchToggle is flipped;
        // the instance itself is not affected.
        if (branchFlag != 0) {
            AgentFlags.branchToggle = !AgentFlags.branchToggle;
        }
    }

    /**
     * Overwrites the shared holder and then passes it as the sole argument of the static register
     * method (the target is null); overlapping calls on one instance would see each other's
     * values.
     */
    public void startRequest(ObjectName objectName, MetricRuleConfig metricRequest, JmxAttributeMetric jmxAttributeMetric)
            throws Exception {
        this.requestHolder.objectName = objectName;
        this.requestHolder.request = metricRequest;
        this.requestHolder.metric = jmxAttributeMetric;
        this.registerMethod.invoke(null, this.requestHolder);
    }

    private void processRequest(ObjectName objectName, MetricRuleConfig metricRequest, JmxAttributeMetric jmxAttributeMetric)
            throws Exception {
        if (!this.active) {
            // The input object is built from the key values on first use and stored as the rule's
            // user data, so later calls reuse it without calling the constructor again.
            Object inputObject = metricRequest.getUserData();
            if (null == inputObject) {
                String[] keyValues = metricRequest.getKeyValues();
                Array.set(this.singleArg, 0, keyValues);
                inputObject = this.componentClass.getConstructor(this.stringArrayClass).newInstance(this.singleArg);
                metricRequest.setUserData(inputObject);
            }
            boolean propertyPattern = metricRequest.isPropertyPattern();
            // The input goes into the one-element typed array, and that array goes into slot 0 of
            // the invoke arguments, matching signatureNames.
            Array.set(this.arrayInstance, 0, inputObject);
            Array.set(this.invokeArgs, 0, this.arrayInstance);
            Object resultObject = this.mBeanServer.invoke(objectName, nameKey, this.invokeArgs, this.signatureNames);
            // A null or empty result skips everything without logging or excluding the rule.
            if (null != resultObject && Array.getLength(resultObject) > 0) {
                Object item = Array.get(resultObject, 0);
                if (item != null) {
                    String metricCategory = metricRequest.getMetricCategory();
                    // When there are two or more key values, the first one is appended to the
                    // category; with one key value or none, the category is unchanged.
                    if (!(metricRequest.getKeyValues() == null || metricRequest.getKeyValues().length <= 1)) {
                        metricCategory = metricCategory + "" + metricRequest.getKeyValues()[0];
                    }
                    collectNodes(item, metricCategory, new ArrayList(), metricRequest, jmxAttributeMetric, propertyPattern);
                    // When branchFlag is zero, a non-null first item returns after collection; a
                    // null first item falls through, logs a warning and marks the rule excluded.
                    if (AgentFlags.branchFlag == 0) {
                        return;
                    }
                }
                logger.warn(messages[16] + inputObject + messages[15]);
                metricRequest.setExcluded(true);
            }
        }
    }

    /**
     * The attribute type is checked in order: primary, then secondary or quaternary, then
     * tertiary. Anything else yields null, and so does a null attribute. A reflection failure is
     * logged and also yields null, so the caller treats it as a missing value; other runtime
     * exceptions propagate.
     */
    private Object extractValue(Object attribute) {
        if (null == attribute) {
            return null;
        }
        Class attributeClass = attribute.getClass();
        String getterName = null;
        try {
            if (this.primaryType.isAssignableFrom(attributeClass)) {
                // This getter is cached from the first matching class, and later attributes of any
                // assignable class reuse it.
                if (null == this.primaryGetter) {
                    this.primaryGetter = attributeClass.getMethod(primaryGetterName);
                }
                getterName = primaryGetterName;
                return this.primaryGetter.invoke(attribute);
            } else if (this.secondaryType.isAssignableFrom(attributeClass) || this.quaternaryType.isAssignableFrom(attributeClass)) {
                if (null == this.secondaryGetter) {
                    this.secondaryGetter = attributeClass.getMethod(secondaryGetterName);
                }
                getterName = secondaryGetterName;
                return this.secondaryGetter.invoke(attribute);
            } else if (!this.tertiaryType.isAssignableFrom(attributeClass)) {
                return null;
            } else {
                if (null == this.tertiaryGetter) {
                    this.tertiaryGetter = attributeClass.getMethod(tertiaryGetterName);
                }
                getterName = tertiaryGetterName;
                return this.tertiaryGetter.invoke(attribute);
            }
        } catch (NoSuchMethodException e) {
            logger.warn(messages[19] + getterName + messages[18] + attributeClass.getName());
            return null;
        } catch (IllegalAccessException | InvocationTargetException e2) {
            logger.warn(messages[17] + getterName + messages[18] + attributeClass.getName());
            return null;
        }
    }

    /**
     * Works like ClassLoaderUtil.loadClassForServer, except that found classes are logged at debug
     * level and a missing repository is logged as a warning; the null it returns in that case
     * makes the constructor fail.
     */
    private Class loadClassFromServer(MBeanServer mBeanServer, String className)
            throws ClassNotFoundException {
        Class cls = null;
        ClassLoaderRepository classLoaderRepository = MBeanServerFactory.getClassLoaderRepository(mBeanServer);
        if (null != classLoaderRepository) {
            cls = classLoaderRepository.loadClass(className);
            if (null != cls && logger.isDebugEnabled()) {
                logger.debug(messages[13] + className + messages[12] + classLoaderRepository + "");
            }
        } else {
            logger.warn(messages[14] + mBeanServer + "");
        }
        return cls;
    }

    /**
     * Recursively walks a node tree. names holds the node names from the root down to the current
     * node, and path joins them onto parentPath.
     */
    private void collectNodes(Object node, String parentPath, List<String> names, MetricRuleConfig metricRequest, JmxAttributeMetric jmxAttributeMetric, boolean propertyPattern)
            throws Exception {
        int branchFlag = AgentFlags.branchFlag;
        // The name and children getters are resolved from the first node's class and reused for
        // every node at every depth.
        if (this.nameGetter == null) {
            this.nameGetter = node.getClass().getMethod(nameMethodName, this.noParamTypes);
        }
        String nodeName = (String) this.nameGetter.invoke(node, this.noArgs);
        names.add(nodeName);
        String path = parentPath + "" + nodeName;
        if (null == this.childrenGetter) {
            this.childrenGetter = node.getClass().getMethod(childrenMethodName, this.noParamTypes);
        }
        Object children = this.childrenGetter.invoke(node, this.noArgs);
        // With a property pattern and children present, each child is visited with its own copy of
        // names, so siblings never see each other's names. When branchFlag is zero, the loop
        // covers all children and then returns without reading this node's attribute, so only
        // childless nodes report values. Without a property pattern, only the root node is read.
        if (propertyPattern && children != null && Array.getLength(children) > 0) {
            int childIndex = 0;
            while (childIndex < Array.getLength(children)) {
                collectNodes(Array.get(children, childIndex), path, new ArrayList(names), metricRequest, jmxAttributeMetric, propertyPattern);
                childIndex++;
                if (branchFlag != 0) {
                    break;
                }
            }
            if (branchFlag == 0) {
                return;
            }
        }
        if (null == this.lookupMethod) {
            this.lookupMethod = node.getClass().getMethod(findMethodName, this.stringParamTypes);
        }
        // The find method receives the attribute name, and its result is unwrapped by
        // extractValue; a null result skips to the warning at the end and increments the hit
        // count.
        Object value = extractValue(this.lookupMethod.invoke(node, jmxAttributeMetric.getAttributeName()));
        if (null != value) {
            Long numericValue = AttributeValueConverter.readAttributeLong(value, jmxAttributeMetric.getDefinition());
            valueCheck:
            {
                if (null != numericValue) {
                    // Only non-negative values are reported, so 0 is reported and -1 is not; a
                    // negative value is just logged at debug level when that level is enabled.
                    if (numericValue > -1L) {
                        int separatorIndex = path.indexOf("");
                        String instanceName = resolveName(metricRequest, path, names);
                        String fullPath = path;
                        // If the separator occurs after position 0, path is cut before it. When
                        // resolveName found no name, the text after the separator becomes the
                        // instance name; for example, a separator at index 5 in a 12-character
                        // path keeps characters 0–4 as the path and characters 6–11 as the
                        // instance.
                        if (separatorIndex > 0) {
                            path = path.substring(0, separatorIndex);
                            if (instanceName == null) {
                                instanceName = fullPath.substring(separatorIndex + 1, fullPath.length());
                                if (branchFlag != 0) {
                                    path = fullPath;
                                }
                            }
                        }
                        if (logger.isTraceEnabled()) {
                            logger.trace(messages[3] + path + messages[5] + instanceName);
                        }
                        // The metric ID is built from the trimmed path, the instance name and the
                        // metric name, and the value is then reported under that ID.
                        ApiRequest metricId = this.nodeFactory.createMetricId(path, instanceName, jmxAttributeMetric.getMetricName(), jmxAttributeMetric);
                        if (logger.isDebugEnabled()) {
                            logger.debug(messages[2] + metricId.getName() + "");
                        }
                        this.nodeFactory.reportMetric(metricId, jmxAttributeMetric, numericValue.longValue());
                        if (branchFlag == 0) {
                            break valueCheck;
                        }
                    }
                    if (!logger.isDebugEnabled()) {
                        break valueCheck;
                    }
                    logger.debug(messages[9] + jmxAttributeMetric + messages[8] + numericValue + "");
                    if (branchFlag == 0) {
                        break valueCheck;
                    }
                }
                // the value could not be converted to a number
                logger.warn(messages[6] + jmxAttributeMetric.getAttributeName() + messages[4] + value.getClass() + messages[1] + value + messages[7]);
                // A value that converts to null is logged and marks the metric dirty instead of
                // being reported.
                jmxAttributeMetric.setDirty(true);
            }
            if (branchFlag == 0) {
                return;
            }
        }
        logger.warn(messages[10] + jmxAttributeMetric.getAttributeName() + "");
        jmxAttributeMetric.incrementHitCount();
    }

    /**
     * An explicit instance name on the rule wins. Otherwise, each token of the instance identifier
     * that starts with indexPrefix selects the name at that index, where 0 is the root, and the
     * non-empty picks are joined in token order. For example, names [A, B, C] with tokens for
     * indexes 0 and 2 give A, then A joined with C. The result is null when neither setting is
     * present, and an out-of-range index is ignored.
     */
    private String resolveName(MetricRuleConfig metricRequest, String path, List<String> names) {
        int branchFlag = AgentFlags.branchFlag;
        String instanceName = metricRequest.getInstanceName();
        if (null == instanceName) {
            String instanceIdentifier = metricRequest.getInstanceIdentifier();
            if (instanceIdentifier != null) {
                StringTokenizer tokenizer = new StringTokenizer(instanceIdentifier, "");
                do {
                    if (!tokenizer.hasMoreTokens()) {
                        return instanceName;
                    }
                    String token = tokenizer.nextToken();
                    // When the whole identifier equals messages[0], the name is reset to null on
                    // every token.
                    if (instanceIdentifier.equals(messages[0])) {
                        instanceName = null;
                    } else {
                        int parseIndex = StringUtils.parseIndex(token.substring(indexPrefix.length()));
                        if (token.startsWith(indexPrefix) && parseIndex >= 0 && parseIndex < names.size()) {
                            String name = names.get(parseIndex);
                            if (!StringUtils.isEmpty(name)) {
                                if (!StringUtils.isEmpty(instanceName)) {
                                    instanceName = instanceName + "" + name;
                                    if (branchFlag == 0) {
                                        continue;
                                    }
                                }
                                instanceName = name;
                            }
                        }
                    }
                } while (branchFlag == 0);
            }
        }
        return instanceName;
    }

    /**
     * This is a static package-level entry point into the private processRequest.
     */
    static void delegateProcess(WebSphereMBeanInvoker invoker, ObjectName objectName, MetricRuleConfig metricRequest, JmxAttributeMetric jmxAttributeMetric)
            throws Exception {
        invoker.processRequest(objectName, metricRequest, jmxAttributeMetric);
    }

    /**
     * Only single-character strings are altered: their one character is XORed with a fixed value
     * before decodeChars runs. Longer strings pass through unchanged.
     */
    private static char[] prepareChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 95);
        }
        return charArray;
    }

    // XOR-decodes an obfuscated string constant
    private static String decodeChars(char[] pin) {
        // XORs the array in place by position modulo 5, so the five-key cycle repeats; the
        // caller's array comes fresh from toCharArray, so the source string is never changed.
        int zpc = pin.length;
        for (int index = 0; zpc > index; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 95;
                    break;
            }
            pin[index] = (char) (pin[index] ^ key);
        }
        // The result is interned, so equal decoded constants share one pooled String.
        return new String(pin).intern();
    }

}
