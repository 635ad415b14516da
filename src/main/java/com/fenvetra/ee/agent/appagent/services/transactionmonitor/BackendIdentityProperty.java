/*
 * Names a backend by a single property that is read reflectively. The constructor finds the
 * property path among the option's naming actions and rejects the option when none is present.
 * resolve then looks that path up through ReflectionHelper, and the other accessors delegate to
 * the wrapped BackendIdentityOption.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

public class BackendIdentityProperty implements IdentityProperty {
    BackendIdentityOption option;
    private String propertyValue;
    public static final String EMPTY = "";
    private static final String[] strings = {
            xorDecode(""),
            xorDecode("")
    };

    /**
     * Takes the value of the first naming action whose name equals strings[1]. If there is no
     * match, or the match has a null value, the constructor throws IllegalArgumentException, so
     * every built instance holds a non-null propertyValue.
     */
    public BackendIdentityProperty(BackendIdentityOption option) {
        this.option = option;
        for (NameValuePair navpair : this.option.getNamingActions()) {
            if (navpair.getName().equals(strings[1])) {
                propertyValue = navpair.getValue();
                break;
            }
        }
        if (propertyValue == null) {
            throw new IllegalArgumentException(strings[0]);
        }
    }

    @Override
    public String getType() {
        return EMPTY;
    }

    @Override
    public String getName() {
        return option.getName();
    }

    @Override
    public String resolve(String s) {
        return resolveValue(s);
    }

    /**
     * The Object cast selects String.valueOf(Object), so a null lookup result becomes the text
     * "null". A ReflectionException instead yields a real null, which lets callers tell a failed
     * lookup from a null property; only non-silent failures are logged.
     */
    private String resolveValue(String s) {
        String result = null;
        try {
            result = String.valueOf((Object) ReflectionHelper.getPropertyValue(s, propertyValue));
        } catch (ReflectionException cnfe) {
            if (!cnfe.isSilent())
                TransactionMonitorLogging.getLogger().error(cnfe.getMessage(), cnfe);
        }
        return result;
    }

    @Override
    public NameValuePair[] getNamingActions() {
        return option.getNamingActions();
    }

    @Override
    public NameValuePair[] getNamingOptions() {
        return option.getNamingOptions();
    }

    @Override
    public boolean isEnabled() {
        return option.isEnabled();
    }

    // strings are stored XOR-encoded
    private static String xorDecode(String s) {
        // Every character is XORed with a key picked by its position mod 5 from a five-value
        // cycle, and the result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
