/*
 * Holds the per-call data for one action: its name, its namespace and the object the interceptor
 * passed in. The class of the real action is found lazily through reflection, by reading one field
 * of that object and then a field of the result. `classResolved` makes sure a failed lookup is not
 * retried. `setActionInfo` and `reset` clear the cached class so the instance can be reused for
 * another call. `toString` reports the three stored values, and it may also bump the shared
 * `AgentFlags.stateQf` counter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractCallData;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class StrutsActionInfo extends AbstractCallData implements ActionDescriptor {
    private static Logger log;
    /**
     * Decoded once in the static block. Entries 1 and 2 are the field names read in
     * `resolveActionClass`. The other entries are log text and `toString` labels, so the order of
     * the array fixes these indices.
     */
    private static final String[] lookupStrings;
    private String actionName;
    private String namespace;
    private Object actionObject;
    private Class<?> actionClass;
    /**
     * Set to true once a lookup has been tried and no class was found. It blocks further
     * reflective reads until `reset` or `setActionInfo` clears it.
     */
    private boolean classResolved;

    @Override
    public void reset () {
        this.actionName = null;
        this.namespace = null;
        this.actionClass = null;
        this.actionObject = null;
        this.classResolved = false;
        super.reset();
    }

    /**
     * Returns this, so the interceptor can fill and return the entry point in one expression.
     * Clearing the cached class makes the next getter resolve against the new action object.
     */
    public StrutsActionInfo setActionInfo (String name, String namespace, Object actionObject) {
        this.actionName = name;
        this.namespace = namespace;
        this.actionObject = actionObject;
        this.actionClass = null;
        this.classResolved = false;
        return this;
    }

    public String getActionName () {
        return this.actionName;
    }

    public String getNamespace () {
        return this.namespace;
    }

    /**
     * Triggers the lazy lookup. It returns null if the lookup found no class.
     */
    public String getActionClassName () {
        this.resolveActionClass();
        return this.actionClass != null ? this.actionClass.getName() : null;
    }

    public String getActionSimpleName () {
        this.resolveActionClass();
        return this.actionClass != null ? this.actionClass.getSimpleName() : null;
    }

    /**
     * The lookup runs only while no class is cached and no failed attempt is recorded. It logs a
     * warning if either field read returns null. When `stateQf` is nonzero, the extra warnings are
     * logged even on success.
     */
    private Class<?> resolveActionClass () {
        int stateFlag = AgentFlags.stateQf;
        if (this.actionClass == null && !this.classResolved) {
            try {
                // Set before the reads, so any early exit (a null field or an exception) leaves
                // the attempt recorded as failed.
                this.classResolved = true;
                Object actionHolder = ReflectionUtil.getFieldValue(this.actionObject, lookupStrings[1]);
                if (actionHolder != null) {
                    Object actionInstance = ReflectionUtil.getFieldValue(actionHolder, lookupStrings[2]);
                    if (actionInstance != null) {
                        this.actionClass = actionInstance.getClass();
                        // Cleared on success, because the non-null `actionClass` now stops any
                        // further lookups.
                        this.classResolved = false;
                        if (stateFlag != 0) {
                            log.warn(lookupStrings[6]);
                        }
                    } else {
                        log.warn(lookupStrings[6]);
                    }
                    if (stateFlag != 0) {
                        log.warn(lookupStrings[3]);
                    }
                } else {
                    log.warn(lookupStrings[3]);
                }
            }
            catch (ReflectionException2 e) {
                // The message uses a placeholder text when `actionObject` is null. `classResolved`
                // stays true, so the lookup is not retried.
                log.error(lookupStrings[0] + (this.actionObject != null ? this.actionObject.toString() : lookupStrings[4]) + lookupStrings[5] + e.toString(), e);
            }
        }
        return this.actionClass;
    }

    @Override
    public String toString () {
        int stateFlag = AgentFlags.stateQf;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(lookupStrings[7]);
        stringBuilder.append(lookupStrings[9]).append(this.actionName).append('\'');
        stringBuilder.append(lookupStrings[8]).append(this.namespace).append('\'');
        stringBuilder.append(lookupStrings[10]).append(this.actionObject).append('\'');
        stringBuilder.append('}');
        String result = stringBuilder.toString();
        // The counter update has no effect on the returned text.
        if (AgentFlags.stateEnabled) {
            stateFlag++;
            AgentFlags.stateQf = stateFlag;
        }
        return result;
    }

    /**
     * A one-char input is XORed with 78 here before `decodeString` XORs it again with the key for
     * index 0 (80). Longer inputs pass through unchanged.
     */
    private static char[] stringToChars(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length == 1) {
            cArray[0] = (char)(cArray[0] ^ 78);
        }
        return cArray;
    }

    // XOR-decodes an obfuscated string constant with a 5-byte rolling key
    private static String decodeString(char[] input) {
        int n = input.length;
        char[] output = input;
        int i = 0;
        while (n > i) {
            char[] cArray = output;
            int n2 = i;
            char c = cArray[n2];
            int n3 = i % 5;
            // The key is chosen by index mod 5. For example, index 6 gives 6 % 5 = 1, which picks
            // 3.
            int n4 = n3 != 0 ? (n3 != 1 ? (n3 != 2 ? (n3 != 3 ? 78 : 110) : 44) : 3) : 80;
            cArray[n2] = (char)(c ^ n4);
            ++i;
        }
        // Interned, so equal decoded values share a single instance.
        return new String(output).intern();
    }

    static {
        lookupStrings = new String[]{StrutsActionInfo.decodeString(StrutsActionInfo.stringToChars("")), StrutsActionInfo.decodeString(StrutsActionInfo.stringToChars("")), StrutsActionInfo.decodeString(StrutsActionInfo.stringToChars("")), StrutsActionInfo.decodeString(StrutsActionInfo.stringToChars("")), StrutsActionInfo.decodeString(StrutsActionInfo.stringToChars("")), StrutsActionInfo.decodeString(StrutsActionInfo.stringToChars("")), StrutsActionInfo.decodeString(StrutsActionInfo.stringToChars("")), StrutsActionInfo.decodeString(StrutsActionInfo.stringToChars("")), StrutsActionInfo.decodeString(StrutsActionInfo.stringToChars("")), StrutsActionInfo.decodeString(StrutsActionInfo.stringToChars("")), StrutsActionInfo.decodeString(StrutsActionInfo.stringToChars(""))};
        log = Logger.getLogger(StrutsActionInfo.decodeString(StrutsActionInfo.stringToChars("")));
    }
}
