/*
 * Mutable holder for the naming data of one transaction entry: entry name, name hint with its
 * matched names, naming scheme, service, host, suffix and an enabled flag. String getters return
 * "" for unset values, while toString prints the raw fields. Setting the entry name writes a debug
 * line.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * Wrapper around transaction naming information.
 */
public class TransactionNamingInfo {

    /**
     * Entries 0 to 7 are the labels used by toString and entries 8 to 10 are used by the
     * setEntryName debug message.
     */
    private static final String[] strings;
    private static final Logger log;

    static {
        // Eleven messages and the logger name are built once at class load.
        String s[] = new String[11];

        s[0] = (decodeString(decodeChars("")));

        s[1] = (decodeString(decodeChars("")));

        s[2] = (decodeString(decodeChars("")));

        s[3] = (decodeString(decodeChars("")));

        s[4] = (decodeString(decodeChars("")));

        s[5] = (decodeString(decodeChars("")));

        s[6] = (decodeString(decodeChars("")));

        s[7] = (decodeString(decodeChars("")));

        s[8] = (decodeString(decodeChars("")));

        s[9] = (decodeString(decodeChars("")));

        s[10] = (decodeString(decodeChars("")));

        strings = s;

        log = Logger.getLogger(decodeString(decodeChars("")));
    }

    private String hostName;
    /**
     * Starts false; enable() is the only way to set it, and nothing clears it.
     */
    private boolean enabled;
    private String entryName;
    private String nameHint;
    /**
     * Set only through setMatches, kept by reference and returned as is, so it may be null.
     */
    private List<String> matchedNames;
    private String namingScheme;
    private String serviceName;
    private String suffix;


    public String getEntryName() {
        return entryName;
    }

    /**
     * The debug line is built after assignment, so toString already shows the new name; a null
     * name is shown with strings[8].
     */
    public void setEntryName(String entryName) {
        this.entryName = entryName;

        if (log.isDebugEnabled()) {
            log.debug(strings[10] + this.toString() + strings[9] + ((entryName != null) ? entryName : strings[8]));
        }
    }

    /**
     * Turns null into the empty string for the string getters; getEntryName and getMatchedNames
     * return raw values.
     */
    private String defaultIfNull(String value) {
        return value != null ? value : "";
    }

    public String getNameHint() {
        return defaultIfNull(nameHint);
    }

    /**
     * The matched names and the hint are always replaced together; neither has its own setter.
     */
    public void setMatches(List<String> matchedNames, String nameHint) {
        this.matchedNames = matchedNames;
        this.nameHint = nameHint;
    }


    public String getNamingScheme() {
        return defaultIfNull(namingScheme);
    }

    public void setNamingScheme(String namingScheme) {
        this.namingScheme = namingScheme;
    }

    public String getServiceName() {
        return defaultIfNull(serviceName);
    }

    public void setServiceName(String jbossServiceName) {
        serviceName = jbossServiceName;
    }

    public String getHostName() {
        return defaultIfNull(hostName);
    }

    public void setHostName(String jbossHostName) {
        this.hostName = jbossHostName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enable() {
        this.enabled = true;
    }


    public List<String> getMatchedNames() {
        return matchedNames;
    }

    /**
     * Uses the raw fields, so unset values print as null, unlike the getters; enabled and
     * matchedNames are printed without quotes.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(strings[7]).append(entryName).append('\'');
        sb.append(strings[5]).append(nameHint).append('\'');
        sb.append(strings[3]).append(namingScheme).append('\'');
        sb.append(strings[1]).append(hostName).append('\'');
        sb.append(strings[2]).append(serviceName).append('\'');
        sb.append(strings[4]).append(enabled);
        sb.append(strings[6]).append(matchedNames);
        sb.append(strings[0]).append(suffix).append('\'');
        sb.append('}');
        return sb.toString();
    }


    public String getSuffix() {
        return defaultIfNull(suffix);
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Only a single-character input is changed, by XOR with 0x44; longer input is returned
     * unchanged.
     */
    private static char[] decodeChars(String input) {
        char[] result = input.toCharArray();
        if (result.length == 1) {
            result[0] ^= 0x44;
        }
        return result;
    }

    /**
     * XORs each character in place with one of five keys chosen by index mod 5, then returns the
     * interned string.
     */
    private static String decodeString(char[] array) {
        for (int i = 0, l = array.length; i < l; i++) {
            switch (i % 5) {
                case 0:
                    array[i] ^= 126;
                    break;
                case 1:
                    array[i] ^= 30;
                    break;
                case 2:
                    array[i] ^= 54;
                    break;
                case 3:
                    array[i] ^= 93;
                    break;
                default:
                    array[i] ^= 0x44;
                    break;
            }
        }
        return new String(array).intern();
    }
}
