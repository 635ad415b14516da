/*
 * Holds one process-wide set of six boolean override flags and uses them to strip or blank data in
 * REST requests. onPropertyChanged splits a configuration string into tokens and then either
 * clears every flag, sets every flag, or sets single flags by exact token match. After it has run
 * once, it marks the instance configured, and later notifications are only logged. applyOverrides
 * does nothing until then; afterwards it edits the request's node properties, call graph raw SQL
 * switch, data gatherer list, custom exit point gatherers and info point gatherers in place. Both
 * methods read the shared RuntimeFlags.flowCounter on entry, and toString can advance it.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.CallGraphConfiguration;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.InfoPointGathererConfigs;
import com.fenvetra.ee.rest.controller.request.NodeProperties;
import com.fenvetra.ee.rest.controller.request.RestRequest;
import com.fenvetra.ee.agent.commonservices.ServiceHandler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Run time configuration overrides that suppress various agent side data.
 */
public class AgentConfigOverrides implements ServiceHandler {

    /**
     * Built at class initialization by passing a literal through toXorChars and then decodeString;
     * both are static helpers that do not depend on the encodedStrings array, which is filled
     * later.
     */
    public static final String displayName = AgentConfigOverrides.decodeString(toXorChars(""));

    /**
     * log4j
     */
    private static Logger logger = Logger.getLogger(AgentConfigOverrides.decodeString(toXorChars("")));

    /**
     * Eager singleton created during class initialization and handed out by getInstance.
     */
    private static final AgentConfigOverrides instance = new AgentConfigOverrides();

    public static final AgentConfigOverrides getInstance() {
        return instance;
    }

    /**
     * Set true only at the end of a successful onPropertyChanged. Nothing here resets it, so the
     * flags stay fixed after the first completed configuration, and applyOverrides stays inactive
     * until then.
     */
    private boolean configured = false;

    // actual configuration values
    boolean maskSensitiveNames = false;

    boolean disableRawSql = false;

    boolean disableCustomExitPoints = false;

    boolean disablePojoGatherers = false;

    boolean disableHttpGatherers = false;

    boolean disableInfoPointGatherers = false;

    /**
     * Puts all six flags into one known state before a branch of onPropertyChanged applies its
     * tokens, so no flag survives from an earlier branch.
     */
    private void setAllFlags(boolean value) {
        this.maskSensitiveNames = value;
        this.disableRawSql = value;
        this.disableCustomExitPoints = value;
        this.disablePojoGatherers = value;
        this.disableHttpGatherers = value;
        this.disableInfoPointGatherers = value;
    }

    /**
     * @return the maskSensitiveNames
     */
    public boolean isMaskSensitiveNames() {
        return maskSensitiveNames;
    }

    /**
     * @return the disableRawSql
     */
    public boolean isDisableRawSql() {
        return disableRawSql;
    }

    /**
     * @return the disableCustomExitPoints
     */
    public boolean isDisableCustomExitPoints() {
        return disableCustomExitPoints;
    }

    /**
     * @return the disablePojoGatherers
     */
    public boolean isDisablePojoGatherers() {
        return disablePojoGatherers;
    }

    /**
     * @return the disableHttpGatherers
     */
    public boolean isDisableHttpGatherers() {
        return disableHttpGatherers;
    }

    /**
     * @return the disableInfoPointGatherers
     */
    public boolean isDisableInfoPointGatherers() {
        return disableInfoPointGatherers;
    }

