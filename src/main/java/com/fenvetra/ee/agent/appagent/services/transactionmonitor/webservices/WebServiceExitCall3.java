/*
 * Detects outgoing web service calls and turns them into transaction exit-point keys and property
 * maps; subclasses supply only the vendor name. A static config, swapped in by configure4, holds
 * the backend discovery rules and the default-discovery setting, and every instance reads it.
 * buildExitCall runs first for a call: it tags the current transaction node, then builds a key
 * from the service URL or name, or resolves a matching rule into resolvedDefinition. Outside
 * default discovery, collectProperties and resolveExitPointName depend on that stored rule, so
 * calling them before buildExitCall throws or yields null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionKey2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BaseExitCallDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDiscoveryRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointProperty;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class WebServiceExitCall3 extends ExitCallDetector {
    /**
     * Call details such as service name, transport URL and identity values, read by every build
     * and property method. The no-arg constructor leaves it null.
     */
    ExitCallContext definition = null;

    /**
     * The logger name is built with the same XOR helpers used for lookupStrings.
     */
    private static final Logger logger56 = Logger
            .getLogger(xorDecode(toXorChars("".toCharArray())));

    /**
     * Volatile, so a config set by configure4 on one thread is seen by detectors on other threads.
     * It starts as the base default config.
     */
    private static volatile ExitCallConfig2 currentConfig = BaseExitCallDetector.DEFAULT_CONFIG;

    /**
     * Recomputed from the new config right after currentConfig is replaced, as a separate volatile
     * write.
     */
    private static volatile boolean discoveryMatched = false;

    public WebServiceExitCall3() {
    }

    @Override
    public boolean shouldCache() {
        return currentConfig.shouldCache();
    }

    public static boolean isDiscoveryMatched() {
        return discoveryMatched;
    }

    /**
     * Passes whether the rules match ExitCallRules' web service rule as the third config argument.
     * discoveryMatched must be recomputed after the assignment, because computeDiscoveryMatch
     * reads currentConfig.
     */
    public static void configure4(List<BackendDiscoveryRule> rules,
            boolean correlate) {
        currentConfig = new ExitCallConfig2(correlate, rules, isMatchingDefinition(rules,
                ExitCallRules.getWebServiceRule()));
        discoveryMatched = computeDiscoveryMatch();
    }

    /**
     * With AgentFlags.controlFlowFlag false, this returns false under default discovery. Otherwise
     * it scans each rule's discovery conditions (only when the rule's condition matched) and then
     * its enabled identity options, stopping at the first name equal to lookupStrings[0]. With the
     * flag true, each inner loop checks only its first element and the scan stops after the first
     * rule.
     */
    private static boolean computeDiscoveryMatch() {
        boolean flowFlag = AgentFlags.controlFlowFlag;
        boolean isDiscoveryMatched = false;
        if (currentConfig.isDefaultDiscovery()) {
            if (!flowFlag) {
                return isDiscoveryMatched;
            }
        }

        for (BackendDiscoveryRule rule : currentConfig.getRules()) {
            if (rule.isConditionMatched()) {
                for (BackendDiscoveryCondition condition : rule
                        .getDiscoveryConditions()) {
                    if (condition
                            .getIdentityName()
                            .equals(
                                    WebServiceExitCall3.lookupStrings[0])) {
                        isDiscoveryMatched = true;
                        if (!flowFlag)
                            break;
                    }
                    if (flowFlag)
                        break;
                }
            }
            if (!isDiscoveryMatched) {
                for (BackendIdentityOption option : rule.getIdentityOptions()) {
                    if (option.isEnabled()
                            && option.getName().equals(
                                    WebServiceExitCall3.lookupStrings[0])) {
                        isDiscoveryMatched = true;
                        if (!flowFlag)
                            break;
                    }
                    if (flowFlag)
                        break;
                }
            }
            // Stops after the first rule when the flag is set; otherwise it stops only once a
            // match is found.
            if (isDiscoveryMatched && !flowFlag || flowFlag)
                break;
        }
        return isDiscoveryMatched;
    }

    /**
     * Rule chosen by selectExitPoint in buildExitCall. It stays null under default discovery with
     * the flag false, and before the first build.
     */
    private BackendDiscoveryRule resolvedDefinition = null;

    /**
     * Starts as the URL or the service name plus vendor, then is replaced by the text built from
     * the resolved rule.
     */
    String exitPointValue = null;

    public WebServiceExitCall3(MethodExecutionEnvironment env,
            ExitCallContext definition) {
        super(env);
        this.definition = definition;
    }

    public ExitCallContext getDefinition() {
        return this.definition;
    }

    @Override
    public TransactionKey2 buildExitCall() {
        // Assumes a current transaction node exists, since the node is used without a null check.
        TransactionNode txNode = TransactionMonitorService4.getInstance().getCurrentNode();
        this.exitPointValue = definition.getTransportUrl();
        // Example: an empty URL with service name "Orders" and vendor "Vend" gives "OrdersVend",
        // with no separator.
        if (StringUtils.isEmpty(exitPointValue)) {
            this.exitPointValue = definition.getServiceName()
                    + getVendorName();
        }
        txNode.setTag(this.exitPointValue);
        // No rules means no exit call. A warning naming the node's exit point type is logged and
        // null is returned, after the tag has already been set.
        if (currentConfig.getRules() == null
                || currentConfig.getRules().isEmpty()) {
            logger56
            .warn(WebServiceExitCall3.lookupStrings[9]
                    + txNode.getExitPointType().name());
            return null;
        }

        // Under default discovery the first rule becomes the snapshot. With the flag false, the
        // key is then built from the URL-or-name value without any rule selection.
        if (currentConfig.isDefaultDiscovery()) {
            txNode.setSnapshot((BackendDiscoveryRule) currentConfig.getRules().get(0));
            if (!AgentFlags.controlFlowFlag) {
                return buildKey(exitPointValue);
            }
        }
        // An empty array sized from the web service rule's identity values, passed to both
        // selectExitPoint and the four-argument buildKey.
        String[] identityValues = new String[ExitCallRules
                .getWebServiceRule().getIdentityValues().length];
        this.resolvedDefinition = selectExitPoint(
                currentConfig.getRules(), identityValues, txNode, this.environment
                        .getInvokedObject());

        this.exitPointValue = buildKey(resolvedDefinition, identityValues, txNode,
                this.environment.getInvokedObject());

        txNode.setSnapshot(resolvedDefinition);
        return buildKey(exitPointValue);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEB_SERVICE;
    }

    @Override
    public String getRuntimeValue(ExitPointProperty runtimeAttribute,
            TransactionNode txNode, Object invokedObject) {
        // Maps each runtime attribute name to a field of the call definition. Service name,
        // transport URL and vendor fall back to lookupStrings[6] when empty; identity and
        // secondary values are returned as they are, possibly null.
        if (runtimeAttribute.getName().equals(
                WebServiceExitCall3.lookupStrings[5]))
        {
            String value = this.definition.getServiceName();
            return (!StringUtils.isEmpty(value) ? value
                    : WebServiceExitCall3.lookupStrings[6]);
        } else if (runtimeAttribute
                .getName()
                .equals(
                        WebServiceExitCall3.lookupStrings[3]))
        {
            String value = this.definition.getTransportUrl();
            return (!StringUtils.isEmpty(value) ? value
                    : WebServiceExitCall3.lookupStrings[6]);
        } else if (runtimeAttribute.getName().equals(
                WebServiceExitCall3.lookupStrings[8]))
        {
            return (!StringUtils.isEmpty(getVendorName()) ? getVendorName()
                    : WebServiceExitCall3.lookupStrings[6]);
        } else if (runtimeAttribute.getName().equals(
                WebServiceExitCall3.lookupStrings[0]))
        {
            return this.definition.getIdentityValue();
        } else if (runtimeAttribute.getName().equals(
                WebServiceExitCall3.lookupStrings[7]))
        {
            return this.definition.getSecondaryValue();
        } else {
            logger56
            .debug(WebServiceExitCall3.lookupStrings[2]
                    + runtimeAttribute.getName());
            // Any other attribute name is logged at debug level and rejected with an exception
            // rather than answered with null.
            throw new IllegalStateException(
                    WebServiceExitCall3.lookupStrings[1]
                            + runtimeAttribute.getName()
                            + WebServiceExitCall3.lookupStrings[4]);
        }

    }

    /**
     * The first key is built with the XOR helpers and the rest are web service constant names.
     * configValues has the same length, and both arrays go to buildDisplayName.
     */
    private static final String[] configKeys = {xorDecode(toXorChars("".toCharArray())),
            WebServiceExitCallConstants.SERVICE_NAME.name(),
            WebServiceExitCallConstants.OPERATION_NAME.name(),
            WebServiceExitCallConstants.SOAP_ACTION.name(),
            WebServiceExitCallConstants.VENDOR_NAME.name(),
            WebServiceExitCallConstants.TRANSPORT_URL.name() };

    /**
     * Static and shared by all instances, with the same length as configKeys.
     */
    private static final String[] configValues = new String[configKeys.length];

    @Override
    protected Map<String, String> collectProperties(TransactionNode txNode)
            throws Exception {
        // Default discovery builds the map straight from the call definition; otherwise the rule
        // stored by buildExitCall must already exist.
        if (currentConfig.isDefaultDiscovery()) {
            return collectDefaultProperties();
        }

        if (this.resolvedDefinition != null) {
            if (logger56.isDebugEnabled()) {
                logger56
                .debug(WebServiceExitCall3.lookupStrings[10]
                        + this.resolvedDefinition.getName()
                        + WebServiceExitCall3.lookupStrings[11]);
            }
            // A fresh array, so identity values from buildExitCall are not reused here.
            String[] identityValues = new String[ExitCallRules
                    .getWebServiceRule().getIdentityValues().length];
            return collectProperties(identityValues,
                    this.resolvedDefinition, txNode, this.environment
                            .getInvokedObject());
        }
        throw new IllegalStateException(WebServiceExitCall3.lookupStrings[12]);
    }

    /**
     * With the flag false, this returns a single entry: a non-empty service name, else a non-empty
     * transport URL, else only the vendor name. With the flag true, every present value is added
     * and the vendor entry is always added. Service name and vendor are cut to 50 characters, the
     * URL to 100.
     */
    protected Map<String, String> collectDefaultProperties() throws Exception {
        boolean shouldConfigure = AgentFlags.controlFlowFlag;
        Map<String, String> properties = new HashMap<String, String>();

        String value;

        value = this.definition.getServiceName();
        if (!StringUtils.isEmpty(value)) {
            properties
            .put(
                    EnumUtil.toKey(
                            WebServiceExitCallConstants.SERVICE_NAME,
                            WebServiceExitCallConstants.SERVICE_NAME),
                            StringUtils.truncate(value, 50));
            if (!shouldConfigure) {
                return properties;
            }
        }

        value = this.definition.getTransportUrl();
        if (!StringUtils.isEmpty(value)) {
            properties.put(EnumUtil.toKey(
                    WebServiceExitCallConstants.TRANSPORT_URL,
                    WebServiceExitCallConstants.TRANSPORT_URL), StringUtils
                    .truncate(value, 100));
            if (!shouldConfigure) {
                return properties;
            }
        }

        value = getVendorName();

        properties.put(EnumUtil.toKey(
                WebServiceExitCallConstants.VENDOR_NAME,
                WebServiceExitCallConstants.VENDOR_NAME), StringUtils.truncate(value,
                        50));
        return properties;
    }

    @Override
    protected String resolveExitPointName(Map<String, String> keys,
            Map<String, String> values) {

        // Default discovery picks the name from the collected keys. Otherwise the stored rule's
        // name is used when keys is empty, and a display name built from configKeys and
        // configValues when it is not.
        if (currentConfig.isDefaultDiscovery()) {
            return resolveServiceName(keys, values);
        }

        String exitPointName = null;
        if (this.resolvedDefinition != null) {
            if (keys == null || keys.isEmpty()) {
                exitPointName = this.resolvedDefinition.getName();
            } else {
                exitPointName = buildDisplayName(configKeys,
                        configValues, keys,
                        this.resolvedDefinition);
            }
        }
        return exitPointName;
    }

    /**
     * Prefers service name, then transport URL, then vendor name, the same order
     * collectDefaultProperties uses. A null keys map would throw here.
     */
    private String resolveServiceName(Map<String, String> keys,
            Map<String, String> values) {
        String value = keys.get(EnumUtil.toKey(
                WebServiceExitCallConstants.SERVICE_NAME,
                WebServiceExitCallConstants.SERVICE_NAME));

        if (!StringUtils.isEmpty(value)) {
            return value;
        }

        value = keys.get(EnumUtil.toKey(
                WebServiceExitCallConstants.TRANSPORT_URL,
                WebServiceExitCallConstants.TRANSPORT_URL));

        if (!StringUtils.isEmpty(value)) {
            return value;
        }

        value = getVendorName();

        return value;
    }

    /**
     * Supplied by subclasses and used in the fallback exit point value, the default properties and
     * the runtime attribute lookup.
     */
    protected abstract String getVendorName();

    private static final String[] lookupStrings;

    static {
        // Thirteen messages and attribute names, used above by index and built at class load with
        // the XOR helpers.
        lookupStrings = new String[] { xorDecode(toXorChars("".toCharArray())),
                xorDecode(toXorChars("".toCharArray())),
                xorDecode(toXorChars("".toCharArray())),
                xorDecode(toXorChars("".toCharArray())),
                xorDecode(toXorChars("".toCharArray())),
                xorDecode(toXorChars("".toCharArray())),
                xorDecode(toXorChars("".toCharArray())),
                xorDecode(toXorChars("".toCharArray())),
                xorDecode(toXorChars("".toCharArray())),
                xorDecode(toXorChars("".toCharArray())),
                xorDecode(toXorChars("".toCharArray())),
                xorDecode(toXorChars("".toCharArray())),
                xorDecode(toXorChars("".toCharArray())) };
    }

    /**
     * XORs a single-character array with 0x48 before xorDecode runs; empty or longer arrays pass
     * through unchanged.
     */
    private static char[] toXorChars(char[] chars) {
        if (chars.length == 1)
            chars[0] ^= 0x48;
        return chars;
    }

    /**
     * XORs each character in place with 33, 58, 119, 125 or 72 by index modulo 5, then interns the
     * result. For example, index 7 uses 119.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            char tmp = 0;
            switch (i % 5) {
            case 0:
                tmp = 33;
                break;
            case 1:
                tmp = 58;
                break;
            case 2:
                tmp = 119;
                break;
            case 3:
                tmp = 125;
                break;
            default:
                tmp = 72;
            }
            chars[i] ^= tmp;
        }

        return new String(chars).intern();
    }
}
