/*
 * Loads a class by name through the class loader repository that belongs to a given MBeanServer.
 * It logs at trace level when the class is found and at debug level when the server has no
 * repository. Its log text comes from a static table that decode fills once, when the class is
 * initialized.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.util.org.apache.log4j.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.loading.ClassLoaderRepository;

public class ClassLoaderUtil {

    public static final String decodedConstant;
    private static final String[] strings;

    static {
        String[] strArr = new String[3];
        decodedConstant = decode("");
        strArr[0] = decode("");
        strArr[1] = decode("");
        strArr[2] = decode("");
        strings = strArr;
    }

    /**
     * Returns null instead of throwing when the server has no repository; a name the repository
     * cannot resolve surfaces as the ClassNotFoundException thrown by loadClass.
     */
    public static Class loadClassForServer(MBeanServer mBeanServer, String str, Logger logger) throws ClassNotFoundException {
        Class cls = null;
        ClassLoaderRepository classLoaderRepository = MBeanServerFactory.getClassLoaderRepository(mBeanServer);
        if (null != classLoaderRepository) {
            cls = classLoaderRepository.loadClass(str);
            // The isTraceEnabled guard avoids building the concatenated message when tracing is
            // off.
            if (null != cls && logger.isTraceEnabled()) {
                logger.trace(strings[0] + str + strings[1] + classLoaderRepository + "");
            }
        } else if (logger.isDebugEnabled()) {
            logger.debug(strings[2] + mBeanServer + "");
        }
        return cls;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String str) {
        char[] cArr = str.toCharArray();
        int length = cArr.length;
        for (int i = 0; length > i; i++) {
            int key;
            // The key is chosen by position modulo 5, so the key sequence repeats every five
            // characters; for example, index 7 gives 7 % 5 = 2 and uses the third key.
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 79;
                    break;
            }
            cArr[i] = (char) (cArr[i] ^ key);
        }
        // Interning returns the pooled canonical instance, so equal decoded constants share one
        // String.
        return new String(cArr).intern();
    }
}
