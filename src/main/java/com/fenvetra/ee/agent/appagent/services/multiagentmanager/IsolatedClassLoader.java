/*
 * Gives each clone a child-first loader. Shared names follow the usual parent-first delegation,
 * every other class is defined from the clone's own jars, and only a class those jars lack comes
 * from the parent. A class the host and a clone both load under one name is therefore two distinct
 * classes, except for the shared ones.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.regex.Pattern;

/**
 * Loads an agent clone's classes from its own jars before asking the parent, so that each clone has its own
 * copy of the agent; only the classes whose names match a pattern of {@link #sharedObject} come from the parent.
 */
public class IsolatedClassLoader extends URLClassLoader {

    // Name patterns (regular expressions) of the classes that a clone shares with the host agent: the types the host
    // hands a clone's lifecycle and casts it to
    public static String[] sharedObject = {Pattern.quote(AgentLifecycle.class.getName()),
            Pattern.quote(AgentConfig.class.getName())};

    public IsolatedClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Shared types go through normal parent-first loading, so the host and the clone see one
        // Class object and casts between them work.
        if (isShared(name)) {
            return super.loadClass(name, resolve);
        }
        // This is the same per-name lock the parent's loadClass uses, so two threads cannot define
        // the same class twice in this loader.
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    // Classes the clone's jars lack, the platform's own included, come from the
                    // parent this way.
                    c = findClassFallback(name);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private static boolean isShared(String name) {
        for (String pattern : sharedObject) {
            // matches needs the whole name to match and the patterns are quoted, so only exact
            // names count: AgentConfig's full name matches, while a nested class with a $ suffix
            // does not.
            if (name.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    // Asks the parent (or the system loader when there is none) for a class the clone's jars lack.
    protected Class<?> findClassFallback(String name) throws ClassNotFoundException {
        ClassLoader parent = getParent();
        return parent != null ? parent.loadClass(name) : findSystemClass(name);
    }
}
