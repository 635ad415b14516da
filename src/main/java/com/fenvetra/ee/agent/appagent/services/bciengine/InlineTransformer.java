/*
 * Instruments one class apart from any long-lived session: it reads the class bytes through the
 * loader, builds a new BciEngineService holding a single binding that matches the class by
 * internal name with no method selector, and returns the bytes that engine produces. The
 * interceptor is resolved before the binding is added, so it already has an id in the boot-side
 * registry when the bytecode that calls it is generated.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatcher2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNamePath;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;

/**
 * Rewrites one class, read from a class loader, so that all its methods call one interceptor.
 */
public class InlineTransformer {

    private final String internalName;
    private final Class<?> interceptorClass;

    public InlineTransformer(String internalName, Class<?> interceptorClass) {
        this.internalName = internalName;
        this.interceptorClass = interceptorClass;
    }

    /**
     * The rewritten class file, or null when the loader has no such class or it cannot be read.
     * @throws BciEngineException if the interceptor cannot be made
     */
    public byte[] transform(ClassLoader loader) throws BciEngineException {
        return transform(loader, internalName);
    }

    /** The same for the class of this internal name. */
    public byte[] transform(ClassLoader loader, String internalName) throws BciEngineException {
        // A null here is the only source of a null result; the caller cannot tell a missing class
        // from an unreadable one.
        byte[] classfile = BciEngineService.readClassFile(loader, internalName);
        if (classfile == null) {
            return null;
        }
        // A new engine is made on every call, so repeated calls each start from an engine holding
        // only the binding added below.
        BciEngineService engine = new BciEngineService(null);
        InterceptorBinding binding = new InterceptorBinding(
                new ClassMatcher2(new ClassNamePath(internalName), null, null, (MethodSelector) null), interceptorClass);
        // Resolving may create the interceptor and bind it under an id; a BciEngineException
        // thrown here propagates before anything is instrumented.
        InterceptorRegistry.resolveInterceptor(binding);
        engine.getInterceptorRegistry().addBinding(binding);
        byte[] transformed = engine.instrument(loader, classfile);
        // When the engine returns null for an unchanged class, the original bytes come back, so
        // callers always get usable class bytes once the file was read.
        return transformed != null ? transformed : classfile;
    }
}
