/*
 * Resolves a class name through the class loader repository of a given MBean server. It traces
 * which repository supplied the class, or logs at debug level when the server has no repository.
 * All log text and the logger name are built once in the static initializer from masked constants,
 * through prepare and then decode.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.loading.ClassLoaderRepository;

public class ClassLoaderInvoker extends PrivilegedInvoker {
    private static final Logger LOG;

    private static final String configKey;

    /**
     * These are message fragments indexed 0 to 2. Index 1 and index 0 surround the class name in
     * the trace line, and index 2 prefixes the server in the debug line.
     */
    private static final String[] lookupStrings;

    static {
        // The fragments are decoded into a local array and published to lookupStrings only after
        // all three are filled.
        String[] values = new String[3];
        configKey = decode(prepare(""));
        values[0] = decode(prepare(""));
        values[1] = decode(prepare(""));
        values[2] = decode(prepare(""));
        lookupStrings = values;
        LOG = Logger.getLogger(decode(prepare("")));
    }

    /**
     * Returns null when the server has no repository. A lookup failure inside the repository
     * propagates as ClassNotFoundException rather than becoming null.
     */
    private Class loadClass(MBeanServer server, String s) throws ClassNotFoundException {
        Class loaded = null;
        ClassLoaderRepository classLoaderRepository = MBeanServerFactory.getClassLoaderRepository(server);
        if (null != classLoaderRepository) {
            loaded = classLoaderRepository.loadClass(s);
            // Guarding on isTraceEnabled avoids building the concatenated message when tracing is
            // off.
            if (null != loaded && LOG.isTraceEnabled()) {
                LOG.trace(lookupStrings[1] + s + lookupStrings[0] + classLoaderRepository + "");
            }
        } else if (LOG.isDebugEnabled()) {
            LOG.debug(lookupStrings[2] + server + "");
        }
        return loaded;
    }

    @Override
    public Method getMethod() {
        return null;
    }

    /**
     * Copies the input into a fresh char array. A one-character input first gets an extra XOR with
     * 0x7d, and longer inputs pass through untouched, before decode applies its positional masks.
     */
    private static char[] prepare(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x7d;
        }
        return chars;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(char[] chars) {
        // The mask depends only on the position modulo 5, so positions 0, 5 and 10 share one mask.
        // Index 7 gives 7 % 5 = 2, which selects 35. The array is changed in place and the
        // interned result lets equal constants share one instance.
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 24;
                    break;
                case 1:
                    mask = 109;
                    break;
                case 2:
                    mask = 35;
                    break;
                case 3:
                    mask = 114;
                    break;
                default:
                    mask = 125;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