    /**
     * Synchronized so two concurrent notifications cannot both pass the configured check and
     * interleave their flag writes.
     */
    public synchronized void onPropertyChanged(String name, String configData) {

        // Read once on entry. When it is zero, the shortcut branches below finish configuration
        // and return early, and each matched token moves straight to the next element.
        int flow = RuntimeFlags.flowCounter;

        if (this.configured) {

            // Once configured, any repeat notification is logged at debug level and ignored,
            // whatever its content.
            logger.debug(encodedStrings[8] + name + encodedStrings[4]);

            return;

        }

        logger.info(encodedStrings[6] + name + encodedStrings[0] + configData + "");

        // split out the elements of the config and look for things named as feature which we support.
        Set<String> configElements = StringUtils.toSet(StringUtils.tokenize(configData));

        // no config elements at all will be treated as just disable everything
        if ((configElements.size() == 0) || (configElements.contains(encodedStrings[7]))) {

            // An empty token set, or one holding the token at encodedStrings[7], clears every
            // flag. With a zero counter this ends configuration with all overrides off, so a set
            // holding both the encodedStrings[7] and encodedStrings[2] tokens ends with everything
            // false.
            instance.setAllFlags(false);

            if (flow == 0) {
                logger.info(instance.toString());
                this.configured = true;
                return;
            }

        }
        // a matching element turns every override on instead
        if (configElements.contains(encodedStrings[2])) {

            // The token at encodedStrings[2] sets every flag. With a zero counter configuration
            // ends here, and any individual tokens are ignored.
            instance.setAllFlags(true);

            if (flow == 0) {
                logger.info(instance.toString());
                this.configured = true;
                return;
            }

        }
        // by default set them all to false then turn them on individually
        instance.setAllFlags(false);

        // Each token is trimmed and compared for exact equality with the six per-flag tokens. For
        // example, a set holding only the encodedStrings[11] token leaves just disableRawSql true.
        // Iteration order does not matter, because a token only ever sets its own flag to true.
        for (String element : configElements) {

            String value = element.trim();

            if (value.equals(encodedStrings[14])) {

                this.maskSensitiveNames = true;
                if (flow == 0) {continue;}

            }

            if (value.equals(encodedStrings[11])) {

                this.disableRawSql = true;
                if (flow == 0) {continue;}


            }

            if (value.equals(encodedStrings[12])) {

                this.disableCustomExitPoints = true;

                if (flow == 0) {continue;}
            }

            if (value.equals(encodedStrings[1])) {

                this.disablePojoGatherers = true;
                if (flow == 0) {continue;}


            }

            if (value.equals(encodedStrings[10])) {

                this.disableHttpGatherers = true;

                if (flow == 0) {continue;}

            }

            if (value.equals(encodedStrings[5])) {

                this.disableInfoPointGatherers = true;

                if (flow == 0) {continue;}

            }
            // Reached by a token that matched none of the six checks. It is logged as a warning
            // together with the property name and leaves the flags unchanged.
            logger.warn(encodedStrings[13] + value + encodedStrings[3] + name + encodedStrings[9]);
            
            if (flow != 0) {break;}

        }

        logger.info(instance.toString());

        // Set last, so an exception from tokenizing or logging propagates with the instance still
        // unconfigured, and a later notification can try again.
        this.configured = true;

    }

    @Override
    public String toString() {
        // Joins all six flag values between fixed labels for logging. When RuntimeFlags.countFlow
        // is true, each call also increments the shared RuntimeFlags.flowCounter.
        // onPropertyChanged builds this string eagerly for logger.info, so logging can change the
        // counter that later calls to onPropertyChanged and applyOverrides read.
        int flow = RuntimeFlags.flowCounter;
        String desc = encodedStrings[17] + this.maskSensitiveNames +
                encodedStrings[16] + this.disableRawSql +
                encodedStrings[19] + this.disableCustomExitPoints +
                encodedStrings[20] + this.disablePojoGatherers +
                encodedStrings[21] + this.disableHttpGatherers +
                encodedStrings[18] + this.disableInfoPointGatherers +
                encodedStrings[15];

        if (RuntimeFlags.countFlow) {
            flow++;
            RuntimeFlags.flowCounter = flow;
        }
        return desc;
    }


    public boolean isConfigured() {
        return configured;
    }

