/*
 * Holds two on/off settings in a single shared instance and keeps them in step with configuration
 * changes. register subscribes the instance to changes of its two property keys.
 * servicePropertyChanged parses each new value into a boolean and stores it, and other code reads
 * the current values through the two getters. The flags are volatile, so a change made on the
 * notifying thread is seen by reader threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ConfigPropertyWatcher
    implements ServicePropertyListener
{
    private static final String firstKey = decode(prepare(""));
    private static final boolean firstDefault = true;
    private static final String secondKey = decode(prepare(""));
    private static final boolean secondDefault = false;
    private static final String[] strings = { decode(prepare("")), decode(prepare("")), decode(prepare("")) };
    private static final ConfigPropertyWatcher instance = new ConfigPropertyWatcher();
    private static final Logger log = Logger.getLogger(decode(prepare("")));
    /**
     * Starts true, the same value passed to parseBoolean for the first key.
     */
    private volatile boolean firstEnabled = true;
    private volatile boolean secondEnabled = false;

    public static ConfigPropertyWatcher getInstance()
    {
        return instance;
    }

    private ConfigPropertyWatcher()
    {
    }

    public void register(IConfigManager configManager)
    {
        // Only these two keys are subscribed, under the service name strings[0].
        String[] propertyKeys = { firstKey, secondKey };
        configManager.registerConfigPropertyChangeListener(strings[0], propertyKeys, this);
    }

    public void servicePropertyChanged(String serviceName, String key, String value)
    {
        boolean enabled;
        if (key.equals(firstKey))
        {
            // Passes true as the second argument, the same as the initial value. A value equal to
            // the stored flag, such as "true" while enabled, is neither logged nor stored.
            enabled = StringUtils.parseBoolean(value, true);
            if (this.firstEnabled != enabled)
            {
                // Logs only on an actual change, so repeated identical updates do not fill the
                // log.
                log.info(strings[1] + enabled);
                this.firstEnabled = enabled;
            }
            // When this flag is unset, returns here without comparing the key to secondKey.
            if (!AgentFlags.stateBf)
                return;
        }
        if (key.equals(secondKey))
        {
            // Passes false as the second argument, the same as the initial value of secondEnabled.
            enabled = StringUtils.parseBoolean(value, false);
            if (this.secondEnabled != enabled)
            {
                log.info(strings[2] + enabled);
                this.secondEnabled = enabled;
            }
        }
    }

    public boolean isFirstEnabled()
    {
        return this.firstEnabled;
    }

    public boolean isSecondEnabled()
    {
        return this.secondEnabled;
    }

    private static char[] prepare(String paramString)
    {
        char[] arrayOfChar = paramString.toCharArray();
        if (arrayOfChar.length == 1)
            arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x77);
        return arrayOfChar;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(char[] paramArrayOfChar)
    {
        int i = paramArrayOfChar.length;
        char[] arrayOfChar = paramArrayOfChar;
        for (int j = 0; j < i; j++)
            arrayOfChar[j] = (char)(arrayOfChar[j] ^ (j % 5 == 0 ? '+' : j % 5 == 1 ? '}' : j % 5 == 2 ? '\017' : j % 5 == 3 ? 'r' :  'w'));
        return new String(arrayOfChar).intern();
    }
}
