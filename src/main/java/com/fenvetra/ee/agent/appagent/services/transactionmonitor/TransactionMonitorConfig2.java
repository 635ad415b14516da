package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * This class listens for changes of the property that enables or disables the service.
 */
public class TransactionMonitorConfig2 implements ServicePropertyListener {
    /**
     * The strings.
     */
    private static final String[] strings = new String[] {
            decodeToString(stringToChars("")),
            decodeToString(stringToChars("")),
    };

    /**
     * The logger.
     */
    private static Logger logger = Logger.getLogger(decodeToString(stringToChars("")));
    /**
     * The Constant propertyName.
     */
    public static final String propertyName = decodeToString(stringToChars(""));

    /**
     * The enabled by default.
     */
    public static final boolean enabledByDefault = true;

    /**
     * The enabled.
     */
    private static volatile boolean enabled;

    static {
        enabled = enabledByDefault;
    }

    /**
     * Registers this listener for changes of the enabled property.
     *
     * @param cfgMgr the configuration manager to register with
     */
    public void registerListener(IConfigManager cfgMgr) {
        cfgMgr.registerConfigPropertyChangeListener(strings[0], new String[] { propertyName }, this);
    }

    /**
     * Called when a registered property changes.
     *
     * @param serviceName    The service the property belongs to
     * @param propertyName   The name associated by value
     * @param propertyValue  the value to set on the property named
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        if (propertyName.equals(TransactionMonitorConfig2.propertyName)) {
            boolean newValue = StringUtils.parseBoolean(propertyValue, enabledByDefault);
            if (enabled != newValue) {
                logger.info(strings[1] + newValue);

                enabled = newValue;
            }
        }
    }

    /**
     * Checks if is enabled.
     *
     * @return true, if is enabled
     */
    public static boolean isEnabled() {
        return enabled;
    }
    private static char[] stringToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            //if the string is only single character, then xor it with it's special value
            chars[0] ^= 42;
        }
        return chars;
    }

    private static String decodeToString(char[] encrypted) {
        for(int i = 0, l = encrypted.length; i < l; i++) {
            int masked;
            switch(i % 5) {
                case 0: masked = 'W'; break;
                case 1: masked = 'e'; break;
                case 2: masked = '\''; break;
                case 3: masked = '0'; break;
                default: masked = 42;
            }
            encrypted[i] ^= masked;
        }
        return new String(encrypted).intern();
    }
}
