/*
 * Tracks two configuration properties for a service and keeps their latest values in a map under
 * two fixed lookup keys. The constructor registers this object with the config manager under a
 * third lookup key for the two listened property names. Each change callback starts from the
 * current map, overwrites the value for the changed key, and swaps in a newly built map.
 * getProperties returns that map, which stays null until a change supplies at least one value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.util.HashMap;
import java.util.Map;

public class ServicePropertyListener implements com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener
{
    private static final String listenedNameA;
    private static final String listenedNameB;
    /**
     * Replaced as a whole on each useful change and never modified in place. It is null before the
     * first change that supplies a value.
     */
    private Map<String,String> properties;
    
    public ServicePropertyListener(ConfigData agentConfig, IConfigManager configManager)
    {
        // Registers under lookupStrings[2] for both listened names. Class initialization fills
        // those static strings before any instance can be constructed.
        configManager.registerConfigPropertyChangeListener(lookupStrings[2], new String[] {listenedNameA, listenedNameB}, this);
    }

    public void servicePropertyChanged(String serviceName, String key, String newVal)
    {
        String firstValue = null;
        String secondValue = null;
        
        // Carries the earlier values forward, so a change to one name does not drop the value
        // stored for the other.
        if(properties != null)
        {
            firstValue = properties.get(lookupStrings[0]);
            secondValue = properties.get(lookupStrings[1]);
        }
        
        // When the key matches name A and AgentFlags.controlFlowFlag is false, the labeled break
        // skips the name B test. With the flag true both tests run, which changes the result only
        // if the two names are equal.
        checkKeys:
        {
            if(key.equals(listenedNameA))
            {
                firstValue = newVal;
                if(!AgentFlags.controlFlowFlag)
                {
                    break checkKeys;
                }
            }

            if(key.equals(listenedNameB))
            {
                secondValue = newVal;
            }
        }

        // Example: with {k0: x} stored, a change to name B with value y gives the new map {k0: x,
        // k1: y}. A null newVal for name A with nothing stored leaves updated empty.
        Map<String, String> updated = new HashMap<String, String>();

        if(firstValue != null)
        {
            updated.put(lookupStrings[0], firstValue);
        }
        
        if(secondValue != null)
        {
            updated.put(lookupStrings[1], secondValue);
        }
        
        //the previous properties are kept when neither value is set
        if(updated.size() > 0)
        {
            properties = updated;
        }
    }
    
    /**
     * Returns the field's current reference; a later change replaces it rather than altering the
     * map a caller already holds.
     */
    public Map<String, String> getProperties() {
        return properties;
    }
    
    private static final String[] lookupStrings;

    static {
        // All five strings use the same index-mod-5 XOR loop and are interned. lookupStrings is
        // assigned last, but the whole block finishes before any constructor runs.
        char[] firstNameChars = "".toCharArray();
        for (int i = 0, len = firstNameChars.length ; i < len; i++)
            firstNameChars[i] ^= (i%5 == 0 ? 18 : i%5 == 1 ? 114 : i%5 == 2 ? 98 : i%5 == 3 ? 18 : 114);
        listenedNameA=new String(firstNameChars).intern();
        char[] secondNameChars = "".toCharArray();
        for (int i = 0, len = secondNameChars.length ; i < len; i++)
            secondNameChars[i] ^= (i%5 == 0 ? 18 : i%5 == 1 ? 114 : i%5 == 2 ? 98 : i%5 == 3 ? 18 : 114);
        listenedNameB=new String(secondNameChars).intern();
        lookupStrings = new String[3];
        char[] firstKeyChars = "".toCharArray();
        for (int i = 0, len = firstKeyChars.length ; i < len; i++)
            firstKeyChars[i] ^= (i%5 == 0 ? 18 : i%5 == 1 ? 114 : i%5 == 2 ? 98 : i%5 == 3 ? 18 : 114);
        lookupStrings[0]=new String(firstKeyChars).intern();
        char[] secondKeyChars = "".toCharArray();
        for (int i = 0, len = secondKeyChars.length ; i < len; i++)
            secondKeyChars[i] ^= (i%5 == 0 ? 18 : i%5 == 1 ? 114 : i%5 == 2 ? 98 : i%5 == 3 ? 18 : 114);
        lookupStrings[1]=new String(secondKeyChars).intern();
        char[] registrationKeyChars = "".toCharArray();
        for (int i = 0, len = registrationKeyChars.length ; i < len; i++)
            registrationKeyChars[i] ^= (i%5 == 0 ? 18 : i%5 == 1 ? 114 : i%5 == 2 ? 98 : i%5 == 3 ? 18 : 114);
        lookupStrings[2]=new String(registrationKeyChars).intern();
    }
}
