package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciCoreContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The instrumentation engine: a class file transformer that rewrites the methods the registered
 * bindings match so that they call the bound interceptors on entry and exit. The agent's start
 * creates it with {@link #install(Instrumentation)} and offers it to the services as their
 * {@link InstrumentationContext}.
 */
public class BciEngineService implements InstrumentationEngine, BciEngine, BciCoreContext, ClassFileTransformer {

    private static final Logger logger = Logger.getLogger(BciEngineService.class.getName());
    private static final String[] ownPackages = {
            "com/fenvetra/ee/agent/appagent/entrypoint/",
            "org/objectweb/asm/", "java/lang/instrument/"};

    private final Instrumentation instrumentation;
    private final InterceptorRegistry registry = new InterceptorRegistry();
    private final List<ClassSelector> matchConditions = new CopyOnWriteArrayList<ClassSelector>();
    private final BciEngineConfig config = new BciEngineConfig(registry);
    private volatile boolean enabled = true;

    public BciEngineService(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    /** Creates the engine and adds it to the JVM's transformers, retransforming where the JVM can. */
    public static BciEngineService install(Instrumentation instrumentation) {
        BciEngineService engine = new BciEngineService(instrumentation);
        instrumentation.addTransformer(engine, instrumentation.isRetransformClassesSupported());
        return engine;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (!enabled || className == null || isOwnClass(className)) {
            return null;
        }
        try {
            return instrument(loader, classfileBuffer);
        } catch (Throwable t) {
            logger.warn("could not instrument " + className, t);
            return null;
        }
    }

    /** The class rewritten for the bindings that match it, or null when none does. */
    byte[] instrument(ClassLoader loader, byte[] classfile) {
        ClassReader reader = new ClassReader(classfile);
        ClassInstrumentationEvent event = new ClassInstrumentationEvent(reader, loader);
        List<InterceptorBinding> matching = matchingBindings(event);
        if (matching.isEmpty()) {
            return null;
        }
        ClassWriter writer = new LoaderClassWriter(reader, loader);
        InterceptingClassVisitor visitor = new InterceptingClassVisitor(writer, event.getName(), matching);
        reader.accept(visitor, ClassReader.EXPAND_FRAMES);
        return visitor.isChanged() ? writer.toByteArray() : null;
    }

    private List<InterceptorBinding> matchingBindings(ClassInstrumentationEvent event) {
        List<InterceptorBinding> matching = new ArrayList<InterceptorBinding>();
        if (event.isInterface()) {
            return matching;
        }
        for (InterceptorBinding binding : registry.getBindings()) {
            if (binding.isEnabled() && binding.getMatcher().matches(event)) {
                matching.add(binding);
            }
        }
        return matching;
    }

    private static boolean isOwnClass(String className) {
        for (String prefix : ownPackages) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The id under which the interceptor of a binding is bound in the boot-side registry, making
     * and binding the interceptor the first time: the instance already bound for its class if
     * any, else a new instance of the class bound under its name, else of its own class.
     */
    static int resolveInterceptor(InterceptorBinding binding) throws BciEngineException {
        synchronized (BciEngineService.class) {
            AMethodInterceptor interceptor = binding.getInterceptor();
            if (interceptor == null) {
                Class<?> interceptorClass = binding.getInterceptorClass();
                int id = FastInterceptorClassRegistryBoot.findInterceptorId(interceptorClass);
                if (id >= 0) {
                    binding.setInterceptor(FastInterceptorClassRegistryBoot.getInterceptorInstance(id), id);
                    return id;
                }
                Class<?> bound = InterceptorClassRegistryBoot.getBoundClass(interceptorClass.getName());
                interceptor = newInterceptor(bound != null ? bound : interceptorClass);
                id = interceptor instanceof AbstractInterceptor
                        ? ((AbstractInterceptor) interceptor).getInterceptorId() : FastInterceptorClassRegistry.getNextId();
                FastInterceptorClassRegistryBoot.bindInterceptorInstance(id, interceptor);
                binding.setInterceptor(interceptor, id);
                return id;
            }
            int id = FastInterceptorClassRegistryBoot.findInterceptorId(interceptor.getClass());
            if (id < 0) {
                throw new BciEngineException("interceptor " + interceptor.getClass().getName() + " is no longer bound");
            }
            return id;
        }
    }

    private static AMethodInterceptor newInterceptor(Class<?> interceptorClass) throws BciEngineException {
        if (!AMethodInterceptor.class.isAssignableFrom(interceptorClass)) {
            throw new BciEngineException(interceptorClass.getName() + " is not an interceptor");
        }
        try {
            return (AMethodInterceptor) interceptorClass.newInstance();
        } catch (Exception e) {
            throw new BciEngineException("cannot create interceptor " + interceptorClass.getName(), e);
        } catch (LinkageError e) {
            throw new BciEngineException("cannot create interceptor " + interceptorClass.getName(), e);
        }
    }

    public InterceptorRegistry getInterceptorRegistry() {
        return registry;
    }

    public InterceptorRegistry getRegistry() {
        return registry;
    }

    public InterceptorRegistry getRuleRegistry() {
        return registry;
    }

    public InterceptorRegistry getBindingRegistry() {
        return registry;
    }

    public InterceptorRegistry getClassRegistry() {
        return registry;
    }

    public InterceptorRegistry getMatcherRegistry() {
        return registry;
    }

    public InterceptorRegistry getClassMatcherRegistry() {
        return registry;
    }

    public InterceptorRegistry getClassSetRegistry() {
        return registry;
    }

    public InterceptorRegistry getTransformerRegistry() {
        return registry;
    }

    public InterceptorRegistry getExcludeRegistry() {
        return registry;
    }

    public InterceptorRegistry getClassNameNotifier() {
        return registry;
    }

    public InterceptorRegistry getInstrumenter() {
        return registry;
    }

    public List<InterceptorBinding> getBindings() {
        return registry.getBindings();
    }

    public List<ClassSelector> getClassMatchers() {
        return registry.getClassMatchers();
    }

    public List<ClassSelector> getMatchConditions() {
        return matchConditions;
    }

    public BciEngineConfig getBciEngineConfig() {
        return config;
    }

    public Set<Class> getMatchingClasses(String className) {
        Set<Class> classes = new HashSet<Class>();
        if (instrumentation != null) {
            for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
                if (loaded.getName().equals(className)) {
                    classes.add(loaded);
                }
            }
        }
        return classes;
    }

    /** Instruments again the loaded classes of these names, so that the current bindings apply to them. */
    public void retransformClasses(String[] classNames) {
        if (instrumentation == null || !instrumentation.isRetransformClassesSupported()) {
            return;
        }
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (String className : classNames) {
            for (Class<?> loaded : getMatchingClasses(className)) {
                if (instrumentation.isModifiableClass(loaded)) {
                    classes.add(loaded);
                }
            }
        }
        retransform(classes);
    }

    public void reloadClasses(String[] classNames) {
        retransformClasses(classNames);
    }

    public void instrument(String[] classNames) {
        retransformClasses(classNames);
    }

    public void instrumentClasses(String[] classNames) {
        retransformClasses(classNames);
    }

    public void applyToClasses(String[] classNames) {
        retransformClasses(classNames);
    }

    /** Instruments again every loaded class that a binding now matches. */
    public void applyChanges() {
        if (instrumentation == null || !instrumentation.isRetransformClassesSupported()) {
            return;
        }
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            String internalName = loaded.getName().replace('.', '/');
            if (!instrumentation.isModifiableClass(loaded) || isOwnClass(internalName) || loaded.isArray()) {
                continue;
            }
            byte[] classfile = readClassFile(loaded.getClassLoader(), internalName);
            if (classfile != null && !matchingBindings(new ClassInstrumentationEvent(new ClassReader(classfile),
                    loaded.getClassLoader())).isEmpty()) {
                classes.add(loaded);
            }
        }
        retransform(classes);
    }

    private void retransform(List<Class<?>> classes) {
        if (classes.isEmpty()) {
            return;
        }
        try {
            instrumentation.retransformClasses(classes.toArray(new Class<?>[0]));
        } catch (Exception e) {
            logger.warn("could not retransform " + classes, e);
        }
    }

    private static byte[] readClassFile(ClassLoader loader, String internalName) {
        InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(internalName + ".class")
                : loader.getResourceAsStream(internalName + ".class");
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean isActive() {
        return enabled;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public boolean isRestricted() {
        return instrumentation == null || !instrumentation.isRetransformClassesSupported();
    }

    public boolean isRemoteConfigAllowed() {
        return enabled;
    }

    public boolean isDeferredStart() {
        return false;
    }

    public boolean isDeferredRetransformEnabled() {
        return false;
    }

    /** Computes frames with the loader of the class being rewritten; unknown types meet at Object. */
    private static final class LoaderClassWriter extends ClassWriter {
        private final ClassLoader loader;

        LoaderClassWriter(ClassReader reader, ClassLoader loader) {
            super(reader, ClassWriter.COMPUTE_FRAMES);
            this.loader = loader;
        }

        protected ClassLoader getClassLoader() {
            return loader != null ? loader : ClassLoader.getSystemClassLoader();
        }

        protected String getCommonSuperClass(String type1, String type2) {
            try {
                return super.getCommonSuperClass(type1, type2);
            } catch (Throwable t) {
                return "java/lang/Object";
            }
        }
    }
}
