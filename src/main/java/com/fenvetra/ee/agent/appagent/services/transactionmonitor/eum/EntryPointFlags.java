/*
 * Keeps two volatile on/off switches and answers queries about them. updateFlags recomputes both
 * switches from a set of enabled flag names, so any name missing from the set turns its switch
 * off, and it logs each switch whose value changed. isFlagEnabled maps a flag name to its switch,
 * and isServletEntryPoint reports the servlet switch only for SERVLET entry points. Flag names and
 * log messages are built once at class load by the two private string helpers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Set;

public class EntryPointFlags {

    private final static Logger logger = Logger.getLogger(xorToString(toXorChars("")));
    public final static String servletFlagName = xorToString(toXorChars(""));
    
    
    public final static String secondaryFlagName = xorToString(toXorChars(""));
    public final static String[] allFlagNames = new String[]{servletFlagName, secondaryFlagName};

    private static final String[] strings = new String[]{xorToString(toXorChars("")), xorToString(toXorChars(""))};
    /**
     * Volatile so readers see updateFlags' latest writes without locking; the two switches are
     * written one after the other, so a reader may see one new value and one old value.
     */
    private volatile boolean servletEnabled;
    private volatile boolean auxiliaryEnabled;
    private volatile boolean secondaryEnabled;

    /**
     * A null set throws NullPointerException. For example, a set holding only servletFlagName
     * turns servlet on and secondary off, and a line is logged only for a switch whose value
     * actually changed.
     */
    public void updateFlags(Set<String> flagNames) {

        boolean oldValue = servletEnabled;
        servletEnabled = flagNames.contains(servletFlagName);
        if (oldValue != servletEnabled) {
            logger.info(strings[0] + servletEnabled);
        }

        oldValue = secondaryEnabled;
        secondaryEnabled = flagNames.contains(secondaryFlagName);
        if (oldValue != secondaryEnabled) {
            logger.info(strings[1] + secondaryEnabled);
        }
    }

    /**
     * Uses an exact, case-sensitive equals match; any other name gives false, and a null flagName
     * throws NullPointerException.
     */
    public boolean isFlagEnabled(String flagName) {

        if (flagName.equals(servletFlagName)) {
            return servletEnabled;
        }

        if (flagName.equals(secondaryFlagName)) {
            return secondaryEnabled;
        }

        
        return false;
    }

    public boolean isServletEntryPoint(TransactionEntryPointType entryPointType) {

        // Every other entry point type, including null, gives false whatever the servlet switch
        // holds.
        if(entryPointType == TransactionEntryPointType.SERVLET){
            return servletEnabled;
        }

        return false;
    }
    
    

    // Single-character strings get an extra xor before the rolling key is applied
    private static char[] toXorChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 52);
        }
        return charArray;
    }

    // Applies a rolling five-value xor key
    private static String xorToString(char[] charArray) {
        // Each character is xored in place with a key chosen by its index modulo 5, so index 5
        // reuses the key of index 0. Xoring twice with the same key restores the character, and
        // intern makes equal results share one instance.
        for (int i = 0, len = charArray.length; i < len; i++) {
            char c = charArray[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 52;
                    break;
            }
            charArray[i] = (char) (c ^ key);
        }
        return new String(charArray).intern();
    }

}
