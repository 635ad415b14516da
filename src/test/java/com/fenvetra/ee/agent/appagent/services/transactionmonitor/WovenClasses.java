/*
 * Supplies what the interceptor tests need in place of a running agent: proxies that answer every
 * call with an empty value, and classes defined again after the bytecode engine has transformed
 * them. weaving returns a loader that handles every name starting with the outer class's name
 * itself: it reads the class file through the parent, passes it to the engine's transform and
 * defines the result. weave loads one class through a new such loader, so two calls give two
 * distinct classes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;

/** What the interceptor tests share: classes woven by the engine, and the parts of an agent that has not registered. */
public final class WovenClasses {

    private WovenClasses() {
    }

    /** A part of an agent that has not registered: it answers nothing, save the parts it is asked for, which answer likewise. */
    public static <T> T unregistered(Class<T> type) {
        // Methods from Object reach the same handler, so the proxy's hashCode gives 0, equals
        // gives false and toString gives null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> returned = method.getReturnType();
            if (returned.isInterface()) {
                return unregistered(returned);
            }
            return returned == boolean.class ? Boolean.FALSE : returned == int.class ? (Object) 0 : returned == long.class ? (Object) 0L : null;
        }));
    }

    /** The class defined again from its class file as the engine transforms it. */
    public static Class<?> weave(BciEngineService engine, Class<?> type) throws Exception {
        return weaving(engine, type).loadClass(type.getName());
    }

    /** A loader that defines the class and the classes nested in it again, from their class files as the engine transforms them. */
    public static ClassLoader weaving(final BciEngineService engine, final Class<?> outer) {
        return new ClassLoader(outer.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Other names keep parent-first loading. Matching names, nested classes such as
                // Outer$Inner among them, never go to the parent, so their woven classes differ
                // from the ones the test loaded itself.
                if (!name.startsWith(outer.getName())) {
                    return super.loadClass(name, resolve);
                }
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    String internalName = name.replace('.', '/');
                    byte[] classFile;
                    try (InputStream in = getParent().getResourceAsStream(internalName + ".class")) {
                        classFile = in.readAllBytes();
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                    // A null result means the engine left the class alone, and the bytes as read
                    // are defined unchanged.
                    byte[] woven = engine.transform(this, internalName, null, null, classFile);
                    byte[] used = woven != null ? woven : classFile;
                    loaded = defineClass(name, used, 0, used.length);
                }
                return loaded;
            }
        };
    }
}
