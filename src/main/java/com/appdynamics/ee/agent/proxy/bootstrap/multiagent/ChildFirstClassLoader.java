/*
 * Loads agent classes from the agent's own jars before asking the parent, except for names
 * matching the parent-first regex patterns. loadClass first checks childFirstPatterns, which is
 * empty. It then checks parentFirstPatterns: a match goes to the standard parent-delegating
 * super.loadClass. Any other name returns a class this loader already defined, or tries findClass
 * and then findClassFallback. ProxyAgentLoader also passes parentFirstPatterns into the loaded
 * agent when classes are shared with the host agent.
 */
package com.appdynamics.ee.agent.proxy.bootstrap.multiagent;

import com.fenvetra.ee.agent.appagent.services.multiagentmanager.IsolatedClassLoader;
import com.fenvetra.ee.agent.util.AgentFlags;

import java.net.URL;

public class ChildFirstClassLoader extends IsolatedClassLoader {
    /**
     * Regular expressions tested with String.matches, so a pattern must match the whole binary
     * class name, not just a prefix.
     */
    static final String[] parentFirstPatterns;
    /**
     * Empty, so the child-first loop makes no comparisons and isChild stays false.
     */
    static final String[] childFirstPatterns;

    // XOR-decodes the parent-first class name patterns.
    static {
        // State -1 fills index 0, states 0 to 2 fill indices 1 to 3, and state 3 fills index 4 and
        // publishes both arrays.
        String[] strArr = new String[5];
        String[] strArr2 = strArr;
        int index = 0;
        String sK = "";
        int state = -1;
        while (true) {
            char[] chars = sK.toCharArray();
            int length = chars.length;
            for (int i2 = 0; length > i2; i2++) {
                char c = chars[i2];
                int key;
                switch (i2 % 5) {
                    case 0:
                        key = 28;
                        break;
                    case 1:
                        key = 62;
                        break;
                    case 2:
                        key = 95;
                        break;
                    case 3:
                        key = 3;
                        break;
                    default:
                        key = 77;
                        break;
                }
                chars[i2] = (char) (c ^ key);
            }
            String str = new String(chars).intern();
            switch (state) {
                case 0:
                    strArr2[index] = str;
                    strArr2 = strArr;
                    index = 2;
                    sK = "";
                    state = 1;
                    continue;
                case 1:
                    strArr2[index] = str;
                    strArr2 = strArr;
                    index = 3;
                    sK = "";
                    state = 2;
                    continue;
                case 2:
                    strArr2[index] = str;
                    strArr2 = strArr;
                    index = 4;
                    sK = "";
                    state = 3;
                    continue;
                case 3:
                    strArr2[index] = str;
                    parentFirstPatterns = strArr;
                    childFirstPatterns = new String[0];
                    break;
                default:
                    strArr2[index] = str;
                    strArr2 = strArr;
                    index = 1;
                    sK = "";
                    state = 0;
                    continue;
            }
            break;
        }
    }

    public ChildFirstClassLoader(URL[] jars, ClassLoader parent) {
        super(jars, parent);
    }

    @Override // java.lang.ClassLoader
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        boolean zStateH = AgentFlags.stateH;
        boolean isChild = false;
        boolean isParent = false;
        String[] strArr = childFirstPatterns;
        int length = strArr.length;
        int i = 0;
        // With stateH false, the scan stops at the first match; with stateH true, only the first
        // pattern is tested.
        while (i < length) {
            if (name.matches(strArr[i])) {
                isChild = true;
                if (!zStateH) {
                    break;
                }
            }
            i++;
            if (zStateH) {
                break;
            }
        }
        if (!isChild) {
            String[] strArr2 = parentFirstPatterns;
            int length2 = strArr2.length;
            int i2 = 0;
            // The same scan over parentFirstPatterns: with stateH false, it runs until a match or
            // the end; with stateH true, it tests one pattern.
            do {
                if (i2 >= length2) {
                    break;
                }
                if (name.matches(strArr2[i2])) {
                    isParent = true;
                    if (!zStateH) {
                        break;
                    }
                }
                i2++;
            } while (!zStateH);
        }
        // With stateH false, the parent-delegating result is returned directly, and a
        // ClassNotFoundException from it propagates unchanged.
        if (isParent) {
            Class<?> c = super.loadClass(name, resolve);
            if (!zStateH) {
                return c;
            }
        }
        Class<?> c2 = findLoadedClass(name);
        if (c2 == null) {
            // If the jar lookup fails, findClassFallback gets a chance. If that also fails, the
            // first exception is rethrown, so callers see the primary lookup's error.
            try {
                c2 = findClass(name);
            } catch (ClassNotFoundException e) {
                try {
                    c2 = findClassFallback(name);
                } catch (ClassNotFoundException e2) {
                    throw e;
                }
            }
            // Resolution only applies to a class found in this call; a class already defined is
            // returned as it was.
            if (resolve) {
                resolveClass(c2);
            }
        }
        return c2;
    }
}