    /**
     * Will act on a REST request to reduce the amount of data which we send back to the controller based on the configuration settings.
     *
     * @param restRequest the request to prune
     */
    public void applyOverrides(RestRequest restRequest) {

        int flow = RuntimeFlags.flowCounter;

        // All sections run inside one catch of Exception. A failure part way keeps the edits
        // already made to restRequest, skips the remaining sections, and is only logged, never
        // thrown to the caller.
        try {

            // Until onPropertyChanged has completed, the request passes through unchanged.
            if (!isConfigured()) {

                logger.debug(encodedStrings[33]);

                return;

            }

            // Node properties
            if (this.isDisableRawSql() || this.isMaskSensitiveNames()) {

                // Node properties are only rewritten when raw SQL suppression or name masking is
                // on.
                NodeProperties nodeProps = restRequest.getNodeProperties();

                if (nodeProps != null) {

                    // explode the node properties into native forms
                    Map<String, String> nativePropMap = new HashMap<String, String>();

                    if (nodeProps.getNameValuePairs() != null) {

                        // The pairs are folded into a HashMap, so a repeated name keeps only its
                        // last value. For example, pairs (a,1), (a,2), (b,3) become {a=2, b=3} and
                        // are written back as two pairs.
                        for (NameValuePair nvp : nodeProps.getNameValuePairs()) {

                            nativePropMap.put(nvp.getName(), nvp.getValue());

                            if (flow != 0) {break;}

                        }

                    }

                    String stmt = nativePropMap.get(encodedStrings[31]);

                    // The property keyed by encodedStrings[31] is overwritten with the fixed value
                    // encodedStrings[27] only when it is present and not already equal to that
                    // value. An absent key is never added.
                    if (this.isMaskSensitiveNames() && (stmt != null) && (!stmt.equals(encodedStrings[27]))) {

                        logger.info(encodedStrings[26]);

                        nativePropMap.put(encodedStrings[31], encodedStrings[27]);

                    }

                    String sqlStmt = nativePropMap.get(encodedStrings[32]);

                    // The property keyed by encodedStrings[32] follows the same rule under
                    // disableRawSql: it is overwritten only when present and not already equal to
                    // the replacement.
                    if (this.isDisableRawSql() && (sqlStmt != null) && (!sqlStmt.equals(encodedStrings[27]))) {

                        logger.info(encodedStrings[29]);

                        nativePropMap.put(encodedStrings[32], encodedStrings[27]);

                    }

                    // re-encode the pairs into the array form.
                    NameValuePair[] nameValuePairs = new NameValuePair[nativePropMap.size()];

                    int index = 0;

                    // The array is sized from the map and filled in HashMap key order, so the
                    // original order of the pairs is not kept.
                    for (String key : nativePropMap.keySet()) {

                        nameValuePairs[index++] = new NameValuePair(key, nativePropMap.get(key));
                        
                        if (flow != 0) {break;}

                    }

                    // The rebuilt array replaces the request's pairs even when no value changed,
                    // so deduplication and reordering happen whenever either flag is set.
                    nodeProps.setNameValuePairs(nameValuePairs);

                }

            }

            // CallGraph
            // Here we just want to suppress the raw SQL setting
            if (this.isDisableRawSql()) {

                // Only the call graph raw SQL switch is forced off. A missing application or call
                // graph configuration just skips this step.
                ApplicationConfiguration appConfig = restRequest.getApplicationConfiguration();

                if (appConfig != null) {

                    CallGraphConfiguration callGraphConfig = appConfig.getCallGraphConfiguration();

                    if (callGraphConfig != null) {

                        logger.info(encodedStrings[28]);

                        callGraphConfig.setRawSQL(false);

                    }

                }

            }

            // DataGatherers by type
            if (this.isDisableHttpGatherers() || this.isDisablePojoGatherers()) {

                DataGathererConfigs dataGathererConfigs = restRequest.getDataGathererConfigs();

                if (dataGathererConfigs != null) {

                    Collection<ADataGathererConfig> gatherers = dataGathererConfigs.getDataGathererConfigs();

                    // rebuild the list of gatherers.
                    ArrayList<ADataGathererConfig> cleansedGatherers = new ArrayList<ADataGathererConfig>();

                    // When the gatherer collection is null nothing is replaced; otherwise the
                    // rebuilt list replaces it.
                    if (gatherers != null) {

                        // Example: with only HTTP gatherers disabled, [HTTP g1, POJO g2, other g3]
                        // becomes [g2, g3]. Gatherers of any other type are kept.
                        for (ADataGathererConfig gatherer : gatherers) {

                            // suppress any HTTP collectors
                            if (gatherer instanceof HTTPRequestDataGathererConfig && this.isDisableHttpGatherers()) {

                                logger.info(encodedStrings[22] + gatherer.getName());

                                if (flow == 0) {continue;}

                            }

                            // suppress any POJO collectors
                            if (gatherer instanceof POJODataGathererConfig && this.isDisablePojoGatherers()) {

                                logger.info(encodedStrings[25] + gatherer.getName());

                                if (flow == 0) {continue;}

                            }

                            // all other types we allow through
                            cleansedGatherers.add(gatherer);
                            
                            if (flow != 0) {break;}

                        }

                        // reset the collection
                        dataGathererConfigs.setDataGathererConfigs(cleansedGatherers);

                    }

                }

            }

            // Custom Exit Points (globally)
            if (this.isDisableCustomExitPoints() && (restRequest.getCustomExitPointDefinitions() != null)) {

                // if we want to disable the custom exit points entirely then we have to prune their
                // associated data gatherers

                logger.info(encodedStrings[23]);

                // go through the list of definitions and prune the associated data gatherers
                Collection<CustomExitPointDefinition> epDefs = restRequest.getCustomExitPointDefinitions().getDefinitions();

                if (epDefs != null) {

                    // Every definition stays in the list, but its instrumentation point gets a new
                    // empty method-invocation gatherer array, removing the data those exit points
                    // would collect.
                    for (CustomExitPointDefinition epDef : epDefs) {

                        MethodInvocationDataGathererConfig[] cleansedDataGathererConfigs = new MethodInvocationDataGathererConfig[]{};

                        epDef.getInstrumentationPoint().setDataGathererConfigurations(cleansedDataGathererConfigs);

                        if (flow != 0) {break;}

                    }

                }

            }

            // Info Point collectors
            // If info point collectors are disabled then empty the list.
            if (this.isDisableInfoPointGatherers()) {

                InfoPointGathererConfigs infoPointGathererConfigs = restRequest.getInfoPointGathererConfigs();

                if (infoPointGathererConfigs != null) {

                    logger.info(encodedStrings[30]);

                    // The info point gatherer list is replaced with a new empty list instead of
                    // being filtered by type.
                    infoPointGathererConfigs.setInfoPointGathererConfigs(new ArrayList<>());

                }

            }

        } catch (Exception e) {

            // log the exception and don't rethrow.
            logger.warn(encodedStrings[24], e);

        }

    }
    /**
     * Filled once at class initialization. By index, the entries serve as log text, the flag
     * tokens matched in onPropertyChanged, the two node property keys, and the replacement value
     * used for masking.
     */
    private static final String[] encodedStrings = new String[34];

