/*
 * Lazily builds one AgentContextImpl and links it through objects made without their constructors.
 * AgentKernel3's configService holds it, DefaultAgentKernel's lifeCycleManager holds that, and
 * JavaAgent's kernel holds the kernel. The agent becomes the static JavaAgent.runningInstance, so
 * code that reaches the metric side through the running agent finds this store. The allocate and
 * set helpers are also used by other tests to fill private fields.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import java.lang.reflect.Field;

/**
 * The running kernel as the agent's start leaves it for its services: the running agent, its kernel and life cycle,
 * whose configuration service is the kernel's metric side. The start itself stops on blank names (the kernel's
 * configuration files and classes), so the objects it would make are given their fields here.
 */
public final class RunningKernel {

    private static AgentContextImpl metrics;

    private RunningKernel() {
    }

    /** @return the kernel's metric side, made on the first call */
    public static synchronized AgentContext start() throws Exception {
        // The static field and the synchronized method make every caller in the JVM share the
        // first store built.
        if (metrics != null) {
            return metrics;
        }
        AgentContextImpl created = new AgentContextImpl(null, null);
        AgentKernel3 lifeCycle = allocate(AgentKernel3.class);
        set(lifeCycle, AgentKernel3.class, "configService", created);
        DefaultAgentKernel kernel = allocate(DefaultAgentKernel.class);
        set(kernel, DefaultAgentKernel.class, "lifeCycleManager", lifeCycle);
        JavaAgent agent = allocate(JavaAgent.class);
        set(agent, JavaAgent.class, "kernel", kernel);
        set(null, JavaAgent.class, "runningInstance", agent);
        // The store is saved only after all the wiring is done. If a step throws, metrics stays
        // null and the next call builds again.
        metrics = created;
        return created;
    }

    @SuppressWarnings("unchecked")
    public static <T> T allocate(Class<T> type) throws Exception {
        // Unsafe.allocateInstance makes an object without running any constructor, so every field
        // keeps its default until set() fills it.
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        return (T) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
    }

    public static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // With a null target this writes a static field, as start() does for runningInstance.
        field.set(target, value);
    }
}
