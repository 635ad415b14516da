/*
 * Turns a configuration source into a method-invocation gatherer. The source's XML element is
 * parsed by DataGathererConfigParser, and the resulting config is wrapped in a new
 * MethodInvocationGatherer. A missing source or a missing element returns null instead, with a log
 * message whose level depends on which part was missing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.bciengine.GathererFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciConfigurable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.matchrule.DataGathererConfigParser;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InvocationGathererFactory implements GathererFactory {

    private static final Logger logger;
    /**
     * Index 1 is the warning for a null source, and index 0 is the debug message for a source
     * without an element.
     */
    private static final String[] strings = new String[]{
            toXorString(toCharsXor("")),
            toXorString(toCharsXor(""))
    };

    static {
        logger = Logger.getLogger(toXorString(toCharsXor("")));
    }

    /**
     * A null return means no gatherer could be made, so callers must check for it.
     */
    public BciConfigurable create(ConfigSource configSource) {
        if (configSource == null) {
            logger.warn(strings[1]);
            return null;
        }

        Element dataElement = configSource.getElement();
        // A missing element is logged only at debug level, whereas a missing source is a warning.
        if (dataElement == null) {
            logger.debug(strings[0]);
            return null;
        }

        // Any exception that parse throws is not caught here and propagates to the caller.
        MethodInvocationDataGathererConfig config = DataGathererConfigParser.parse(dataElement);
        return new MethodInvocationGatherer(config);
    }

    // Decodes an obfuscated string constant
    private static char[] toCharsXor(String stringToXor) {
        // Only a one-character input is XORed with 73 here before toXorString runs.
        char[] valueChars = stringToXor.toCharArray();
        if(valueChars.length == 1)
            valueChars[0] ^= 73;
        return valueChars;

    }

    /**
     * Keys rotate by index mod 5 through 79, 127, 73, 16 and 73, so positions 2 and 4 share a key.
     * The result is interned.
     */
    private static String toXorString(char[] stringToXor) {
        char c;
        for (int i = 0, len = stringToXor.length; i < len; i++) {
            c = stringToXor[i];
            switch (i % 5) {
                case 0:
                    c ^= 79;
                    break;
                case 1:
                    c ^= 127;
                    break;
                case 2:
                    c ^= 73;
                    break;
                case 3:
                    c ^= 16;
                    break;
                default:
                    c ^= 73;
            }
            stringToXor[i] = c;
        }
        String clazzName = new String(stringToXor);
        return clazzName.intern();
    }


}
