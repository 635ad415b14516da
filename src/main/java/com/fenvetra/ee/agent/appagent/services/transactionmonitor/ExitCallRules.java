/*
 * Builds a fixed set of backend discovery rules for outgoing calls once, when the class loads, and
 * exposes them through static getters. The static initializer first fills per-protocol property
 * maps. It then builds each named rule from a BackendDiscoveryDefaults config and resolves its
 * identity against one of those maps, or applies identity options where no map is used. Finally it
 * reads the String constants of ExitPointDescriptors by reflection and pairs each with the default
 * discovery configs whose exit-point subtype equals it. The resulting rules go into a lookup that
 * getRule reads. All state is static, so every caller shares the same rule instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIExitCallConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ExitPointDescriptors;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JDBCExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExitCallRules {

    /**
     * Used only for the warning logged when reading an ExitPointDescriptors field fails during the
     * static scan.
     */
    private static Logger logger = Logger.getLogger(decode(toChars("")));

    /**
     * Property maps handed to resolveIdentities; keys come from decode, and values are decoded
     * strings or exit-call property names produced by EnumUtil.nameOrDefault. The static block is
     * the only code shown that fills them.
     */
    public static Map<String, String> webServiceConfig = new HashMap();
    public static Map<String, String> webServiceDefaults = new HashMap();
    public static Map<String, String> otherProperties = new HashMap();
    public static Map<String, String> transportProperties = new HashMap();
    public static Map<String, String> fieldMappings = new HashMap();
    public static Map<String, String> rawProperties = new HashMap();
    public static Map<String, String> jdbcProperties = new HashMap();
    public static Map<String, String> httpProperties = new HashMap();
    public static Map<String, String> rmiProperties = new HashMap();
    public static Map<String, String> jmsProperties = new HashMap();
    public static Map<String, String> jmsDestinationProperties = new HashMap();
    public static Map<String, String> otherMappings = new HashMap();
    public static Map<String, String> jmsConnectionProperties = new HashMap();
    public static Map<String, String> jmsAllProperties = new HashMap();
    public static Map<String, String> normalizedKeys = new HashMap();
    public static Map<String, String> normalizedValues = new HashMap();

    /**
     * Each rule field is assigned exactly once in the static block, after the property maps are
     * filled, and the getters return these instances as built.
     */
    static BackendDiscoveryRule fieldRule;

    static BackendDiscoveryRule webServiceRule;
    static BackendDiscoveryRule jdbcRule;
    static BackendDiscoveryRule httpRule;
    static BackendDiscoveryRule rmiRule;
    static BackendDiscoveryRule genericRule;
    static BackendDiscoveryRule jmsRule;
    static BackendDiscoveryRule jmsDestinationRule;
    static BackendDiscoveryRule passthroughRule;
    static BackendDiscoveryRule ignoredRule;
    static BackendDiscoveryRule jmsFullRule;
    static BackendDiscoveryRule jmsAllRule;
    static BackendDiscoveryRule webServiceDefaultRule;
    static BackendDiscoveryRule httpDefaultRule;
    static BackendDiscoveryRule jmsConnectionRule;
    static BackendDiscoveryRule otherRule;
    static BackendDiscoveryRule transportRule;
    static BackendDiscoveryRule normalizedKeysRule;
    static BackendDiscoveryRule normalizedValuesRule;

    /**
     * Replaced at the end of the static block by CollectionUtils.immutableCopy of the rules built
     * from the reflective scan, keyed by exit-point subtype string.
     */
    public static Map<String, BackendDiscoveryRule> rulesByExitPoint = new HashMap();

    public static BackendDiscoveryRule getWebServiceRule() {
        return webServiceRule;
    }

    public static BackendDiscoveryRule getWebServiceDefaultRule() {
        return webServiceDefaultRule;
    }

    public static BackendDiscoveryRule getJmsConnectionRule() {
        return jmsConnectionRule;
    }

    public static BackendDiscoveryRule getHttpDefaultRule() {
        return httpDefaultRule;
    }

    public static BackendDiscoveryRule getFieldRule() {
        return fieldRule;
    }

    public static BackendDiscoveryRule getOtherRule() {
        return otherRule;
    }

    public static BackendDiscoveryRule getTransportRule() {
        return jmsFullRule;
    }

    public static BackendDiscoveryRule getJdbcRule() {
        return jdbcRule;
    }

    public static BackendDiscoveryRule getHttpRule() {
        return httpRule;
    }

    public static BackendDiscoveryRule getRmiRule() {
        return rmiRule;
    }

    public static BackendDiscoveryRule getGenericRule() {
        return transportRule;
    }

    public static BackendDiscoveryRule getJmsRule() {
        return jmsRule;
    }

    public static BackendDiscoveryRule getJmsDestinationRule() {
        return jmsDestinationRule;
    }

    public static BackendDiscoveryRule getPassthroughRule() {
        return passthroughRule;
    }

    public static BackendDiscoveryRule getIgnoredRule() {
        return ignoredRule;
    }

    public static BackendDiscoveryRule getJmsFullRule() {
        return jmsAllRule;
    }

    public static BackendDiscoveryRule getNormalizedKeysRule() {
        return normalizedKeysRule;
    }

    public static BackendDiscoveryRule getNormalizedValuesRule() {
        return normalizedValuesRule;
    }

    /**
     * Plain map lookup keyed by subtype string; it yields null when the scan built no rule for
     * that subtype, for example when no default config carries it.
     */
    public static BackendDiscoveryRule getRule(String exitPointSubType) {
        return rulesByExitPoint.get(exitPointSubType);
    }

    static
    {
        // Each value is derived from a web-service exit-call constant through
        // EnumUtil.nameOrDefault, with the same constant passed as both arguments.
        webServiceConfig.put(decode(toChars("")), EnumUtil.nameOrDefault(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME));
        webServiceConfig.put(decode(toChars("")), EnumUtil.nameOrDefault(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL));
        webServiceConfig.put(decode(toChars("")), EnumUtil.nameOrDefault(WebServiceExitCallConstants.OPERATION_NAME, WebServiceExitCallConstants.OPERATION_NAME));
        webServiceConfig.put(decode(toChars("")), EnumUtil.nameOrDefault(WebServiceExitCallConstants.SOAP_ACTION, WebServiceExitCallConstants.SOAP_ACTION));

        // Only webServiceConfig gets the vendor entry; webServiceDefaults below receives the other
        // four constants, so the two web-service rules resolve against different property sets.
        webServiceConfig.put(decode(toChars("")), EnumUtil.nameOrDefault(WebServiceExitCallConstants.VENDOR_NAME, WebServiceExitCallConstants.VENDOR_NAME));

        webServiceDefaults.put(decode(toChars("")), EnumUtil.nameOrDefault(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME));
        webServiceDefaults.put(decode(toChars("")), EnumUtil.nameOrDefault(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL));
        webServiceDefaults.put(decode(toChars("")), EnumUtil.nameOrDefault(WebServiceExitCallConstants.OPERATION_NAME, WebServiceExitCallConstants.OPERATION_NAME));
        webServiceDefaults.put(decode(toChars("")), EnumUtil.nameOrDefault(WebServiceExitCallConstants.SOAP_ACTION, WebServiceExitCallConstants.SOAP_ACTION));

        // Unlike the protocol maps, fieldMappings, otherProperties and transportProperties use
        // decoded strings for both key and value and no exit-call constants.
        fieldMappings.put(decode(toChars("")), decode(toChars("")));

        fieldMappings.put(decode(toChars("")), decode(toChars("")));
        fieldMappings.put(decode(toChars("")), decode(toChars("")));
        fieldMappings.put(decode(toChars("")), decode(toChars("")));
        fieldMappings.put(decode(toChars("")), decode(toChars("")));
        fieldMappings.put(decode(toChars("")), decode(toChars("")));
        fieldMappings.put(decode(toChars("")), decode(toChars("")));

        otherProperties.put(decode(toChars("")), decode(toChars("")));

        transportProperties.put(decode(toChars("")), decode(toChars("")));
        transportProperties.put(decode(toChars("")), decode(toChars("")));
        transportProperties.put(decode(toChars("")), decode(toChars("")));
        transportProperties.put(decode(toChars("")), decode(toChars("")));
        transportProperties.put(decode(toChars("")), decode(toChars("")));

        // JDBC property map; jdbcRule is the only rule resolved against it.
        jdbcProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JDBCExitCallConstants.HOST,JDBCExitCallConstants.HOST));
        jdbcProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JDBCExitCallConstants.PORT,JDBCExitCallConstants.PORT));
        jdbcProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JDBCExitCallConstants.SCHEMA, JDBCExitCallConstants.SCHEMA));
        jdbcProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JDBCExitCallConstants.VENDOR,JDBCExitCallConstants.PORT));
        jdbcProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JDBCExitCallConstants.MAJOR_VERSION, JDBCExitCallConstants.MAJOR_VERSION));
        jdbcProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JDBCExitCallConstants.URL,JDBCExitCallConstants.URL));

        httpProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(HTTPExitCallConstants.HOST,HTTPExitCallConstants.HOST));
        httpProperties.put(decode(toChars("")),EnumUtil.nameOrDefault(HTTPExitCallConstants.PORT,HTTPExitCallConstants.PORT));
        httpProperties.put(decode(toChars("")),EnumUtil.nameOrDefault(HTTPExitCallConstants.URI,HTTPExitCallConstants.URI));
        httpProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(HTTPExitCallConstants.QUERY_STRING, HTTPExitCallConstants.QUERY_STRING));

        // RMI constants come from this agent's own rmi package rather than the controller DTO
        // package used by the other protocols.
        rmiProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(RMIExitCallConstants.HOST,RMIExitCallConstants.HOST));
        rmiProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(RMIExitCallConstants.PORT,RMIExitCallConstants.PORT));
        rmiProperties.put(decode(toChars("")),EnumUtil.nameOrDefault(RMIExitCallConstants.URL,RMIExitCallConstants.URL));

        jmsProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JMSExitCallConstants.DESTINATION_NAME,JMSExitCallConstants.DESTINATION_NAME));
        jmsProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JMSExitCallConstants.DESTINATION_TYPE,JMSExitCallConstants.DESTINATION_TYPE));
        jmsProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JMSExitCallConstants.VENDOR,JMSExitCallConstants.VENDOR));

        jmsDestinationProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JMSExitCallConstants.DESTINATION_NAME,JMSExitCallConstants.DESTINATION_NAME));
        jmsDestinationProperties.put(decode(toChars("")),EnumUtil.nameOrDefault(JMSExitCallConstants.DESTINATION_TYPE,JMSExitCallConstants.DESTINATION_TYPE));

        // The connection map adds HOST to the three JMS constants used in jmsProperties.
        jmsConnectionProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JMSExitCallConstants.HOST,JMSExitCallConstants.HOST));
        jmsConnectionProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JMSExitCallConstants.DESTINATION_NAME,JMSExitCallConstants.DESTINATION_NAME));
        jmsConnectionProperties.put(decode(toChars("")),EnumUtil.nameOrDefault(JMSExitCallConstants.DESTINATION_TYPE,JMSExitCallConstants.DESTINATION_TYPE));
        jmsConnectionProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JMSExitCallConstants.VENDOR,JMSExitCallConstants.VENDOR));

        // The broadest JMS map, holding six entries including PORT and MAJOR_VERSION; jmsAllRule
        // resolves against it.
        jmsAllProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JMSExitCallConstants.DESTINATION_NAME,JMSExitCallConstants.DESTINATION_NAME));
        jmsAllProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JMSExitCallConstants.DESTINATION_TYPE,JMSExitCallConstants.DESTINATION_TYPE));
        jmsAllProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JMSExitCallConstants.HOST,JMSExitCallConstants.HOST));
        jmsAllProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JMSExitCallConstants.PORT,JMSExitCallConstants.PORT));
        jmsAllProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JMSExitCallConstants.MAJOR_VERSION,JMSExitCallConstants.MAJOR_VERSION));
        jmsAllProperties.put(decode(toChars("")), EnumUtil.nameOrDefault(JMSExitCallConstants.VENDOR,JMSExitCallConstants.VENDOR));

        // Values are lower-cased with toLowerCase(), which uses the JVM default locale.
        normalizedKeys.put(decode(toChars("")), decode(toChars("")).toLowerCase());
        normalizedKeys.put(decode(toChars("")), decode(toChars("")).toLowerCase());
        normalizedKeys.put(decode(toChars("")), decode(toChars("")).toLowerCase());
        normalizedKeys.put(decode(toChars("")), decode(toChars("")).toLowerCase());

        normalizedValues.put(decode(toChars("")), decode(toChars("")).toLowerCase());

        // Rules are built only after every property map above is filled, so each resolveIdentities
        // call receives a complete map.
        jdbcRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.JDBC_CONFIG);
        jdbcRule.resolveIdentities(BackendDiscoveryDefaults.JDBC_IDENTITY, jdbcProperties);

        jmsFullRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.JMS_FULL_CONFIG);
        jmsFullRule.resolveIdentities(BackendDiscoveryDefaults.JMS_FULL_IDENTITY, transportProperties);

        // httpRule and httpDefaultRule below both resolve against the same httpProperties map but
        // use different configs and identities.
        httpRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.HTTP_CONFIG);
        httpRule.resolveIdentities(BackendDiscoveryDefaults.HTTP_IDENTITY, httpProperties);

        rmiRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.RMI_CONFIG);
        rmiRule.resolveIdentities(BackendDiscoveryDefaults.RMI_IDENTITY, rmiProperties);

        webServiceRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.WEB_SERVICE_CONFIG);
        webServiceRule.resolveIdentities(BackendDiscoveryDefaults.WEB_SERVICE_IDENTITY, webServiceConfig);

        webServiceDefaultRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.WEB_SERVICE_DEFAULT_CONFIG);
        webServiceDefaultRule.resolveIdentities(BackendDiscoveryDefaults.WEB_SERVICE_DEFAULT_IDENTITY, webServiceDefaults);

        jmsRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.JMS_CONFIG);
        jmsRule.resolveIdentities(BackendDiscoveryDefaults.JMS_IDENTITY, jmsProperties);

        jmsDestinationRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.JMS_DESTINATION_CONFIG);
        jmsDestinationRule.resolveIdentities(BackendDiscoveryDefaults.JMS_DESTINATION_IDENTITY, jmsDestinationProperties);

        // These three rules take no property map; applyIdentityOptions is called instead of
        // resolveIdentities.
        passthroughRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.PASSTHROUGH_CONFIG);
        passthroughRule.applyIdentityOptions();

        ignoredRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.IGNORED_CONFIG);
        ignoredRule.applyIdentityOptions();

        genericRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.GENERIC_CONFIG);
        genericRule.applyIdentityOptions();

        httpDefaultRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.HTTP_DEFAULT_CONFIG);
        httpDefaultRule.resolveIdentities(BackendDiscoveryDefaults.HTTP_DEFAULT_IDENTITY, httpProperties);

        jmsConnectionRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.JMS_CONNECTION_CONFIG);
        jmsConnectionRule.resolveIdentities(BackendDiscoveryDefaults.JMS_CONNECTION_IDENTITY, jmsConnectionProperties);

        fieldRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.FIELD_CONFIG);
        fieldRule.resolveIdentities(BackendDiscoveryDefaults.FIELD_IDENTITY, fieldMappings);

        otherRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.OTHER_CONFIG);
        otherRule.resolveIdentities(BackendDiscoveryDefaults.OTHER_IDENTITY, otherProperties);

        jmsAllRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.JMS_ALL_CONFIG);
        jmsAllRule.resolveIdentities(BackendDiscoveryDefaults.JMS_ALL_IDENTITY, jmsAllProperties);
        transportRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.TRANSPORT_CONFIG);
        transportRule.resolveIdentities(BackendDiscoveryDefaults.TRANSPORT_IDENTITY, rawProperties);

        normalizedKeysRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.NORMALIZED_KEYS_CONFIG);
        normalizedKeysRule.resolveIdentities(BackendDiscoveryDefaults.NORMALIZED_KEYS_IDENTITY, normalizedKeys);

        normalizedValuesRule = new BackendDiscoveryRule(BackendDiscoveryDefaults.NORMALIZED_VALUES_CONFIG);
        normalizedValuesRule.resolveIdentities(BackendDiscoveryDefaults.NORMALIZED_VALUES_IDENTITY, normalizedValues);

        // Raw types: getFields returns an untyped List, which the loop casts to List<Field>.
        Map mutableRules = new HashMap();
        List exitPointFields = ReflectionHelper.getFields(ExitPointDescriptors.class);
        BackendDiscoveryConfig[] discoveryConfigs = BackendDiscoveryConfigs.getDefaults();
        for (Field field : (List<Field>) exitPointFields) {
            try {
                // A null target is passed because the descriptor constants are read as static
                // values; a null value or any non-String value, such as a numeric constant, is
                // skipped.
                Object fieldValue = ReflectionUtil.getValue(field, (Object) null);
                if ((fieldValue == null) || (!(fieldValue instanceof String))) {
                    continue;
                }
                String exitPoint = (String)fieldValue;

                // Every config is compared, not just the first match, so if two defaults share a
                // subtype X the rule from the later config overwrites the earlier one under key X.
                for (BackendDiscoveryConfig config : discoveryConfigs) {
                    if (exitPoint.equals(config.getExitPointSubType())) {
                        BackendDiscoveryRule rule = new BackendDiscoveryRule(config);
                        rule.applyIdentityOptions();
                        mutableRules.put(exitPoint, rule);
                    }
                }
            } catch (Exception e) {
                // A failure on one field is logged with that field and the scan moves on, so the
                // lookup simply lacks rules for fields that could not be read.
                logger.warn(decode(toChars("")) + field);
            }
        }
        // Assigned once, after the scan finishes.
        rulesByExitPoint = CollectionUtils.immutableCopy(mutableRules);
    }

    // First step of unmasking an embedded string.
    private static char[] toChars(String value) {
        // Only a one-character input is changed here; for any other length the array is returned
        // untouched and decode does all the work.
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6a;
        }
        return chars;
    }

    // Second step of unmasking an embedded string: XOR with a repeating five-value key.
    private static String decode(char[] chars) {
        // The array is modified in place, and position i takes the key chosen by i mod 5.
        // Interning returns one shared instance for equal results.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
