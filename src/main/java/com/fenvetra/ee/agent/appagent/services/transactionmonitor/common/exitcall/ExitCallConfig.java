/*
 * Holds exit-call settings that are read from a property map at construction and changed later
 * through servicePropertyChanged. They are an overall enabled switch, three families of per-group
 * booleans (detection, async and intercept), and a custom-name set for each family. Each exit
 * point type maps to a group number through CallMapFactory.exitPointTypeMap, indexed by the enum
 * ordinal, and every query method switches on that number. Each apply method first clears its
 * family's flags, then tokenizes the property value. For each named type it turns on that type's
 * group; when a token starts with CUSTOM_PREFIX it replaces the family's name set. Fields are
 * volatile, and the name sets are replaced with new sets rather than changed in place.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendConfigurable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionNode;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtil;
import com.fenvetra.ee.util.spi.Tokenizer;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExitCallConfig implements ServicePropertyListener {
    private volatile boolean enabled;
    private volatile boolean typeGroup12Enabled;
    private volatile boolean typeGroup4567Enabled;
    private volatile boolean typeGroup3Enabled;
    private volatile boolean typeGroup8Enabled;
    private volatile boolean typeGroup910Enabled;
    private volatile boolean typeGroup11Enabled;
    private volatile boolean typeGroup12Intercepted;
    private volatile boolean typeGroup13Enabled;
    private volatile Set<String> customNames;
    private volatile boolean asyncGroup12Enabled;
    private volatile boolean asyncGroup4567Enabled;
    private volatile boolean asyncGroup3Enabled;
    private volatile boolean asyncGroup8Enabled;
    private volatile boolean asyncGroup910Enabled;
    private volatile boolean asyncGroup11Enabled;
    private volatile boolean asyncGroup13Enabled;
    private volatile boolean asyncGroup13Flag;
    private volatile Set<String> customNamesAsync;
    private volatile boolean interceptGroup4567Enabled;
    private volatile boolean interceptGroup8Enabled;
    private volatile boolean interceptGroup910Enabled;
    private volatile boolean interceptGroup11Enabled;
    private volatile boolean interceptGroup12Enabled;
    private volatile boolean interceptGroup13Enabled;
    private volatile Set<String> customNamesIntercept;
    /**
     * Indexed by TransactionExitPointType ordinal. A null entry means that type has no backend
     * configuration, and isExitPointActive then reports it as inactive.
     */
    private BackendConfigurable[] exitPointTypes;
    public static final String WEB_SERVICE_ALIAS;
    public static final String WEB_SERVICE_ALIAS_2;
    public static final String ENABLED_PROPERTY;
    public static final String DEFAULT_EXIT_PROPERTY;
    public static final String ASYNC_EXIT_PROPERTY;
    public static final String INTERCEPT_PROPERTY;
    private static final Logger LOG;
    private static final String CUSTOM_PREFIX;
    private static final String EMPTY_STRING = "";
    private static final String[] MESSAGES;

    /**
     * Each property is looked up by its constant key. A missing key passes null to its apply
     * method. The enabled switch is applied first; the three flag families follow and are
     * independent of each other.
     */
    public ExitCallConfig(Map<String, String> properties, BackendConfigurable[] exitPointTypes) {
        this.enabled = true;
        this.typeGroup12Enabled = false;
        this.typeGroup4567Enabled = false;
        this.typeGroup3Enabled = false;
        this.typeGroup8Enabled = false;
        this.typeGroup910Enabled = false;
        this.typeGroup11Enabled = false;
        this.typeGroup12Intercepted = false;
        this.typeGroup13Enabled = false;
        this.customNames = new HashSet<String>();
        this.asyncGroup12Enabled = false;
        this.asyncGroup4567Enabled = false;
        this.asyncGroup3Enabled = false;
        this.asyncGroup8Enabled = false;
        this.asyncGroup910Enabled = false;
        this.asyncGroup11Enabled = false;
        this.asyncGroup13Enabled = false;
        this.asyncGroup13Flag = false;
        this.customNamesAsync = new HashSet<String>();
        this.interceptGroup4567Enabled = false;
        this.interceptGroup8Enabled = false;
        this.interceptGroup910Enabled = false;
        this.interceptGroup11Enabled = false;
        this.interceptGroup12Enabled = false;
        this.interceptGroup13Enabled = false;
        this.customNamesIntercept = new HashSet<String>();
        // The flag is read once. If it is set, constructing an instance flips the shared
        // RuntimeFlags.stateA.
        boolean runtimeFlag = RuntimeFlags.flagRc;
        this.applyEnabledProperty(properties.get(ENABLED_PROPERTY));
        this.applyDefaultProperty(properties.get(DEFAULT_EXIT_PROPERTY));
        this.applyAsyncProperty(properties.get(ASYNC_EXIT_PROPERTY));
        this.applyInterceptProperty(properties.get(INTERCEPT_PROPERTY));
        this.exitPointTypes = exitPointTypes;
        if (runtimeFlag) {
            RuntimeFlags.stateA = !RuntimeFlags.stateA;
        }
    }

    /**
     * The array must have an entry for every enum ordinal, or a type beyond its length throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean isExitPointActive(TransactionExitPointType type) {
        BackendConfigurable cfg = this.exitPointTypes[type.ordinal()];
        return cfg != null && cfg.isEnabled();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Checks the name set that the last custom token of the default exit property supplied.
     */
    public boolean containsDefaultName(String name) {
        return this.customNames.contains(name);
    }

    /**
     * A type counts as detected when its group flag was turned on by the default exit property, or
     * when its backend configuration is enabled. Group 13 looks only at its flag. For example, a
     * type mapped to 8 is detected if typeGroup8Enabled is set or its BackendConfigurable reports
     * enabled. Any unlisted group number returns false.
     */
    public boolean isDetectionEnabled(TransactionExitPointType type) {
        switch (CallMapFactory.exitPointTypeMap[type.ordinal()]) {
            case 1: 
            case 2: {
                return this.typeGroup12Enabled || this.isExitPointActive(type);
            }
            case 4: 
            case 5: 
            case 6: 
            case 7: {
                return this.typeGroup4567Enabled || this.isExitPointActive(type);
            }
            case 8: {
                return this.typeGroup8Enabled || this.isExitPointActive(type);
            }
            case 9: 
            case 10: {
                return this.typeGroup910Enabled || this.isExitPointActive(type);
            }
            case 11: {
                return this.typeGroup11Enabled || this.isExitPointActive(type);
            }
            case 3: {
                return this.typeGroup3Enabled || this.isExitPointActive(type);
            }
            case 12: {
                return this.typeGroup12Intercepted || this.isExitPointActive(type);
            }
            case 13: {
                return this.typeGroup13Enabled;
            }
        }
        return false;
    }

    /**
     * Checks the name set that the last custom token of the async exit property supplied.
     */
    public boolean containsSuppressedName(String name) {
        return this.customNamesAsync.contains(name);
    }

    /**
     * Unlike isDetectionEnabled, this consults only the flags, with no backend configuration
     * check. Group 12 reads asyncGroup13Enabled, which is the flag applyAsyncProperty sets for
     * group 12. Group 6 and unlisted numbers return false.
     */
    public boolean isAsyncEnabled(TransactionExitPointType type) {
        switch (CallMapFactory.exitPointTypeMap[type.ordinal()]) {
            case 1: 
            case 2: {
                return this.asyncGroup12Enabled;
            }
            case 4: 
            case 5: 
            case 7: {
                return this.asyncGroup4567Enabled;
            }
            case 8: {
                return this.asyncGroup8Enabled;
            }
            case 9: 
            case 10: {
                return this.asyncGroup910Enabled;
            }
            case 11: {
                return this.asyncGroup11Enabled;
            }
            case 3: {
                return this.asyncGroup3Enabled;
            }
            case 12: {
                return this.asyncGroup13Enabled;
            }
            case 13: {
                return this.asyncGroup13Flag;
            }
        }
        return false;
    }

    /**
     * Checks the name set that the last custom token of the intercept property supplied.
     */
    public boolean containsInterceptName(String name) {
        return this.customNamesIntercept.contains(name);
    }

    /**
     * A disabled current node allows every type. Otherwise the intercept flag of the type's group
     * decides. Groups 1, 2, 3 and 6, and unlisted numbers, return false.
     */
    public boolean isExitPointAllowed(TransactionExitPointType type, TransactionNode currentNode) {
        if (!currentNode.isEnabled()) {
            return true;
        }
        switch (CallMapFactory.exitPointTypeMap[type.ordinal()]) {
            case 4: 
            case 5: 
            case 7: {
                return this.interceptGroup4567Enabled;
            }
            case 8: {
                return this.interceptGroup8Enabled;
            }
            case 9: 
            case 10: {
                return this.interceptGroup910Enabled;
            }
            case 11: {
                return this.interceptGroup11Enabled;
            }
            case 12: {
                return this.interceptGroup12Enabled;
            }
            case 13: {
                return this.interceptGroup13Enabled;
            }
        }
        return false;
    }

    @Override
    public void servicePropertyChanged(String propertyOwnerClass, String propertyName, String propertyValue) {
        // Without RuntimeFlags.flagRc, each matching branch returns after applying its value. With
        // the flag set, checking carries on to the later names, and the enabled property is
        // checked last.
        boolean runtimeFlag = RuntimeFlags.flagRc;
        LOG.info(MESSAGES[11] + propertyName + MESSAGES[10] + propertyValue + "");
        if (propertyName.equals(DEFAULT_EXIT_PROPERTY)) {
            this.applyDefaultProperty(propertyValue);
            if (!runtimeFlag) return;
        }
        if (propertyName.equals(ASYNC_EXIT_PROPERTY)) {
            this.applyAsyncProperty(propertyValue);
            if (!runtimeFlag) return;
        }
        if (propertyName.equals(INTERCEPT_PROPERTY)) {
            this.applyInterceptProperty(propertyValue);
            if (!runtimeFlag) return;
        }
        if (!propertyName.equals(ENABLED_PROPERTY)) return;
        this.applyEnabledProperty(propertyValue);
    }

    /**
     * All six intercept flags are cleared first, so a new value that no longer names a group turns
     * that group off. An empty value leaves them all off. The custom-name set is replaced only
     * when a custom token is present, so a value without one keeps the previous set.
     */
    private void applyInterceptProperty(String newProperty) {
        boolean runtimeFlag = RuntimeFlags.flagRc;
        this.interceptGroup4567Enabled = false;
        this.interceptGroup8Enabled = false;
        this.interceptGroup910Enabled = false;
        this.interceptGroup11Enabled = false;
        this.interceptGroup12Enabled = false;
        this.interceptGroup13Enabled = false;
        if (StringUtils.isEmpty(newProperty)) {
            return;
        }
        Tokenizer tok = StringUtils.tokenize(newProperty, "");
        while (tok.hasMoreTokens()) {
            String type = tok.nextToken().trim();
            try {
                // A custom token supplies a list of names instead of a type.
                if (type.startsWith(CUSTOM_PREFIX)) {
                    List<String> tokens = this.parseNameList(type);
                    HashSet<String> defaultNames = new HashSet<String>(tokens.size());
                    for (String name : tokens) {
                        defaultNames.add(name);
                        // When RuntimeFlags.flagRc is set, only the first name is kept.
                        if (runtimeFlag) break;
                    }
                    this.customNamesIntercept = defaultNames;
                    LOG.info(MESSAGES[9] + this.customNamesIntercept);
                    // Without the flag, processing moves to the next token. With the flag, the
                    // same token is also parsed as a type name below.
                    if (!runtimeFlag) continue;
                }
                // If the token does not resolve to a type, the resulting exception is caught
                // below. The token is then logged as a warning and the loop goes on.
                TransactionExitPointType typeValue = ExitCallConfig.toExitPointType(type = StringUtils.normalize(type));
                LOG.info(EnumUtil.toDisplayName(typeValue, typeValue) + MESSAGES[7]);
                // with the runtime flag set, a matched case falls through to the following groups
                switch (CallMapFactory.exitPointTypeMap[typeValue.ordinal()]) {
                    case 4: 
                    case 5: 
                    case 7: {
                        this.interceptGroup4567Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 8: {
                        this.interceptGroup8Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 9: 
                    case 10: {
                        this.interceptGroup910Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 11: {
                        this.interceptGroup11Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 12: {
                        this.interceptGroup12Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 13: {
                        this.interceptGroup13Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                }
                // This line is reached when the type's group matches no case (for example group 1,
                // 2, 3 or 6), or when the flag lets a matched case fall out of the switch.
                LOG.info(MESSAGES[8] + type);
            }
            catch (Exception ex) {
                LOG.warn(MESSAGES[8] + type);
            }
            // When RuntimeFlags.flagRc is set, only the first token is processed.
            if (runtimeFlag) return;
        }
    }

    private static TransactionExitPointType toExitPointType(String typeString) {
        return EnumUtil.fromName(TransactionExitPointType.class, typeString);
    }

    /**
     * The CUSTOM name is skipped, plus one more character, and the rest is split into names. For
     * example, a 6-character name means the list starts at index 7.
     */
    private List<String> parseNameList(String token) {
        return StringUtils.split(token.substring(EnumUtil.toName(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM).length() + 1), "");
    }

    /**
     * Enabled is the default when the value is absent. Otherwise Boolean.parseBoolean applies, so
     * only "true" in any letter case enables; "yes" disables.
     */
    private void applyEnabledProperty(String newProperty) {
        this.enabled = true;
        if (StringUtils.isEmpty(newProperty)) {
            return;
        }
        this.enabled = Boolean.parseBoolean(newProperty);
    }

    /**
     * Seven detection flags are cleared before parsing; typeGroup13Enabled is not among them. The
     * custom-name set changes only when a custom token appears.
     */
    private void applyDefaultProperty(String newProperty) {
        boolean runtimeFlag = RuntimeFlags.flagRc;
        this.typeGroup12Enabled = false;
        this.typeGroup3Enabled = false;
        this.typeGroup4567Enabled = false;
        this.typeGroup8Enabled = false;
        this.typeGroup910Enabled = false;
        this.typeGroup11Enabled = false;
        this.typeGroup12Intercepted = false;
        if (StringUtils.isEmpty(newProperty)) {
            return;
        }
        Tokenizer tok = StringUtils.tokenize(newProperty, "");
        while (tok.hasMoreTokens()) {
            String type = tok.nextToken().trim();
            try {
                if (type.startsWith(CUSTOM_PREFIX)) {
                    List<String> tokens = this.parseNameList(type);
                    HashSet<String> defaultNames = new HashSet<String>(tokens.size());
                    for (String name : tokens) {
                        defaultNames.add(name);
                        // When RuntimeFlags.flagRc is set, only the first name is kept.
                        if (runtimeFlag) break;
                    }
                    this.customNames = defaultNames;
                    LOG.info(MESSAGES[6] + this.customNames);
                    if (!runtimeFlag) continue;
                }
                type = StringUtils.normalize(type);
                // Either alias is rewritten to the WEB_SERVICE name before lookup, so both select
                // the same type.
                if (type.equals(WEB_SERVICE_ALIAS) || type.equals(WEB_SERVICE_ALIAS_2)) {
                    type = EnumUtil.toName(TransactionExitPointType.WEB_SERVICE, TransactionExitPointType.WEB_SERVICE);
                }
                TransactionExitPointType typeValue = ExitCallConfig.toExitPointType(type);
                LOG.info(EnumUtil.toDisplayName(typeValue, typeValue) + MESSAGES[5]);
                // with the runtime flag set, a matched case falls through to the following groups
                switch (CallMapFactory.exitPointTypeMap[typeValue.ordinal()]) {
                    case 1: 
                    case 2: {
                        this.typeGroup12Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 3: {
                        this.typeGroup3Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 4: 
                    case 5: 
                    case 7: {
                        this.typeGroup4567Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 8: {
                        this.typeGroup8Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 9: {
                        this.typeGroup910Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 11: {
                        this.typeGroup11Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 12: {
                        this.typeGroup12Intercepted = true;
                        if (!runtimeFlag) continue;
                    }
                }
                LOG.info(MESSAGES[4] + type);
            }
            catch (Exception ex) {
                LOG.warn(MESSAGES[4] + type);
            }
            // When RuntimeFlags.flagRc is set, only the first token is processed.
            if (runtimeFlag) return;
        }
    }

    /**
     * Seven async flags are cleared; asyncGroup13Flag is not among them. The aliases and the
     * custom-token handling work as in applyDefaultProperty.
     */
    private void applyAsyncProperty(String newProperty) {
        boolean runtimeFlag = RuntimeFlags.flagRc;
        this.asyncGroup12Enabled = false;
        this.asyncGroup3Enabled = false;
        this.asyncGroup4567Enabled = false;
        this.asyncGroup8Enabled = false;
        this.asyncGroup910Enabled = false;
        this.asyncGroup11Enabled = false;
        this.asyncGroup13Enabled = false;
        if (StringUtils.isEmpty(newProperty)) {
            return;
        }
        Tokenizer tok = StringUtils.tokenize(newProperty, "");
        while (tok.hasMoreTokens()) {
            String type = tok.nextToken().trim();
            try {
                if (type.startsWith(CUSTOM_PREFIX)) {
                    List<String> tokens = this.parseNameList(type);
                    HashSet<String> defaultNames = new HashSet<String>(tokens.size());
                    for (String name : tokens) {
                        defaultNames.add(name);
                        if (runtimeFlag) break;
                    }
                    this.customNamesAsync = defaultNames;
                    LOG.info(MESSAGES[0] + this.customNamesAsync);
                    if (!runtimeFlag) continue;
                }
                type = StringUtils.normalize(type);
                if (type.equals(WEB_SERVICE_ALIAS) || type.equals(WEB_SERVICE_ALIAS_2)) {
                    type = EnumUtil.toName(TransactionExitPointType.WEB_SERVICE, TransactionExitPointType.WEB_SERVICE);
                }
                TransactionExitPointType typeValue = ExitCallConfig.toExitPointType(type);
                LOG.info(MESSAGES[3] + EnumUtil.toDisplayName(typeValue, typeValue) + MESSAGES[1]);
                // with the runtime flag set, a matched case falls through to the following groups
                switch (CallMapFactory.exitPointTypeMap[typeValue.ordinal()]) {
                    case 1: 
                    case 2: {
                        this.asyncGroup12Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 3: {
                        this.asyncGroup3Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 4: 
                    case 5: 
                    case 7: {
                        this.asyncGroup4567Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 8: {
                        this.asyncGroup8Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 9: 
                    case 10: {
                        this.asyncGroup910Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 11: {
                        this.asyncGroup11Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                    case 12: {
                        this.asyncGroup13Enabled = true;
                        if (!runtimeFlag) continue;
                    }
                }
                LOG.info(MESSAGES[2] + type);
            }
            catch (Exception ex) {
                LOG.warn(MESSAGES[2] + type);
            }
            // When RuntimeFlags.flagRc is set, only the first token is processed.
            if (runtimeFlag) return;
        }
    }

    /**
     * The chars are returned as they are, except that a one-character input first has that
     * character XORed with 30.
     */
    private static char[] toChars(String the_string) {
        char[] the_chars = the_string.toCharArray();
        if (the_chars.length == 1) {
            int n = 0;
            the_chars[n] = (char)(the_chars[n] ^ 30);
        }
        return the_chars;
    }

    /**
     * Each char is XORed in place with one of five keys, chosen by its position modulo 5. These
     * keys differ from those of the other exit-call class. The interned result lets equals checks
     * against these constants match the same instance.
     */
    private static String decode(char[] the_chars) {
        int n = the_chars.length;
        for (int n2 = 0; n2 < n; ++n2) {
            int key;
            switch (n2 % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 30;
                    break;
            }
            the_chars[n2] = (char)(the_chars[n2] ^ key);
        }
        return new String(the_chars).intern();
    }

    static {
        // These values are built when the class loads, before any constructor runs. The apply
        // methods and the constructor log through LOG and MESSAGES, so both must be ready first.
        String[] messages = new String[12];
        WEB_SERVICE_ALIAS = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        ENABLED_PROPERTY = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        DEFAULT_EXIT_PROPERTY = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        INTERCEPT_PROPERTY = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        WEB_SERVICE_ALIAS_2 = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        ASYNC_EXIT_PROPERTY = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        messages[0] = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        messages[1] = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        messages[2] = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        messages[3] = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        messages[4] = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        messages[5] = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        messages[6] = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        messages[7] = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        messages[8] = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        messages[9] = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        messages[10] = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        messages[11] = ExitCallConfig.decode(ExitCallConfig.toChars(""));
        MESSAGES = messages;
        LOG = Logger.getLogger(ExitCallConfig.decode(ExitCallConfig.toChars("")));
        // The prefix is built from the CUSTOM constant's name, the same name whose length
        // parseNameList skips.
        CUSTOM_PREFIX = EnumUtil.toName(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM) + "";
    }
}
