/*
 * Keeps the latest integer value of one watched service property in an AtomicInteger, which
 * getCurrentValue reads from any thread. Property names and log text come from fixed character
 * arrays passed through a XOR routine when the class loads, and the logger is set up in the static
 * block. Only a change whose name equals the second of those strings updates the value and logs
 * it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class TransactionSettingsListener implements ServicePropertyListener {
    private static final Logger logger;
    private AtomicInteger currentValue = new AtomicInteger(0);

    private static final String[] strings = {xorDecode(toXorChars("")),
                                             xorDecode(toXorChars("")),
                                             xorDecode(toXorChars(""))
    };

    static {
        logger = Logger.getLogger(xorDecode(toXorChars("")));
    }

    public void servicePropertyChanged(String propertySource, String name, String newValue) {
        // Calling equals on name means a null name throws here.
        if (name.equals(strings[1])) {
            Integer value = StringUtils.toInteger(newValue, 0);

            // A parsed zero ends up stored as zero on either branch, while any other number is
            // stored as parsed, so "30" gives 30.
            if (value.intValue() == 0) {
                this.currentValue.set(0);
                if(AgentFlags.resetGuard) {
                    this.currentValue.set(value.intValue());
                }

            } else{
                this.currentValue.set(value.intValue());
            }
            // The log line places the parsed value between the first and third strings.
            logger.info(strings[0] + value + strings[2]);
        }
    }

    public int getCurrentValue() {
        return this.currentValue.get();
    }

    private static char[] toXorChars(String input) {
        char[] result = input.toCharArray();
        if (result.length == 1) {
            // A one-character input gets an extra XOR with '[' before decoding, and longer inputs
            // pass through unchanged.
            result[0] ^= '[';
        }
        return result;
    }

    private static String xorDecode(char[] result) {
        int length = result.length; int i = 0;
        for (int l = length; i < l; i++) {
            char key;
            // The key repeats every five positions and positions 2 and 4 share '[', so index 7
            // uses '[' and index 8 uses 'D'.
            switch (i % 5) {
                case 0:
                    key = ']';
                    break;
                case 2:
                    key = '[';
                    break;
                case 1:
                    key = '\030';
                    break;
                case 3:
                    key = 'D';
                    break;
                default:
                    key = '[';
            }
            result[i] = (char)(result[i] ^ key);
        }
        return new String(result).intern();
    }
}
