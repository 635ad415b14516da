/*
 * run is driven by the scheduler given to PeriodicTask; each pass filters the custom cache configs
 * by enabledNames, reads the named static field in each matching class and passes new objects to
 * the listener. reported remembers objects until clear, so each is announced once however many
 * passes see it.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectConfigRegistry;
import com.fenvetra.ee.controller.api.dto.ClassFieldDefinition;
import com.fenvetra.ee.controller.api.dto.POJOObjectConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Keeps the listener told of the objects held in the static fields that the enabled monitoring rules name: every
 * period it reads those fields in each loaded class of the named class and reports each object it has not reported
 * before, with the class name and field name that identify its rule.
 */
public class ConfigSyncer extends PeriodicTask {

    private static final Logger LOG = Logger.getLogger(ConfigSyncer.class.getName());

    private final InstrumentationContext context;
    private final ObjectTrackingListener listener;
    /**
     * Identity, not equals, decides what was reported, so two equal but distinct objects are both
     * announced.
     */
    private final Map<Object, Boolean> reported = new IdentityHashMap<Object, Boolean>();
    private volatile String enabledNames;

    public ConfigSyncer(InstrumentationContext context, Scheduler scheduler, ObjectTrackingListener listener) {
        super(scheduler);
        this.context = context;
        this.listener = listener;
    }

    /** The enabled static fields, each as className#fieldName; fields not named are not read (null: all are read). */
    public void setEnabledNames(String enabledNames) {
        this.enabledNames = enabledNames;
    }

    protected void clear() {
        reported.clear();
    }

    public synchronized void run() {
        for (CustomCacheConfiguration config : ObjectConfigRegistry.getCustomCacheConfigs()) {
            POJOObjectConfiguration object = config.getCacheObject();
            if (object == null || !object.isStaticField() || object.getClassField() == null) {
                continue;
            }
            ClassFieldDefinition field = object.getClassField();
            // Read once so the test below uses one value even if setEnabledNames runs meanwhile.
            String names = enabledNames;
            // The test is a substring search over the whole string, so any list format works as
            // long as className#fieldName appears in it.
            if (names != null && !names.contains(field.getClassName() + '#' + field.getStaticFieldName())) {
                continue;
            }
            // A name may match several loaded classes, each read on its own; one object reached
            // through two of them is still announced once.
            for (Class c : context.getMatchingClasses(field.getClassName())) {
                Object value = readStatic(c, field.getStaticFieldName());
                if (value != null && reported.put(value, Boolean.TRUE) == null) {
                    listener.onObjectDiscovered(value, field.getClassName(), field.getStaticFieldName());
                }
            }
        }
    }

    private static Object readStatic(Class c, String name) {
        try {
            // getDeclaredField sees only fields declared by the class itself, not inherited ones.
            Field f = c.getDeclaredField(name);
            if (!Modifier.isStatic(f.getModifiers())) {
                return null;
            }
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            LOG.debug(c.getName() + "." + name + ": " + e, e);
            return null;
        }
    }
}
