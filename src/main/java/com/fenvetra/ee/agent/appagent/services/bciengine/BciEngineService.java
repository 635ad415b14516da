/*
 * Rewrites classes as the JVM loads or retransforms them, so that methods matched by registered
 * bindings call their interceptors. Each transform first filters out unwanted classes. It then
 * lets listener rules see the class and its methods, collects the matching bindings, and tells
 * class sets about the class. Finally it rewrites the class through ASM, with a writer that
 * resolves types in the class's own loader. All services share one InterceptorRegistry, and the
 * instrumentation must be set, by constructor or by start, before the transformer is added.
 * applyChanges and the retransform methods later bring already loaded classes up to date.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigurationException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext2;
import com.fenvetra.ee.agent.appagent.kernel.spi.StartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.StopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.ErrorBudgetService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciCoreContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInstrumentationEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionPoint;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodTransformInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformContext;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The instrumentation engine: a class file transformer that rewrites the methods the registered
 * bindings match so that they call the bound interceptors on entry and exit. Either the kernel
 * starts it as a service, taking the instrumentation from the service context, or the agent's
 * start creates it with {@link #install(Instrumentation)}; the services reach it as their
 * {@link InstrumentationContext}.
 */
public class BciEngineService extends BaseInstrumentationService
        implements InstrumentationEngine, BciEngine, BciCoreContext, ClassFileTransformer {

    private static final Logger logger = Logger.getLogger(BciEngineService.class.getName());
    /**
     * Internal names with slashes, the form transform receives. The entry point that rewritten
     * code calls into, and the ASM and instrument classes the transform itself runs on, are never
     * rewritten.
     */
    private static final String[] ownPackages = {
            "com/fenvetra/ee/agent/appagent/entrypoint/",
            "org/objectweb/asm/", "java/lang/instrument/"};

    /**
     * Set by the constructor or by start and read by transform threads, hence volatile;
     * getInstrumentation is overridden to return this field rather than the context's.
     */
    private volatile Instrumentation instrumentation;
    /**
     * The single registry of bindings, listener rules and class sets that every getter below hands
     * out.
     */
    private final InterceptorRegistry registry = new InterceptorRegistry();
    /**
     * Handed out only through getMatchConditions; copy-on-write, so callers can add to it while
     * others iterate.
     */
    private final List<ClassSelector> matchConditions = new CopyOnWriteArrayList<ClassSelector>();
    private final BciEngineConfig config = new BciEngineConfig(registry);
    /**
     * Checked on every transform call. Turning it off stops new rewrites but leaves the
     * transformer added and already rewritten classes as they are.
     */
    private volatile boolean enabled = true;

    static {
        // the boot-side registry the instrumented methods call names no agent class: it reaches the safety service here
        FastInterceptorClassRegistryBoot.setCallGuard(new FastInterceptorClassRegistryBoot.CallGuard() {
            // The guard is set once, when this class is initialised, so it is in place before any
            // instance can rewrite a class; both methods only forward.
            public void enterInterceptor(int id) {
                ErrorBudgetService.enterInterceptor(id);
            }

            public void leaveInterceptor(String className, String methodName, int id, Throwable failure) {
                ErrorBudgetService.leaveInterceptor(className, methodName, id, failure);
            }
        });
    }

    /** The engine as the kernel creates it; it takes the instrumentation from its service context on start. */
    public BciEngineService() {
    }

    /**
     * Used by install; start is not needed on this path, because the instrumentation is set here.
     */
    public BciEngineService(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    /** Creates the engine and adds it to the JVM's transformers, retransforming where the JVM can. */
    public static BciEngineService install(Instrumentation instrumentation) {
        BciEngineService engine = new BciEngineService(instrumentation);
        // The transformer is added last, so the engine is fully built before the JVM's first call
        // to transform.
        engine.addTransformer();
        return engine;
    }

    private void addTransformer() {
        // Asks to be called on retransform only where the JVM supports it, because the instrument
        // API refuses a retransform-capable transformer otherwise.
        instrumentation.addTransformer(this, instrumentation.isRetransformClassesSupported());
        setRetransformEnabled(instrumentation.isRetransformClassesSupported());
    }

    public String getName() {
        return "bci engine";
    }

    public void setServiceContext(ServiceContext2 serviceContext) {
        // The kernel's context must also be an AgentContext; any other type fails here with a
        // ClassCastException.
        setAgentContext((AgentContext) serviceContext);
    }

    /**
     * No settings are read; the engine's behaviour comes entirely from the bindings in the
     * registry.
     */
    public void configure(ConfigData configData) throws ConfigurationException {
    }

    public void start() throws StartException {
        // Calls the base method explicitly, because this class overrides getInstrumentation to
        // return the field, which is still null at this point.
        instrumentation = super.getInstrumentation();
        if (instrumentation == null) {
            throw new StartException("the agent was started without instrumentation");
        }
        addTransformer();
    }

    /** Instruments the classes loaded before the services registered their bindings. */
    public void allServicesStarted() {
        // Classes loaded before the services bound their interceptors passed through transform
        // without a match; this retransforms the ones that match now.
        applyChanges();
    }

    public void stop() throws StopException {
        if (instrumentation != null) {
            // Removing the transformer only stops further rewrites; classes rewritten earlier keep
            // their current code.
            instrumentation.removeTransformer(this);
        }
    }

    public void hotDisable() {
        enabled = false;
    }

    public void hotEnable() {
        enabled = true;
    }

    protected Instrumentation getInstrumentation() {
        return instrumentation;
    }

    protected boolean isModifiable(Class<?> clazz) {
        // False until the instrumentation is known, so filterClasses keeps nothing before then.
        return instrumentation != null && instrumentation.isModifiableClass(clazz);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Returning null tells the JVM to keep the class bytes as they are. The name is null for
        // classes defined without one. Bootstrap classes are skipped unless the boot registry they
        // would call is itself on the boot path.
        if (!enabled || className == null || isOwnClass(className) || !seesBootRegistry(loader)) {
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
        // The class is read once, and the same reader serves the listeners' header pass, the
        // binding match and the rewrite.
        ClassReader reader = new ClassReader(classfile);
        ClassInstrumentationEvent event = new ClassInstrumentationEvent(reader, loader);
        notifyListeners(reader, event, loader);
        // Built before any class set is told; if no class set was told, this first list is the one
        // used.
        List<InterceptorBinding> matching = matchingBindings(event);
        if (tellClassSets(matching, event.getName())) {
            // the bindings the listeners made for the class apply in this transform: they cannot retransform a class
            // that is still being defined or transformed
            matching = matchingBindings(event);
        }
        if (matching.isEmpty()) {
            return null;
        }
        // Frames are computed anew, so the rewritten methods need no hand-built frames.
        ClassWriter writer = new LoaderClassWriter(reader, loader);
        InterceptingClassVisitor visitor = new InterceptingClassVisitor(writer, event.getName(), matching);
        reader.accept(visitor, ClassReader.EXPAND_FRAMES);
        // A match that rewrote no method still returns null, which leaves the JVM's bytes in
        // place.
        return visitor.isChanged() ? writer.toByteArray() : null;
    }

    /** Tells the class sets of the interception points that match the class about it; @return whether any was told. */
    private boolean tellClassSets(List<InterceptorBinding> matching, String className) {
        // Uses |= rather than ||, so every matching point's class set is told even after one of
        // them has already returned true.
        boolean told = false;
        for (InterceptorBinding binding : matching) {
            if (binding instanceof InterceptionPoint && ((InterceptionPoint) binding).getClassSetName() != null) {
                told |= registry.classFound(((InterceptionPoint) binding).getClassSetName(), className);
            }
        }
        return told;
    }

    /** Tells the listeners of the match rules that match the class about it and about its matching methods. */
    private void notifyListeners(ClassReader reader, final ClassInstrumentationEvent event, ClassLoader loader) {
        // One context is shared by all the rules for this class.
        final TransformContext context = new TransformContext(loader);
        for (final MatchRule rule : registry.getListenerRules()) {
            if (!rule.matches(event)) {
                continue;
            }
            rule.getListener().onClassTransform(event, context);
            // Each matching rule gets its own header-only read. Skipping code, debug data and
            // frames keeps it cheap, and returning null from visitMethod means no method bodies
            // are visited.
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    if (rule.matches(name, descriptor)) {
                        rule.getListener().onMethodTransform(event, new MethodTransformInfo(access),
                                new MethodInfo(name, descriptor), context);
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }
    }

    private List<InterceptorBinding> matchingBindings(ClassInstrumentationEvent event) {
        List<InterceptorBinding> matching = new ArrayList<InterceptorBinding>();
        // Interfaces never get bindings, whatever the matchers say.
        if (event.isInterface()) {
            return matching;
        }
        for (InterceptorBinding binding : registry.getBindings()) {
            // Disabled bindings are skipped, and the registry's order is kept in the list the
            // visitor receives.
            if (binding.isEnabled() && binding.getMatcher().matches(event)) {
                matching.add(binding);
            }
        }
        return matching;
    }

    /**
     * Whether classes of this loader can call the boot-side registry: those of the bootstrap
     * loader only when the registry was itself loaded by it.
     */
    private static boolean seesBootRegistry(ClassLoader loader) {
        // An application loader is non-null, so its classes pass. A bootstrap class, whose loader
        // is null, passes only when the registry class itself came from the bootstrap loader.
        return loader != null || FastInterceptorClassRegistryBoot.class.getClassLoader() == null;
    }

    private static boolean isOwnClass(String className) {
        // Expects the slash form; applyChanges converts Class names to that form before calling.
        for (String prefix : ownPackages) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * All of these getters return the same registry, so a change made through any one of them is
     * seen through all the others.
     */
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

    /**
     * Takes binary names as Class.getName gives them, e.g. a.b.Outer$Inner. It scans every loaded
     * class, so a name defined by several loaders yields each of those classes; the set is empty
     * when no instrumentation is set.
     */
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
        // Retransform errors are logged, not thrown, and nothing happens where the JVM cannot
        // retransform.
        retransform(retransformableClasses(classNames));
    }

    /** As {@link #retransformClasses}, then tells the callback the classes retransformed: none where the JVM cannot. */
    public void register(RetransformCallback callback, String[] classNames) throws BciEngineException {
        // Unlike retransformClasses, an unmodifiable class raises BciEngineException here, and the
        // callback is not told.
        List<Class<?>> classes = retransformableClasses(classNames);
        Class<?>[] retransformed = classes.toArray(new Class<?>[0]);
        if (retransformed.length > 0) {
            try {
                instrumentation.retransformClasses(retransformed);
            } catch (UnmodifiableClassException e) {
                throw new BciEngineException("cannot retransform " + classes, e);
            }
        }
        // Called even with an empty array, e.g. when no loaded class has any of the names.
        callback.onRetransformed(retransformed);
    }

    /**
     * These aliases have the same effect as retransformClasses.
     */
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
        // There is nothing to do without instrumentation or retransform support; new loads are
        // still handled by transform.
        if (instrumentation == null || !instrumentation.isRetransformClassesSupported()) {
            return;
        }
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            // Converts the binary name to the internal name, e.g. a.b.C to a/b/C, which is the
            // form isOwnClass and the class resource use.
            String internalName = loaded.getName().replace('.', '/');
            // Applies the same filters as transform, so no class is retransformed that transform
            // would then leave alone; array classes have no class file.
            if (!instrumentation.isModifiableClass(loaded) || isOwnClass(internalName) || loaded.isArray()
                    || !seesBootRegistry(loaded.getClassLoader())) {
                continue;
            }
            // A loaded Class gives no bytes, so they are read again from the loader's resource,
            // and classes without a resource are skipped. Only bindings are tested here; listeners
            // and class sets are told later, in transform.
            byte[] classfile = readClassFile(loaded.getClassLoader(), internalName);
            if (classfile != null && !matchingBindings(new ClassInstrumentationEvent(new ClassReader(classfile),
                    loaded.getClassLoader())).isEmpty()) {
                classes.add(loaded);
            }
        }
        retransform(classes);
    }

    /** The loaded classes of these names that the JVM can retransform: none where it cannot retransform at all. */
    private List<Class<?>> retransformableClasses(String[] classNames) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        // Returns an empty list, not an error, when retransform is unavailable.
        if (instrumentation == null || !instrumentation.isRetransformClassesSupported()) {
            return classes;
        }
        for (String className : classNames) {
            for (Class<?> loaded : getMatchingClasses(className)) {
                if (instrumentation.isModifiableClass(loaded)) {
                    classes.add(loaded);
                }
            }
        }
        return classes;
    }

    /**
     * Used by the lenient paths; an empty list makes no call to the JVM.
     */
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

    static byte[] readClassFile(ClassLoader loader, String internalName) {
        // The bootstrap loader has no object, so its classes are looked up through the system
        // loader's resources.
        InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(internalName + ".class")
                : loader.getResourceAsStream(internalName + ".class");
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; bytes are appended in
            // chunks of up to 8192.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // An unreadable class counts as absent, so applyChanges simply skips it.
            return null;
        } finally {
            try {
                // A failure to close is ignored, since the bytes have already been copied or the
                // read has already failed.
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

    /**
     * Restricted means that loaded classes cannot be rewritten again, either because there is no
     * instrumentation yet or because the JVM has no retransform support.
     */
    public boolean isRestricted() {
        return instrumentation == null || !instrumentation.isRetransformClassesSupported();
    }

    public boolean isRemoteConfigAllowed() {
        return enabled;
    }

    /**
     * Fixed answers: the engine defers neither its start nor its retransforms.
     */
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
            // COMPUTE_FRAMES makes ASM rebuild the frames and maximums of every method it writes.
            super(reader, ClassWriter.COMPUTE_FRAMES);
            this.loader = loader;
        }

        protected ClassLoader getClassLoader() {
            // Bootstrap classes resolve through the system loader, which delegates to the
            // bootstrap loader.
            return loader != null ? loader : ClassLoader.getSystemClassLoader();
        }

        protected String getCommonSuperClass(String type1, String type2) {
            // Any failure here, including errors from loading a type, falls back to Object rather
            // than failing the whole rewrite.
            try {
                return super.getCommonSuperClass(type1, type2);
            } catch (Throwable t) {
                return "java/lang/Object";
            }
        }
    }
}
