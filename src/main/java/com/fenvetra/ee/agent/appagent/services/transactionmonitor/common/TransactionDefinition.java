/*
 * Holds the settings for one custom transaction definition: which classes and method pattern it
 * matches, how deep it goes, what data it gathers, how its activity is named and scoped, and which
 * definition it inherits from. Callers fill it through the constructors and setters and read it
 * back through the getters; it implements BciConfigurable. equals and hashCode use the same set of
 * fields, including the parent chain, so two definitions configured alike act as one key in
 * hash-based collections. Two default strings come from a static table that is filled before any
 * instance exists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CorrelationConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.util.collections.CollectionEquality;
import com.fenvetra.ee.util.collections.HashCodeUtil;

public class TransactionDefinition
        implements BciConfigurable {

    /**
     * Starts at 0 and is stored exactly as given by setDepth; no range is checked here.
     */
    private int depth = 0;

    private MethodInvocationDataGathererConfig dataGathererConfig;

    private boolean dataCapture = false;
    private boolean collectReturn = false;

    /**
     * Starts as the first table entry; static initialization finishes before any instance field
     * initializer runs, so decodedStrings is always filled by this point.
     */
    private String displayName = decodedStrings[0];

    private boolean enabled;

    /**
     * classTypes, namingRules and dataGathererConfigs are stored and returned as the same array
     * references, so a caller that changes an element of a returned array changes this definition
     * too.
     */
    private Class[] classTypes;
    private String pattern;
    private boolean excludeOverrides = false;

    private String targetName;
    private String label;

    private boolean recordErrors = false;
    /**
     * propagate starts true while recordErrors, dataCapture, collectReturn and excludeOverrides
     * start false; only the no-arg constructor also sets enabled to true.
     */
    private boolean propagate = true;

    private CustomActivityNamingRule[] namingRules;
    private com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityScope activityScope;
    private String customName;
    private com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityScope secondaryScope;
    private MethodInvocationDataGathererConfig secondaryConfig;

    private MethodInvocationDataGathererConfig[] dataGathererConfigs;

    private boolean active;

    //inheritance
    private TransactionDefinition parent;
    
    //timeouts
    private long timeout = -1; //Default is (-1)
    
    private boolean verbose;

    private CorrelationConfiguration correlationConfig;

    /**
     * Both fields are volatile so a hash computed on one thread is visible to others; hashCode
     * writes cachedHash before it sets hashComputed.
     */
    private volatile int cachedHash;
    private volatile boolean hashComputed;

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public MethodInvocationDataGathererConfig[] getDataGathererConfigs() {
        return dataGathererConfigs;
    }

    public void setDataGathererConfigs(
            MethodInvocationDataGathererConfig[] dataGathererConfigs) {
        this.dataGathererConfigs = dataGathererConfigs;
    }

    /**
     * Turns the definition on and takes its target name from the second table entry, so
     * hasTargetName is true unless setTargetName(null) is called later.
     */
    public TransactionDefinition() {
        enabled = true;
        targetName = decodedStrings[1];
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Sets only the naming rules: enabled keeps its default of false and targetName stays null, so
     * hasTargetName returns false until a name is set.
     */
    public TransactionDefinition(CustomActivityNamingRule[] namingRules) {
        this.namingRules = namingRules;
    }

    public boolean getPropagate() {
        return propagate;
    }

    public void setPropagate(boolean propagate) {
        this.propagate = propagate;
    }

    public boolean getRecordErrors() {
        return recordErrors;
    }

    public void setRecordErrors(boolean recordErrors) {
        this.recordErrors = recordErrors;
    }

    /**
     * Returns true for any non-null name, an empty one included.
     */
    public boolean hasTargetName() {
        return this.targetName != null;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public MethodInvocationDataGathererConfig getDataGathererConfig() {
        return dataGathererConfig;
    }

    public void setDataGathererConfig(MethodInvocationDataGathererConfig dataGathererConfig) {
        this.dataGathererConfig = dataGathererConfig;
    }

    public boolean getDataCapture() {
        return dataCapture;
    }

    public void setDataCapture(boolean dataCapture) {
        this.dataCapture = dataCapture;
    }

    public boolean getCollectReturn() {
        return collectReturn;
    }

    public void setCollectReturn(boolean collectReturn) {
        this.collectReturn = collectReturn;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Sets the class types from their names.
     */
    @Deprecated
    public void setClassTypesFromNames(String[] typeNames) {
        // Replaces whatever setClassTypes stored earlier with the array built from the given
        // names.
        this.classTypes = CustomActivityHelper.toClassArray(typeNames);
    }

    public void setClassTypes(Class[] classes) {
        this.classTypes = classes;
    }

    public Class[] getClassTypes() {
        return this.classTypes;
    }

    public String getPattern() {
        return this.pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean getExcludeOverrides() {
        return this.excludeOverrides;
    }

    public void setExcludeOverrides(boolean excludeOverrides) {
        this.excludeOverrides = excludeOverrides;
    }

    /**
     * A null argument makes hasTargetName return false.
     */
    public void setTargetName(String targetSegmentName) {
        this.targetName = targetSegmentName;
    }

    public String getTargetName() {
        return this.targetName;
    }

    public CustomActivityNamingRule[] getNamingRules() {
        return namingRules;
    }

    public void setNamingRules(CustomActivityNamingRule[] namingRules) {
        this.namingRules = namingRules;
    }

    public com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityScope getActivityScope() {
        return activityScope;
    }

    public void setActivityScope(com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityScope activityScope) {
        this.activityScope = activityScope;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityScope getSecondaryScope() {
        return secondaryScope;
    }

    public void setSecondaryScope(com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityScope secondaryScope) {
        this.secondaryScope = secondaryScope;
    }

    public MethodInvocationDataGathererConfig getSecondaryConfig() {
        return secondaryConfig;
    }

    public void setSecondaryConfig(MethodInvocationDataGathererConfig secondaryConfig) {
        this.secondaryConfig = secondaryConfig;
    }

    /**
     * The parent takes part in equals and hashCode, so comparing or hashing a definition also
     * compares or hashes each ancestor up the chain.
     */
    public void setParent(TransactionDefinition parent) {
        this.parent = parent;
    }

    public TransactionDefinition getParent() {
        return this.parent;
    }

    /**
     * Returns -1 until setTimeout is called; setTimeout stores any value, negative ones included.
     */
    public long getTimeout() { return timeout; }

    public void setTimeout(long timeout) { this.timeout = timeout; }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public CorrelationConfiguration getCorrelationConfig() {
        return correlationConfig;
    }

    public void setCorrelationConfig(CorrelationConfiguration correlationConfig) {
        this.correlationConfig = correlationConfig;
    }

    @Override
    public int hashCode() {
        // computed once, then cached
        if (!hashComputed) {
            // Each group of fields is hashed separately and the results are XORed together; the
            // three arrays go through hashArray rather than hash, and hashing the parent walks the
            // whole parent chain.
            cachedHash = HashCodeUtil.hash(enabled, depth)
                       ^ HashCodeUtil.hash(dataCapture, collectReturn, excludeOverrides)
                       ^ HashCodeUtil.hash(recordErrors, propagate, active)
                       ^ HashCodeUtil.hash(timeout, verbose, dataGathererConfig, displayName)
                       ^ HashCodeUtil.hash(pattern, targetName, label, activityScope)
                       ^ HashCodeUtil.hash(customName, secondaryScope, secondaryConfig, parent)
                       ^ HashCodeUtil.hash(correlationConfig)
                       ^ HashCodeUtil.hashArray(classTypes)
                       ^ HashCodeUtil.hashArray(namingRules)
                       ^ HashCodeUtil.hashArray(dataGathererConfigs);
            // Set only after cachedHash is written, so a thread that reads true also reads the
            // finished value; if two threads race here and no setter runs meanwhile, both compute
            // the same number from the same fields, so the double write does no harm.
            hashComputed = true;
        }
        return cachedHash;
    }

    @Override
    public boolean equals(Object o) {
        // The same reference is equal to itself without comparing any fields.
        if (this == o) {
            return true;
        }

        // instanceof also accepts subclasses and is false for null, so a null argument ends at the
        // final return false.
        if (o instanceof TransactionDefinition) {
            TransactionDefinition that = (TransactionDefinition) o;
            // Booleans, ints and the long timeout are compared with ==, while objects and arrays
            // go through CollectionEquality.areEqual; this field list matches the one hashed in
            // hashCode, so changing one list means changing the other.
            return this.enabled == that.enabled
                && this.depth == that.depth
                && this.dataCapture == that.dataCapture
                && this.collectReturn == that.collectReturn
                && this.excludeOverrides == that.excludeOverrides
                && this.recordErrors == that.recordErrors
                && this.propagate == that.propagate
                && this.active == that.active
                && this.timeout == that.timeout
                && this.verbose == that.verbose
                && CollectionEquality.areEqual(this.dataGathererConfig, that.dataGathererConfig)
                && CollectionEquality.areEqual(this.displayName, that.displayName)
                && CollectionEquality.areEqual(this.pattern, that.pattern)
                && CollectionEquality.areEqual(this.targetName, that.targetName)
                && CollectionEquality.areEqual(this.label, that.label)
                && CollectionEquality.areEqual(this.activityScope, that.activityScope)
                && CollectionEquality.areEqual(this.customName, that.customName)
                && CollectionEquality.areEqual(this.secondaryScope, that.secondaryScope)
                && CollectionEquality.areEqual(this.secondaryConfig, that.secondaryConfig)
                && CollectionEquality.areEqual(this.parent, that.parent)
                && CollectionEquality.areEqual(this.correlationConfig, that.correlationConfig)
                && CollectionEquality.areEqual(this.classTypes, that.classTypes)
                && CollectionEquality.areEqual(this.namingRules, that.namingRules)
                && CollectionEquality.areEqual(this.dataGathererConfigs, that.dataGathererConfigs);
        }

        return false;
    }

    private static final String[] decodedStrings;

    /**
     * XORs each character with one of five keys picked by its index modulo 5, so index 7 uses key
     * 93 because 7 % 5 = 2; since XOR undoes itself, running the result through again gives back
     * the input.
     */
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    static {
        // The table has two slots because two entries are read: the displayName initializer uses
        // index 0 and the no-arg constructor uses index 1.
        String[] strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
        decodedStrings = strings;
    }

}
