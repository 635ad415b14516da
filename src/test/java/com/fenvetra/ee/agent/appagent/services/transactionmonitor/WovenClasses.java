package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;

import java.io.InputStream;
import java.lang.reflect.Proxy;

/** What the interceptor tests share: a class woven by the engine, and the parts of an agent that has not registered. */
public final class WovenClasses {

    private WovenClasses() {
    }

    /** A part of an agent that has not registered: it answers nothing, save the parts it is asked for, which answer likewise. */
    public static <T> T unregistered(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> returned = method.getReturnType();
            if (returned.isInterface()) {
                return unregistered(returned);
            }
            return returned == boolean.class ? Boolean.FALSE : returned == int.class ? (Object) 0 : returned == long.class ? (Object) 0L : null;
        }));
    }

    /** The class defined again from its class file as the engine transforms it. */
    public static Class<?> weave(final BciEngineService engine, final Class<?> type) throws Exception {
        final String internalName = type.getName().replace('.', '/');
        final byte[] classFile;
        try (InputStream in = type.getClassLoader().getResourceAsStream(internalName + ".class")) {
            classFile = in.readAllBytes();
        }
        return new ClassLoader(type.getClassLoader()) {
            Class<?> defineWoven() {
                byte[] woven = engine.transform(this, internalName, null, null, classFile);
                return defineClass(type.getName(), woven, 0, woven.length);
            }
        }.defineWoven();
    }
}
