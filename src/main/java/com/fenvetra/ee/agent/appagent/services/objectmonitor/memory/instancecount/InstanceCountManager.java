/*
 * Turns instance counting on and off for named classes by adding or removing bytecode interceptor
 * bindings and then asking the instrumentation context to retransform those classes. A per-class
 * cache keeps the matcher and binding built for each class name, so starting a class again reuses
 * the same objects. The constructor must run first: it sets the shared instrumentation context and
 * registers the interceptor that the bindings refer to. Failures during instrumentation are logged
 * as warnings, not thrown.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectConfigRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CorrelationInterceptor;
import com.fenvetra.ee.agent.util.RuntimeFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class InstanceCountManager {
    private static final Logger log = Logger.getLogger(decode(toChars("")));
    /**
     * Static, so every new manager replaces the context used by all managers' start and stop
     * calls.
     */
    private static InstrumentationContext bciEngine;
    private ConcurrentMap<String, InstanceCountEntry> entries;
    private static final String[] messages;

    static {
        messages = new String[]{
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars(""))
        };
    }

    public InstanceCountManager(InstrumentationContext bciEngine) {
        this.entries = new ConcurrentHashMap();
        InstanceCountManager.bciEngine = bciEngine;
        // The interceptor is registered under its own class name, the same class every binding
        // below names.
        InterceptorClassRegistry.register(InstanceCountInterceptor.class.getName(), new InstanceCountInterceptor());
    }

    /**
     * Builds and caches the entry on the first request for a class name: a method matcher on that
     * class for the method named by messages[4], an exact class-name matcher, and a binding with a
     * CorrelationInterceptor that carries the registry id for the name. Later requests return the
     * cached entry.
     */
    private InstanceCountEntry entryFor(String className) {
        InstanceCountEntry ret = entries.get(className);
        if (null == ret) {
            MethodMatcher2 methodMatcher = new MethodMatcher2(className, new StringMatch(StringMatchType.EQUALS, messages[4]));
            ClassMatcher3 classMatcher = new ClassMatcher3(new StringMatch(StringMatchType.EQUALS, className));
            InterceptorBinding binding = new InterceptorBinding(methodMatcher, InstanceCountInterceptor.class);
            Long id = ObjectConfigRegistry.getIdByName(className);
            binding.attach(new CorrelationInterceptor(id));
            ret = new InstanceCountEntry(this, classMatcher, binding, null);
            entries.put(className, ret);
        }
        return ret;
    }

    public void startCounting(Set<String> classNames) {
        HashSet<InterceptorBinding> bindings = new HashSet<InterceptorBinding>(classNames.size());
        HashSet<ClassMatcher3> classMatchers = new HashSet<ClassMatcher3>(classNames.size());
        boolean breakEarly = RuntimeFlags.breakEarly;
        // When breakEarly is set, only the first name in iteration order gets a binding and
        // matcher, but retransformation below is still requested for every name.
        for (String currentClassToInstrument : classNames) {
            InstanceCountEntry entry = entryFor(currentClassToInstrument);
            bindings.add(entry.getInterceptorBinding());
            classMatchers.add(entry.getClassMatcher());
            if (breakEarly) {
                break;
            }
        }

        try {
            // Class matchers are added before bindings; any exception from this block is logged
            // along with the class names and then swallowed, so the caller gets no signal that it
            // failed.
            bciEngine.getInstrumenter().addClassMatchers(classMatchers);
            bciEngine.getInstrumenter().addInterceptorBindings(bindings);
            bciEngine.retransformClasses(classNames.toArray(new String[classNames.size()]));
            log.info(messages[1]);
            log.info(messages[2] + classNames + "");
        } catch (Exception e) {
            String msg = messages[0] + classNames + "";
            log.warn(msg, e);
        }
    }

    /**
     * Builds fresh bindings of the same shape instead of reading the cache, and leaves the cached
     * entries and class matchers in place, so a later startCounting reuses the cached entries.
     */
    public void stopCounting(Set<String> classNames) {
        HashSet<InterceptorBinding> bindings = new HashSet<InterceptorBinding>(classNames.size());
        boolean breakEarly = RuntimeFlags.breakEarly;
        for (String currentClassToInstrument : classNames) {
            MethodMatcher2 methodMatcher = new MethodMatcher2(currentClassToInstrument,
                    new StringMatch(StringMatchType.EQUALS, messages[4]));
            InterceptorBinding binding = new InterceptorBinding(methodMatcher, InstanceCountInterceptor.class);
            bindings.add(binding);
            if (breakEarly) {
                break;
            }
        }
        try {
            bciEngine.getInstrumenter().removeInterceptorBindings(bindings);
            bciEngine.retransformClasses(classNames.toArray(new String[classNames.size()]));

            log.info(messages[3]);
            log.info(messages[2] + classNames + "");
        } catch (Exception e) {
            String msg = messages[0] + classNames + "";
            log.warn(msg, e);
        }
    }

    private static char[] toChars(String n) {
        char[] chars = n.toCharArray();
        if (chars.length == 1) {
            // A one-character input is XORed with 40 and then with 7 in decode, giving a net key
            // of 47.
            chars[0] = (char) (chars[0] ^ 40);
        }

        return chars;
    }

    // XOR-decodes the characters with a five-value rotating key.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ ((i % 5) == 0 ? 7 : (i % 5) == 1 ? 51 : (i % 5) == 2 ? 84 : (i % 5) == 3 ? 32 : 40));
        }

        return new String(chars).intern();
    }
}