    static {
        encodedStrings[0] = decodeString(toXorChars(""));
        encodedStrings[1] = decodeString(toXorChars(""));
        encodedStrings[2] = decodeString(toXorChars(""));
        encodedStrings[3] = decodeString(toXorChars(""));
        encodedStrings[4] = decodeString(toXorChars(""));
        encodedStrings[5] = decodeString(toXorChars(""));
        encodedStrings[6] = decodeString(toXorChars(""));
        encodedStrings[7] = decodeString(toXorChars(""));
        encodedStrings[8] = decodeString(toXorChars(""));
        encodedStrings[9] = decodeString(toXorChars(""));
        encodedStrings[10] = decodeString(toXorChars(""));
        encodedStrings[11] = decodeString(toXorChars(""));
        encodedStrings[12] = decodeString(toXorChars(""));
        encodedStrings[13] = decodeString(toXorChars(""));
        encodedStrings[14] = decodeString(toXorChars(""));
        encodedStrings[15] = decodeString(toXorChars(""));
        encodedStrings[16] = decodeString(toXorChars(""));
        encodedStrings[17] = decodeString(toXorChars(""));
        encodedStrings[18] = decodeString(toXorChars(""));
        encodedStrings[19] = decodeString(toXorChars(""));
        encodedStrings[20] = decodeString(toXorChars(""));
        encodedStrings[21] = decodeString(toXorChars(""));
        encodedStrings[22] = decodeString(toXorChars(""));
        encodedStrings[23] = decodeString(toXorChars(""));
        encodedStrings[24] = decodeString(toXorChars(""));
        encodedStrings[25] = decodeString(toXorChars(""));
        encodedStrings[26] = decodeString(toXorChars(""));
        encodedStrings[27] = decodeString(toXorChars(""));
        encodedStrings[28] = decodeString(toXorChars(""));
        encodedStrings[29] = decodeString(toXorChars(""));
        encodedStrings[30] = decodeString(toXorChars(""));
        encodedStrings[31] = decodeString(toXorChars(""));
        encodedStrings[32] = decodeString(toXorChars(""));
        encodedStrings[33] = decodeString(toXorChars(""));
    }

    /**
     * Only a one-character input is changed, by XOR with 't'; input of any other length comes back
     * as its plain char array. decodeString then XORs again, so a single character ends up XORed
     * with 't' and then with 'g' at index 0.
     */
    private static char[] toXorChars(String encryptedString) {
        char[] returnValue = encryptedString.toCharArray();
        if (returnValue.length == 1) {
            returnValue[0] = (char) (returnValue[0] ^ 't');
        }
        return returnValue;
    }

    /**
     * Changes the given array in place, XORing position i with the key character picked by i % 5.
     * For example, position 7 uses '@' because 7 % 5 = 2. The result is interned, so equal decoded
     * values share one String instance.
     */
    private static String decodeString(char[] encryptedChars) {
        for (int index = 0, length = encryptedChars.length; index < length; index++) {
            char actualChar;
            switch (index % 5) {
                case 0:
                    actualChar = 'g';
                    break;
                case 1:
                    actualChar = ',';
                    break;
                case 2:
                    actualChar = '@';
                    break;
                case 3:
                    actualChar = 'o';
                    break;
                default:
                    actualChar = 't';
                    break;
            }
            encryptedChars[index] = (char) (encryptedChars[index] ^ actualChar);
        }
        return new String(encryptedChars).intern();
    }

}
