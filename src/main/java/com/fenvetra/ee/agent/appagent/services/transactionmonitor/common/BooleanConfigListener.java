/*
 * Keeps a set of named on/off flags that start off and are switched by configuration changes.
 * registerFlag creates a flag and subscribes this listener for that name under one shared property
 * key. servicePropertyChanged later writes the parsed value into the map, and isEnabled reads it,
 * returning false for any name never registered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService4;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.javaspecific.ConcurrentKeyedMap;
import com.fenvetra.ee.util.javaspecific.DefaultToggleGate;
import com.fenvetra.ee.util.spi.ToggleFlag;
import com.fenvetra.ee.util.string.StringUtils;

public class BooleanConfigListener implements ServicePropertyListener
{
    private ConcurrentKeyedMap<String, ToggleFlag> flags = new ConcurrentKeyedMap<String, ToggleFlag>(3);

    private static final String configPropertyKey = decodeString("".toCharArray());

    public void registerFlag(String flagName) {
        // Registering a name again replaces its toggle with a fresh one set to false, so a flag
        // that was true reads false until the next change notification.
        flags.put(flagName, new DefaultToggleGate(false));
        TransactionMonitorService4.getInstance().getConfigManager()
                .registerConfigPropertyChangeListener(configPropertyKey, flagName, this);
    }

    public boolean isEnabled(String flagName) {
        ToggleFlag flag = flags.get(flagName);
        if (flag != null)
            return flag.get();
        else
            return false;
    }

    @Override
    public void servicePropertyChanged(String agentName, String propertyName, String newValue)
    {
        // Changes for names never registered are ignored, as are values that StringUtils.isEmpty
        // rejects; in both cases the flag keeps its last value.
        if (!flags.containsKey(propertyName))
            return;

        if (StringUtils.isEmpty(newValue))
            return;

        // Boolean.parseBoolean gives true only for "true" in any letter case, so values such as
        // "yes" or "1" switch the flag off.
        flags.get(propertyName).set(Boolean.parseBoolean(newValue));

    }

    /**
     * Each char is XORed in place with a key chosen by its index mod 5, so index 7 uses the case-2
     * key, and the resulting string is interned.
     */
    private static String decodeString(char[] cipher)
    {
        for (int i = 0, len = cipher.length; i < len; i++)
        {
            final char key;
            switch (i % 5)
            {
                case 0:
                    key = '_';
                    break;
                case 1:
                    key = 'Y';
                    break;
                case 2:
                    key = 'H';
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 'e';
                    break;
            }
            cipher[i] ^= key;
        }
        return new String(cipher).intern();
    }

}
