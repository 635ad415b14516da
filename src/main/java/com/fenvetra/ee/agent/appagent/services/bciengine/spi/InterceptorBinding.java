/*
 * Holds one match rule, the interceptor class bound to it, and settings that are stored for other
 * code to read. The interceptor instance and its id start unset (null and -1) and are filled
 * together by setInterceptor. bind replaces the class and clears both, so a new interceptor has to
 * be set again. Only enabled, interceptor and interceptorId are volatile, so writes to them are
 * visible across threads without locking; the other fields are plain.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;

/**
 * Binds an interceptor class to a match rule: every method the rule matches calls the interceptor
 * on entry and exit. An exclusive binding keeps the other bindings off the methods it matches.
 */
public class InterceptorBinding {

    private final ClassMatcher2 matcher;
    private Class<?> interceptorClass;
    /**
     * Fixed when the binding is constructed. markAlwaysApply sets the separate markedAlwaysApply
     * flag and leaves this one unchanged.
     */
    private final boolean alwaysApply;
    private volatile boolean enabled = true;
    private boolean exclusive;
    private boolean markedAlwaysApply;
    private String name;
    private String registrationKey;
    private String dynamicProperty;
    private ThresholdSettings thresholds;
    private BciConfigurable configurable;
    private Object options;
    private volatile AMethodInterceptor interceptor;
    /**
     * -1 means no interceptor has been committed. bind resets it to -1.
     */
    private volatile int interceptorId = -1;
    /**
     * Stays -1 unless the four-argument constructor sets a rule index.
     */
    private int ruleIndex = -1;
    private Class<?> delegateClass;

    public InterceptorBinding(ClassMatcher2 matcher, Class<?> interceptorClass) {
        // This form leaves alwaysApply false, ruleIndex at -1 and delegateClass null.
        this(matcher, interceptorClass, false);
    }

    /** A binding whose interceptor works for the rule at ruleIndex of its caller's table, through delegateClass. */
    public InterceptorBinding(ClassMatcher2 matcher, Class<?> interceptorClass, int ruleIndex, Class<?> delegateClass) {
        this(matcher, interceptorClass, false);
        this.ruleIndex = ruleIndex;
        this.delegateClass = delegateClass;
    }

    public InterceptorBinding(ClassMatcher2 matcher, Class<?> interceptorClass, boolean alwaysApply) {
        this.matcher = matcher;
        this.interceptorClass = interceptorClass;
        this.alwaysApply = alwaysApply;
    }

    public ClassMatcher2 getMatcher() {
        return matcher;
    }

    public Class<?> getInterceptorClass() {
        return interceptorClass;
    }

    public void bind(Class<?> interceptorClass) {
        this.interceptorClass = interceptorClass;
        // Clearing the interceptor and its id together makes the binding read as uncommitted
        // again. getInterceptorId returns -1 until setInterceptor runs for the new class.
        this.interceptor = null;
        this.interceptorId = -1;
    }

    /** The index of the rule of its caller's table this binding was made for, -1 for none. */
    public int getRuleIndex() {
        return ruleIndex;
    }

    public AMethodInterceptor getInterceptor() {
        return interceptor;
    }

    /** The interceptor the engine made for this binding, and the id it is bound under. */
    public void setInterceptor(AMethodInterceptor interceptor, int interceptorId) {
        this.interceptor = interceptor;
        this.interceptorId = interceptorId;
    }

    /** The id the interceptor is bound under, -1 until the binding has been committed. */
    public int getInterceptorId() {
        return interceptorId;
    }

    public InterceptorBinding enable() {
        // Returns this so calls can be chained. enabled starts true, and no method in this class
        // sets it to false.
        enabled = true;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public InterceptorBinding build() {
        // Returns the same object with no checks or copying, for use at the end of a call chain.
        return this;
    }

    public void setExclusive() {
        exclusive = true;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void markAlwaysApply() {
        markedAlwaysApply = true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetName() {
        return name;
    }

    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    public void setDynamicProperty(String dynamicProperty) {
        this.dynamicProperty = dynamicProperty;
    }

    public void setThresholds(ThresholdSettings thresholds) {
        this.thresholds = thresholds;
    }

    public void setOptions(Object options) {
        this.options = options;
    }

    public Object getOptions() {
        return options;
    }

    public BciConfigurable getConfigurable() {
        return configurable;
    }

    /**
     * setDefinition, setTransactionDefinition, attach and setConfigHolder all write the same
     * configurable field. The last call wins, and getConfigurable returns its value.
     */
    public void setDefinition(BciConfigurable configurable) {
        this.configurable = configurable;
    }

    public void setTransactionDefinition(BciConfigurable configurable) {
        this.configurable = configurable;
    }

    public void attach(BciConfigurable configurable) {
        this.configurable = configurable;
    }

    public void setConfigHolder(BciConfigurable configurable) {
        this.configurable = configurable;
    }

    public String toString() {
        // Adds a "name: " prefix only when a name is set. For example, the name db with class a.B
        // gives "db: a.B". It reads interceptorClass.getName(), so the class must not be null.
        return (name == null ? "" : name + ": ") + interceptorClass.getName();
    }
}
