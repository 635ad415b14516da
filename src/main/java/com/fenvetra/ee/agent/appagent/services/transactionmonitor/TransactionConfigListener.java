/*
 * Applies transaction-monitor configuration changes to a shared TransactionMonitorConfig.
 * register() subscribes this listener with the agent's config manager for one path and two keys
 * from the strings table. servicePropertyChanged then handles two keys. One is a boolean that sets
 * native suppression. The other has a value that is split into tokens and paired in order, as
 * (tokens[i], tokens[i+1]), into name mappings; a leftover odd token is logged as a warning
 * instead of being stored.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for configuration property changes concerning the transaction monitor
 * and applies them to the transaction monitor configuration.
 */
class TransactionConfigListener implements ServicePropertyListener {

    /**
     * Built at class load by decode. Indexes 0 and 1 are the watched keys, 2 is the config path,
     * and 3 to 5 are fragments of the warning message.
     */
    private static final String[] strings = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
    };
    private final TransactionMonitorConfig settings;
    private static final Logger log = Logger.getLogger(
            decode(toChars(""))
    );

    TransactionConfigListener(TransactionMonitorConfig settings) {
        this.settings = settings;
    }

    /**
     * Must run before any change is delivered, since the subscription covers only this path and
     * these two keys.
     */
    void register() {
        JavaAgent.getInstance().getServiceManager().getConfigManager().registerConfigPropertyChangeListener(strings[2],
                new String[]{
                        strings[0],
                        strings[1]
                }, this);
    }

    public void servicePropertyChanged(String path, String key, String value) {
        boolean stateWe = AgentFlags.stateWe;
        // Changes under any other path are ignored.
        if (path.equals(strings[2])) {

            if (key.equals(strings[0])) {
                // The current setting is passed as the fallback, so a value that cannot be parsed
                // leaves suppression unchanged.
                boolean suppressNative = StringUtils.parseBoolean(value, settings.isSuppressNative()/*Default*/);
                settings.setSuppressNative(suppressNative);

                if (!stateWe)
                    return;
            }

            if (key.equals(strings[1])) {
                List<String[]> pairs = new ArrayList<String[]>();
                String[] tokens = value.split("");

                int i = 0;
                // Tokens are consumed two at a time. With five tokens the loop builds pairs (0,1)
                // and (2,3) and stops with i at 4.
                while (i < tokens.length - 1) {
                    String from = tokens[i];
                    String to = tokens[i + 1];
                    pairs.add(new String[]{from, to});
                    i += 2;

                    if (stateWe) {
                        break;
                    }
                }

                // i lands on the last index only when the token count is odd. For example, 5
                // tokens leave i at 4, so that unpaired token is named in the warning.
                if (i == tokens.length - 1) {
                    log.warn(strings[3] + tokens[i] + strings[4] + strings[1] + strings[5]);
                }

                // All pairs parsed from this value are handed over in one call as a single table.
                String[][] finalPairs = (String[][]) pairs.toArray(new String[pairs.size()][]);
                settings.setNameMappings(finalPairs);
            }
        }
    }

    /**
     * toChars and decode build the constants above. A lone character is first XORed with a fixed
     * key. Then each character is XORed with a key chosen by its index modulo 5, and the result is
     * interned.
     */
    private static char[] toChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ '\u0052');
        }
        return chars;
    }

    private static String decode(char chars[]) {
        for (int i = 0,chars_length=chars.length;chars_length>i;){
            chars[i] = (char) (chars[i] ^ (i%5==0?0x1b:(i%5==1?0x1b:(i%5==2?0x18:(i%5==3?0x72:0x52)))));
            i=++i;
        }
        return new String(chars).intern();
    }
}
