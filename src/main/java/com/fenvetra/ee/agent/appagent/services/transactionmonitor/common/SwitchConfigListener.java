/*
 * Keeps a process-wide on/off switch in step with a configuration property. registerListener
 * subscribes this object to the config manager for that one property. Each change callback parses
 * the new value, and only when it differs from the current flag does it log the value, store it
 * and, on a switch to off, run the disabled handler. Other code reads the flag through isEnabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SwitchConfigListener implements ServicePropertyListener {
    
    private static Logger logger;
    static {
        logger = Logger.getLogger(
            decode(toChars("")));
    }
    
    
    // logger prefix
    private static final String LOG_PREFIX;

    public static final String ENABLED_PROPERTY;
    public static final boolean ENABLED_DEFAULT = true;

    static {
        LOG_PREFIX = decode(toChars(""));
        ENABLED_PROPERTY = decode(toChars(""));
    }
    
    public void registerListener(IConfigManager configManager) {
        String[] namespaces = new String[] { ENABLED_PROPERTY };
        // Registration is named by this class's simple name and covers only the enabled property.
        configManager.registerConfigPropertyChangeListener( 
                            SwitchConfigListener.class.getSimpleName(), namespaces, this);     
    }
    
    public void servicePropertyChanged(String propertyName, String propertyKey,
                    String propertyValue) {
        
        if (propertyKey.equals(ENABLED_PROPERTY)) {
            // ENABLED_DEFAULT is passed as the fallback for the parsed value.
            boolean enabled = StringUtils.getBool(propertyValue, ENABLED_DEFAULT);
            if (SwitchConfigListener.enabled != enabled) {
                String message = LOG_PREFIX + enabled;
                logger.info(message);
                SwitchConfigListener.enabled = enabled;
                
                // The handler runs only on a change from on to off; turning back on just sets the
                // flag.
                if (!enabled)
                    AgentDisabledHandler.handleDisabled();
            }
        }
    }
    
    /**
     * Volatile so that threads calling isEnabled see writes made by the config callback; the
     * switch starts on.
     */
    private static volatile boolean enabled = true;
    
    public static boolean isEnabled() {
        return enabled;
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // A single-character string gets this extra XOR before decode applies its own key.
        if (chars.length == 1) {
            chars[0] ^= 0x5f;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 31;
                break;
            case 1:
                key = 59;
                break;
            case 2:
                key = 53;
                break;
            case 3:
                key = 73;
                break;
            default:
                key = 95;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
